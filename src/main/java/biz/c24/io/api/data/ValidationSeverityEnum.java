package biz.c24.io.api.data;

/**
 * The severity of a validation rule, least severe first.
 */
public enum ValidationSeverityEnum
{
    /** A failure is a warning. */
    WARNING("Warning"),
    /** A failure is an error. */
    ERROR("Error");

    private final String text;

    private ValidationSeverityEnum(String text)
    {
        this.text = text;
    }

    /**
     * @return the display text
     */
    public String toString()
    {
        return text;
    }
}

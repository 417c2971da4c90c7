package biz.c24.io.api.data;

/**
 * The notation a type's pattern was written in. The pattern match itself is always held as a Java regular expression.
 */
public enum PatternTypeEnum
{
    /** An XML Schema pattern facet. */
    XML_SCHEMA("XML Schema"),
    /** A SWIFT field format. */
    SWIFT("SWIFT");

    private final String text;

    private PatternTypeEnum(String text)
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

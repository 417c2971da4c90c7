package biz.c24.io.api.data;

/**
 * The form of a component's name in XML: qualified by its namespace or not.
 */
public enum FormEnum
{
    /** Not set: the model default applies. */
    UNSPECIFIED("unspecified"),
    /** Qualified by the namespace. */
    QUALIFIED("qualified"),
    /** Not qualified. */
    UNQUALIFIED("unqualified");

    private final String text;

    private FormEnum(String text)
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

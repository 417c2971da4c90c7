package biz.c24.io.api.data;

/**
 * The XML Schema final attribute of an element: the derivations that are not allowed.
 */
public enum FinalEnum
{
    /** Extension is not allowed. */
    EXTENSION("extension"),
    /** Restriction is not allowed. */
    RESTRICTION("restriction"),
    /** No derivation is allowed. */
    ALL("#all");

    private final String text;

    private FinalEnum(String text)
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

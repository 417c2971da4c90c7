package biz.c24.io.api.data;

/**
 * The XML Schema block attribute of an element: the substitutions that are not allowed.
 */
public enum ElementBlockEnum
{
    /** Types derived by extension are blocked. */
    EXTENSION("extension"),
    /** Types derived by restriction are blocked. */
    RESTRICTION("restriction"),
    /** Substitution group members are blocked. */
    SUBSTITUTION("substitution"),
    /** All substitutions are blocked. */
    ALL("#all");

    private final String text;

    private ElementBlockEnum(String text)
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

package biz.c24.io.api.data;

/**
 * How the element declarations of a complex type combine.
 */
public enum ContentModelEnum
{
    /** All elements, in order. */
    SEQUENCE("sequence"),
    /** One of the elements. */
    CHOICE("choice"),
    /** All elements, in any order. */
    ALL("all");

    private final String text;

    private ContentModelEnum(String text)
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

package biz.c24.io.api.data;

/**
 * Where a complex type's delimiter is placed relative to its elements.
 */
public enum DelimiterLocationEnum
{
    /** Before each element. */
    PREFIX("prefix"),
    /** Between elements. */
    INFIX("infix"),
    /** After each element. */
    POSTFIX("postfix");

    private final String text;

    private DelimiterLocationEnum(String text)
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

package biz.c24.io.api.data.jaxen;

/**
 * c24:dateTime-greater-than(a, b): true if the ISO 8601 value a is after b.
 */
public class DateTimeGreaterThanOperation extends ISO8601ComparisonOperation
{
    /**
     * @return "dateTime-greater-than"
     */
    public String name()
    {
        return "dateTime-greater-than";
    }

    protected boolean test(int comparison)
    {
        return comparison > 0;
    }
}

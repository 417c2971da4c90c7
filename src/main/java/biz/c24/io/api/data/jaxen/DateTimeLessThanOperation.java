package biz.c24.io.api.data.jaxen;

/**
 * c24:dateTime-less-than(a, b): true if the ISO 8601 value a is before b.
 */
public class DateTimeLessThanOperation extends ISO8601ComparisonOperation
{
    /**
     * @return "dateTime-less-than"
     */
    public String name()
    {
        return "dateTime-less-than";
    }

    protected boolean test(int comparison)
    {
        return comparison < 0;
    }
}

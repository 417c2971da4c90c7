package biz.c24.io.api.data.jaxen;

/**
 * c24:dateTime-less-than-or-equal(a, b): true if the ISO 8601 value a is before or at b.
 */
public class DateTimeLessThanEqualOperation extends ISO8601ComparisonOperation
{
    /**
     * @return "dateTime-less-than-or-equal"
     */
    public String name()
    {
        return "dateTime-less-than-or-equal";
    }

    protected boolean test(int comparison)
    {
        return comparison <= 0;
    }
}

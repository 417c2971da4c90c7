package biz.c24.io.api.data.jaxen;

/**
 * c24:dateTime-greater-than-or-equal(a, b): true if the ISO 8601 value a is after or at b.
 */
public class DateTimeGreaterThanEqualOperation extends ISO8601ComparisonOperation
{
    /**
     * @return "dateTime-greater-than-or-equal"
     */
    public String name()
    {
        return "dateTime-greater-than-or-equal";
    }

    protected boolean test(int comparison)
    {
        return comparison >= 0;
    }
}

package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;

/**
 * Castor's Time with a clearable zone flag, offsets in milliseconds and a Comparable ordering
 * (see DateTimeBase); a time is never negative.
 */
public class Time extends org.exolab.castor.types.Time implements DateTimeBase
{
    private static final long serialVersionUID = 1L;

    private boolean utc;

    /**
     * The lexical form (Castor ignores text after a valid value).
     */
    private static final String LEXICAL = "\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?";

    /** Creates 00:00:00 with no zone. */
    public Time()
    {
        super();
    }

    /**
     * Creates a time from milliseconds since midnight.
     * @param ms the milliseconds
     */
    public Time(long ms)
    {
        super(ms);
    }

    /**
     * Creates a time from {hour, minute, second, millisecond}.
     * @param values the fields
     */
    public Time(short[] values)
    {
        super(values);
    }

    /**
     * Parses the lexical form.
     * @param s the text
     * @throws ParseException if the text is not valid
     */
    public Time(String s) throws ParseException
    {
        super(DateTimeBase.check(s, LEXICAL, "Time", org.exolab.castor.types.Time::new));
    }

    /** @see DateTimeBase#isUTC */
    public boolean isUTC()
    {
        return utc;
    }

    /** Marks the value as zoned (Castor calls this when a zone is set). */
    public void setUTC()
    {
        utc = true;
    }

    /** @see DateTimeBase#setUTC(boolean) */
    public void setUTC(boolean utc)
    {
        this.utc = utc;
    }

    /**
     * Orders as Comparable does (negative, zero or positive).
     * @param other the value to compare with
     * @return the order
     */
    public int compareTo(Time other)
    {
        return DateTimeBase.order(this, other);
    }

    /** A hash code that agrees with equals. */
    public int hashCode()
    {
        return DateTimeBase.hash(this);
    }

    /**
     * A time has no sign (Castor throws here).
     * @return false
     */
    public boolean isNegative()
    {
        return false;
    }
}

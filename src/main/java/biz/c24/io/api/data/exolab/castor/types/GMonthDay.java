package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;

/**
 * Castor's GMonthDay with a clearable zone flag, offsets in milliseconds and a Comparable ordering
 * (see DateTimeBase); day 0 is the unset default.
 */
public class GMonthDay extends org.exolab.castor.types.GMonthDay implements DateTimeBase
{
    private static final long serialVersionUID = 1L;

    private boolean utc;

    /**
     * The lexical form (Castor ignores text after a valid value).
     */
    private static final String LEXICAL = "--\\d{2}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?";

    /**
     * Creates a month and day; day 0 is accepted as the unset default.
     * @param month the month (1 to 12)
     * @param day the day (0 to 31)
     */
    public GMonthDay(int month, int day)
    {
        super();
        setMonth((short) month);
        if (day != 0)
        {
            setDay((short) day);
        }
    }

    /**
     * Parses the lexical form.
     * @param s the text
     * @throws ParseException if the text is not valid
     */
    public GMonthDay(String s) throws ParseException
    {
        super(DateTimeBase.check(s, LEXICAL, "GMonthDay", org.exolab.castor.types.GMonthDay::new));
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
    public int compareTo(GMonthDay other)
    {
        return DateTimeBase.order(this, other);
    }

    /** A hash code that agrees with equals. */
    public int hashCode()
    {
        return DateTimeBase.hash(this);
    }
}

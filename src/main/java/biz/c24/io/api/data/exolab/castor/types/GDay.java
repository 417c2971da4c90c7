package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;

/**
 * Castor's GDay with a clearable zone flag, offsets in milliseconds and a Comparable ordering
 * (see DateTimeBase); day 0 is the unset default.
 */
public class GDay extends org.exolab.castor.types.GDay implements DateTimeBase
{
    private static final long serialVersionUID = 1L;

    private boolean utc;

    /**
     * The lexical form (Castor ignores text after a valid value).
     */
    private static final String LEXICAL = "---\\d{2}(Z|[+-]\\d{2}:\\d{2})?";

    /**
     * Creates a day; 0 is accepted as the unset default.
     * @param day the day (0 to 31)
     */
    public GDay(int day)
    {
        super();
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
    public GDay(String s) throws ParseException
    {
        super(DateTimeBase.check(s, LEXICAL, "GDay", org.exolab.castor.types.GDay::new));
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
    public int compareTo(GDay other)
    {
        return DateTimeBase.order(this, other);
    }

    /** A hash code that agrees with equals. */
    public int hashCode()
    {
        return DateTimeBase.hash(this);
    }
}

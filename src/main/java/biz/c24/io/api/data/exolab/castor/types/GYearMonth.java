package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;

/**
 * Castor's GYearMonth with a clearable zone flag, offsets in milliseconds and a Comparable ordering
 * (see DateTimeBase).
 */
public class GYearMonth extends org.exolab.castor.types.GYearMonth implements DateTimeBase
{
    private static final long serialVersionUID = 1L;

    private boolean utc;

    /**
     * The lexical form (Castor ignores text after a valid value).
     */
    private static final String LEXICAL = "-?\\d{4,}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?";

    /**
     * Creates a year and month.
     * @param year the full year
     * @param month the month
     */
    public GYearMonth(int year, int month)
    {
        super(year, month);
    }

    /**
     * Creates a year and month from the century, year of century and month.
     * @param century the century
     * @param year the year of century
     * @param month the month
     */
    public GYearMonth(short century, short year, short month)
    {
        super(century, year, month);
    }

    /**
     * Parses the lexical form.
     * @param s the text
     * @throws ParseException if the text is not valid
     */
    public GYearMonth(String s) throws ParseException
    {
        super(DateTimeBase.check(s, LEXICAL, "GYearMonth", org.exolab.castor.types.GYearMonth::new));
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
    public int compareTo(GYearMonth other)
    {
        return DateTimeBase.order(this, other);
    }

    /** A hash code that agrees with equals. */
    public int hashCode()
    {
        return DateTimeBase.hash(this);
    }
}

package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;

/**
 * Castor's GYear with a clearable zone flag, offsets in milliseconds and a Comparable ordering
 * (see DateTimeBase).
 */
public class GYear extends org.exolab.castor.types.GYear implements DateTimeBase
{
    private static final long serialVersionUID = 1L;

    private boolean utc;

    /**
     * The lexical form (Castor ignores text after a valid value).
     */
    private static final String LEXICAL = "-?\\d{4,}(Z|[+-]\\d{2}:\\d{2})?";

    /**
     * Creates a year.
     * @param year the full year
     */
    public GYear(int year)
    {
        super(year);
    }

    /**
     * Creates a year from its century and year of century.
     * @param century the century
     * @param year the year of century
     */
    public GYear(short century, short year)
    {
        super(century, year);
    }

    /**
     * Parses the lexical form.
     * @param s the text
     * @throws ParseException if the text is not valid
     */
    public GYear(String s) throws ParseException
    {
        super(DateTimeBase.check(s, LEXICAL, "GYear", org.exolab.castor.types.GYear::new));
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
    public int compareTo(GYear other)
    {
        return DateTimeBase.order(this, other);
    }

    /** A hash code that agrees with equals. */
    public int hashCode()
    {
        return DateTimeBase.hash(this);
    }
}

package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;

/**
 * Castor's GMonth with a clearable zone flag, offsets in milliseconds and a Comparable ordering
 * (see DateTimeBase); it reads and prints --MM as well as the older --MM--.
 */
public class GMonth extends org.exolab.castor.types.GMonth implements DateTimeBase
{
    private static final long serialVersionUID = 1L;

    private boolean utc;

    /**
     * The lexical form (Castor ignores text after a valid value).
     */
    private static final String LEXICAL = "--\\d{2}--(Z|[+-]\\d{2}:\\d{2})?";

    /**
     * Creates a month.
     * @param month the month (1 to 12)
     */
    public GMonth(int month)
    {
        super(month);
    }

    /**
     * Parses the lexical form.
     * @param s the text
     * @throws ParseException if the text is not valid
     */
    public GMonth(String s) throws ParseException
    {
        super(check(s));
    }

    /**
     * The --MM form is turned into Castor's --MM-- before the text is checked.
     */
    private static String check(String s) throws ParseException
    {
        if (s != null && s.length() >= 4 && s.startsWith("--") && !s.startsWith("--", 4))
        {
            s = s.substring(0, 4) + "--" + s.substring(4);
        }
        return DateTimeBase.check(s, LEXICAL, "GMonth", org.exolab.castor.types.GMonth::new);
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
    public int compareTo(GMonth other)
    {
        return DateTimeBase.order(this, other);
    }

    /** A hash code that agrees with equals. */
    public int hashCode()
    {
        return DateTimeBase.hash(this);
    }

    /**
     * Formats as --MM with the zone (Castor prints the older --MM--).
     * @return the lexical form
     */
    public String toString()
    {
        String s = super.toString();
        return s.startsWith("--", 4) ? s.substring(0, 4) + s.substring(6) : s;
    }
}

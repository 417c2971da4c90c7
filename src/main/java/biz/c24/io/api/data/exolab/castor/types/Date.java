package biz.c24.io.api.data.exolab.castor.types;

import java.text.ParseException;

/**
 * Castor's Date with a clearable zone flag, offsets in milliseconds and a Comparable ordering
 * (see DateTimeBase).
 */
public class Date extends org.exolab.castor.types.Date implements DateTimeBase
{
    private static final long serialVersionUID = 1L;

    private boolean utc;

    /**
     * The lexical form (Castor ignores text after a valid value).
     */
    private static final String LEXICAL = "-?\\d{4,}-\\d{2}-\\d{2}(Z|[+-]\\d{2}:\\d{2})?";

    /** Creates 1970-01-01 with no zone. */
    public Date()
    {
        super();
    }

    /**
     * Creates a date from {century, year of century, month, day}.
     * @param values the fields
     */
    public Date(short[] values)
    {
        super(values);
    }

    /**
     * Parses the lexical form.
     * @param s the text
     * @throws ParseException if the text is not valid
     */
    public Date(String s) throws ParseException
    {
        super(DateTimeBase.check(s, LEXICAL, "Date", org.exolab.castor.types.Date::new));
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
    public int compareTo(Date other)
    {
        return DateTimeBase.order(this, other);
    }

    /** A hash code that agrees with equals. */
    public int hashCode()
    {
        return DateTimeBase.hash(this);
    }
}

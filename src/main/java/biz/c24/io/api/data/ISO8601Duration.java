package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.text.ParseException;

/**
 * An ISO 8601 duration (xs:duration) such as "P1Y2M3DT4H5M6.789S", held in Castor's Duration.
 */
public class ISO8601Duration extends org.exolab.castor.types.Duration
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates a zero duration.
     */
    public ISO8601Duration()
    {
        super();
    }

    /**
     * Parses the lexical form.
     * @param text the text
     * @throws ParserException if the text is not a valid duration
     */
    public ISO8601Duration(String text) throws ParserException
    {
        super();
        org.exolab.castor.types.Duration d;
        try
        {
            d = new org.exolab.castor.types.Duration(text);
        }
        catch (ParseException | RuntimeException e)
        {
            throw new ParserException(String.valueOf(e.getMessage()), "ISO8601Duration");
        }
        setValue(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSeconds(), d.getMilli());
        if (d.isNegative())
        {
            setNegative();
        }
    }

    /**
     * Gets the seconds.
     * @return the seconds
     */
    public short getSecond()
    {
        return getSeconds();
    }

    /**
     * Gets the milliseconds.
     * @return the milliseconds
     */
    public int getMilliSecond()
    {
        return (int) getMilli();
    }
}

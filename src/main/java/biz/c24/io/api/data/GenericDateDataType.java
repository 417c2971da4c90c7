package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Simple data type whose values are java.util.Date. Text follows the format pattern
 * (SimpleDateFormat syntax) when one is set, else the ISO 8601 form of a date-time, date or time
 * as isDate and isTime say.
 */
public class GenericDateDataType extends SimpleDataType
{
    private String formatPattern;

    private String pad;

    private boolean date = true;

    private boolean time = true;

    /**
     * Create a GenericDateDataType instance.
     */
    public GenericDateDataType()
    {
        this(false);
    }

    GenericDateDataType(boolean singleton)
    {
        super(singleton);
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new Date(0L);
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Date.class;
    }

    /**
     * Whether values carry a date.
     * @return true if they do
     */
    public boolean isDate()
    {
        return date;
    }

    /**
     * Sets whether values carry a date.
     * @param date true if they do
     */
    public void setDate(boolean date)
    {
        checkSingleton();
        this.date = date;
    }

    /**
     * Whether values carry a time of day.
     * @return true if they do
     */
    public boolean isTime()
    {
        return time;
    }

    /**
     * Sets whether values carry a time of day.
     * @param time true if they do
     */
    public void setTime(boolean time)
    {
        checkSingleton();
        this.time = time;
    }

    /**
     * Gets the format pattern (SimpleDateFormat syntax), or null for ISO 8601 text.
     * @return the pattern
     */
    public String getFormatPattern()
    {
        return formatPattern;
    }

    /**
     * Sets the format pattern (SimpleDateFormat syntax); null for ISO 8601 text.
     * @param formatPattern the pattern
     */
    public void setFormatPattern(String formatPattern)
    {
        checkSingleton();
        this.formatPattern = formatPattern;
    }

    /**
     * Gets the pad that may surround a value in text, or null.
     * @return the pad
     */
    public String getPad()
    {
        return pad;
    }

    /**
     * Sets the pad.
     * @param pad the pad, or null for none
     */
    public void setPad(String pad)
    {
        checkSingleton();
        this.pad = pad;
    }

    /** Reads a date at pp's index: a prefix matching the pattern, else the rest as ISO text. */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        if (formatPattern != null)
        {
            SimpleDateFormat format = new SimpleDateFormat(formatPattern);
            format.setLenient(false);
            return format.parse(str, pp);
        }
        try
        {
            Date result = parseDate(str.substring(pp.getIndex()));
            pp.setIndex(str.length());
            return result;
        }
        catch (ParserException e)
        {
            return null;
        }
    }

    /** Writes a Date with formatDate; "" for null. */
    public String formatObjectOverride(Object obj)
    {
        return obj == null ? "" : formatDate((Date) obj);
    }

    /**
     * Converts text to a Date.
     * @param s the text
     * @return the date
     * @throws ParserException if the text is not valid
     */
    public Date parseDate(String s) throws ParserException
    {
        if (formatPattern != null)
        {
            ParsePosition pp = new ParsePosition(0);
            Object result = parseObjectOverride(s, pp);
            if (result == null || pp.getIndex() != s.length())
            {
                throw new ParserException("Invalid date '" + s + "' for pattern " + formatPattern, getName());
            }
            return (Date) result;
        }
        if (isDate() && isTime())
        {
            return new ISO8601DateTime(s).toDate();
        }
        return isDate() ? new ISO8601Date(s).toDate() : new ISO8601Time(s).toDate();
    }

    /**
     * Converts a Date to text: by the pattern, else ISO 8601 in UTC.
     * @param d the date
     * @return the text
     */
    public String formatDate(Date d)
    {
        if (formatPattern != null)
        {
            return new SimpleDateFormat(formatPattern).format(d);
        }
        TimeZone utc = TimeZone.getTimeZone("UTC");
        if (isDate() && isTime())
        {
            return new ISO8601DateTime(d.getTime(), utc).toString();
        }
        return isDate() ? new ISO8601Date(d.getTime(), utc).toString() : new ISO8601Time(d.getTime(), utc).toString();
    }
}

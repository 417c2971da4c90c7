package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * DateTime data type that is using ISO8601 constructions (xs:dateTime).
 */
public class ISO8601DateTimeDataType extends ISO8601DataType
{
    private static ISO8601DateTimeDataType instance;

    /**
     * Constructor.
     */
    public ISO8601DateTimeDataType()
    {
        this(false);
    }

    ISO8601DateTimeDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in ISO8601DateTimeDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new ISO8601DateTimeDataType(true);
        }
        return instance;
    }

    /** @see GenericDateDataType#isDate */
    public boolean isDate()
    {
        return true;
    }

    /** @see GenericDateDataType#isTime */
    public boolean isTime()
    {
        return true;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new ISO8601DateTime();
    }

    /** @see ISO8601DataType#createObject(java.util.Date) */
    public Object createObject(Date value)
    {
        return new ISO8601DateTime(value);
    }

    /** @see ISO8601DataType#createObject(long) */
    public Object createObject(long value)
    {
        return new ISO8601DateTime(value);
    }

    /** @see ISO8601DataType#createObject(long, TimeZone) */
    public Object createObject(long value, TimeZone timeZone)
    {
        return new ISO8601DateTime(value, timeZone);
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return ISO8601DateTime.class;
    }

    Object parseObjectOverride(String s) throws ParserException
    {
        return new ISO8601DateTime(s);
    }

    /** Writes an ISO8601DateTime or a Date; "" for null. */
    public String formatObjectOverride(Object object)
    {
        if (object == null)
        {
            return "";
        }
        if (object instanceof Date)
        {
            return formatDate((Date) object);
        }
        return ((ISO8601DateTime) object).toString();
    }

    /**
     * Converts from ISO 8601 text to a Date.
     * @param s the text
     * @throws ParserException if the text is not valid
     */
    public Date parseDate(String s) throws ParserException
    {
        return new ISO8601DateTime(s).toDate();
    }

    /**
     * Converts a Date to ISO 8601 text, in UTC unless the system property
     * biz.c24.io.api.data.GenericDateTimeZoneAsISO8601 names a zone ("NULL" for none).
     * @param d the date
     */
    public String formatDate(Date d)
    {
        ISO8601DateTime iso8601 = new ISO8601DateTime(d.getTime(), TimeZone.getTimeZone("UTC"));
        String zoneAsISO8601 = Utils.stringSystemProperty("biz.c24.io.api.data.GenericDateTimeZoneAsISO8601", null);
        if (zoneAsISO8601 != null && zoneAsISO8601.length() > 0)
        {
            iso8601.setTimeZone(zoneAsISO8601.equalsIgnoreCase("NULL") ? null : TimeZone.getTimeZone(zoneAsISO8601));
        }
        return iso8601.toString();
    }
}

package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.text.ParsePosition;
import java.util.Date;
import java.util.TimeZone;

/**
 * The base class of the ISO 8601 date and time types, whose values are ISO8601Value objects.
 */
public abstract class ISO8601DataType extends GenericDateDataType
{
    /**
     * The characters an ISO 8601 date or time can be made of.
     */
    private static final String LEXICAL_CHARS = "0123456789-+:.TZ";

    ISO8601DataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Creates a value from a Date.
     * @param value the date
     * @return the value
     */
    public abstract Object createObject(Date value);

    /**
     * Creates a value from milliseconds since 1970.
     * @param value the milliseconds
     * @return the value
     */
    public abstract Object createObject(long value);

    /**
     * Creates a value from milliseconds since 1970 in a time zone.
     * @param value the milliseconds
     * @param timeZone the time zone
     * @return the value
     */
    public abstract Object createObject(long value, TimeZone timeZone);

    /** Parses the whole text. */
    abstract Object parseObjectOverride(String s) throws ParserException;

    /**
     * Reads the longest value at pp's index: the run of ISO 8601 characters there, shortened
     * until it parses. Null, with pp unchanged, if none does.
     */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        int start = pp.getIndex();
        int end = start;
        while (end < str.length() && LEXICAL_CHARS.indexOf(str.charAt(end)) >= 0)
        {
            end++;
        }
        for (; end > start; end--)
        {
            try
            {
                Object result = parseObjectOverride(str.substring(start, end));
                pp.setIndex(end);
                return result;
            }
            catch (ParserException e)
            {
                // try a shorter text
            }
        }
        return null;
    }
}

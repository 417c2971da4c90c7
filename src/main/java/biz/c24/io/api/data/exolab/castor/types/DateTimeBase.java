package biz.c24.io.api.data.exolab.castor.types;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

/**
 * The members the ISO 8601 values need from a date/time field holder, on top of the Castor type
 * each implementing class extends (org.exolab.castor.types). Castor keeps the zone as hour,
 * minute and sign and cannot clear its "has a zone" flag; these members add the zone as an
 * offset in milliseconds and a flag that can be cleared.
 */
public interface DateTimeBase extends Serializable, Cloneable
{
    /**
     * Whether a time zone is set.
     * @return true if the value has a zone
     */
    boolean isUTC();

    /**
     * Sets or clears the "has a zone" flag.
     * @param utc true if the value has a zone
     */
    void setUTC(boolean utc);

    /** @return the zone hour (absolute) */
    short getZoneHour();

    /** @return the zone minute (absolute) */
    short getZoneMinute();

    /** @return true if the zone is west of UTC */
    boolean isZoneNegative();

    /**
     * Sets the zone hour and minute (absolute), marking the value as zoned.
     * @param hour the hour
     * @param minute the minute
     */
    void setZone(short hour, short minute);

    /**
     * Sets the sign of the zone.
     * @param negative true if the zone is west of UTC
     */
    void setZoneNegative(boolean negative);

    /**
     * Gets the zone offset in milliseconds, with the sign opposite to Java's raw offset
     * (+01:00 gives -3600000); 0 when no zone is set.
     * @return the offset
     */
    default int getZoneOffset()
    {
        if (!isUTC())
        {
            return 0;
        }
        int ms = (getZoneHour() * 60 + getZoneMinute()) * 60000;
        return isZoneNegative() ? ms : -ms;
    }

    /**
     * Sets the zone from an offset in milliseconds as returned by getZoneOffset.
     * @param offset the offset
     */
    default void setZoneOffset(int offset)
    {
        setZoneOffset(-offset, 0);
    }

    /**
     * Sets the zone from Java's zone and daylight saving offsets (milliseconds east of UTC),
     * marking the value as zoned.
     * @param zoneOffset the raw zone offset
     * @param dstOffset the daylight saving offset
     */
    default void setZoneOffset(int zoneOffset, int dstOffset)
    {
        int minutes = (zoneOffset + dstOffset) / 60000;
        setZoneNegative(minutes < 0);
        minutes = Math.abs(minutes);
        setZone((short) (minutes / 60), (short) (minutes % 60));
        setUTC(true);
    }

    /**
     * Orders two values as Comparable does. Castor's compareTo answers -1 (indeterminate),
     * 0 (less), 1 (equal) or 2 (greater); an indeterminate pair (zoned against unzoned) is
     * ordered by its fields.
     * @param a the first value
     * @param b the second value
     * @return negative, zero or positive
     */
    static int order(org.exolab.castor.types.DateTimeBase a, org.exolab.castor.types.DateTimeBase b)
    {
        int result = a.compareTo(b);
        if (result == org.exolab.castor.types.DateTimeBase.INDETERMINATE)
        {
            short[] x = a.getValues();
            short[] y = b.getValues();
            for (int i = 0; i < x.length && i < y.length; i++)
            {
                if (x[i] != y[i])
                {
                    return x[i] < y[i] ? -1 : 1;
                }
            }
            return 0;
        }
        return result - org.exolab.castor.types.DateTimeBase.EQUALS;
    }

    /**
     * A hash code that agrees with Castor's equals: a zoned value is hashed at UTC.
     * @param value the value
     * @return the hash code
     */
    static int hash(org.exolab.castor.types.DateTimeBase value)
    {
        org.exolab.castor.types.DateTimeBase v = value;
        if (v.isUTC())
        {
            try
            {
                v = value.clone(value);
            }
            catch (CloneNotSupportedException e)
            {
                throw new IllegalStateException(e);
            }
            v.normalize();
        }
        return Arrays.hashCode(v.getValues()) + (v.isUTC() ? 1 : 0);
    }

    /**
     * Parses text with a Castor constructor.
     */
    interface Parser
    {
        Object parse(String s) throws ParseException;
    }

    /**
     * Checks text against a lexical form (Castor ignores text after a valid value) and with a
     * trial parse, since Castor reports some bad text as unchecked exceptions.
     * @param s the text
     * @param lexical the lexical form
     * @param name the type's name, for the message
     * @param parser the Castor constructor
     * @return the text
     * @throws ParseException if the text is not valid
     */
    static String check(String s, String lexical, String name, Parser parser) throws ParseException
    {
        if (s == null || !s.matches(lexical))
        {
            throw new ParseException("Bad " + name + " format: '" + s + "'", 0);
        }
        try
        {
            parser.parse(s);
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException e)
        {
            throw new ParseException(String.valueOf(e.getMessage()), 0);
        }
        return s;
    }
}

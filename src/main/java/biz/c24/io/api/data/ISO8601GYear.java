package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GYear;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ISO8601 year.
 * <p/>
 * <p>Wraps a Castor implementation of a GYear</p>
 * <p/>
 * <p> NOTE: This class is associated with a java.util.TimeZone,
 * and can be associated with different timezones while retaining
 * the same represented value.</p>
 */
public class ISO8601GYear extends ISO8601Value {

    private GYear value;

    /**
     * Create an ISO8601GYear from the Castor GYear value 1.
     */
    public ISO8601GYear() {
        // The default comes from GYear(1), and this constructor does not assign timeZone.
        value = new GYear(1);
    }

    /**
     * Create an ISO8601GYear value from a string representing the year value.
     *
     * @param in String representing date
     * @throws ParserException if invalid representation
     */
    public ISO8601GYear(String in) throws ParserException {
        try {
            value = new GYear(in);
            // The zone comes from the parsed text.
            setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GYear");
        }
    }

    /**
     * Create an ISO8601GYear value from the supplied date object.
     *
     * @param date - java.util.Date to use as representation of date/time
     */
    public ISO8601GYear(Date date) {
        this(date.getTime());
    }

    /**
     * Instantiate an ISO8601GYear instance from a unix time (milliseconds from 1st January 1970 00:00:00:000 UTC.
     *
     * @param timeAsLong - milliseconds from 1st January 1970 00:00:00:000 UTC as long
     */
    public ISO8601GYear(long timeAsLong) {
        // Uses getDefaultTimeZone() for the zone, where ISO8601DateTime(long) stores null.
        this(timeAsLong, getDefaultTimeZone());
    }

    /**
     * Instantiate an ISO8601GYear instance from a unix time in the given time zone.
     */
    public ISO8601GYear(long timeAsLong, TimeZone timezone) {
        // Must be assigned before setInternal, which reads it through getTimeZoneInternal().
        this.timeZone = timezone;
        setInternal(timeAsLong);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInternal(long timeAsLong) {
        // CALENDAR is shared, so clear() and all field access stay under its lock.
        synchronized (CALENDAR) {
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            // The year is read in the stored zone: instant 0 with a zone of UTC-5 falls in 1969,
            // not 1970.
            CALENDAR.setTimeInMillis(timeAsLong);

            // The year is split into century and year of century: 1969 gives 19 and 69. Month and
            // day are dropped.
            value = new GYear(
                    (short) (CALENDAR.get(Calendar.YEAR) / 100),
                    (short) (CALENDAR.get(Calendar.YEAR) % 100)
            );
            setZoneOffsetInternal(value);
        }
    }

    /**
     * Factory method for building an ISO8601GYear value from the given string.
     *
     * @param in - string to convert to ISO8601GYear in ISO8601 format
     * @return ISO8601GYear representation of date
     * @throws DateFormatException if value is not parseable from text
     */
    public static ISO8601GYear create(String in) throws DateFormatException {
        try {
            return new ISO8601GYear(in);
        } catch (ParserException pe) {
            // Only the message is kept when converting to DateFormatException.
            throw new DateFormatException(pe.getMessage());
        }
    }

    public short getZoneHour() {
        return value.getZoneHour();
    }

    public short getZoneMinute() {
        return value.getZoneMinute();
    }

    public boolean isZoneNegative() {
        return value.isZoneNegative();
    }

    public boolean isUTC() {
        return value.isUTC();
    }

    public short getCentury() {
        return value.getCentury();
    }

    public short getYear() {
        return value.getYear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date toDate() {
        Date ret;
        synchronized (CALENDAR) {
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            // Rejoins the split: 19 * 100 + 69 gives 1969. Cleared month and day give 1 January of
            // that year at 00:00 in the current zone.
            CALENDAR.set(Calendar.YEAR, (value.getCentury() * 100) + value.getYear());
            ret = CALENDAR.getTime();
        }
        return ret;
    }


    @Override
    public long toLong() {
        // This is the same instant as toDate, so it shifts when the zone changes.
        return toDate().getTime();
    }

    /**
     * Return a string representation of the value
     *
     * @return this value as an ISO8601 string
     */
    @Override
    public String toString() {
        return value.toString();
    }


    /**
     * Compare this box to another.
     *
     * @param o - other ISO8601GYear object
     * @return a negative, zero or positive value if less than, equal to, or greater than compared
     */
    public int compareTo(Object o) {
        // An argument that is not an ISO8601GYear fails with ClassCastException.
        return value.compareTo(((ISO8601GYear) o).value);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GYear)) {
            return false;
        }
        ISO8601GYear d = (ISO8601GYear) obj;
        // equals and hashCode both delegate to the wrapped GYear, which keeps them consistent.
        return value.equals(d.value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void adjustTimeZoneInternal() {
        synchronized (CALENDAR) {
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            // The calendar is loaded with the year under the new zone. value itself is not
            // replaced before setZoneOffsetInternal.
            CALENDAR.set(Calendar.YEAR, (value.getCentury() * 100) + value.getYear());
            setZoneOffsetInternal(value);
        }
    }
}

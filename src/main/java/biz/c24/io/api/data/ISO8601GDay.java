package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GDay;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ISO8601 day.
 * <p/>
 * <p>Wraps a Castor implementation of a GDay</p>
 * <p/>
 * <p> NOTE: This class is associated with a java.util.TimeZone,
 * and can be associated with different timezones while retaining
 * the same represented value.</p>
 */
public class ISO8601GDay extends ISO8601Value {

    private GDay value;

    /**
     * Create an ISO8601GDay with a day value of 0.
     */
    public ISO8601GDay() {
        // The default day is 0, and this constructor does not assign timeZone.
        value = new GDay(0);
    }

    /**
     * Create an ISO8601GDay value from a string representing the day.
     *
     * @param in String representing date
     * @throws biz.c24.io.api.ParserException if invalid representation
     */
    public ISO8601GDay(String in) throws ParserException {
        try {
            value = new GDay(in);
            // The zone comes from the parsed text.
            setTimeZone(value);
        } catch (ParseException pe) {
            // Castor's ParseException is rethrown as a ParserException with the same message.
            throw new ParserException(pe.getMessage(), "ISO8601GDay");
        }
    }

    /**
     * Create an ISO8601GDay value from the supplied date object.
     *
     * @param date - java.util.Date to use as representation of date/time
     */
    public ISO8601GDay(Date date) {
        this(date.getTime());
    }

    /**
     * Instantiate an ISO8601GDay instance from a unix time (milliseconds from 1st January 1970 00:00:00:000 UTC.
     *
     * @param timeAsLong - milliseconds from 1st January 1970 00:00:00:000 UTC as long
     */
    public ISO8601GDay(long timeAsLong) {
        // Uses getDefaultTimeZone() for the zone, where ISO8601DateTime(long) stores null.
        this(timeAsLong, getDefaultTimeZone());
    }

    /**
     * Instantiate an ISO8601GDay instance from a unix time in the given time zone.
     */
    public ISO8601GDay(long timeAsLong, TimeZone timezone) {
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
            // The day is read in the stored zone: instant 0 with a zone of UTC-5 gives day 31, not
            // 1.
            CALENDAR.setTimeInMillis(timeAsLong);

            // Only the day of month is kept; the month and year of the instant are dropped.
            value = new GDay(CALENDAR.get(Calendar.DAY_OF_MONTH));
            setZoneOffsetInternal(value);
        }
    }

    /**
     * Factory method for building an ISO8601GDay value from the given string.
     *
     * @param in - string to convert to ISO8601GDay in ISO8601 format
     * @return ISO8601GDay representation of date
     * @throws DateFormatException if value is not parseable from text
     */
    public static ISO8601GDay create(String in) throws DateFormatException {
        try {
            return new ISO8601GDay(in);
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

    public short getDay() {
        return value.getDay();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Date toDate() {
        Date ret;
        synchronized (CALENDAR) {
            // Cleared fields fall back to January 1970, so day 15 becomes 15 January 1970 00:00 in
            // the current zone.
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            CALENDAR.set(Calendar.DAY_OF_MONTH, value.getDay());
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
     * @param o - other ISO8601GDay object
     * @return a negative, zero or positive value if less than, equal to, or greater than compared
     */
    public int compareTo(Object o) {
        // An argument that is not an ISO8601GDay fails with ClassCastException.
        return value.compareTo(((ISO8601GDay) o).value);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GDay)) {
            return false;
        }
        ISO8601GDay d = (ISO8601GDay) obj;
        // equals and hashCode both delegate to the wrapped GDay, which keeps them consistent.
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
            // The calendar is loaded with the day under the new zone. value itself is not replaced
            // before setZoneOffsetInternal.
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            CALENDAR.set(Calendar.DAY_OF_MONTH, value.getDay());
            setZoneOffsetInternal(value);
        }
    }
}

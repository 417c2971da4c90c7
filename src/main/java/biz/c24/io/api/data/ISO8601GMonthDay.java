package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GMonthDay;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ISO8601 month/day.
 * <p/>
 * <p>Wraps a Castor implementation of a GMonthDay</p>
 * <p/>
 * <p> NOTE: This class is associated with a java.util.TimeZone,
 * and can be associated with different timezones while retaining
 * the same represented value.</p>
 */
public class ISO8601GMonthDay extends ISO8601Value {

    private GMonthDay value;

    /**
     * Create an ISO8601GMonthDay with a month value of 1 and a day value of 0.
     */
    public ISO8601GMonthDay() {
        // The default is month 1 with day 0, and this constructor does not assign timeZone.
        value = new GMonthDay(1, 0);
    }

    /**
     * Create an ISO8601GMonthDay value from a string representing the month/day.
     *
     * @param in String representing date
     * @throws ParserException if invalid representation
     */
    public ISO8601GMonthDay(String in) throws ParserException {
        try {
            value = new GMonthDay(in);
            // The zone comes from the parsed text.
            setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GMonthDay");
        }
    }

    /**
     * Create an ISO8601GMonthDay value from the supplied date object.
     *
     * @param date - java.util.Date to use as representation of date/time
     */
    public ISO8601GMonthDay(Date date) {
        this(date.getTime());
    }

    /**
     * Instantiate an ISO8601GMonthDay instance from a unix time (milliseconds from 1st January 1970 00:00:00:000 UTC.
     *
     * @param timeAsLong - milliseconds from 1st January 1970 00:00:00:000 UTC as long
     */
    public ISO8601GMonthDay(long timeAsLong) {
        // Uses getDefaultTimeZone() for the zone, where ISO8601DateTime(long) stores null.
        this(timeAsLong, getDefaultTimeZone());
    }

    /**
     * Instantiate an ISO8601GMonthDay instance from a unix time in the given time zone.
     */
    public ISO8601GMonthDay(long timeAsLong, TimeZone timezone) {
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
            // Month and day are read in the stored zone: instant 0 with a zone of UTC-5 gives 12
            // and 31.
            CALENDAR.setTimeInMillis(timeAsLong);

            // The zero-based MONTH is made one-based, so 2 plus a day of 14 gives 03-14. The year
            // is dropped.
            value = new GMonthDay(CALENDAR.get(Calendar.MONTH) + 1, CALENDAR.get(Calendar.DAY_OF_MONTH));
            setZoneOffsetInternal(value);
        }
    }

    /**
     * Factory method for building an ISO8601GMonthDay value from the given string.
     *
     * @param in - string to convert to ISO8601GMonthDay in ISO8601 format
     * @return ISO8601GMonthDay representation of date
     * @throws DateFormatException if value is not parseable from text
     */
    public static ISO8601GMonthDay create(String in) throws DateFormatException {
        try {
            return new ISO8601GMonthDay(in);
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

    public short getMonth() {
        return value.getMonth();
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
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            // The year stays at the cleared default of 1970, which is not a leap year, so 02-29
            // cannot come back as 29 February. Other values, such as 03-14, give 14 March 1970
            // 00:00 in the current zone.
            CALENDAR.set(Calendar.MONTH, value.getMonth() - 1);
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
     * @param o - other ISO8601GMonthDay object
     * @return a negative, zero or positive value if less than, equal to, or greater than compared
     */
    public int compareTo(Object o) {
        // An argument that is not an ISO8601GMonthDay fails with ClassCastException.
        return value.compareTo(((ISO8601GMonthDay) o).value);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GMonthDay)) {
            return false;
        }
        ISO8601GMonthDay d = (ISO8601GMonthDay) obj;
        // equals and hashCode both delegate to the wrapped GMonthDay, which keeps them consistent.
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

            // The calendar is loaded with the month and day under the new zone. value itself is
            // not replaced before setZoneOffsetInternal.
            CALENDAR.set(Calendar.MONTH, value.getMonth() - 1);
            CALENDAR.set(Calendar.DAY_OF_MONTH, value.getDay());
            setZoneOffsetInternal(value);
        }
    }
}

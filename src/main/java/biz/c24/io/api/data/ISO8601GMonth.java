package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GMonth;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ISO8601 month.
 * <p/>
 * <p>Wraps a Castor implementation of a GMonth</p>
 * <p/>
 * <p> NOTE: This class is associated with a java.util.TimeZone,
 * and can be associated with different timezones while retaining
 * the same represented value.</p>
 */
public class ISO8601GMonth extends ISO8601Value {

    private GMonth value;

    /**
     * Create an ISO8601GMonth with a month value of 1.
     */
    public ISO8601GMonth() {
        // The default month is 1 (January), and this constructor does not assign timeZone.
        value = new GMonth(1);
    }

    /**
     * Create an ISO8601GMonth value from a string representing the month value.
     *
     * @param in String representing date
     * @throws ParserException if invalid representation
     */
    public ISO8601GMonth(String in) throws ParserException {
        try {
            value = new GMonth(in);
            // The zone comes from the parsed text.
            setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GMonth");
        }
    }

    /**
     * Create an ISO8601GMonth value from the supplied date object.
     *
     * @param date - java.util.Date to use as representation of date/time
     */
    public ISO8601GMonth(Date date) {
        this(date.getTime());
    }

    /**
     * Instantiate an ISO8601GMonth instance from a unix time (milliseconds from 1st January 1970 00:00:00:000 UTC.
     *
     * @param timeAsLong - milliseconds from 1st January 1970 00:00:00:000 UTC as long
     */
    public ISO8601GMonth(long timeAsLong) {
        // Uses getDefaultTimeZone() for the zone, where ISO8601DateTime(long) stores null.
        this(timeAsLong, getDefaultTimeZone());
    }

    /**
     * Instantiate an ISO8601GMonth instance from a unix time in the given time zone.
     */
    public ISO8601GMonth(long timeAsLong, TimeZone timezone) {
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
            // The month is read in the stored zone: instant 0 with a zone of UTC-5 falls in
            // December 1969 and gives 12.
            CALENDAR.setTimeInMillis(timeAsLong);

            // Calendar months are zero-based, so March (2) is stored as 3. The day and year are
            // dropped.
            value = new GMonth(CALENDAR.get(Calendar.MONTH) + 1);
            setZoneOffsetInternal(value);
        }
    }

    /**
     * Factory method for building an ISO8601GMonth value from the given string.
     *
     * @param in - string to convert to ISO8601GMonth in ISO8601 format
     * @return ISO8601GMonth representation of date
     * @throws DateFormatException if value is not parseable from text
     */
    public static ISO8601GMonth create(String in) throws DateFormatException {
        try {
            return new ISO8601GMonth(in);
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


    /**
     * {@inheritDoc}
     */
    @Override
    public Date toDate() {
        Date ret;
        synchronized (CALENDAR) {
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            // Converts back to zero-based. The cleared day and year stay at 1 and 1970, so month 3
            // becomes 1 March 1970 00:00 in the current zone.
            CALENDAR.set(Calendar.MONTH, value.getMonth() - 1);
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
     * @param o - other ISO8601GMonth object
     * @return a negative, zero or positive value if less than, equal to, or greater than compared
     */
    public int compareTo(Object o) {
        // An argument that is not an ISO8601GMonth fails with ClassCastException.
        return value.compareTo(((ISO8601GMonth) o).value);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GMonth)) {
            return false;
        }
        ISO8601GMonth d = (ISO8601GMonth) obj;
        // equals and hashCode both delegate to the wrapped GMonth, which keeps them consistent.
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
            // The calendar is loaded with the month under the new zone. value itself is not
            // replaced before setZoneOffsetInternal.
            CALENDAR.set(Calendar.MONTH, value.getMonth() - 1);
            setZoneOffsetInternal(value);
        }
    }
}

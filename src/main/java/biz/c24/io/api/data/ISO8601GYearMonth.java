package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.GYearMonth;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The ISO8601GYearMonth class wraps a Castor implementation of a year month type.
 * <p/>
 * <p> NOTE: This class is associated with a java.util.TimeZone,
 * and can be associated with different timezones while retaining
 * the same represented value.</p>
 */
public class ISO8601GYearMonth extends ISO8601Value {

    private GYearMonth value;

    /**
     * Create an ISO8601GYearMonth from the Castor GYearMonth values 1 and 1.
     */
    public ISO8601GYearMonth() {
        // The default comes from GYearMonth(1, 1), and this constructor does not assign timeZone.
        value = new GYearMonth(1, 1);
    }

    /**
     * Create an ISO8601GYearMonth value from a string representing the year/month value.
     *
     * @param in String representing date
     * @throws ParserException if invalid representation
     */
    public ISO8601GYearMonth(String in) throws ParserException {
        try {
            value = new GYearMonth(in);
            // The zone comes from the parsed text.
            setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GYearMonth");
        }
    }

    /**
     * Create an ISO8601GYearMonth value from the supplied date object.
     *
     * @param date - java.util.Date to use as representation of date/time
     */
    public ISO8601GYearMonth(Date date) {
        this(date.getTime());
    }

    /**
     * Instantiate an ISO8601GYearMonth instance from a unix time (milliseconds from 1st January 1970 00:00:00:000 UTC.
     *
     * @param timeAsLong - milliseconds from 1st January 1970 00:00:00:000 UTC as long
     */
    public ISO8601GYearMonth(long timeAsLong) {
        // Uses getDefaultTimeZone() for the zone, where ISO8601DateTime(long) stores null.
        this(timeAsLong, getDefaultTimeZone());
    }

    /**
     * Instantiate an ISO8601GYearMonth instance from a unix time in the given time zone.
     */
    public ISO8601GYearMonth(long timeAsLong, TimeZone timezone) {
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
            // Year and month are read in the stored zone: instant 0 with a zone of UTC-5 gives
            // December 1969.
            CALENDAR.setTimeInMillis(timeAsLong);

            // Century, year of century, then the one-based month: March 2024 gives 20, 24 and 3.
            // The day is dropped.
            value = new GYearMonth(
                    (short) (CALENDAR.get(Calendar.YEAR) / 100),
                    (short) (CALENDAR.get(Calendar.YEAR) % 100),
                    (short) (CALENDAR.get(Calendar.MONTH) + 1)
            );
            setZoneOffsetInternal(value);
        }
    }

    /**
     * Factory method for building an ISO8601GYearMonth value from the given string.
     *
     * @param in - string to convert to ISO8601GYearMonth in ISO8601 format
     * @return ISO8601GYearMonth representation of date
     * @throws DateFormatException if value is not parseable from text
     */
    public static ISO8601GYearMonth create(String in) throws biz.c24.io.api.DateFormatException {
        try {
            return new ISO8601GYearMonth(in);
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
            // Rejoins the split and converts back to the zero-based month: 20, 24 and 3 give 1
            // March 2024 00:00 in the current zone, with the day left at its cleared 1.
            CALENDAR.set(Calendar.YEAR, (value.getCentury() * 100) + value.getYear());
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
     * @param o - other ISO8601GYearMonth object
     * @return a negative, zero or positive value if less than, equal to, or greater than compared
     */
    public int compareTo(Object o) {
        // An argument that is not an ISO8601GYearMonth fails with ClassCastException.
        return value.compareTo(((ISO8601GYearMonth) o).value);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GYearMonth)) {
            return false;
        }
        ISO8601GYearMonth d = (ISO8601GYearMonth) obj;
        // equals and hashCode both delegate to the wrapped GYearMonth, which keeps them
        // consistent.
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
            // The calendar is loaded with the year and month under the new zone. value itself is
            // not replaced before setZoneOffsetInternal.
            CALENDAR.set(Calendar.YEAR, (value.getCentury() * 100) + value.getYear());
            CALENDAR.set(Calendar.MONTH, value.getMonth() - 1);
            setZoneOffsetInternal(value);
        }
    }
}

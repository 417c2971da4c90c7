package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.Date;
import biz.c24.io.api.data.exolab.castor.types.Time;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * An ISO8601 format date and time value.
 * <p/>
 * <p>This implementation wraps Castor Date and Time values.</p>
 * <p/>
 * <p> NOTE: This class is associated with a java.util.TimeZone,
 * and can be associated with different timezones while retaining
 * the same represented value.</p>
 */
public class ISO8601DateTime extends ISO8601Value {

    /**
     * Century, year of century, month, day: 19 * 100 + 70 gives 1970, so the default date is 1
     * January 1970.
     */
    private static final short[] INIT_DATE_VALUES = {19, 70, 1, 1};

    private Date valueDate;
    private Time valueTime;

    /**
     * Create an ISO8601DateTime value of 1st January 1970 00:00:00.
     */
    public ISO8601DateTime() {
        // This constructor does not assign timeZone.
        valueDate = new Date(INIT_DATE_VALUES);
        valueTime = new Time(0L);
    }

    /**
     * Create an ISO8601DateTime value from a string representing the date and time.
     *
     * @param in String representing date and time
     * @throws ParserException if invalid representation
     */
    public ISO8601DateTime(String in) throws ParserException {
        try {
            // Only the first 'T' splits the text; everything before it goes to the date and
            // everything after it to the time.
            int tIndex = in.indexOf('T');

            if (tIndex == -1) {
                throw new ParserException("No date time 'T' delimiter found in data", "ISO8601DateTime");
            }

            valueDate = new Date(in.substring(0, tIndex));
            valueTime = new Time(in.substring(tIndex + 1));
            // The zone is taken from the parsed time part; the date part is not consulted.
            setTimeZone(valueTime);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601DateTime");
        }
    }

    /**
     * Create an ISO8601DateTime value from the supplied date object.
     *
     * @param date - java.util.Date to use as representation of date/time
     */
    public ISO8601DateTime(java.util.Date date) {
        this(date.getTime());
    }

    public ISO8601DateTime(long timeAsLong) {
        // Stores a null zone, whereas the single-field value classes pass getDefaultTimeZone()
        // here.
        this(timeAsLong, null);
    }

    public ISO8601DateTime(long timeAsLong, TimeZone timezone) {
        // Must be assigned before setInternal, which reads the zone through getTimeZoneInternal().
        this.timeZone = timezone;
        setInternal(timeAsLong);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInternal(long timeAsLong) {
        // CALENDAR is shared by all instances, so every use of it is held under its lock and
        // starts from clear().
        synchronized (CALENDAR) {
            CALENDAR.clear();
            // Setting the zone after the instant keeps the instant and recomputes the fields in
            // that zone, so the fields read below are local to getTimeZoneInternal().
            CALENDAR.setTimeInMillis(timeAsLong);
            CALENDAR.setTimeZone(getTimeZoneInternal());

            // The year is split into century and year of century, and the zero-based MONTH is made
            // one-based: a date in March 2024 gives {20, 24, 3, day}.
            valueDate = new Date(new short[] {
                    (short) (CALENDAR.get(Calendar.YEAR) / 100),
                    (short) (CALENDAR.get(Calendar.YEAR) % 100),
                    (short) (CALENDAR.get(Calendar.MONTH) + 1),
                    (short) CALENDAR.get(Calendar.DAY_OF_MONTH)
            });

            valueTime = new Time(new short[] {
                    (short) CALENDAR.get(Calendar.HOUR_OF_DAY),
                    (short) CALENDAR.get(Calendar.MINUTE),
                    (short) CALENDAR.get(Calendar.SECOND),
                    (short) CALENDAR.get(Calendar.MILLISECOND),
            });
            // Only valueTime is passed to setZoneOffsetInternal, and the zone getters below read
            // from valueTime.
            setZoneOffsetInternal(valueTime);
        }
    }


    /**
     * Factory method for building an ISO8601DateTime value from the given string.
     *
     * @param in - string to convert to ISO8601DateTime
     * @return ISO8601DateTime representation of date
     * @throws biz.c24.io.api.DateFormatException if value is not parseable from text
     */
    public static ISO8601DateTime create(String in) throws DateFormatException {
        try {
            return new ISO8601DateTime(in);
        } catch (ParserException pe) {
            // Only the message is kept when converting to DateFormatException.
            throw new DateFormatException(pe.getMessage());
        }
    }

    public short getZoneHour() {
        return valueTime.getZoneHour();
    }

    public short getZoneMinute() {
        return valueTime.getZoneMinute();
    }

    public boolean isZoneNegative() {
        return valueTime.isZoneNegative();
    }

    public int getZoneOffset() {
        return valueTime.getZoneOffset();
    }

    public boolean isUTC() {
        return valueTime.isUTC();
    }

    public short getCentury() {
        return valueDate.getCentury();
    }

    public short getYear() {
        return valueDate.getYear();
    }

    public short getMonth() {
        return valueDate.getMonth();
    }

    public short getDay() {
        return valueDate.getDay();
    }

    public short getHour() {
        return valueTime.getHour();
    }

    public short getMinute() {
        return valueTime.getMinute();
    }

    public short getSecond() {
        return valueTime.getSeconds();
    }

    public short getMilliSecond() {
        return valueTime.getMilli();
    }

    /**
     * True when the date's year is negative.
     */
    public boolean isNegative() {
        return valueDate.isNegative();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.util.Date toDate() {
        java.util.Date ret;
        synchronized (CALENDAR) {
            // clear() drops fields left by earlier users of the shared calendar before this
            // value's fields are set in its zone.
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            CALENDAR.set(Calendar.MILLISECOND, valueTime.getMilli());
            CALENDAR.set(Calendar.SECOND, valueTime.getSeconds());
            CALENDAR.set(Calendar.MINUTE, valueTime.getMinute());
            CALENDAR.set(Calendar.HOUR_OF_DAY, valueTime.getHour());

            // Reverses the split in setInternal: century 20 and year 24 give 2024, and month 3
            // goes back to Calendar's 2.
            CALENDAR.set(Calendar.YEAR, (valueDate.getCentury() * 100) + valueDate.getYear());
            CALENDAR.set(Calendar.MONTH, valueDate.getMonth() - 1);
            CALENDAR.set(Calendar.DAY_OF_MONTH, valueDate.getDay());

            ret = CALENDAR.getTime();
        }
        return ret;
    }


    @Override
    public long toLong() {
        // Goes through toDate, so the result depends on the current zone just as toDate does.
        return toDate().getTime();
    }

    /**
     * Return a string representation of the value
     *
     * @return this value as a string
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(20);
        sb.append(valueDate.toString());
        sb.append("T");
        // Date, 'T', then time: the same layout the String constructor splits on.
        sb.append(valueTime.toString());
        return sb.toString();
    }


    /**
     * Compare this box to another.
     *
     * @param o - other ISO8601DateTime object as Object.
     * @return a negative, zero or positive value if less than, equal to, or greater than compared
     */
    public int compareTo(Object o) {
        // The date decides first, and the time is compared only when the dates are equal. An
        // argument that is not an ISO8601DateTime fails with ClassCastException.
        int comp = valueDate.compareTo(((ISO8601DateTime) o).valueDate);
        if (comp == 0) {
            return valueTime.compareTo(((ISO8601DateTime) o).valueTime);
        }
        return comp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601DateTime)) {
            return false;
        }
        ISO8601DateTime d = (ISO8601DateTime) obj;
        // Both parts must match. hashCode sums the same two parts, so equal values hash alike.
        return valueDate.equals(d.valueDate) && valueTime.equals(d.valueTime);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return valueDate.hashCode() + valueTime.hashCode();
    }

    /**
     * @return the UTC time zone
     */
    protected static TimeZone getDefaultTimeZone() {
        // Being static, calls resolve by the class named at the call site rather than by the
        // runtime type.
        return TIME_ZONE_UTC;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void adjustTimeZoneInternal() {
        synchronized (CALENDAR) {
            // Loads this value's fields into the calendar under the new zone. valueDate and
            // valueTime are not replaced; only valueTime goes to setZoneOffsetInternal.
            CALENDAR.clear();
            CALENDAR.setTimeZone(getTimeZoneInternal());
            CALENDAR.set(Calendar.MILLISECOND, valueTime.getMilli());
            CALENDAR.set(Calendar.SECOND, valueTime.getSeconds());
            CALENDAR.set(Calendar.MINUTE, valueTime.getMinute());
            CALENDAR.set(Calendar.HOUR_OF_DAY, valueTime.getHour());

            CALENDAR.set(Calendar.YEAR, (valueDate.getCentury() * 100) + valueDate.getYear());
            CALENDAR.set(Calendar.MONTH, valueDate.getMonth() - 1);
            CALENDAR.set(Calendar.DAY_OF_MONTH, valueDate.getDay());

            setZoneOffsetInternal(valueTime);
        }
    }
}

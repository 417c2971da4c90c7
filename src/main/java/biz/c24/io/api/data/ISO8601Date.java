package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.Date;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A representation of an ISO 8601 Date
 */

public class ISO8601Date extends ISO8601Value {
	/**
	 * The internal representation of the value
	 */
	private Date value;
	
	/**
	 * The initial value which is the epoch.
	 */
	private static final short[] INIT_DATE_VALUES = {19, 70, 1, 1};
	
	/**
	 * Constructor creating an ISO8601Date matching the epoch.
	 */
	public ISO8601Date() {
		// The values are century, year of century, month and day, so {19, 70, 1, 1} is the first
		// day of 1970.
		value = new Date(INIT_DATE_VALUES);
	}
	
	/**
	 * Constructor creating an ISO8601Date from a string representation
	 * @param text textual representation of the ISO8601Date
	 * @throws ParserException if there was a problem parsing the text
	 */
	public ISO8601Date(String text) throws ParserException {
		try {
			value = new Date(text);
			
			setTimeZone(value);
			
		} catch (ParseException pe) {
			throw new ParserException(pe.getMessage(), "ISO8601Date");
		}
	}
	/**
	 * Constructor creating an ISO8601Date from a java.util.Date
	 * @param date java.util.Date representing this ISO8601Date
	 */
	public ISO8601Date(java.util.Date date){
		this(date.getTime());
	}
	
	/**
	 * Constructor creating an ISO8601Date from a long
	 * @param date long representing this ISO8601Date
	 */
	public ISO8601Date(long date){
		this(date, null);
	}
	
	/**
	 * Constructor creating an ISO8601Date from a long and a TimeZone
	 * @param date long representing this ISO8601Date in specified time zone
	 * @param timeZone the time zone
	 */
	public ISO8601Date(long date, TimeZone timeZone) {
		// Stored before setInternal runs, because that conversion reads the zone through
		// getTimeZoneInternal.
		this.timeZone = timeZone;
		setInternal(date);
	}
	
	protected void setInternal(long date){
		// CALENDAR is shared, so the clear/set/get sequence is held under its lock to keep other
		// threads from resetting it partway through.
		synchronized (CALENDAR) {
			CALENDAR.clear();
			CALENDAR.setTimeZone(getTimeZoneInternal());
			CALENDAR.setTimeInMillis(date);
			// The year is split into century and year of century (1970 gives 19 and 70), and the
			// month is shifted from the calendar's 0-based count to 1-based.
			value = new Date(new short[] {(short)(CALENDAR.get(Calendar.YEAR)/100), (short)(CALENDAR.get(Calendar.YEAR)%100), (short)(CALENDAR.get(Calendar.MONTH)+1), (short)CALENDAR.get(Calendar.DAY_OF_MONTH)});
			setZoneOffsetInternal(value);
		}
	}

	/**
	 * Create and return a ISO8601Date from a given String.
	 * @param str the string containing an ISO8601 date
	 * @return A new ISO8601Date
	 * @throws DateFormatException if there is a problem parsing the String
	 */
	public static ISO8601Date create(String str) throws DateFormatException {
		try {
			return new ISO8601Date(str);
		} catch (ParserException pe) {
			// Turns the checked ParserException into a DateFormatException and keeps its message.
			throw new DateFormatException(pe.getMessage());
		}
	}

	/**
	 * @return Returns the zoneHour.
	 */
	public short getZoneHour() {
		return value.getZoneHour();
	}

	/**
	 * @return Returns the zoneMinute.
	 */
	public short getZoneMinute() {
		return value.getZoneMinute();
	}

	/**
	 * @return Returns true if the zone is negative.
	 */
	public boolean isZoneNegative() {
		return value.isZoneNegative();
	}
	
	/**
	 * @return The time zone offset from GMT in minutes.
	 */
	public int getZoneOffset(){
		return value.getZoneOffset();
	}

	/**
	 * Is this a UTC time zone or not.
	 * @return true if the time zone is UTC
	 */
	public boolean isUTC() {
		return value.isUTC();
	}

	/**
	 * @return Returns the century.
	 */
	public short getCentury() {
		return value.getCentury();
	}

	/**
	 * @return Returns the year.
	 */
	public short getYear() {
		return value.getYear();
	}

	/**
	 * @return Returns the month.
	 */
	public short getMonth() {
		return value.getMonth();
	}

	/**
	 * @return Returns the day.
	 */
	public short getDay() {
		return value.getDay();
	}

	/**
	 * @return Returns the negative.
	 */
	public boolean isNegative() {
		return value.isNegative();
	}
	
	/**
	 * Extracts the ISO8601 date as a java.util.Date.
	 * @return java.util.Date representing this
	 */
	public java.util.Date toDate(){
		synchronized (CALENDAR) {
			CALENDAR.clear();
			CALENDAR.setTimeZone(getTimeZoneInternal());
			// This reverses the split in setInternal. The time fields stay cleared, so the result
			// is midnight at the start of the day in the zone.
			CALENDAR.set(Calendar.YEAR, (value.getCentury() * 100 + value.getYear()));
			CALENDAR.set(Calendar.MONTH, value.getMonth() - 1);
			CALENDAR.set(Calendar.DAY_OF_MONTH, value.getDay());
			return CALENDAR.getTime();
		}
	}
	
	/**
	 * Extracts the ISO8601 date as a long.
	 * @return long representing this
	 */
	public long toLong(){
		// Milliseconds at midnight of this date in the zone.
		return toDate().getTime();
	}
	
	/**
	 * Extracts the String representation of an ISO8601 date.
	 * @return String representing this
	 */
	public String toString() {
		return value.toString();
	}

	/**
	 * A comparison of two ISO8601 dates.
	 * @param obj the object to be compared
	 * @return a comparison of this and obj
	 */
	public int compareTo(Object obj) {
		// A non-ISO8601Date argument throws ClassCastException.
		return value.compareTo(((ISO8601Date)obj).value);
	}

	/**
	 * Compare two ISO8601 dates to see if they represent the same value
	 * @param obj the object to be compared
	 * @return true if this and obj represent the same date
	 */
	public boolean equals(Object obj) {
		// equals and hashCode both delegate to value, which keeps them consistent.
		if (obj == this)
			return true;
		if (!(obj instanceof ISO8601Date))
			return false;
		ISO8601Date d = (ISO8601Date)obj;
		return value.equals(d.value);
	}
	
	public int hashCode() {
		return value.hashCode();
	}
	
	/**
	 * The date fields are not changed here; the calendar only takes the current zone before
	 * setZoneOffsetInternal runs.
	 */
	protected void adjustTimeZoneInternal(){
		synchronized (CALENDAR) {
			CALENDAR.clear();
			CALENDAR.setTimeZone(getTimeZoneInternal());
			CALENDAR.set(Calendar.YEAR, (value.getCentury() * 100 + value.getYear()));
			CALENDAR.set(Calendar.MONTH, value.getMonth() - 1);
			CALENDAR.set(Calendar.DAY_OF_MONTH, value.getDay());
			setZoneOffsetInternal(value);
		}
	}
}

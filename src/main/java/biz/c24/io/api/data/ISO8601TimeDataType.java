package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Time data type that is using ISO8601 time constructions
 */
public class ISO8601TimeDataType extends ISO8601DataType
{
	/**
	 * Created lazily by getInstance, with the singleton flag set.
	 */
	private static ISO8601TimeDataType instance;

	private ISO8601Time minInclusive;

	private ISO8601Time maxInclusive;

	private ISO8601Time minExclusive;

	private ISO8601Time maxExclusive;

	/**
	 * Constructor.
	 */
	public ISO8601TimeDataType()
	{
		this(false);
	}

	/**
	 * The flag goes to the superclass. Every bound setter calls checkSingleton before changing its
	 * bound.
	 */
	ISO8601TimeDataType(boolean singleton) {
		super(singleton);
	}

	public static DataType getInstance() {
		if (instance == null) {
			instance = new ISO8601TimeDataType(true);
		}
		return instance;
	}

	/** @copydoc DataType::getMaxInclusive */
	public Object getMaxInclusive() {
		return maxInclusive;
	}

	/** @copydoc DataType::setMaxInclusive */
	public void setMaxInclusive(Object maxInclusive) {
		checkSingleton();
		// Null is accepted, but any type other than ISO8601Time throws ClassCastException.
		this.maxInclusive = (ISO8601Time) maxInclusive;
	}

	/** @copydoc DataType::getMinInclusive() */
	public Object getMinInclusive() {
		return minInclusive;
	}

	/** @copydoc DataType::setMinInclusive */
	public void setMinInclusive(Object minInclusive) {
		checkSingleton();
		this.minInclusive = (ISO8601Time)minInclusive;
	}

	/** @copydoc DataType::getMaxExclusive */
	public Object getMaxExclusive() {
		return maxExclusive;
	}

	/** @copydoc DataType::setMaxExclusive */
	public void setMaxExclusive(Object maxExclusive) {
		checkSingleton();
		this.maxExclusive = (ISO8601Time) maxExclusive;
	}

	public Object getMinExclusive() {
		return minExclusive;
	}

	public void setMinExclusive(Object minExclusive) {
		checkSingleton();
		this.minExclusive = (ISO8601Time)minExclusive;
	}

	/** @see DataType#isDate */
	public boolean isDate() {
		return false;
	}

	/** @see DataType#isTime */
	public boolean isTime() {
		return true;
	}

	/** @see ISO8601DataType#createObject */
	Object createObject(DataComponent definingDataComponentDecl) {
		// A new value is midnight with no time zone set.
		return new ISO8601Time();
	}

	/** @see ISO8601DataType#createObject(java.util.Date) */
	public Object createObject(Date value)
	{
		return new ISO8601Time(value);
	}

	public Object createObject(long value)
	{
		// Goes through the long constructor, so the value is taken in UTC.
		return new ISO8601Time(value);
	}

	public Object createObject(long value, TimeZone timeZone)
	{
		return new ISO8601Time(value, timeZone);
	}

	public Class getValidObjectClass()
	{
		return ISO8601Time.class;
	}

	Object parseObjectOverride(String s) throws ParserException
	{
			return new ISO8601Time(s);
	}

	public String formatObjectOverride(Object object) {
		// Null formats to an empty string. Types other than Date and ISO8601Time throw
		// ClassCastException.
		if (object == null)
			return "";

		// Fast path to the standard formatter
		if (object instanceof Date)
			return formatDate((Date)object);

		// Deal with the ISO8601Time type
		if (object instanceof ISO8601Time)
			return object.toString();
			
		// Unsupported type
		throw new ClassCastException();
	}

	/**
	 * Converts from a formatted string back to a <code>Date</code>.
	 * @param s The String to be parsed.
	 * @throws ParserException when the supplied string isn't a valid ISO8601 time
	 * @exclude
	 */
	public Date parseDate(String s) throws ParserException
	{
		// The returned Date falls on 1 January 1970 in the value's zone.
		return new ISO8601Time(s).toDate();
	}

	/**
	 * Converts from a <code>Date</code> to a formatted ISO8601 time string.  The
	 * time zone can be overridden by the system property
	 * biz.c24.io.api.data.GenericDateTimeZoneAsISO8601 ("NULL" for none).
	 * @param d The <code>Date</code> to be formatted.
	 * @exclude
	 */
	public String formatDate(Date d)
	{
		// The time of day is first taken in UTC. Re-zoning keeps the instant and recomputes the
		// time of day in the new zone.
		ISO8601Time iso8601 = new ISO8601Time(d);
		// The property is read again on every call.
		String zoneAsISO8601 = Utils.stringSystemProperty("biz.c24.io.api.data.GenericDateTimeZoneAsISO8601", null);
		if(zoneAsISO8601 != null && zoneAsISO8601.length()>0){
			if(zoneAsISO8601.equalsIgnoreCase("NULL")){
				// With no zone, the time of day is taken in the JVM default zone and no offset is
				// stored.
				iso8601.setTimeZone( (TimeZone)null );
			}else{	
				// An unknown ID yields GMT, as TimeZone.getTimeZone does.
				iso8601.setTimeZone( TimeZone.getTimeZone( zoneAsISO8601 ) );
			}
		}
		return iso8601.toString();
	}


}

package biz.c24.io.api.data;

import biz.c24.io.api.data.exolab.castor.types.DateTimeBase;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Base class for values holding instants of time according to ISO8601.
 *
 * @see biz.c24.io.api.data.ISO8601Time
 */
public abstract class ISO8601Value implements Serializable, Comparable
{
	// Calendar used for maths and time conversion.
	protected static final Calendar CALENDAR = new GregorianCalendar();

	/**
	 * Shared instance; setTimeZone(DateTimeBase) assigns it when the offset is zero.
	 */
	protected static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");
	
	public final static String IO_ISO8601_TIME_ZONE_PRESENT = "io.iso8601.timezone.present";

	public final static String IO_ISO8601_TIME_ZONE_ZERO = "io.iso8601.timezone.zero";
	
	/**
	 * Time zone this value is represented in; null if none is set.
	 */
	protected TimeZone timeZone;
	
	/** 
	 * Get a representation of this object as a <code>java.util.Date</code>
	 * object.
	 */
	public abstract Date toDate();
	
	/**
	 * Get a representation of this object as a UTC milliseconds since 1/1/1970.
	 */
	public abstract long toLong();

	/**
	 * Time zone used when no time zone is set.
	 */
	protected static TimeZone getDefaultTimeZone()
	{
		return TimeZone.getDefault();
	}
	
	/**
	 * Set (or change) the time zone that this date/time value is represented in.  Changing the 
	 * timezone does not affect the underlying time information, merely how it is formatted, 
	 * parsed and calculated.
	 * @param zone the timezone to use, may be null if no timezone is required.
	 */
	public final void setTimeZone(TimeZone zone)
	{
		// The instant is read in the old zone before the switch, then the fields are recomputed in
		// the new one. For example, 12:00 in UTC moved to a +01:00 zone becomes 13:00.
		long time = toLong();
		this.timeZone = zone;
		setInternal(time);
	}

	protected abstract void setInternal(long date);
	
	protected void setTimeZone(DateTimeBase date)
	{
		// Only a value flagged by isUTC sets a zone; otherwise timeZone is left unchanged.
		if(date.isUTC())
		{
			// The stored offset is negated before use as a raw offset. The first matching zone ID
			// names the zone, or "offset" plus the number when none matches.
			String[] ids = TimeZone.getAvailableIDs(-date.getZoneOffset());
			String tzID = ids.length > 0 ? ids[0] : "offset"+Integer.toString(-date.getZoneOffset());
			this.timeZone = (date.getZoneOffset() == 0 ? TIME_ZONE_UTC : new SimpleTimeZone(-date.getZoneOffset(),tzID));
		}
	}
	
	protected TimeZone getTimeZoneInternal()
	{
		// The static call binds to this class, so a null zone means the JVM default zone even
		// where a subclass declares its own default.
		return this.timeZone == null ? getDefaultTimeZone() : this.timeZone;
	}
	
	/**
	 * Get the current time zone be used when formatting or parsing this date/time. Returns null
	 * if no time zone is set.
	 */
	public TimeZone getTimeZone()
	{
		return this.timeZone;
	}
	
	/**
	 * Adjust the timezone that this date/time value is represented in.  Changing the 
	 * timezone will affect the underlying time information too.
	 * @param zone the timezone to use, may be null if no timezone is required.
	 */
	public void adjustTimeZone(TimeZone zone)
	{
		// There is no toLong first, so the fields stay and the instant they denote moves.
		this.timeZone = zone;
		adjustTimeZoneInternal();
	}
	
	/**
	 * @see #getTimeZoneInternal()
	 */
	protected abstract void adjustTimeZoneInternal();
	
	protected void setZoneOffsetInternal(DateTimeBase value)
	{
		if(this.timeZone == null)
		{
			// With no zone, the offset is cleared and the UTC flag is dropped.
			value.setZoneOffset(0);
			value.setUTC(false);
		}
		else
		{
			// Reads CALENDAR, so callers must hold its lock with the calendar set up for this
			// value.
			value.setZoneOffset( CALENDAR.get(Calendar.ZONE_OFFSET) , CALENDAR.get(Calendar.DST_OFFSET) );
		}
	}
}

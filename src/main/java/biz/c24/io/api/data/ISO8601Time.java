package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.exolab.castor.types.Time;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds instants of time according to ISO8601.
 */
public class ISO8601Time extends ISO8601Value
{

	/**
	 * All getters delegate to this value; the time zone is held separately in the inherited
	 * timeZone field.
	 */
	private Time value;
	
	/**
	 * Construct a time that's initialised to UTC "zero"
	 * @see java.util.Date#Date()
	 */
	public ISO8601Time()
	{
		// Midnight, with timeZone left null.
		this.value = new Time( 0L );
	}

	/**
	 * Create a time according to an ISO8601 string representation
	 * @throws biz.c24.io.api.ParserException when the string supplied is not valid
	 * @see java.util.Date#Date()
	 */
	public ISO8601Time( String s )
			throws ParserException
	{
		try
		{
			this.value = new Time( s );
			// Adopts the zone written in the string when the parsed value carries one; otherwise
			// timeZone stays null.
			setTimeZone( this.value );
		}
		catch (ParseException pe)
		{
			throw new ParserException( pe.getMessage(), "ISO8601Time" );
		}
	}


	/**
	 * Create a time from the time of a java.util.Date object
	 * @see java.util.Date#Date( java.util.Date )
	 */
	public ISO8601Time( java.util.Date date )
	{
		this( date.getTime() );
	}

	/**
	 * Create a time from UTC milliseconds from 1 Jan 1970
	 * @see java.util.Date#Date( long )
	 */
	public ISO8601Time( long date )
	{
		// This resolves to this class's static getDefaultTimeZone, so the zone is UTC.
		this( date, getDefaultTimeZone() );

	}

	/**
	 * @param date
	 * @param timeZone
	 */
	public ISO8601Time( long date, TimeZone timeZone )
	{
		// Must be set before setInternal, which reads it through getTimeZoneInternal.
		this.timeZone = timeZone;
		setInternal(date);

	}

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.ISO8601Value#setInternal(long)
	 */
	protected void setInternal( long date )
	{
		// CALENDAR is a shared static, so every clear, set and get sequence on it runs under this
		// lock.
		synchronized(CALENDAR)
		{
			CALENDAR.clear();
			CALENDAR.setTimeZone( getTimeZoneInternal() );
			CALENDAR.setTimeInMillis(date);		
			// Keeps only the time of day in the zone. For example, 13:45:30.250 gives 13*3600000 +
			// 45*60000 + 30000 + 250 = 49530250.
			value = new Time((CALENDAR.get(Calendar.HOUR_OF_DAY)*1000*60*60) +
		               (CALENDAR.get(Calendar.MINUTE)*1000*60) +
		               (CALENDAR.get(Calendar.SECOND)*1000) +
		               CALENDAR.get(Calendar.MILLISECOND));
		
		    // Reads the zone and DST offsets the calendar has just computed, so it has to stay
		    // inside the lock.
		    setZoneOffsetInternal( value );
		}
	}

	/**
	 * Create a time according to an ISO8601 string representation
	 * @throws biz.c24.io.api.DateFormatException when the string supplied is not valid
	 * @see java.util.Date#Date()
	 */
	public static ISO8601Time create( String s )
			throws DateFormatException
	{
		try
		{
			return new ISO8601Time( s );
		}
		catch (ParserException pe)
		{
			throw new DateFormatException( pe.getMessage() );
		}
	}

	public short getZoneHour()
	{
		return value.getZoneHour();
	}

	public short getZoneMinute()
	{
		return value.getZoneMinute();
	}

	public boolean isZoneNegative()
	{
		return value.isZoneNegative();
	}

	public int getZoneOffset()
	{
		return value.getZoneOffset();
	}

	public boolean isUTC()
	{
		return value.isUTC();
	}

	public short getHour()
	{
		return value.getHour();
	}

	public short getMinute()
	{
		return value.getMinute();
	}
	
	public short getSecond() {
		return value.getSeconds();
	}
	
	public short getMilliSecond() {
		return value.getMilli();
	}

	public boolean isNegative()
	{
		return value.isNegative();
	}

	/** 
	 * @see biz.c24.io.api.data.ISO8601Value#toDate()
	 */
	public Date toDate()
	{
		synchronized( CALENDAR )
		{
			// Clearing leaves the date at 1 January 1970 in the zone, so the Date carries only the
			// time of day. In UTC, 01:00 gives 3600000 ms.
			CALENDAR.clear();
			CALENDAR.setTimeZone( getTimeZoneInternal() );
			CALENDAR.set(Calendar.MILLISECOND, value.getMilli());
			CALENDAR.set(Calendar.SECOND,value.getSeconds());
			CALENDAR.set(Calendar.MINUTE,value.getMinute());
			CALENDAR.set(Calendar.HOUR_OF_DAY,value.getHour());
			
			return CALENDAR.getTime();
		}
	}
	
	/** 
	 * @see biz.c24.io.api.data.ISO8601Value#toLong()
	 */
	public long toLong()
	{
		return toDate().getTime();
	}	
	

	/** 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return value.toString();
	}

	public int compareTo( Object obj )
	{
		// Throws ClassCastException for other types. The timeZone field takes no part.
		return value.compareTo( ((ISO8601Time)obj).value );
	}

	public boolean equals( Object obj )
	{
		if( obj == this )
		{
			return true;
		}
		else if( !(obj instanceof ISO8601Time) )
		{
			return false;
		}
		else
		{
			ISO8601Time d = (ISO8601Time)obj;
			// Only the Time value is compared, which matches hashCode; timeZone is ignored.
			return value.equals( d.value );
		}
	}

	public int hashCode()
	{
		return value.hashCode();
	}
	
	/**
	 * Times default to UTC.
	 */
	protected static TimeZone getDefaultTimeZone()
	{
		// Static, so it hides rather than overrides. It applies only to calls made from this
		// class, such as the long constructor.
		return TIME_ZONE_UTC;
	}

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.ISO8601Value#adjustTimeZoneInternal()
	 */
	protected void adjustTimeZoneInternal()
	{
		synchronized( CALENDAR )
		{
			// The time fields stay as they are; only the stored offset is replaced with that of
			// the new zone.
			CALENDAR.clear();
			CALENDAR.setTimeZone( getTimeZoneInternal() );
			CALENDAR.set(Calendar.MILLISECOND, value.getMilli());
			CALENDAR.set(Calendar.SECOND,value.getSeconds());
			CALENDAR.set(Calendar.MINUTE,value.getMinute());
			CALENDAR.set(Calendar.HOUR_OF_DAY,value.getHour());
			
			setZoneOffsetInternal( value );
		}

	}
}

/*
 * Exercises the singleton ISO 8601 time, date and date-time types: round-tripping text, creating
 * values from a Date, formatting Dates in UTC or in the zone named by a system property, and
 * partial parsing with a ParsePosition. The property is cleared after each test, so a zone set in
 * one test cannot leak into the next.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParsePosition;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * Job 3: the xs:time, xs:date and xs:dateTime types parse, format and create values.
 */
public class ISO8601DataTypesTest
{
    private static final String ZONE_PROPERTY = "biz.c24.io.api.data.GenericDateTimeZoneAsISO8601";

    /**
     * A fixed instant; the assertions below pin how each type formats it.
     */
    private static final Date INSTANT = new Date(1709200800000L);

    @After
    public void clearProperty()
    {
        System.clearProperty(ZONE_PROPERTY);
    }

    @Test
    public void parsesFormatsAndCreatesValues() throws Exception
    {
        ISO8601TimeDataType time = (ISO8601TimeDataType) ISO8601TimeDataType.getInstance();
        Object value = time.parseObject("10:00:00.250+05:30");
        assertTrue(value instanceof ISO8601Time);
        assertEquals("10:00:00.250+05:30", time.formatObject(value));
        assertTrue(time.createObject(INSTANT) instanceof ISO8601Time);
        // 3600000 ms is one hour after the epoch, so with no zone property the time formats as
        // 01:00:00 in UTC, marked Z.
        assertEquals("01:00:00Z", time.formatObject(new Date(3600000L)));

        ISO8601DateDataType date = (ISO8601DateDataType) ISO8601DateDataType.getInstance();
        assertEquals("2024-02-29", date.formatObject(date.parseObject("2024-02-29")));
        assertTrue(date.createObject(INSTANT) instanceof ISO8601Date);
        // formatDate on the date type keeps the Z zone marker, whereas formatting the parsed
        // zoneless value above gives none.
        assertEquals("2024-02-29Z", date.formatDate(INSTANT));

        ISO8601DateTimeDataType dateTime = (ISO8601DateTimeDataType) ISO8601DateTimeDataType.getInstance();
        assertEquals("2024-02-29T10:00:00Z", dateTime.formatObject(dateTime.parseObject("2024-02-29T10:00:00Z")));
        assertTrue(dateTime.createObject(INSTANT) instanceof ISO8601DateTime);
    }

    @Test
    public void formatDateHonoursTheZoneProperty()
    {
        // Setting the zone property shifts formatting: the one-hour instant used above now prints
        // as 06:00:00+05:00.
        System.setProperty(ZONE_PROPERTY, "GMT+05:00");
        assertEquals("2024-02-29T15:00:00+05:00",
                ((ISO8601DateTimeDataType) ISO8601DateTimeDataType.getInstance()).formatDate(INSTANT));
        assertEquals("06:00:00+05:00", ((ISO8601TimeDataType) ISO8601TimeDataType.getInstance()).formatDate(new Date(3600000L)));
    }

    @Test
    public void partialParseTakesTheLongestValue()
    {
        SimpleDataType date = (SimpleDataType) ISO8601DateDataType.getInstance();
        ParsePosition pp = new ParsePosition(0);
        // Parsing stops at the end of the longest valid date and leaves the index at 10, just past
        // it, so the colon and everything after are left unread.
        assertEquals("2024-02-29", date.parseObject("2024-02-29:20C:", pp).toString());
        assertEquals(10, pp.getIndex());
        pp = new ParsePosition(0);
        // A date written without hyphens is not accepted, and the index stays at 0 to show nothing
        // was consumed.
        assertNull(date.parseObject("20240229", pp));
        assertEquals(0, pp.getIndex());
    }
}

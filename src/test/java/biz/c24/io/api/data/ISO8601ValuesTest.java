/*
 * Checks the ISO 8601 value classes. Each one is parsed from text, turned into epoch milliseconds
 * with toLong and formatted back. Bad text must raise DateFormatException, and values are ordered
 * and compared by instant. A zone can be swapped with the instant kept, or forced with the fields
 * kept. The default zone is pinned before any test and put back after all of them, so results that
 * depend on it are the same on every machine.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.DateFormatException;

import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2: ISO 8601 values parse, format, convert, order and re-zone.
 */
public class ISO8601ValuesTest
{
    private static TimeZone saved;

    @BeforeClass
    public static void pinZone()
    {
        // Saved so that restoreZone can put the JVM-wide default back for test classes that run
        // later.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @AfterClass
    public static void restoreZone()
    {
        TimeZone.setDefault(saved);
    }

    @Test
    public void parsesAndFormatsEachKind() throws Exception
    {
        ISO8601DateTime dateTime = new ISO8601DateTime("2024-02-29T10:00:00Z");
        // Worked: 2024-01-01 is epoch second 1704067200, and 2024-02-29 is 59 days later, at
        // 1709164800. Adding 10 hours (36000 s) gives 1709200800 s.
        assertEquals(1709200800000L, dateTime.toLong());
        assertEquals("2024-02-29T10:00:00Z", dateTime.toString());
        assertEquals(1709164800000L, new ISO8601Date("2024-02-29Z").toLong());
        ISO8601Time time = new ISO8601Time("10:00:00.250+05:30");
        // The offset is removed before counting. 10:00:00.250 at +05:30 is 04:30:00.250 UTC, which
        // is 4.5 h = 16200000 ms plus 250.
        assertEquals(16200250L, time.toLong());
        assertEquals("10:00:00.250+05:30", time.toString());
        // Day 15 counts from the first day of the epoch month: 14 days × 86400000 ms = 1209600000.
        assertEquals(1209600000L, new ISO8601GDay("---15Z").toLong());
        assertEquals("---15Z", new ISO8601GDay("---15Z").toString());
        assertEquals("--03Z", new ISO8601GMonth("--03Z").toString());
        assertEquals("--02-29", new ISO8601GMonthDay("--02-29").toString());
        assertEquals("2024", new ISO8601GYear("2024").toString());
        assertEquals("2024-02Z", new ISO8601GYearMonth("2024-02Z").toString());
    }

    @Test
    public void badTextThrowsDateFormatException()
    {
        // One non-date, one month out of range (13), and one valid date followed by trailing text.
        String[] bad = { "bad", "2024-13-01", "2024-02-29xyz" };
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                ISO8601Date.create(bad[i]);
                fail("accepted " + bad[i]);
            }
            catch (DateFormatException e)
            {
                // expected
            }
        }
        try
        {
            ISO8601DateTime.create("2024-02-29");
            fail("accepted a date-time without T");
        }
        catch (DateFormatException e)
        {
            // The exact message is checked, not just the exception type.
            assertEquals("No date time 'T' delimiter found in data", e.getMessage());
        }
    }

    @Test
    public void ordersAndComparesValues() throws Exception
    {
        ISO8601DateTime ten = new ISO8601DateTime("2024-02-29T10:00:00Z");
        ISO8601DateTime eleven = new ISO8601DateTime("2024-02-29T11:00:00Z");
        assertTrue(ten.compareTo(eleven) < 0);
        assertTrue(eleven.compareTo(ten) > 0);
        assertTrue(new ISO8601Date("2024-02-29").compareTo(new ISO8601Date("2024-03-01")) < 0);
        assertTrue(new ISO8601GYear("2024").compareTo(new ISO8601GYear("2023")) > 0);
        ISO8601Time utc = new ISO8601Time("10:00:00Z");
        ISO8601Time plusTwo = new ISO8601Time("12:00:00+02:00");
        // 12:00 at +02:00 is 10:00 UTC, so the two compare and test equal and hash alike even
        // though their text differs.
        assertEquals(0, utc.compareTo(plusTwo));
        assertEquals(utc, plusTwo);
        assertEquals(utc.hashCode(), plusTwo.hashCode());
    }

    @Test
    public void setTimeZoneKeepsInstantAdjustKeepsFields() throws Exception
    {
        ISO8601DateTime dateTime = new ISO8601DateTime("2024-02-29T12:00:00Z");
        dateTime.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        // setTimeZone keeps the instant. 12:00Z shown at +01:00 reads 13:00, and toLong stays at
        // midnight plus 12 h.
        assertEquals("2024-02-29T13:00:00+01:00", dateTime.toString());
        assertEquals(1709208000000L, dateTime.toLong());
        ISO8601Time time = new ISO8601Time("12:00:00Z");
        time.adjustTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        assertEquals("12:00:00+01:00", time.toString());
        // adjustTimeZone keeps the fields instead. 12:00 now means +01:00, so the instant moves to
        // 11:00 UTC = 39600000 ms.
        assertEquals(39600000L, time.toLong());
    }

    @Test
    public void castorDefaultsAndSignAreMended() throws Exception
    {
        // Day 0 defaults, the --MM form and the date's sign (no exception from the time part)
        assertEquals("---00", new ISO8601GDay().toString());
        assertEquals("--01-00", new ISO8601GMonthDay().toString());
        assertEquals("--03", new ISO8601GMonth("--03").toString());
        // The minus on the year is reported by isNegative, and the time part must still parse
        // without error.
        assertTrue(new ISO8601DateTime("-0044-03-15T12:00:00Z").isNegative());
        assertFalse(new ISO8601DateTime("2024-03-15T12:00:00Z").isNegative());
    }
}

/*
 * Checks the facets that the textual parser reads: padding on numbers, partial parsing that stops
 * early and advances a ParsePosition, custom true and false words, and a date pattern. Each type
 * is created fresh with its facets set in place.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Job 4: the facets and partial parse the textual parser reads, for number, boolean and date
 * types.
 */
public class TextualFacetsTest
{
    @Test
    public void facetsAnswerForNumberBooleanAndDateTypes()
    {
        IntDataType number = new IntDataType();
        number.setPad("0");
        number.setPadAmount(5);
        // 42 has two digits, so three pad zeros bring it up to 5.
        assertEquals("00042", number.formatObject(Integer.valueOf(42)));
        ParsePosition pp = new ParsePosition(0);
        // With true, parsing stops after "123" and pp moves to 3. With false, the trailing ABC
        // makes the parse return null.
        assertEquals(Integer.valueOf(123), number.parseObject("123ABC", true, pp));
        assertEquals(3, pp.getIndex());
        assertNull(number.parseObject("123ABC", false, new ParsePosition(0)));

        BooleanDataType bool = new BooleanDataType();
        bool.setTrueValue("Y");
        bool.setFalseValue("N");
        pp = new ParsePosition(0);
        // Only the N is consumed, so the index moves by 1.
        assertEquals(Boolean.FALSE, bool.parseObject("NX", pp));
        assertEquals(1, pp.getIndex());
        assertNull(bool.parseObject("X", new ParsePosition(0)));

        GenericDateDataType date = new GenericDateDataType();
        date.setFormatPattern("yyMMdd");
        pp = new ParsePosition(0);
        // yyMMdd reads exactly 6 characters. The expected Date is midnight in the default zone,
        // which is the zone GregorianCalendar uses.
        Date parsed = (Date) date.parseObject("240229EUR", pp);
        assertEquals(6, pp.getIndex());
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime(), parsed);
    }

    @Test
    public void numberFormatPatternIsUsedBothWays() throws Exception
    {
        DecimalDataType decimal = new DecimalDataType();
        decimal.setFormatPattern("#,##0.00");
        // The same pattern groups thousands and pads to 2 decimals when formatting, and reads
        // grouped text back with its scale.
        assertEquals("1,234.50", decimal.formatObject(new java.math.BigDecimal("1234.5")));
        assertEquals(new java.math.BigDecimal("1234.50"), decimal.parseObject("1,234.50"));
    }
}

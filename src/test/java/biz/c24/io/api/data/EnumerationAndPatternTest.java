/*
 * Covers DefaultEnumeration built from numeric ranges and from explicit entries: its use as a
 * string type's validator, case sensitivity and removal of entries. It also shows that
 * ValidationConstraints can switch off enumeration checks while patterns still apply, and tests
 * JavaPatternEvaluator's matching, splitting, replacing and its handling of an invalid regex.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ValidationResultEnum;

import org.junit.Test;

/**
 * Jobs 5 and 6: enumerations and regular expressions.
 */
public class EnumerationAndPatternTest
{
    @Test
    public void job5Enumerations() throws Exception
    {
        DefaultEnumeration months = new DefaultEnumeration();
        months.setName("Months");
        // With the third argument true, 1 to 12 becomes the two-digit values 01 to 12, so lookups
        // need the padded form: 07 is at index 6 and 7 is not found; with false, as in
        // removingTheFirstOfSeveralEntriesKeepsTheRest, the values are unpadded.
        months.addNumericRange(1, 12, true);
        assertEquals(12, months.getCount());
        assertEquals("01", months.getValue(0));
        assertEquals("12", months.getValue(11));
        assertEquals(6, months.getIndex("07"));
        assertEquals(-1, months.getIndex("7"));

        StringDataType monthType = new StringDataType();
        monthType.addValidator(months);
        // The enumeration added as a validator is the same object that getEnumeration returns.
        assertTrue(months == monthType.getEnumeration());
        ComplexDataObject date = holder(monthType, "13");
        try
        {
            date.validate();
            fail();
        }
        catch (ValidationException e)
        {
            assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, e.getEvent().getResult());
            // The reason starts with the enumeration's name and then lists the allowed values in
            // braces.
            assertTrue(e.getReason(), e.getReason().startsWith("Months: The value '13' does not match an entry in the enumeration {01, 02,"));
        }
        assertTrue(holder(monthType, "12").validate());
    }

    @Test
    public void caseSensitivityDecidesValidation() throws Exception
    {
        DefaultEnumeration ccy = new DefaultEnumeration();
        ccy.addEntry("EUR", "Euro", null);
        StringDataType type = new StringDataType();
        type.addValidator(ccy);
        ValidationManager manager = new ValidationManager();
        // The listener does nothing, but having one makes validateByEvents report failure by
        // returning false; without one, as in patternIsCheckedOnceEnumerationsAreNot, the manager
        // throws instead.
        manager.addValidationListener(new ValidationListener()
        {
            public void validationPassed(ValidationEvent event)
            {
            }

            public void validationFailed(ValidationEvent event)
            {
            }
        });
        assertFalse(manager.validateByEvents(holder(type, "eur")));
        // Once case sensitivity is off, eur validates, yet getIndex still returns -1 for eur, so
        // index lookup stays exact.
        ccy.setCaseSensitive(false);
        assertTrue(manager.validateByEvents(holder(type, "eur")));
        assertEquals(-1, ccy.getIndex("eur"));
    }

    @Test
    public void removingTheFirstOfSeveralEntriesKeepsTheRest()
    {
        DefaultEnumeration e = new DefaultEnumeration();
        e.addNumericRange(1, 3, false);
        // Removing index 0 shifts the rest down, so the value 2 moves to index 0.
        e.removeEntry(0);
        assertEquals(2, e.getCount());
        assertEquals("2", e.getValue(0));
    }

    @Test
    public void patternIsCheckedOnceEnumerationsAreNot() throws Exception
    {
        DefaultEnumeration codes = new DefaultEnumeration();
        codes.addEntry("ABC", "A", null);
        StringDataType type = new StringDataType();
        type.setPatternMatch("[A-Z]{3}");
        type.addValidator(codes);
        assertTrue(holder(type, "ABC").validate());
        // Enumeration checks are off, yet abc still fails the pattern; with no listener the
        // manager throws, and the result carried is the pattern mismatch.
        ValidationConstraints noEnumerations = new ValidationConstraints();
        noEnumerations.validateEnumerations = false;
        try
        {
            new ValidationManager(noEnumerations).validateByEvents(holder(type, "abc"));
            fail();
        }
        catch (ValidationException e)
        {
            assertEquals(ValidationResultEnum.FAILED_PATTERN_MISMATCH, e.getEvent().getResult());
        }
    }

    /** An object holding one value of the type. */
    private static ComplexDataObject holder(DataType type, String value)
    {
        // A fresh model and holder type on each call, so the only rules in play are the type's
        // validators and the value's 1..1 cardinality.
        DataModel model = new DataModel();
        ComplexDataType holderType = new ComplexDataType();
        holderType.addElementDecl(new Element("value", 1, 1, type, model));
        ComplexDataObject o = (ComplexDataObject) new Element("holder", 1, 1, holderType, model).createObject();
        o.addElement("value", value);
        return o;
    }

    @Test
    public void job6JavaPatternEvaluator()
    {
        JavaPatternEvaluator p = new JavaPatternEvaluator("[a-z]+");
        assertTrue(p.matches("abc"));
        assertFalse(p.matches("abc1"));
        // The regex acts as the separator: the letter runs ab and c divide 1ab2c3 into 1, 2 and 3.
        assertArrayEquals(new String[] {"1", "2", "3"}, p.split("1ab2c3"));
        // The boolean chooses between every match and only the first: with false both ab and c
        // become X; with true only ab does.
        assertEquals("1X2X3", p.replace("1ab2c3", "X", false));
        assertEquals("1X2c3", p.replace("1ab2c3", "X", true));
        // The evaluator built with no arguments matches any text.
        assertTrue(new JavaPatternEvaluator().matches("anything"));
        try
        {
            // An invalid regex throws and leaves the previous regex in place.
            p.setRegex("[");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
            assertEquals("[a-z]+", p.getRegex());
        }
    }
}

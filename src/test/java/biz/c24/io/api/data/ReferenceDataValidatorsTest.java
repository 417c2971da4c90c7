/*
 * Exercises the reference-data validators against lookup tables named by two system properties:
 * currency codes with their fraction digits, and BIC codes with a bank subtype. Each test calls
 * load first, which sets or clears the properties and calls init on every table-backed validator.
 * An @After step puts the properties back afterwards. check wraps text values in a throwaway
 * complex object, hangs the validator on it or on its values' type, and returns the first failure
 * reason, so each assertion compares a message or null. party and job6 build SWIFT-shaped
 * structures by hand. With the properties cleared, every validator is expected to accept anything.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.swift.LTAddressValidator;
import biz.c24.io.api.data.swift.SwiftCurrency_PCT_REN_YLD_Validator;
import biz.c24.io.api.data.swift.SwiftFieldDataType;
import biz.c24.io.api.data.swift.SwiftPartyFieldJValidator;
import biz.c24.io.api.data.swift.SwiftQualifierValidator;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.After;
import org.junit.Test;

/**
 * Reference-data jobs 1-7: currency, BIC and SWIFT field validators on the test data files.
 */
public class ReferenceDataValidatorsTest
{
    private static final String CCY = "biz.c24.io.api.data.ISO4217CurrencyCodeFileName";
    private static final String BIC = "biz.c24.io.api.data.ISO9362BICCodeFileName";
    /**
     * Read when JUnit creates the instance, which it does once per test method. Each test
     * therefore restores the values that were current before it ran.
     */
    private final String oldCcy = System.getProperty(CCY);
    private final String oldBic = System.getProperty(BIC);

    /** Names the test data (currencies as a class path resource, BICs as a file) or none, and reloads. */
    private void load(boolean data)
    {
        set(CCY, data ? "iso4217.txt" : null);
        set(BIC, data ? getClass().getResource("/iso9362.txt").getPath() : null);
        // The tests rely on init to reread the properties. Without these calls, a table loaded by
        // an earlier test would stay in use.
        ISO4217CurrencyAmountValidator.init();
        ISO9362BICValidator.init();
        ISO9362BICValidationRule.init();
        LTAddressValidator.init();
    }

    private static void set(String key, String value)
    {
        // System.setProperty rejects a null value, so an absent setting is restored by clearing
        // the key instead.
        if (value == null)
        {
            System.clearProperty(key);
        }
        else
        {
            System.setProperty(key, value);
        }
    }

    @After
    public void restoreProperties()
    {
        set(CCY, oldCcy);
        set(BIC, oldBic);
    }

    /** @return null if the object is valid, else the first failure */
    private static String reason(ComplexDataObject o)
    {
        try
        {
            // validate is expected to return true or throw. A false return fails the test here
            // rather than being reported as a reason.
            assertTrue(o.validate());
            return null;
        }
        catch (ValidationException e)
        {
            return e.getReason();
        }
    }

    /**
     * Validates an object holding string values by name ("@x" for an attribute); the validator sits
     * on the object's type or, if onValue, on the values' type.
     */
    private static String check(Validator v, boolean onValue, String... pairs)
    {
        DataModel model = new DataModel();
        ComplexDataType type = new ComplexDataType();
        StringDataType str = new StringDataType();
        (onValue ? (DataType) str : type).addValidator(v);
        // pairs alternates name and value. An odd count would index past the end at pairs[i + 1]
        // in the second loop.
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (pairs[i].startsWith("@"))
            {
                // Attributes and elements are declared 0..1, so a null value, as in
                // unsetCurrencyAttributeIsAccepted, still fits the shape.
                type.addAttrDecl(new Attribute(pairs[i].substring(1), 0, 1, str, model));
            }
            else
            {
                type.addElementDecl(new Element(pairs[i], 0, 1, str, model));
            }
        }
        // Creating the object through an Element gives it the type declared above, and with it
        // that type's validators.
        ComplexDataObject o = (ComplexDataObject) new Element("field", 1, 1, type, model).createObject();
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (pairs[i].startsWith("@"))
            {
                o.setAttr(pairs[i].substring(1), pairs[i + 1]);
            }
            else
            {
                o.addElement(pairs[i], pairs[i + 1]);
            }
        }
        return reason(o);
    }

    @Test
    public void job1CurrencyTable()
    {
        load(true);
        // JPY takes no decimals. An unknown code gives -1 rather than throwing.
        assertEquals(0, ISO4217CurrencyAmountValidator.getDefaultFractionDigits("JPY"));
        assertEquals(-1, ISO4217CurrencyAmountValidator.getDefaultFractionDigits("XXY"));
        ISO4217CurrencyValidator codes = new ISO4217CurrencyValidator();
        // getName works on a row index, so the code is turned into its index first.
        assertEquals("US Dollar", codes.getName(codes.getIndex("USD")));
    }

    @Test
    public void job2CurrencyAmount()
    {
        load(true);
        ISO4217CurrencyAmountValidator v = new ISO4217CurrencyAmountValidator();
        // EUR allows 2 decimals and 100.123 has 3, hence "should be 2 not 3". The next line shows
        // that 100.12 passes.
        assertEquals("C03: Too many digits were specified for currency 'EUR', should be 2 not 3",
            check(v, false, "Amount", "100.123", "Currency", "EUR"));
        assertNull(check(v, false, "Amount", "100.12", "Currency", "EUR"));
    }

    @Test
    public void job3CurrencyCodeAndAttribute()
    {
        load(true);
        String bad = "The value is not a valid SWIFT Currency Code";
        assertNull(check(new ISO4217CurrencyValidator(), true, "value", "EUR"));
        assertEquals(bad, check(new ISO4217CurrencyValidator(), true, "value", "XXY"));
        assertNull(check(new ISO4217CurrencyAttributeValidator(), false, "@Ccy", "EUR"));
        assertEquals(bad, check(new ISO4217CurrencyAttributeValidator(), false, "@Ccy", "XXY"));
        // This validator also accepts the three codes PCT, REN and YLD. Its failure message
        // appends them to the plain currency message.
        SwiftCurrency_PCT_REN_YLD_Validator pct = new SwiftCurrency_PCT_REN_YLD_Validator();
        assertNull(check(pct, false, "Currency", "PCT"));
        assertNull(check(pct, false, "Currency", "EUR"));
        assertEquals(bad + " (or PCT, REN, or YLD)", check(pct, false, "Currency", "XXY"));
    }

    @Test
    public void unsetCurrencyAttributeIsAccepted()
    {
        load(true);
        // A null value leaves the attribute unset, and an unset attribute is accepted rather than
        // reported.
        assertNull(check(new ISO4217CurrencyAttributeValidator(), false, "@Ccy", null));
    }

    @Test
    public void job4Bics()
    {
        load(true);
        Validator[] bics = {new ISO9362BICValidator(), new ISO9362BICValidationRule()};
        for (int i = 0; i < bics.length; i++)
        {
            // An 8-character BIC and an 11-character BIC with a branch both pass. BANKFRPP999
            // fails, so the branch part is checked against the table too, not only the first 8
            // characters.
            assertNull(check(bics[i], true, "value", "BANKGB2L"));
            assertNull(check(bics[i], true, "value", "BANKFRPP123"));
            assertEquals("The value 'BANKFRPP999' is not a valid SWIFT BIC", check(bics[i], true, "value", "BANKFRPP999"));
        }
        assertTrue(ISO9362BICValidator.isBank("BANKGB2LXXX"));
        assertFalse(ISO9362BICValidator.isBank("CORPDEFFXXX"));
        assertTrue(ISO9362BICValidationRule.isBank("BANKFRPP123"));
        assertFalse(ISO9362BICValidationRule.isBank("CORPDEFFXXX"));
        // The ninth character of a 12-character LT address, the terminal code, is dropped to get
        // the BIC. For example, ZZZZGB2LAXXX is checked and reported as ZZZZGB2LXXX.
        assertNull(check(new LTAddressValidator(), true, "value", "BANKGB2LAXXX"));
        assertEquals("The value 'ZZZZGB2LXXX' is not a valid SWIFT BIC",
            check(new LTAddressValidator(), true, "value", "ZZZZGB2LAXXX"));
    }

    @Test
    public void ltAddressWithoutTerminalCodeFails()
    {
        load(true);
        // An 8-character value has no terminal code, so it fails and is reported unchanged.
        assertEquals("The value 'BANKGB2L' is not a valid SWIFT BIC", check(new LTAddressValidator(), true, "value", "BANKGB2L"));
    }

    /** A BIC file record: a line of 229 chars with the code at 3 and the subtype at 224, then one of 627. */
    private static String bicRecord(String code, String subType)
    {
        // The code is left-justified in 221 columns after the 3-character prefix. The 4-column
        // subtype therefore starts at 3 + 221 = 224, and the line is 228 characters plus its
        // newline. The second line is 626 dots plus a newline.
        return String.format("FIU%-221s%-4s\n", code, subType) + new String(new char[626]).replace('\0', '.') + "\n";
    }

    @Test
    public void bicCodesKeepTheirOwnSubtypes() throws Exception
    {
        // A temporary table is written so that each record's subtype can be set independently of
        // the shared test data.
        File f = File.createTempFile("bic", ".txt");
        f.deleteOnExit();
        Writer w = new FileWriter(f);
        // CORPDEFF (subtype CORP) and CORPDEFFXXX (blank subtype) share their first 8 characters.
        // The final line is too short to be a record. The asserts expect neither CORPDEFFXXX nor
        // ZZZZGB2LXXX, which appears only on the short line, to count as a bank.
        w.write(bicRecord("CORPDEFF", "CORP") + bicRecord("BANKGB2LXXX", "BANK") + bicRecord("CORPDEFFXXX", "")
            + bicRecord("BANKFRPPXXX", "BANK") + "FIUZZZZGB2LXXX\n");
        w.close();
        set(BIC, f.getPath());
        ISO9362BICValidator.init();
        ISO9362BICValidationRule.init();
        assertTrue(ISO9362BICValidator.isBank("BANKGB2LXXX"));
        assertFalse(ISO9362BICValidator.isBank("CORPDEFFXXX"));
        assertFalse(ISO9362BICValidator.isBank("ZZZZGB2LXXX"));
        assertTrue(ISO9362BICValidationRule.isBank("BANKGB2LXXX"));
        assertFalse(ISO9362BICValidationRule.isBank("CORPDEFFXXX"));
        assertFalse(ISO9362BICValidationRule.isBank("ZZZZGB2LXXX"));
    }

    /** Validates a field 57J whose narrative holds the lines. */
    private static String party(String... lines)
    {
        DataModel model = new DataModel();
        ComplexDataType narrativeType = new ComplexDataType();
        // The narrative allows 1 to 5 lines, and each argument to party becomes one line, in
        // order.
        narrativeType.addElementDecl(new Element("Narrative40x", 1, 5, new StringDataType(), model));
        Element narrative = new Element("Narrative540x", 1, 1, narrativeType, model);
        ComplexDataType fieldType = new ComplexDataType();
        fieldType.addElementDecl(narrative);
        // The validator sits on fieldType, so it runs when reason validates the field object, not
        // the narrative.
        fieldType.addValidator(new SwiftPartyFieldJValidator());
        ComplexDataObject field = new Field57J(new Element("F57J", 1, 1, fieldType, model));
        ComplexDataObject o = (ComplexDataObject) narrative.createObject();
        for (String line : lines)
        {
            o.addElement("Narrative40x", line);
        }
        // The narrative object is filled before it is added to the field.
        field.addElement("Narrative540x", o);
        return reason(field);
    }

    @Test
    public void job5PartyFieldOptionJ()
    {
        load(true);
        // A BIC from the table after /ABIC/ plus a /NAME/ line passes. Without /ABIC/, or with a
        // BIC not in the table, the reason begins "The field is INVALID".
        assertNull(party("/ABIC/BANKGB2L", "/NAME/ACME BANK"));
        assertTrue(party("/NAME/ACME BANK").startsWith("The field is INVALID"));
        assertTrue(party("/ABIC/ZZZZGB2L", "/NAME/ACME BANK").startsWith("The field is INVALID"));
    }

    @Test
    public void partyFieldTakesUnknownBic()
    {
        load(true);
        // UKWN after /ABIC/ is accepted even though it is not in the table.
        assertNull(party("/ABIC/UKWN", "/NAME/ACME BANK"));
    }

    private static StringDataType enumType(String... values)
    {
        DefaultEnumeration e = new DefaultEnumeration();
        for (String v : values)
        {
            // Each entry uses the same text as value and name. The order in which entries are
            // added gives the indices that restriction maps refer to.
            e.addEntry(v, v, null);
        }
        StringDataType t = new StringDataType();
        t.addValidator(e);
        return t;
    }

    @Test
    public void job6SwiftFieldTypes()
    {
        DataModel model = new DataModel();
        StringDataType qualifier = enumType("SETT", "TRAD", "OTHR");
        StringDataType code = enumType("AAAA", "BBBB", "CCCC");
        ComplexDataType optionType = new ComplexDataType();
        optionType.addElementDecl(new Element("Qualifier", 1, 1, qualifier, model));
        optionType.addElementDecl(new Element("Code", 1, 1, code, model));
        Element optionA = new Element("A", 0, 1, optionType, model);
        SwiftFieldDataType fieldType = new SwiftFieldDataType();
        fieldType.setQualifierFieldName("Qualifier");
        fieldType.addElementDecl(optionA);
        // The int array indexes into the Code enumeration. For qualifier TRAD, only entries 0 and
        // 1 (AAAA and BBBB) are allowed, so CCCC at index 2 fails.
        fieldType.addQualifiedRestrictionMap("TRAD", new DataComponent[] {optionA}, false, null, "Code", new int[] {0, 1});
        ComplexDataType sequenceType = new ComplexDataType();
        Element f22 = new Element("F22", 0, 1, fieldType, model);
        sequenceType.addElementDecl(f22);
        // The allowed qualifiers come back in this validator's order, TRAD then SETT, not in the
        // enumeration order SETT, TRAD, OTHR.
        sequenceType.addValidator(new SwiftQualifierValidator("F22", new String[] {"TRAD", "SETT"}));
        ComplexDataObject sequence = (ComplexDataObject) new Element("Seq", 1, 1, sequenceType, model).createObject();
        ComplexDataObject field = (ComplexDataObject) f22.createObject();
        ComplexDataObject option = (ComplexDataObject) optionA.createObject();
        option.addElement("Qualifier", "TRAD");
        option.addElement("Code", "CCCC");
        field.addElement("A", option);
        // The field is placed inside the sequence before the lookups below.
        // allowedQualifiersComeOnlyFromTheFieldsOwnValidator shows that the qualifier list is tied
        // to the parent's validator.
        sequence.addElement("F22", field);
        assertEquals("The value does not match an element in its SWIFT qualified restriction map. When qualifier is TRAD"
            + " , the allowed values of field 'Code' are: AAAA, BBBB", reason(field));
        Enumeration allowed = SwiftFieldDataType.getAllowedQualifiers(field, qualifier);
        assertEquals(2, allowed.getCount());
        assertEquals("TRAD", allowed.getValue(0));
        assertEquals("SETT", allowed.getValue(1));
        Enumeration codes = SwiftFieldDataType.getSpecificRestrictions(field, code);
        assertEquals(2, codes.getCount());
        assertEquals("BBBB", codes.getValue(1));

        option.removeElements("Qualifier");
        // SETT has no restriction map, so the field then validates and all three codes are
        // allowed.
        option.addElement("Qualifier", "SETT");
        assertNull(reason(field));
        assertEquals(3, SwiftFieldDataType.getSpecificRestrictions(field, code).getCount());
    }

    @Test
    public void allowedQualifiersComeOnlyFromTheFieldsOwnValidator()
    {
        DataModel model = new DataModel();
        ComplexDataType sequenceType = new ComplexDataType();
        Element f22 = new Element("F22", 0, 1, new SwiftFieldDataType(), model);
        sequenceType.addElementDecl(f22);
        // The validator names F23, not F22, so it restricts nothing for F22 and all three
        // enumeration values remain.
        sequenceType.addValidator(new SwiftQualifierValidator("F23", new String[] {"TRAD"}));
        ComplexDataObject sequence = (ComplexDataObject) new Element("Seq", 1, 1, sequenceType, model).createObject();
        ComplexDataObject field = (ComplexDataObject) f22.createObject();
        sequence.addElement("F22", field);
        assertEquals(3, SwiftFieldDataType.getAllowedQualifiers(field, enumType("SETT", "TRAD", "OTHR")).getCount());
    }

    @Test
    public void job7WithoutPropertiesEachValidatorFallsBack()
    {
        load(false);
        // Without the currency property, the fraction-digit lookup gives -1 and no digit count is
        // enforced, so 1.123 EUR passes.
        assertEquals(-1, ISO4217CurrencyAmountValidator.getDefaultFractionDigits("EUR"));
        assertNull(check(new ISO4217CurrencyAmountValidator(), false, "Amount", "1.123", "Currency", "EUR"));
        assertNull(check(new ISO4217CurrencyAttributeValidator(), false, "@Ccy", "XXY"));
        assertNull(check(new SwiftCurrency_PCT_REN_YLD_Validator(), false, "Currency", "XXY"));
        Validator[] onValue = {new ISO4217CurrencyValidator(), new ISO9362BICValidator(),
            new ISO9362BICValidationRule(), new LTAddressValidator()};
        for (int i = 0; i < onValue.length; i++)
        {
            // XXY is neither a currency nor a BIC, yet each value validator accepts it when no
            // table is loaded.
            assertNull(check(onValue[i], true, "value", "XXY"));
        }
    }
}

/** A field class as generated code names it: the simple name carries the field number, 57. */
class Field57J extends ComplexDataObject
{
    Field57J(Element decl)
    {
        super(decl);
    }
}

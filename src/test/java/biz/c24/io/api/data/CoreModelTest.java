/*
 * Exercises the core data model: building a typed Order schema, creating and serializing objects,
 * parsing and formatting through elements with a model-level source and sink, resolving derived
 * types by local name and namespace, and validating cardinality, enumerations, patterns, fixed
 * values, attribute types and predicate-gated rules. buildModel runs before each test, so a test
 * may add declarations or validators to orderType without affecting the others. The two nested
 * classes are a minimal source and sink that read a Line from one text line and write it back as
 * code=value.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Core jobs 1-4: build a model and objects, parse and format through elements, derived types,
 * validation.
 */
public class CoreModelTest
{
    /**
     * These four fields are rebuilt before every test, so changes a test makes, such as an added
     * key element or attribute, stay local to it.
     */
    private DataModel model;
    private ComplexDataType orderType;
    private Element orderEl;
    private Element lineEl;

    /** Order: attribute id; ref 1..1, status (enumeration), currency (fixed EUR), line 0..n. */
    @Before
    public void buildModel()
    {
        model = new DataModel();
        model.setTargetNamespace("urn:test");
        model.setSource(new LineSource());
        model.setSink(new LineSink());
        // One unrestricted string type is shared by id, ref and currency; code gets its own
        // instance because setting a pattern changes the type itself.
        StringDataType str = new StringDataType();
        StringDataType code = new StringDataType();
        code.setPatternMatch("[A-Z]{3}");
        ComplexDataType lineType = new ComplexDataType();
        lineType.setName("Line");
        lineType.addElementDecl(new Element("code", 1, 1, code, model));
        StringDataType status = new StringDataType();
        DefaultEnumeration statuses = new DefaultEnumeration();
        statuses.addEntry("OPEN", "Open", null);
        statuses.addEntry("CLOSED", "Closed", null);
        // The enumeration is a validator on status's own string type, so only status values are
        // checked against OPEN and CLOSED.
        status.addValidator(statuses);
        Element currency = new Element("currency", 0, 1, str, model);
        // Currency is optional, but when present it must equal EUR; job4Validation gets its
        // fixed-value failure by adding USD.
        currency.setFixedValue("EUR");
        orderType = new ComplexDataType();
        orderType.setName("Order");
        // The model gives the type its urn:test namespace, which the derived-type tests match
        // against when they look types up by name and namespace.
        orderType.setModel(model);
        orderType.addAttrDecl(new Attribute("id", 0, 1, str, model));
        orderType.addElementDecl(new Element("ref", 1, 1, str, model));
        orderType.addElementDecl(new Element("status", 0, 1, status, model));
        orderType.addElementDecl(currency);
        // With an unbounded maximum and a minimum of zero, any number of lines, including none,
        // passes the cardinality check.
        lineEl = new Element("line", 0, DataComponent.CARDINALITY_UNBOUNDED, lineType, model);
        orderType.addElementDecl(lineEl);
        orderEl = new Element("Order", 1, 1, orderType, model);
    }

    /**
     * Builds a valid order with attribute id 42, a single ref R1 and one line per given code, in
     * order; with no codes there are no lines, which line's minimum of zero allows.
     */
    private ComplexDataObject order(String... codes)
    {
        ComplexDataObject order = (ComplexDataObject) orderEl.createObject();
        order.setAttr("id", "42");
        order.addElement("ref", "R1");
        for (String c : codes)
        {
            // Each line is created from lineEl, so its defining element and type are the ones the
            // order declares for "line".
            ComplexDataObject line = (ComplexDataObject) lineEl.createObject();
            line.addElement("code", c);
            order.addElement("line", line);
        }
        return order;
    }

    @Test
    public void job1BuildModelAndObjects() throws Exception
    {
        ComplexDataObject order = order("ABC", "DEF");
        assertEquals("42", order.getAttr("id"));
        assertEquals("R1", order.getElement("ref", 0));
        assertEquals(2, order.getElementCount("line"));
        ComplexDataObject line = (ComplexDataObject) order.getElement("line", 1);
        assertEquals("DEF", line.getElement("code"));
        // Adding a child object sets the container as its parent, while the top-level order,
        // created straight from its element, has none.
        assertSame(order, line.getParent());
        assertNull(order.getParent());
        assertSame(orderEl, order.getDefiningElementDecl());
        assertSame(orderType, order.getType());
        assertSame(model, order.getModel());

        // In this serialization round trip, reading the second line's code back from the copy
        // shows that child objects are written along with their parent.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(order);
        ComplexDataObject copy = (ComplexDataObject) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("DEF", ((ComplexDataObject) copy.getElement("line", 1)).getElement("code"));
    }

    @Test
    public void addingUndeclaredOrIllTypedValuesIsRejected()
    {
        ComplexDataObject order = order();
        try
        {
            // Naming an element the type does not declare throws, and the count afterwards shows
            // nothing was stored.
            order.addElement("nope", "x");
            fail();
        }
        catch (IllegalArgumentException expected)
        {
            assertEquals(0, order.getElementCount("nope"));
        }
        try
        {
            // An Integer for the string-typed ref is refused, and the single ref that order()
            // added is left in place.
            order.addElement("ref", Integer.valueOf(1));
            fail();
        }
        catch (IllegalArgumentException expected)
        {
            assertEquals(1, order.getElementCount("ref"));
        }
    }

    @Test
    public void job2ParseAndFormatThroughElement() throws Exception
    {
        // With the plain string type, parsing and formatting through the element both return the
        // text unchanged.
        Element name = new Element("name", 1, 1, StringDataType.getInstance(), model);
        assertEquals("x", name.parseObject("x"));
        assertEquals("x", name.formatObject("x"));
    }

    @Test
    public void complexElementIsReadAndWrittenByCopiesOfTheModelsSourceAndSink() throws Exception
    {
        // A complex element is parsed by the model's LineSource, which reads one line, so the
        // trailing newline is consumed and not stored in code.
        ComplexDataObject line = (ComplexDataObject) lineEl.parseObject("XYZ\n");
        assertEquals("XYZ", line.getElement("code"));
        // LineSink writes no line ending, so the formatted text is exactly code=XYZ.
        assertEquals("code=XYZ", lineEl.formatObject(line));
        // source() hands out a new object on each call, which is why LineSource and LineSink
        // override clone to return fresh instances.
        assertNotSame(model.source(), model.source());
    }

    @Test
    public void job3DerivedTypes()
    {
        // An anonymous subclass, not a plain ComplexDataType: here an unknown name is rejected,
        // whereas the plain orderType in plainComplexTypeGetsARegisteredURTypeForAnUnknownName
        // maps it to a new UR type.
        ComplexDataType base = new ComplexDataType()
        {
        };
        base.setName("Base");
        base.setModel(model);
        Element item = new Element("item", 1, 1, base, model);
        // Asking for the base's own name in its model's namespace returns the base type itself.
        assertSame(base, ((ComplexDataObject) item.createObject("Base", "urn:test")).getType());
        try
        {
            item.createObject("Special", "urn:other");
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("since no derived types are present"));
        }

        DataModel other = new DataModel();
        other.setTargetNamespace("urn:other");
        ComplexDataType special = new ComplexDataType();
        special.setName("Special");
        special.setModel(other);
        // The key passed to addDerivedType is only a label; lookups match the derived type's own
        // name and its model's namespace, so asking for urn:x finds nothing.
        base.addDerivedType("Special", special);
        assertSame(special, base.getDerivedType("Special", "urn:other"));
        assertNull(base.getDerivedType("Special", "urn:x"));
        // The created object takes the derived type's identity but keeps item as its defining
        // element.
        ComplexDataObject o = (ComplexDataObject) item.createObject("Special", "urn:other");
        assertSame(special, o.getType());
        assertSame(item, o.getDefiningElementDecl());
        try
        {
            item.createObject("Unknown", "urn:other");
            fail();
        }
        catch (IllegalArgumentException e)
        {
            // Once derived types exist, the rejection message lists each of them as
            // {namespace}name on a line of its own.
            assertTrue(e.getMessage(), e.getMessage().contains("expecting one of [\n{urn:other}Special\n]"));
        }
    }

    @Test
    public void plainComplexTypeGetsARegisteredURTypeForAnUnknownName()
    {
        // The plain type accepts the unknown name by creating a UR type whose model has the
        // requested namespace, and registers it, so a later lookup returns the same type.
        ComplexDataObject o = (ComplexDataObject) orderEl.createObject("Other", "urn:x");
        assertTrue(o.getType().isUrType());
        assertEquals("urn:x", o.getType().getModel().getTargetNamespace());
        assertSame(o.getType(), orderType.getDerivedType("Other", "urn:x"));
    }

    @Test
    public void urTypeSubclassRejectsATypeWhoseClassIsMissing()
    {
        ComplexDataType any = new ComplexDataType()
        {
        };
        any.setName("Any");
        any.setModel(model);
        // Even marked as a UR type, this subclass does not accept an unknown name; the lookup
        // fails, and the message names the type as {namespace}Missing.
        any.setUrType(true);
        try
        {
            new Element("item", 1, 1, any, model).createObject("Missing", "urn:test");
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("{urn:test}Missing not recognised"));
        }
    }

    /**
     * Makes a bare type with the given name in a fresh model whose target namespace is the given
     * namespace, ready to register as a derived type.
     */
    private static ComplexDataType derived(String name, String namespace)
    {
        DataModel m = new DataModel();
        m.setTargetNamespace(namespace);
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        return t;
    }

    @Test
    public void derivedTypesSharingALocalNameAreKeptApart()
    {
        ComplexDataType a = derived("Foo", "urn:a");
        ComplexDataType b = derived("Foo", "urn:b");
        // Both types share the local name Foo but have different keys, so both are kept, and the
        // namespace picks between them.
        orderType.addDerivedType("a:Foo", a);
        orderType.addDerivedType("b:Foo", b);
        assertSame(a, orderType.getDerivedType("Foo", "urn:a"));
        // Removal goes by key; afterwards a null namespace finds b, the only Foo left.
        orderType.removeDerivedType("a:Foo", null);
        assertNull(orderType.getDerivedType("Foo", "urn:a"));
        assertSame(b, orderType.getDerivedType("Foo", null));
        ComplexDataType c = derived("Baz", "urn:c");
        // The key Foo is only a label: c is found under its own name, Baz.
        orderType.addDerivedType("Foo", c);
        assertSame(c, orderType.getDerivedType("Baz", "urn:c"));
        // A name with no derived types yields an empty array rather than null.
        assertEquals(0, orderType.getDerivedTypes("Bar").length);
    }

    /**
     * validate() reports a failure by throwing, so this helper returns the result carried in that
     * exception's event and fails the test if validation passes.
     */
    private static ValidationResultEnum failure(ComplexDataObject o)
    {
        try
        {
            o.validate();
            fail("validated");
            // fail() always throws; this return only satisfies Java's rule that every path must
            // return a value.
            return null;
        }
        catch (ValidationException e)
        {
            return e.getEvent().getResult();
        }
    }

    @Test
    public void job4Validation() throws Exception
    {
        assertTrue(order("ABC").validate());

        // Created without order(), so the required ref is missing: zero against a minimum of one.
        ComplexDataObject noRef = (ComplexDataObject) orderEl.createObject();
        assertEquals(ValidationResultEnum.FAILED_CARDINALITY_TEST, failure(noRef));
        // Two refs exceed the maximum of one and give the same result as too few.
        ComplexDataObject twoRefs = order();
        twoRefs.addElement("ref", "R2");
        assertEquals(ValidationResultEnum.FAILED_CARDINALITY_TEST, failure(twoRefs));
        ComplexDataObject badStatus = order();
        badStatus.addElement("status", "LOST");
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, failure(badStatus));
        // The first line, ABC, passes; the second, abc, fails [A-Z]{3} on the nested code element,
        // so validation descends into child objects.
        assertEquals(ValidationResultEnum.FAILED_PATTERN_MISMATCH, failure(order("ABC", "abc")));
        ComplexDataObject badCurrency = order();
        badCurrency.addElement("currency", "USD");
        assertEquals(ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH, failure(badCurrency));
    }

    @Test
    public void validateByEventsReportsEveryFailure() throws Exception
    {
        // Five failures are planted: abc and the two-letter de break the code pattern, a second
        // ref breaks cardinality, LOST is not an enumeration entry, and USD breaks the fixed
        // value, while ABC is valid.
        ComplexDataObject bad = order("abc", "ABC", "de");
        bad.addElement("ref", "R2");
        bad.addElement("status", "LOST");
        bad.addElement("currency", "USD");
        final List<ValidationResultEnum> failed = new ArrayList<ValidationResultEnum>();
        ValidationManager manager = new ValidationManager();
        manager.addValidationListener(new ValidationListener()
        {
            public void validationPassed(ValidationEvent event)
            {
            }

            public void validationFailed(ValidationEvent event)
            {
                failed.add(event.getResult());
            }
        });
        // validateByEvents does not stop at the first failure: it passes each one to the listener
        // and returns false overall.
        assertFalse(manager.validateByEvents(bad));
        assertEquals(5, failed.size());
        // With five failures, this comes to 2 only if the two pattern failures sit next to each
        // other, for example at indices 0 and 1, giving 1 - 0 + 1 = 2.
        assertEquals(2, failed.lastIndexOf(ValidationResultEnum.FAILED_PATTERN_MISMATCH)
            - failed.indexOf(ValidationResultEnum.FAILED_PATTERN_MISMATCH) + 1);
        assertTrue(failed.contains(ValidationResultEnum.FAILED_CARDINALITY_TEST));
        assertTrue(failed.contains(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH));
        assertTrue(failed.contains(ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH));
        // A fresh manager with no listener still returns true for a valid order.
        assertTrue(new ValidationManager().validateByEvents(order("ABC")));
    }

    @Test
    public void keyPresenceSwitchAloneSkipsKeyCardinality() throws Exception
    {
        // The property is set only while the key element is being built and is cleared before
        // validation, so the element reads it at construction; the required key that order() never
        // adds then passes validation.
        System.setProperty(DataComponent.IO_VALIDATE_DATABASE_KEY_PRESENCE, "false");
        Element key = new Element("key", 1, 1, new StringDataType(), model);
        System.clearProperty(DataComponent.IO_VALIDATE_DATABASE_KEY_PRESENCE);
        key.setPrimaryKey(true);
        orderType.addElementDecl(key);
        assertTrue(order().validate());
    }

    @Test
    public void attributeValuesAreValidatedByTheirType()
    {
        StringDataType idType = new StringDataType();
        idType.setPatternMatch("[0-9]+");
        // The new attribute accepts only digits, so x1 fails its pattern, showing that attribute
        // values go through their type's validators just as element values do.
        orderType.addAttrDecl(new Attribute("code", 0, 1, idType, model));
        ComplexDataObject o = order();
        o.setAttr("code", "x1");
        assertEquals(ValidationResultEnum.FAILED_PATTERN_MISMATCH, failure(o));
    }

    @Test
    public void rulesWithAPredicateRunWhereItHolds() throws Exception
    {
        // A one-element array lets the anonymous rule increment a counter captured from the
        // enclosing method.
        final int[] calls = {0};
        // The overridden validate always fails, so the rule passes or fails validation depending
        // only on whether its predicate lets it run.
        DefaultValidationRule rule = new DefaultValidationRule()
        {
            public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                                    ValidationManager manager)
            {
                calls[0]++;
                return false;
            }
        };
        ComplexDataObject o = order("ABC");
        o.addElement("status", "OPEN");
        // The same rule is attached to two types, status (holding OPEN) and Line (holding ABC);
        // the final count of 2 comes from the true() run alone, one call per type, since a call
        // during the false() run would have made that validation fail.
        o.getElementDecl("status").getType().addValidator(rule);
        lineEl.getType().addValidator(rule);
        // With the predicate false() the rule does not run, so the order validates.
        rule.setPredicateCode("false()");
        assertTrue(o.validate());
        rule.setPredicateCode("true()");
        assertFalse(o.validate());
        assertEquals(2, calls[0]);
    }

    /** Reads one line into a Line's code. */
    static class LineSource extends Source
    {
        /**
         * Wrapping the reader in a BufferedReader lets readObject call readLine; readObject casts
         * reader() back, so it depends on this override having run.
         */
        public void setReader(Reader reader, URI id)
        {
            super.setReader(new BufferedReader(reader), id);
        }

        public ComplexDataObject readObject(Element element) throws IOException
        {
            checkInit();
            ComplexDataObject line = (ComplexDataObject) element.createObject();
            // Reads exactly one line, so parsing "XYZ\n" stores XYZ; at end of input readLine
            // returns null, and that null is what gets added.
            line.addElement("code", ((BufferedReader) reader()).readLine());
            return line;
        }

        /**
         * Left empty: the tests read Lines only through readObject(Element).
         */
        public void readObject(ComplexDataObject object)
        {
        }

        /**
         * Returns a fresh instance with no reader attached instead of this one's state; source()
         * hands out such copies.
         */
        public Object clone()
        {
            return new LineSource();
        }
    }

    /** Writes a Line as code=value. */
    static class LineSink extends Sink
    {
        /**
         * Writes no line ending, so formatting a Line with code XYZ yields exactly code=XYZ.
         */
        public void writeObject(ComplexDataObject object) throws IOException
        {
            checkInit();
            writer().write("code=" + object.getElement("code"));
        }

        public Object clone()
        {
            return new LineSink();
        }
    }
}

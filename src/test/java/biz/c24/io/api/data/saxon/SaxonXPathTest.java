/*
 * Runs XPath 2.0 and XQuery through the Saxon-backed wrappers over a small order document. It also
 * checks that XPath statements in the model drive the validation of cardinality and length. doc
 * builds a fresh tree on every call, so each test can change its copy freely; JaxenXPathTest
 * reuses it too. Results come back either as plain values or as IOContext wrappers, whose
 * getInstance and getParent lead back into the object tree. Later tests add declarations to their
 * own document's types to reach comments, mixed text, ID keys and date or time fields.
 */
package biz.c24.io.api.data.saxon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.ISO8601TimeDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.XPathStatement;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 1, 2 and 4: XPath 2.0 and XQuery over an order, and validation through XPath.
 */
public class SaxonXPathTest
{
    /**
     * @return a document root holding Order (@id, ref of length "3", qty, line* of code, whose
     *         count must equal /Order/qty) with ref R01, qty 2 and lines A and B
     */
    public static DocumentRoot doc()
    {
        DataModel model = new DataModel();
        ComplexDataType lineType = new ComplexDataType();
        lineType.setName("Line");
        lineType.addElementDecl(new Element("code", 1, 1, StringDataType.getInstance(), model));
        ComplexDataType orderType = new ComplexDataType();
        orderType.setName("Order");
        orderType.addAttrDecl(new Attribute("id", 0, 1, (SimpleDataType) IDDataType.getInstance(), model));
        Element ref = new Element("ref", 1, 1, StringDataType.getInstance(), model);
        // The length constraint is an XPath expression, and the literal 3 requires ref to be
        // exactly three characters long.
        ref.setLengthConstraint(new XPathStatement("3"));
        orderType.addElementDecl(ref);
        orderType.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), model));
        Element line = new Element("line", 0, DataComponent.CARDINALITY_UNBOUNDED, lineType, model);
        // The number of line elements must equal the value of /Order/qty, which doc sets to 2.
        line.setCardinalityConstraint(new XPathStatement("/Order/qty"));
        orderType.addElementDecl(line);
        Element orderEl = new Element("Order", 1, 1, orderType, model);
        ComplexDataType docType = new ComplexDataType();
        docType.setName("OrderDocument");
        docType.addElementDecl(orderEl);
        ComplexDataObject order = (ComplexDataObject) orderEl.createObject();
        // id is declared with IDDataType, which lets id('o1') find the order in mendedSlips.
        order.setAttr("id", "o1");
        order.addElement("ref", "R01");
        order.addElement("qty", Integer.valueOf(2));
        for (String code : new String[] {"A", "B"})
        {
            ComplexDataObject l = (ComplexDataObject) line.createObject();
            l.addElement("code", code);
            order.addElement("line", l);
        }
        // The document root wraps the order, so absolute paths start above Order, as /Order/...
        // expects.
        DocumentRoot doc = new DocumentRoot(docType);
        doc.addElement("Order", order);
        return doc;
    }

    @Test
    public void job1XPath() throws Exception
    {
        DocumentRoot doc = doc();
        ComplexDataObject order = (ComplexDataObject) doc.getRootElement();
        assertSame(order.getElement("line", 1), new SaxonXPath("/Order/line[2]").getObject(doc));
        List lines = new SaxonXPath("/Order/line").getList(doc);
        assertEquals(2, lines.size());
        // List items are IOContext wrappers, and the parent of a line is the order object itself.
        assertSame(order, ((IOContext) lines.get(1)).getParent());
        assertEquals(2, new SaxonXPath("count(/Order/line)").getNumber(doc).intValue());
        assertTrue(new SaxonXPath("/Order/line[code = 'B']").getBoolean(doc));
        assertEquals("o1", new SaxonXPath("/Order/@id").getString(doc));
        assertEquals("R01", new SaxonXPath("/Order/ref/text()").getObject(doc));
        assertSame(order, new SaxonXPath("//code[. = 'A']/../..").getObject(doc));
        assertEquals(2, new SaxonXPath("count(/Order/ref/following-sibling::line)").getNumber(doc).intValue());
        assertEquals("R01", new SaxonXPath("/Order/qty/preceding-sibling::ref").getObject(doc));
        // preceding-sibling is a reverse axis, so [1] is the nearest sibling. That is line[1],
        // whose code is A.
        assertEquals("A", new SaxonXPath("/Order/line[2]/preceding-sibling::*[1]/code").getObject(doc));
        // qty is typed xs:int because its declaration uses IntDataType.
        assertTrue(new SaxonXPath("/Order/qty instance of element(*, xs:int)").getBoolean(doc));
        assertEquals(3, new SaxonXPath("/Order/qty + 1").getNumber(doc).intValue());
        try
        {
            // The unclosed predicate is a syntax error and must surface as IOXPathException.
            new SaxonXPath("/Order/line[").getObject(doc);
            fail();
        }
        catch (IOXPathException expected)
        {
        }
    }

    @Test
    public void job2XQuery() throws Exception
    {
        // Descending order puts code B first.
        List codes = new SaxonXQuery("for $l in /Order/line order by $l/code descending return $l/code").getList(doc());
        assertEquals(2, codes.size());
        assertEquals("B", ((IOContext) codes.get(0)).getInstance());
        assertEquals("A", ((IOContext) codes.get(1)).getInstance());
    }

    @Test
    public void job4ValidationThroughXPath() throws Exception
    {
        ComplexDataObject order = (ComplexDataObject) doc().getRootElement();
        // The untouched document is valid: its 2 lines match qty 2, and R01 has length 3.
        assertTrue(order.validate());
        order.removeElements("qty");
        // qty 3 against 2 lines breaks the cardinality statement.
        order.addElement("qty", Integer.valueOf(3));
        assertInvalid(order, ValidationResultEnum.FAILED_CARDINALITY_TEST);
        order.removeElements("qty");
        // qty is set back to 2 first, so the only failure left is the length: R1 has 2 characters,
        // not 3.
        order.addElement("qty", Integer.valueOf(2));
        order.removeElements("ref");
        order.addElement("ref", "R1");
        assertInvalid(order, ValidationResultEnum.FAILED_INVALID_LENGTH);
    }

    @Test
    public void parentStepInsideAnExpressionIsKept() throws Exception
    {
        DocumentRoot doc = doc();
        ComplexDataObject order = (ComplexDataObject) doc.getRootElement();
        // The trailing parent step must yield the order rather than be dropped.
        assertSame(order, ((IOContext) new SaxonXPath("/Order/line[code = 'B']/..").getList(doc).get(0)).getInstance());
        ComplexDataObject line = (ComplexDataObject) order.getElement("line", 0);
        // With a line as context, the test expects this path to reach the order's ref and return
        // R01.
        assertEquals("R01", ((IOContext) new SaxonXPath("/../../Order/ref").getList(line).get(0)).getInstance());
    }

    private static void assertInvalid(ComplexDataObject order, ValidationResultEnum result)
    {
        try
        {
            order.validate();
            fail();
        }
        catch (ValidationException expected)
        {
            // The specific result kind is checked, so a different failure on the same object still
            // fails the test.
            assertEquals(result, expected.getEvent().getResult());
        }
    }

    /**
     * Mended slips: leaf sibling axes pass over siblings that fail the test; a wrapper found by
     * id() is in document order with the outermost element; xs:gYear keeps its century.
     */
    @Test
    public void mendedSlips() throws Exception
    {
        DocumentRoot doc = doc();
        ComplexDataObject order = (ComplexDataObject) doc.getRootElement();
        // A comment and a processing instruction are added, so the sibling axes must pass over
        // non-element leaves.
        order.addComment("c");
        order.setProcessingInstruction("p", "d");
        // Only elements pass *, so the first element after the comment is ref.
        assertEquals("R01", new SaxonXPath("/Order/comment()/following-sibling::*[1]").getObject(doc));
        assertEquals("c", new SaxonXPath("/Order/processing-instruction()/preceding-sibling::comment()").getObject(doc));
        // id('o1') finds the same order as /Order, so the union holds a single node and the count
        // is 1.
        assertEquals(1, new SaxonXPath(new XPathStatement("count(id('o1') | /Order)")).getNumber(order).intValue());
        // Conversion must keep all four digits of the year, 19 included.
        assertTrue(ValueConverter.convertToString(new ISO8601GYear("1969"), null, null).startsWith("1969"));
    }

    /**
     * A time field keeps its zone offset, and a date-only Date field is typed xs:date as its value
     * is.
     */
    @Test
    public void timeZoneAndDateType() throws Exception
    {
        DocumentRoot doc = doc();
        ComplexDataObject order = (ComplexDataObject) doc.getRootElement();
        GenericDateDataType day = new GenericDateDataType();
        // With the time part switched off, the field holds a date only, and XPath must type it
        // xs:date.
        day.setTime(false);
        ((ComplexDataType) order.getType()).addElementDecl(new Element("due", 0, 1, day, new DataModel()));
        ((ComplexDataType) order.getType()).addElementDecl(new Element("at", 0, 1, ISO8601TimeDataType.getInstance(), new DataModel()));
        // Date(0L) is the epoch instant.
        order.addElement("due", new Date(0L));
        order.addElement("at", new ISO8601Time("10:00:00+02:00"));
        assertTrue(new SaxonXPath("/Order/due instance of element(*, xs:date)").getBoolean(doc));
        // string() keeps the +02:00 offset rather than normalising to UTC.
        assertEquals("10:00:00+02:00", new SaxonXPath("string(/Order/at)").getString(doc));
    }

    /** A text leaf orders against an element sibling found by id(), whose position was not given. */
    @Test
    public void textOrdersAgainstElementFoundById() throws Exception
    {
        DocumentRoot doc = doc();
        ComplexDataObject order = (ComplexDataObject) doc.getRootElement();
        ((ComplexDataType) order.getType()).setMixed(true);
        // The text t goes at position 0, ahead of the elements.
        order.setMixedContent("t", 0);
        ComplexDataObject line = (ComplexDataObject) order.getElement("line", 1);
        ((ComplexDataType) line.getType()).addAttrDecl(new Attribute("key", 0, 1, (SimpleDataType) IDDataType.getInstance(), new DataModel()));
        line.setAttr("key", "l2");
        assertEquals(1, new SaxonXPath("count(/Order/text()[. << id('l2')])").getNumber(doc).intValue());
    }
}

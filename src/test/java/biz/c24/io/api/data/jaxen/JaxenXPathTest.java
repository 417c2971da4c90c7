/*
 * Runs XPath 1.0 expressions through JaxenXPath over the order built by SaxonXPathTest.doc, so
 * both engines are checked against the same tree. The expressions cover positional steps, count,
 * attributes, text, sibling axes and the c24 date comparison functions. Some are evaluated from
 * the document root and some from the order object.
 */
package biz.c24.io.api.data.jaxen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.saxon.SaxonXPathTest;

import org.junit.Test;

/**
 * Job 3: XPath 1.0 through Jaxen over the order of SaxonXPathTest, with the c24 date functions.
 */
public class JaxenXPathTest
{
    @Test
    public void job3JaxenXPath() throws Exception
    {
        DocumentRoot doc = SaxonXPathTest.doc();
        ComplexDataObject order = (ComplexDataObject) doc.getRootElement();
        // XPath positions start at 1 and getElement indices start at 0, so line[2] is index 1.
        assertSame(order.getElement("line", 1), new JaxenXPath("/Order/line[2]").getObject(doc));
        assertEquals(2, new JaxenXPath("count(/Order/line)").getNumber(order).intValue());
        assertEquals(2, new JaxenXPath("/Order/line").getList(doc).size());
        // With the order as context, the absolute path still resolves from the document root.
        assertEquals("o1", new JaxenXPath("/Order/@id").getObject(order));
        assertEquals("R01", new JaxenXPath("/Order/ref/text()").getObject(doc));
        assertSame(order, new JaxenXPath("//code[. = 'A']/../..").getObject(doc));
        assertEquals("R01", new JaxenXPath("/Order/qty/preceding-sibling::ref").getString(doc));
        assertTrue(new JaxenXPath("c24:dateTime-less-than('2024-01-01', '2024-02-01')").getBoolean(doc));
        assertFalse(new JaxenXPath("c24:dateTime-greater-than('2024-01-01', '2024-02-01')").getBoolean(doc));
        assertTrue(new JaxenXPath("c24:dateTime-less-than-or-equal('2024-01-01T10:00:00', '2024-01-01T10:00:00')").getBoolean(doc));
        // The date-only value is not counted as at or after 10:00 on the same day.
        assertFalse(new JaxenXPath("c24:dateTime-greater-than-or-equal('2024-01-01', '2024-01-01T10:00:00')").getBoolean(doc));
    }
}

/*
 * Tests XMLSource reading documents into data objects against an Order type built in code, and
 * XMLSink writing them back. Each test makes its own DataModel through order and reads through
 * read. The tests check typed attributes, repeated elements, defaults, derived types, nil, error
 * locations, unknown and stray content, declared encodings and Element.parseObject. Round-trip
 * comparisons rely on write, which drives an XMLSink into a StringWriter.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.*;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Issue 8 jobs 1-5: reading XML through the SAX loader chain, on an Order model built here; plus
 * the mended ChainedLoader.addWrongContent.
 */
public class XMLSourceTest
{
    /**
     * Shared singleton simple types used by the declarations of every model built in this class.
     */
    private static final SimpleDataType STR = (SimpleDataType) StringDataType.getInstance();
    private static final SimpleDataType INT = (SimpleDataType) IntDataType.getInstance();

    /** Order: attributes id (int), status (default "new"); elements ref, line (int, 0..n), note (nillable). */
    private static Element order(DataModel m)
    {
        ComplexDataType t = new ComplexDataType() {}; // generated types subclass it
        t.setName("Order");
        t.setModel(m);
        t.addAttrDecl(new Attribute("id", 0, 1, INT, m));
        Attribute status = new Attribute("status", 0, 1, STR, m);
        // The default is not applied on every read: readDocument sees null until populating
        // optional defaults is turned on.
        status.setDefaultValue("new");
        t.addAttrDecl(status);
        t.addElementDecl(new Element("ref", 1, 1, STR, m));
        // A maximum of -1 leaves line unbounded; ref, at 1..1, is declared first, and the third
        // bad document relies on that order.
        t.addElementDecl(new Element("line", 0, -1, INT, m));
        Element note = new Element("note", 0, 1, STR, m);
        note.setNillable(true);
        t.addElementDecl(note);
        return new Element("Order", 1, 1, t, m);
    }

    private static ComplexDataObject read(XMLSource s, Element e, String xml) throws Exception
    {
        s.setReader(new StringReader(xml));
        return s.readObject(e);
    }

    @Test
    public void readDocument() throws Exception
    {
        Element e = order(new DataModel());
        String xml = "<Order id=\"7\"><ref>A1</ref><line>1</line><line>2</line></Order>";
        ComplexDataObject o = read(new XMLSource(), e, xml);
        // The attribute text "7" comes back as an Integer through INT, and line values likewise,
        // so index 1 yields 2.
        assertEquals(Integer.valueOf(7), o.getAttr("id"));
        assertEquals("A1", o.getElement("ref"));
        assertEquals(2, o.getElementCount("line"));
        assertEquals(Integer.valueOf(2), o.getElement("line", 1));
        // status is absent from the document and stays null by default; a second source with
        // optional defaults populated returns "new".
        assertNull(o.getAttr("status"));
        XMLSource s = new XMLSource();
        s.setPopulateOptionalDefaultValues(true);
        assertEquals("new", read(s, e, xml).getAttr("status"));
    }

    @Test
    public void roundTrip() throws Exception
    {
        DataModel m = new DataModel();
        m.setTargetNamespace("urn:t");
        // With a target namespace and qualified element form, the written root carries that
        // namespace as its default xmlns, as in the expected string.
        m.setElementFormDefault(FormEnum.QUALIFIED);
        // Order's type is then made mixed, so setMixedContent can place text among the child
        // elements.
        Element e = order(m);
        ((ComplexDataType) e.getType()).setMixed(true);
        ComplexDataObject o = (ComplexDataObject) e.createObject();
        o.setAttr("id", Integer.valueOf(7));
        o.addElement("ref", "A<1");
        o.addElement("line", Integer.valueOf(1));
        // Index 1 puts the text after ref and before line in the output; the comment is written
        // first, and "A<1" goes out as CDATA so the '<' survives.
        o.setMixedContent("text ", 1);
        o.addComment(" c ");
        String xml = write(o);
        assertEquals("<Order xmlns=\"urn:t\" id=\"7\"><!-- c --><ref><![CDATA[A<1]]></ref>text <line>1</line></Order>", xml);
        ComplexDataObject back = read(new XMLSource(), e, xml);
        // Writing the read-back object and comparing it with the first output checks that the
        // comment, the CDATA text and the mixed text all survive reading.
        assertEquals(xml, write(back));
    }

    private static String write(ComplexDataObject o) throws Exception
    {
        StringWriter w = new StringWriter();
        XMLSink sink = new XMLSink();
        sink.setWriter(w);
        sink.writeObject(o);
        return w.toString();
    }

    @Test
    public void xsiTypeAndNil() throws Exception
    {
        DataModel m = new DataModel();
        Element e = order(m);
        ComplexDataType rush = new ComplexDataType() {};
        rush.setName("Rush");
        rush.setModel(m);
        rush.addElementDecl(new Element("ref", 1, 1, STR, m));
        // Registering Rush as a derived type under its name is what lets xsi:type="Rush" select
        // it; assertSame shows the object takes that very type instance.
        e.getType().addDerivedType("Rush", rush);
        String xsi = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
        ComplexDataObject o = read(new XMLSource(), e, "<Order" + xsi + " xsi:type=\"Rush\"><ref>A1</ref></Order>");
        assertSame(rush, o.getType());
        o = read(new XMLSource(), e, "<Order" + xsi + "><ref>A1</ref><note xsi:nil=\"true\"/></Order>");
        // A nil note still counts as one occurrence, but its value is null.
        assertEquals(1, o.getElementCount("note"));
        assertNull(o.getElement("note", 0));
    }

    @Test
    public void badDocuments() throws Exception
    {
        Element e = order(new DataModel());
        // Each pair is a bad document and the field name of its first error: an undeclared
        // element, an undeclared attribute reported at its element, and ref placed after line,
        // reported at ref.
        String[][] bad = {{"<Order><ref>A1</ref><zz/></Order>", "/Order/zz"}, {"<Order no=\"1\"><ref>A1</ref></Order>", "/Order"},
                          {"<Order><line>1</line><ref>A1</ref></Order>", "/Order/ref"}};
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                read(new XMLSource(), e, bad[i][0]);
                // Reaching fail means the document was accepted.
                fail(bad[i][0]);
            }
            catch (ParserException pe)
            {
                assertEquals(bad[i][1], pe.getErrors()[0].getFieldName());
            }
        }
        XMLSource s = new XMLSource();
        // With unknown components allowed, zz is kept rather than failing the read, and the
        // listener's generateFailedName sets the name it is stored under, here "bad_zz".
        s.setUnknownComponentsAllowed(true);
        s.setParseListener(new DefaultParseListener()
        {
            public String generateFailedName(String original)
            {
                return "bad_" + original;
            }
        });
        assertEquals("q", read(s, e, "<Order><ref>A1</ref><zz>q</zz></Order>").getElement("bad_zz"));
    }

    /** Mended: text where none is allowed was put in a new object that was never added to the parent. */
    @Test
    public void wrongContentKept() throws Exception
    {
        ComplexDataType doc = new ComplexDataType();
        doc.addElementDecl(order(new DataModel()));
        // DocumentRoot wraps a type whose one declaration is Order, giving the read a parent where
        // misplaced content can go.
        DocumentRoot d = new DocumentRoot(doc);
        XMLSource s = new XMLSource();
        s.setUnknownComponentsAllowed(true);
        s.setReader(new StringReader("<Order><ref>A1</ref>stray</Order>"));
        s.readObject(d);
        // Text where the Order model allows none ends up in an "error" element of the root, as
        // that element's first mixed content.
        assertEquals("stray", ((ComplexDataObject) d.getElement("error")).getMixedContent(0));
    }

    /** Mended: bytes were decoded as UTF-8 whatever their XML declaration said. */
    @Test
    public void encodingDeclarationRead() throws Exception
    {
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Order><ref>Kai S\u00f8r</ref></Order>";
        XMLSource s = new XMLSource();
        // Given bytes rather than characters, the source must take the charset from the XML
        // declaration; ISO-8859-1 encodes the non-ASCII letter as one byte that is not valid
        // UTF-8.
        s.setInputStream(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
        assertEquals("Kai S\u00f8r", s.readObject(order(new DataModel())).getElement("ref"));
    }

    @Test
    public void parseObject() throws Exception
    {
        Element e = order(new DataModel());
        ComplexDataObject o = (ComplexDataObject) e.parseObject("<Order id=\"7\"><ref>A1</ref></Order>");
        // parseObject reads the string against the element itself, which becomes the object's
        // defining declaration.
        assertSame(e, o.getDefiningElementDecl());
        assertEquals("A1", o.getElement("ref"));
    }
}

/*
 * Writes small hand-built data objects through TextualSink, TagValuePairSink, XMLSink, SAXSink and
 * SwiftSink and compares the exact text or SAX event sequence. Helpers build each complex type,
 * mostly from optional string elements, in a fresh DataModel, so the changes a test makes to a
 * type or model stay within that test. text points a sink at a new StringWriter before each write,
 * which lets one sink instance be reused across writes. SWIFT messages are modelled as elements
 * whose annotation carries a Tag app-info giving the block number or field tag.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.data.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Issue 7 jobs 1-5: delimited text, tag-value pairs, XML, SAX events and SWIFT, each on a model
 * built here; plus the mended SAXSink and SwiftSink slips.
 */
public class SinksTest
{
    /**
     * One shared StringDataType instance, cast once so it can serve both elements and attributes.
     */
    private static final SimpleDataType STR = (SimpleDataType) StringDataType.getInstance();

    /**
     * Every listed element is an optional single string; the type is tied to model m, so namespace
     * settings on m apply to it.
     */
    private static ComplexDataType type(String name, DataModel m, String... elements)
    {
        ComplexDataType t = new ComplexDataType();
        t.setName(name);
        t.setModel(m);
        for (String e : elements)
        {
            t.addElementDecl(new Element(e, 0, 1, STR, m));
        }
        return t;
    }

    /** Root: attribute id (int), element name; from model m. */
    private static ComplexDataObject root(DataModel m)
    {
        ComplexDataType t = type("Root", m, "name");
        t.addAttrDecl(new Attribute("id", 0, 1, (SimpleDataType) IntDataType.getInstance(), m));
        ComplexDataObject o = (ComplexDataObject) new Element("Root", 1, 1, t, m).createObject();
        o.setAttr("id", Integer.valueOf(1));
        o.addElement("name", "x");
        return o;
    }

    /**
     * setWriter is called on every write, so a reused sink always writes into a new, empty
     * StringWriter.
     */
    private static String text(Sink sink, ComplexDataObject o) throws Exception
    {
        StringWriter w = new StringWriter();
        sink.setWriter(w);
        sink.writeObject(o);
        return w.toString();
    }

    @Test
    public void delimitedAndFixedText() throws Exception
    {
        DataModel m = new DataModel();
        ComplexDataType row = type("Row", m, "a", "b");
        // An INFIX delimiter goes only between fields and the terminator after the last, so a and
        // b give "x,y\n".
        row.setDelimiter(new String[] {","});
        row.setDelimiterLocation(DelimiterLocationEnum.INFIX);
        row.setTerminator(new String[] {"\n"});
        ComplexDataObject o = (ComplexDataObject) new Element("Row", 1, 1, row, m).createObject();
        o.addElement("a", "x");
        o.addElement("b", "y");
        assertEquals("x,y\n", text(new TextualSink(), o));
        // With a wrapper set, a value containing the delimiter is enclosed in it, so "p,q" is
        // written as "\"p,q\""; the re-added a still comes first because output follows
        // declaration order.
        row.setDelimiterFieldWrapper(new String[] {"\""});
        o.removeElements("a");
        o.addElement("a", "p,q");
        assertEquals("\"p,q\",y\n", text(new TextualSink(), o));

        IntDataType n5 = new IntDataType(), n3 = new IntDataType();
        // Pad "0" to width 5 turns 42 into "00042"; pad " " to width 3 turns 7 into "  7".
        n5.setPad("0");
        n5.setPadAmount(5);
        n3.setPad(" ");
        n3.setPadAmount(3);
        ComplexDataType fixed = type("Fixed", m);
        fixed.addElementDecl(new Element("a", 1, 1, n5, m));
        fixed.addElementDecl(new Element("b", 1, 1, n3, m));
        // The two fields take 8 characters, and aligning to a border of 10 with "*" appends "**"
        // to reach 10.
        fixed.setAlignToBorder(new AlignToBorder(10, "*"));
        o = (ComplexDataObject) new Element("Fixed", 1, 1, fixed, m).createObject();
        o.addElement("a", Integer.valueOf(42));
        o.addElement("b", Integer.valueOf(7));
        assertEquals("00042  7**", text(new TextualSink(), o));
    }

    @Test
    public void tagValuePairs() throws Exception
    {
        TagValuePairSink sink = new TagValuePairSink();
        // With indenting on, each attribute and element goes on its own line after a newline and a
        // tab, and attributes are marked with @.
        assertEquals("Root: \n\t@id: 1\n\tname: x\n", text(sink, root(new DataModel())));
        // Without indenting, the children follow the root tag directly with no separators, and a
        // single newline ends the output.
        sink.setIndenting(false);
        assertEquals("Root: @id: 1name: x\n", text(sink, root(new DataModel())));
    }

    /** Mended: a value was written after its attributes, glued to the last of them. */
    @Test
    public void tagValueContentBeforeAttributes() throws Exception
    {
        DataModel m = new DataModel();
        ComplexDataType t = type("Total", m);
        // A string content type gives the total element a simple value alongside its attribute;
        // the value must follow the tag on its line, before the indented attributes.
        t.setContentType(STR);
        t.addAttrDecl(new Attribute("ccy", 0, 1, STR, m));
        ComplexDataObject o = (ComplexDataObject) new Element("total", 1, 1, t, m).createObject();
        o.setContent("130.98");
        o.setAttr("ccy", "EUR");
        assertEquals("total: 130.98\n\t@ccy: EUR\n", text(new TagValuePairSink(), o));
    }

    @Test
    public void xml() throws Exception
    {
        DataModel m = new DataModel();
        ComplexDataObject o = root(m);
        String xml = "<Root id=\"1\"><name>x</name></Root>";
        assertEquals(xml, text(new XMLSink(), o));
        // Formatting through the object's defining element declaration must give the same XML as
        // XMLSink.
        assertEquals(xml, o.getDefiningElementDecl().formatObject(o));

        Element opt = new Element("opt", 0, 1, STR, m);
        // opt carries the default "d" and is set to that same value, which XMLSink leaves out by
        // default; nil is nillable and set to null.
        opt.setDefaultValue("d");
        Element nil = new Element("nil", 0, 1, STR, m);
        nil.setNillable(true);
        o.getType().addElementDecl(opt);
        o.getType().addElementDecl(nil);
        o.addElement("opt", "d");
        o.addElement("nil", null);
        // The nil element declares the xsi namespace itself and carries xsi:nil="true".
        String nilXml = "<nil xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\"/></Root>";
        assertEquals("<Root id=\"1\"><name>x</name>" + nilXml, text(new XMLSink(), o));
        XMLSink sink = new XMLSink();
        // This flag makes the sink write opt even though its value equals the default.
        sink.setWriteOptionalDefaultValues(true);
        assertEquals("<Root id=\"1\"><name>x</name><opt>d</opt>" + nilXml, text(sink, o));

        m = new DataModel();
        m.setTargetNamespace("urn:t");
        // With a target namespace and qualified elements, the root declares it as the default
        // namespace with no prefix, and the unqualified id attribute stays unprefixed.
        m.setElementFormDefault(FormEnum.QUALIFIED);
        assertEquals("<Root xmlns=\"urn:t\" id=\"1\"><name>x</name></Root>", text(new XMLSink(), root(m)));
    }

    /** Mended: a qualified attribute got no prefix where none was mapped, so it was in no namespace. */
    @Test
    public void xmlQualifiedAttribute() throws Exception
    {
        DataModel m = new DataModel();
        m.setTargetNamespace("urn:t");
        // Only attributes are qualified here, and a default namespace never applies to attributes,
        // so id gets a generated ns1 prefix declared on Root while name stays in no namespace.
        m.setAttributeFormDefault(FormEnum.QUALIFIED);
        assertEquals("<Root ns1:id=\"1\" xmlns:ns1=\"urn:t\"><name>x</name></Root>", text(new XMLSink(), root(m)));
    }

    /** Mended: an object of another type than its element's, in a model without a namespace, threw. */
    @Test
    public void xmlDerivedTypeWithoutNamespace() throws Exception
    {
        DataModel m = new DataModel();
        ComplexDataType root = new ComplexDataType() {}; // generated types subclass it
        root.setName("Root");
        root.setModel(m);
        // Registers Rush as a type derived from Root under that name; createObject("Rush", null)
        // then builds an object of that derived type for the Root element.
        root.addDerivedType("Rush", type("Rush", m, "name"));
        ComplexDataObject o = (ComplexDataObject) new Element("Root", 1, 1, root, m).createObject("Rush", null);
        o.addElement("name", "x");
        // With no namespace, the xsi:type value is the bare name Rush, and the xsi prefix is
        // declared on the same element.
        assertEquals("<Root xsi:type=\"Rush\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><name>x</name></Root>",
                     text(new XMLSink(), o));
    }

    @Test
    public void saxEvents() throws Exception
    {
        final List<String> events = new ArrayList<String>();
        // Records each callback as a string, showing only the first attribute of a start tag, so
        // the list gives the exact event order.
        DefaultHandler2 h = new DefaultHandler2()
        {
            public void startDocument() { events.add("startDocument"); }
            public void endDocument() { events.add("endDocument"); }
            public void startElement(String u, String l, String q, Attributes a)
            {
                events.add("start " + q + (a.getLength() > 0 ? " " + a.getQName(0) + "=" + a.getValue(0) : ""));
            }
            public void endElement(String u, String l, String q) { events.add("end " + q); }
            public void characters(char[] c, int s, int n) { events.add(new String(c, s, n)); }
            public void startCDATA() { events.add("startCDATA"); }
            public void endCDATA() { events.add("endCDATA"); }
        };
        SAXSink sink = new SAXSink();
        sink.setContentHandler(h);
        ComplexDataObject o = root(new DataModel());
        sink.writeObject(o);
        assertEquals("[startDocument, start Root id=1, start name, x, end name, end Root, endDocument]",
                     events.toString());
        events.clear();
        // DefaultHandler2 also implements LexicalHandler, so the same handler now receives CDATA
        // events; the value "a<b" then arrives between startCDATA and endCDATA.
        sink.setLexicalHandler(h);
        o.removeElements("name");
        o.addElement("name", "a<b");
        sink.writeObject(o);
        assertEquals("[startDocument, start Root id=1, start name, startCDATA, a<b, endCDATA, end name, end Root, "
                     + "endDocument]", events.toString());
    }

    /** Mended: the "]]>" search started before the CDATA marker; a lone mixed string was written twice. */
    @Test
    public void saxSinkCDataEndAndMixedContent() throws Exception
    {
        ComplexDataObject o = root(new DataModel());
        o.removeElements("name");
        // The value holds a stray "]]>" ahead of an embedded CDATA section; the stray one is
        // escaped as "]]&gt;" while the embedded section is written as it stands.
        o.addElement("name", "x]]>y<![CDATA[z]]>w");
        assertEquals("<Root id=\"1\"><name>x]]&gt;y<![CDATA[z]]>w</name></Root>", text(new XMLSink(), o));
        // Once the type is mixed, the text "t" at index 0 comes before the first element and must
        // appear exactly once.
        o.getType().setMixed(true);
        o.setMixedContent("t", 0);
        assertEquals("<Root id=\"1\">t<name>x]]&gt;y<![CDATA[z]]>w</name></Root>", text(new XMLSink(), o));
    }

    /**
     * Attaches an annotation whose app-info is a Tag element; its value is the SWIFT block number
     * or field tag the sink writes for this element.
     */
    private static Element tagged(String name, String tag, DataType t, DataModel m)
    {
        Element e = new Element(name, 0, 1, t, m);
        Annotation a = new Annotation();
        a.addAppInfo(new AppInfo("<Tag value=\"" + tag + "\"></Tag>"));
        e.setAnnotation(a);
        return e;
    }

    /** An MT103: blocks 1 and 2, and block 4 with fields 20 and 23B; block 3 with field 433 is declared. */
    private static ComplexDataObject mt103()
    {
        DataModel m = new DataModel();
        // Block 3's type is declared with field 433, but no block-3 object is added here, so the
        // basic message has no {3:...} block.
        ComplexDataType b3 = type("B3", m), b4 = type("B4", m);
        b3.addElementDecl(tagged("F433", "433", STR, m));
        b4.addElementDecl(tagged("F20", "20", STR, m));
        b4.addElementDecl(tagged("F23B", "23B", STR, m));
        ComplexDataType mt = type("MT103", m);
        mt.addElementDecl(tagged("Block1", "1", STR, m));
        mt.addElementDecl(tagged("Block2", "2", STR, m));
        mt.addElementDecl(tagged("Block3", "3", b3, m));
        mt.addElementDecl(tagged("Block4", "4", b4, m));
        ComplexDataObject o = (ComplexDataObject) new Element("MT103", 1, 1, mt, m).createObject();
        o.addElement("Block1", "F01BANKBEBBAXXX0000000000");
        o.addElement("Block2", "I103BANKDEFFXXXXN");
        // Block 4 is built from the fourth element declaration, index 3, so it gets the B4 type.
        ComplexDataObject block4 = (ComplexDataObject) mt.getElementDecl(3).createObject();
        block4.addElement("F20", "REF1");
        block4.addElement("F23B", "CRED");
        o.addElement("Block4", block4);
        return o;
    }

    @Test
    public void swift() throws Exception
    {
        // Blocks 1 and 2 are written as {n:value}; block 4 opens with "{4:" and CRLF, gives each
        // field as ":tag:value" plus CRLF, and closes with "-}".
        assertEquals("{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{4:\r\n:20:REF1\r\n:23B:CRED\r\n-}",
                     text(new SwiftSink(), mt103()));
    }

    /** Mended: a block-3 tag starting with 4 was taken for block 4, which was then never opened. */
    @Test
    public void swiftBlock3TagStartingWith4() throws Exception
    {
        ComplexDataObject o = mt103(), block3 = (ComplexDataObject) o.getElementDecl(2).createObject();
        // Field 433 inside block 3 is wrapped in its own braces as {433:/AOK/}, and block 4 must
        // still be opened after it.
        block3.addElement("F433", "/AOK/");
        o.addElement("Block3", block3);
        assertEquals("{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{3:{433:/AOK/}}{4:\r\n:20:REF1\r\n"
                     + ":23B:CRED\r\n-}", text(new SwiftSink(), o));
    }

    /** Mended: a malformed annotation ended the writing silently, leaving the message cut short. */
    @Test(expected = IOException.class)
    public void swiftFailureReported() throws Exception
    {
        ComplexDataObject o = mt103();
        Annotation a = new Annotation();
        // This Tag uses the self-closing form rather than the start-and-end form built by tagged,
        // and it replaces F20's annotation; writing must raise IOException.
        a.addAppInfo(new AppInfo("<Tag value=\"20\"/>"));
        ((ComplexDataObject) o.getElement("Block4")).getElementDecl(0).setAnnotation(a);
        text(new SwiftSink(), o);
    }

    /** Mended: the writer was never flushed, so nothing reached an output stream. */
    @Test
    public void swiftToOutputStream() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The OutputStream constructor must produce the same characters as the Writer form,
        // compared after decoding the bytes as UTF-8.
        new SwiftSink(out).writeObject(mt103());
        assertEquals(text(new SwiftSink(), mt103()), out.toString("UTF-8"));
    }

    /** Mended: a date was written with Date.toString() instead of its element's format. */
    @Test
    public void swiftDateField() throws Exception
    {
        GenericDateDataType date = new GenericDateDataType();
        date.setFormatPattern("yyMMdd");
        ComplexDataObject o = mt103(), block4 = (ComplexDataObject) o.getElement("Block4");
        // Adds a date field F30 to this message's block-4 type; mt103 builds a fresh model on each
        // call, so other tests keep the plain type.
        block4.getType().addElementDecl(tagged("F30", "30", date, o.getModel()));
        // The element's yyMMdd pattern decides the text, giving two digits each for year, month
        // and day after the :30: tag.
        block4.addElement("F30", new GregorianCalendar(2031, Calendar.MAY, 6).getTime());
        assertEquals("{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{4:\r\n:20:REF1\r\n:23B:CRED\r\n"
                     + ":30:310506\r\n-}", text(new SwiftSink(), o));
    }

    /** Mended: a simple root was written from the document root instead of its value. */
    @Test
    public void swiftSimpleRoot() throws Exception
    {
        // A DocumentRoot over type Doc holding Msg must make SwiftSink write only the value HELLO,
        // with no block braces.
        DocumentRoot d = new DocumentRoot(type("Doc", new DataModel(), "Msg"));
        d.addElement("Msg", "HELLO");
        assertEquals("HELLO", text(new SwiftSink(), d));
    }

    /** Mended: the character count for alignment ran on from the sink's earlier output. */
    @Test
    public void textualAlignmentCountsFromNewOutput() throws Exception
    {
        ComplexDataObject o = root(new DataModel());
        TextualSink sink = new TextualSink();
        // The first write gives 2 characters, "1x", from id and name with no separators.
        assertEquals("1x", text(sink, o));
        // The count starts with this write, so its own 2 characters are padded out to 4 with "**".
        o.getType().setAlignToBorder(new AlignToBorder(4, "*"));
        assertEquals("1x**", text(sink, o));
    }
}

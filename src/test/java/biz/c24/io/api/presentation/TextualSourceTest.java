package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Textual jobs 4-6 of the SWIFT, textual and FIX reading issue: delimited and fixed-width text,
 * FIX, batches.
 */
public class TextualSourceTest
{
    private final DataModel model = new DataModel();

    private ComplexDataType cx(String term, Element... decls)
    {
        ComplexDataType t = new ComplexDataType();
        t.setName("T");
        t.setTerminator(term == null ? null : new String[] {term});
        for (Element e : decls)
        {
            t.addElementDecl(e);
        }
        return t;
    }

    private static ComplexDataObject read(Source s, Element e, String text) throws IOException
    {
        s.setReader(new StringReader(text));
        return s.readObject(e);
    }

    @Test
    public void job4ReadsWhatTextualSinkWrites() throws IOException
    {
        ComplexDataType row = cx("\n", new Element("name", 1, 1, StringDataType.getInstance(), model),
            new Element("note", 1, 1, StringDataType.getInstance(), model),
            new Element("qty", 1, 1, IntDataType.getInstance(), model));
        row.setDelimiter(new String[] {","});
        row.setDelimiterFieldWrapper(new String[] {"\""});
        IntDataType count = new IntDataType();
        count.setPad("0");
        count.setPadAmount(5);
        StringDataType code = new StringDataType();
        code.setMinSize(3);
        code.setMaxSize(3);
        Element file = new Element("file", 1, 1, cx(null, new Element("row", 1, -1, row, model),
            new Element("trailer", 1, 1, cx("\n", new Element("count", 1, 1, count, model),
            new Element("code", 1, 1, code, model)), model)), model);
        String text = "a,\"p,q\",5\nb,r,6\n00002END\n";
        ComplexDataObject o = read(new TextualSource(), file, text);
        ComplexDataObject r = (ComplexDataObject) o.getElement("row", 0);
        assertEquals("2|p,q|5", o.getElementCount("row") + "|" + r.getElement("note") + "|" + r.getElement("qty"));
        StringWriter w = new StringWriter();
        new TextualSink(w).writeObject(o);
        assertEquals(text, w.toString());
    }

    /** Mended: at the line's end an empty value was taken as one more occurrence, for ever. */
    @Test
    public void emptyOccurrenceEndsRepetition() throws IOException
    {
        StringDataType text = new StringDataType();
        text.setMinSize(0);
        text.setMaxSize(80);
        ComplexDataObject o = read(new TextualSource(), new Element("line", 1, 1, cx("\n", new Element("Text", 1, -1,
            text, model)), model), "hello\n");
        assertEquals("1|hello", o.getElementCount("Text") + "|" + o.getElement("Text"));
    }

    /** Mended: a row already on a border got, and skipped, a full border of padding. */
    @Test
    public void alignedRowGetsNoPadding() throws IOException
    {
        ComplexDataType row = cx("\n", new Element("name", 1, 1, StringDataType.getInstance(), model));
        row.setAlignToBorder(new AlignToBorder(4, "*"));
        String text = "abc\nde\n*";
        ComplexDataObject o = read(new TextualSource(), new Element("file", 1, 1, cx(null, new Element("row", 1, -1,
            row, model)), model), text);
        assertEquals(2, o.getElementCount("row"));
        StringWriter w = new StringWriter();
        new TextualSink(w).writeObject(o);
        assertEquals(text, w.toString());
    }

    /** A FIX field: its tag and '=' as initiator, SOH as terminator. */
    private Element fix(String name, String tag, SimpleDataType type)
    {
        type.setInitiator(new String[] {tag + "="});
        type.setTerminator(new String[] {"\u0001"});
        return new Element(name, 1, 1, type, model);
    }

    @Test
    public void job5ReadsFIX() throws IOException
    {
        Element msg = new Element("NewOrderSingle", 1, 1, cx(null, fix("BeginString", "8", new StringDataType()),
            fix("BodyLength", "9", new IntDataType()), fix("MsgType", "35", new StringDataType()),
            fix("ClOrdID", "11", new StringDataType()), fix("Symbol", "55", new StringDataType()),
            fix("CheckSum", "10", new StringDataType())), model);
        ComplexDataObject o = read(new FIXSource(), msg,
            "8=FIX.4.2\u00019=25\u000135=D\u000111=ORD1\u000155=IBM\u000110=123\u0001");
        assertEquals("FIX.4.2|25|D|ORD1|IBM|123", o.getElement("BeginString") + "|" + o.getElement("BodyLength") + "|"
            + o.getElement("MsgType") + "|" + o.getElement("ClOrdID") + "|" + o.getElement("Symbol") + "|"
            + o.getElement("CheckSum"));
    }

    @Test
    public void job6HandsBatchEntriesToListener() throws IOException
    {
        ComplexDataType row = cx("\n", new Element("name", 1, 1, StringDataType.getInstance(), model),
            new Element("qty", 1, 1, IntDataType.getInstance(), model));
        row.setDelimiter(new String[] {","});
        ComplexDataType file = cx(null, new Element("row", 0, -1, row, model));
        file.setProcessAsBatch(true);
        final StringBuilder log = new StringBuilder();
        TextualSource s = new TextualSource();
        s.setParseListener(new DefaultParseListener()
        {
            public Object onBatchEntryParsed(Object entry)
            {
                log.append("ok ").append(((ComplexDataObject) entry).getElement("qty")).append(';');
                return null;
            }

            public void onBatchEntryFailed(Object entry, ParserException e)
            {
                log.append("failed ").append(((ComplexDataObject) entry).getElement("name")).append(';');
            }
        });
        ComplexDataObject o = read(s, new Element("file", 1, 1, file, model), "a,1\nb,x\nc,3\n");
        assertEquals("ok 1;failed b;ok 3;", log.toString());
        assertEquals(0, o.getElementCount("row"));
    }
}

package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

/**
 * JSON jobs 1-4: write, read, round trip, unknown key.
 */
public class JsonTest
{
    private final DataModel model = new DataModel();
    private final Element trade = trade();

    /** trade: attributes id and seq (int); CPTY, STLD, LQAN (int), AMT (long), PRICE (decimal) 0..1; NOTE 0..n; small (byte) 0..1. */
    private Element trade()
    {
        model.setSink(new JsonSink());
        ComplexDataType t = new ComplexDataType();
        t.setName("Trade");
        t.addAttrDecl(new Attribute("id", 0, 1, (SimpleDataType) StringDataType.getInstance(), model));
        t.addAttrDecl(new Attribute("seq", 0, 1, (SimpleDataType) IntDataType.getInstance(), model));
        t.addElementDecl(new Element("CPTY", 0, 1, StringDataType.getInstance(), model));
        t.addElementDecl(new Element("STLD", 0, 1, BooleanDataType.getInstance(), model));
        t.addElementDecl(new Element("LQAN", 0, 1, IntDataType.getInstance(), model));
        t.addElementDecl(new Element("AMT", 0, 1, LongDataType.getInstance(), model));
        t.addElementDecl(new Element("PRICE", 0, 1, DecimalDataType.getInstance(), model));
        t.addElementDecl(new Element("NOTE", 0, -1, StringDataType.getInstance(), model));
        t.addElementDecl(new Element("small", 0, 1, ByteDataType.getInstance(), model));
        return new Element("trade", 1, 1, t, model);
    }

    private ComplexDataObject sample()
    {
        ComplexDataObject o = (ComplexDataObject) trade.createObject();
        o.setAttr("id", "T1");
        o.setAttr("seq", Integer.valueOf(3));
        o.addElement("CPTY", "Alice");
        o.addElement("STLD", Boolean.TRUE);
        o.addElement("LQAN", Integer.valueOf(1234));
        o.addElement("NOTE", "say \"hi\" \\o/");
        o.addElement("NOTE", "b");
        return o;
    }

    private String write(ComplexDataObject o) throws IOException
    {
        StringWriter w = new StringWriter();
        JsonSink sink = new JsonSink();
        sink.setWriter(w);
        sink.writeObject(o);
        return w.toString();
    }

    private ComplexDataObject read(String json) throws IOException
    {
        return new JsonSource(new StringReader(json)).readObject(trade);
    }

    @Test
    public void job1WritesValidJson() throws Exception
    {
        String json = write(sample());
        JsonParser p = new JsonFactory().createJsonParser(json);
        while (p.nextToken() != null)
        {
            // throws on invalid JSON
        }
        String flat = json.replaceAll("\\s", "");
        assertTrue(json, flat.contains("\"@attributes\":{\"id\":\"T1\",\"seq\":3}"));
        assertTrue(json, flat.contains("\"STLD\":true,\"LQAN\":1234,\"NOTE\":[\"say\\\"hi\\\"\\\\o/\",\"b\"]"));
    }

    @Test
    public void job2ReadsEachValueAsItsType() throws Exception
    {
        ComplexDataObject o = read("{\"trade\":{\"CPTY\":\"Alice\",\"STLD\":true,\"LQAN\":1234,"
            + "\"AMT\":3000000000,\"PRICE\":12.5}}");
        assertEquals("Alice", o.getElement("CPTY"));
        assertEquals(Boolean.TRUE, o.getElement("STLD"));
        assertEquals(Integer.valueOf(1234), o.getElement("LQAN"));
        assertEquals(Long.valueOf(3000000000L), o.getElement("AMT"));
        assertEquals(new BigDecimal("12.5"), o.getElement("PRICE"));
    }

    @Test
    public void job3RoundTrips() throws Exception
    {
        ComplexDataObject o = sample();
        o.addElement("AMT", Long.valueOf(3000000000L));
        o.addElement("PRICE", new BigDecimal("100"));
        ComplexDataObject back = read(write(o));
        assertEquals("say \"hi\" \\o/", back.getElement("NOTE", 0));
        assertEquals(o.toString(), back.toString());
    }

    @Test
    public void byteFieldIsReadAndWrittenAsNumber() throws Exception
    {
        assertEquals(Byte.valueOf((byte) 7), read("{\"trade\":{\"small\":7}}").getElement("small"));
        ComplexDataObject o = (ComplexDataObject) trade.createObject();
        o.addElement("small", Byte.valueOf((byte) -8));
        assertTrue(write(o).contains("\"small\":-8"));
    }

    @Test
    public void numbersKeepTheirDigits() throws Exception
    {
        ComplexDataObject o = read("{\"trade\":{\"@attributes\":{\"id\":1.50},\"PRICE\":1234567890.123456789,\"CPTY\":1.50}}");
        assertEquals("1.50", o.getAttr("id"));
        assertEquals(new BigDecimal("1234567890.123456789"), o.getElement("PRICE"));
        assertEquals("1.50", o.getElement("CPTY"));
        assertEquals(new BigDecimal("12345678901234567890"), read("{\"trade\":{\"PRICE\":12345678901234567890}}").getElement("PRICE"));
    }

    @Test
    public void writesRepeatedRootEmptyItemsAndTypedValues() throws Exception
    {
        GenericDateDataType date = new GenericDateDataType();
        date.setFormatPattern("yyMMdd");
        ComplexDataType t = new ComplexDataType();
        t.setName("Leg");
        t.addAttrDecl(new Attribute("rate", 0, 1, (SimpleDataType) DecimalDataType.getInstance(), model));
        t.addElementDecl(new Element("D", 0, 1, date, model));
        t.addElementDecl(new Element("B", 0, 1, Base64BinaryDataType.getInstance(), model));
        t.addElementDecl(new Element("N", 0, -1, StringDataType.getInstance(), model));
        ComplexDataObject o = (ComplexDataObject) new Element("leg", 0, 2, t, model).createObject();
        o.setAttr("rate", new BigDecimal("1.5"));
        o.addElement("D", o.getElementDecl("D").parseObject("240131"));
        o.addElement("B", o.getElementDecl("B").parseObject("AQID"));
        o.addElement("N", "a");
        o.addElement("N", "");
        o.addElement("N", null);
        assertEquals("{\"leg\":{\"@attributes\":{\"rate\":1.5},\"D\":\"240131\",\"B\":\"AQID\",\"N\":[\"a\",null,null]}}",
            write(o).replaceAll("\\s", ""));
    }

    @Test
    public void controlCharactersAreEscaped() throws Exception
    {
        ComplexDataObject o = (ComplexDataObject) trade.createObject();
        o.addElement("CPTY", "a\tb\u0001c\r\n");
        assertTrue(write(o).contains("\"CPTY\":\"a\\tb\\u0001c\\r\\n\""));
    }

    @Test
    public void job4UnknownKeyThrows() throws Exception
    {
        try
        {
            read("{\"trade\":{\"CPTY\":\"Alice\",\"XTRA\":1}}");
            fail();
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("XTRA"));
        }
    }

    @Test
    public void misplacedKeysThrowByName() throws Exception
    {
        String[] keys = { "a", "zz", "id" };
        String[] json = { "{\"zz\":{\"a\":1},\"CPTY\":\"Alice\"}", "{\"zz\":[1],\"CPTY\":\"Alice\"}", "{\"id\":{\"a\":1}}" };
        for (int i = 0; i < keys.length; i++)
        {
            try
            {
                read("{\"trade\":" + json[i] + "}");
                fail(json[i]);
            }
            catch (IOException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("\"" + keys[i] + "\""));
            }
        }
    }
}

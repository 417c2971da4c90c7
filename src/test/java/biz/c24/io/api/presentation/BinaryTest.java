/*
 * Round-trips record objects through BinarySink and BinarySource and checks the exact bytes as hex
 * text. Each test builds a record element over one DataModel, fills a ComplexDataObject in
 * declaration order, writes it to memory, and reads hex back through a source that gets the whole
 * input as one stream. Fields are packed one after another: full-width numbers big-endian, strings
 * behind a length prefix, and narrowed fields at bit level with no byte alignment between them.
 * Parse failures come back as a ParserException whose first error gives the result, the field name
 * and the byte offset.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

/**
 * Binary jobs 1-4: write, read back, bitmaps, errors.
 */
public class BinaryTest
{
    /**
     * One model per test instance; JUnit builds a fresh instance for each test method, so elements
     * never share a model across tests.
     */
    private final DataModel model = new DataModel();

    /**
     * Builds a type named Rec with one element per name, each 1..1 when min is 1 or optional when
     * min is 0, and wraps it in a root element rec that occurs exactly once; names and types are
     * paired by index.
     */
    private Element record(String[] names, DataType[] types, int min)
    {
        ComplexDataType type = new ComplexDataType();
        type.setName("Rec");
        for (int i = 0; i < names.length; i++)
        {
            type.addElementDecl(new Element(names[i], min, 1, types[i], model));
        }
        return new Element("rec", 1, 1, type, model);
    }

    /** id Int 32 bits, flag Boolean 8 bits, name String with an 8-bit length prefix. */
    private Element idFlagName()
    {
        // The 8-bit length size makes the string carry a one-byte count before its characters, so
        // "Alice" is written as 05 followed by five bytes.
        StringDataType name = new StringDataType();
        name.setLengthSize(8);
        return record(new String[] {"id", "flag", "name"},
            new DataType[] {IntDataType.getInstance(), BooleanDataType.getInstance(), name}, 1);
    }

    /**
     * Adds values[i] under the name of the i-th declared element, so values must follow
     * declaration order; an element with no value stays absent.
     */
    private ComplexDataObject object(Element record, Object... values)
    {
        ComplexDataObject object = (ComplexDataObject) record.createObject();
        for (int i = 0; i < values.length; i++)
        {
            object.addElement(object.getElementDecl(i).getName(), values[i]);
        }
        return object;
    }

    private static byte[] write(ComplexDataObject object) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the whole object, root included, into the buffer and returns every byte the sink
        // produced.
        new BinarySink(out).writeObject(object);
        return out.toByteArray();
    }

    private static ComplexDataObject read(Element record, String hex) throws IOException
    {
        BinarySource source = new BinarySource();
        // Prefixing "1" keeps leading zero bytes that BigInteger would drop: "4007" becomes
        // 0x14007, whose byte array is 01 40 07, and the stream skips that first byte and reads
        // hex.length()/2 = 2 bytes. The hex must have an even number of digits.
        source.setInputStream(new ByteArrayInputStream(new BigInteger("1" + hex, 16).toByteArray(), 1, hex.length() / 2));
        return source.readObject(record);
    }

    private static String hex(byte[] bytes)
    {
        // Pads to two uppercase digits per byte so leading zeros survive; the bytes 00 07 give
        // BigInteger 7, printed as "0007".
        return String.format("%0" + 2 * bytes.length + "X", new BigInteger(1, bytes));
    }

    @Test
    public void job1WritesRecord() throws IOException
    {
        // 000004D2 is id 1234 as a 32-bit big-endian int, FF is true in 8 bits, 05 is the length
        // of "Alice" and the last five bytes are its characters.
        assertEquals("000004D2FF05416C696365", hex(write(object(idFlagName(), 1234, true, "Alice"))));
    }

    @Test
    public void job2ReadsBackEveryType() throws IOException
    {
        ComplexDataObject read = read(idFlagName(), "000004D2FF05416C696365");
        assertEquals(1234, read.getElement("id"));
        assertEquals(true, read.getElement("flag"));
        assertEquals("Alice", read.getElement("name"));

        // Min and max length are both 3 and no length size is set, unlike the name field above.
        StringDataType fixed = new StringDataType();
        fixed.setMinLength(3);
        fixed.setMaxLength(3);
        String[] names = {"b", "s", "i", "l", "ub", "us", "ui", "ul", "f", "d", "n", "dec", "str"};
        DataType[] types = {ByteDataType.getInstance(), ShortDataType.getInstance(), IntDataType.getInstance(),
            LongDataType.getInstance(), UnsignedByteDataType.getInstance(), UnsignedShortDataType.getInstance(),
            UnsignedIntDataType.getInstance(), UnsignedLongDataType.getInstance(), FloatDataType.getInstance(),
            DoubleDataType.getInstance(), IntegerDataType.getInstance(), DecimalDataType.getInstance(), fixed};
        // The unsigned long 2^64-1 came back as -1 (slip B7); the integer and decimal did not
        // round-trip at their 64-bit length.
        Object[] values = {(byte) -5, (short) -300, -70000, -5000000000L, (short) 200, 60000, 4000000000L,
            new BigInteger("18446744073709551615"), 1.5f, -2.25, BigInteger.valueOf(-5), new BigDecimal("-12.5"), "ABC"};
        // Each unsigned type is held in the next wider Java type: 200 as a short, 60000 as an int,
        // 4000000000 as a long and 2^64-1 as a BigInteger; assertEquals compares with equals, so
        // the value read must have that same Java type.
        Element record = record(names, types, 1);
        // The sink's own bytes are fed back to the source, so this checks that writer and reader
        // agree for every type, not a fixed byte layout.
        read = read(record, hex(write(object(record, values))));
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], values[i], read.getElement(names[i]));
        }
    }

    @Test
    public void narrowFieldsReadBack() throws IOException
    {
        // Every field is narrowed below its natural width, so values cross byte boundaries.
        NumberDataType a = new ShortDataType(), c = new UnsignedLongDataType(), d = new IntDataType();
        NumberDataType e = new UnsignedByteDataType(), g = new IntegerDataType();
        BooleanDataType b = new BooleanDataType();
        StringDataType f = new StringDataType();
        a.setBitLength(12);
        b.setBitLength(1);
        c.setBitLength(36);
        d.setBitLength(20);
        e.setBitLength(3);
        f.setLengthSize(2);
        g.setBitLength(12);
        String[] names = {"a", "b", "c", "d", "e", "f", "g"};
        Object[] values = {(short) -5, true, new BigInteger("123456789", 16), -100000, (short) 5, "AB", BigInteger.valueOf(-5)};
        Element record = record(names, new DataType[] {a, b, c, d, e, f, g}, 1);
        // The 13 bytes hold 102 bits of fields (12 + 1 + 36 + 20 + 3, then a 2-bit length with two
        // 8-bit characters, then 12) plus two spare bits; the first 12 bits, FFB, are -5 in two's
        // complement and the next bit is the 1-bit flag.
        ComplexDataObject read = read(record, "FFB891A2B3C4F3CB059050BFEC");
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], values[i], read.getElement(names[i]));
        }
    }

    @Test
    public void job3WritesAndReadsBitmap() throws IOException
    {
        // Min 0 makes both bytes optional, which lets the bitmap mark a field as absent.
        Element record = record(new String[] {"f1", "f2"},
            new DataType[] {ByteDataType.getInstance(), ByteDataType.getInstance()}, 0);
        BitMap map = new BitMap();
        // One 8-bit bitmap part, written ahead of the fields.
        map.addPart(new BitMap.Part(8, null));
        ((ComplexDataType) record.getType()).setBitMap(map);
        ComplexDataObject object = (ComplexDataObject) record.createObject();
        // Positions 1 and 2 count from the most significant bit of the part; with only f2 set the
        // bitmap is 01000000 = 0x40, followed by f2's byte 07, and f1 takes no bytes.
        object.getElementDecl(0).setBitMapIndex(new BitMapIndex(1, 1));
        object.getElementDecl(1).setBitMapIndex(new BitMapIndex(1, 2));
        object.addElement("f2", (byte) 7);
        assertEquals("4007", hex(write(object)));
        ComplexDataObject read = read(record, "4007");
        // f1 is absent on reading because its bitmap bit is clear.
        assertEquals(0, read.getElementCount("f1"));
        assertEquals((byte) 7, read.getElement("f2"));
    }

    @Test
    public void job4TruncatedOrTrailingDataFails() throws IOException
    {
        // The length byte 05 promises five characters but only two follow, so the error is on name
        // at offset 6, the first byte after 4 id bytes, 1 flag byte and 1 length byte.
        assertError(idFlagName(), "000004D2FF05416C", ValidationResultEnum.FAILED_FORMAT_ERROR, "name", 6);
        // The record ends after 11 bytes, so the trailing 00 is reported against the root rec at
        // offset 11.
        assertError(idFlagName(), "000004D2FF05416C69636500", ValidationResultEnum.FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT, "rec", 11);
        // Mended: a decimal that is not numeric text threw NumberFormatException.
        Element dec = record(new String[] {"dec"}, new DataType[] {DecimalDataType.getInstance()}, 1);
        // These eight bytes are not a decimal number, and the error is placed on dec at offset 8,
        // the end of the input.
        assertError(dec, "31322E3541424344", ValidationResultEnum.FAILED_FORMAT_ERROR, "dec", 8);
    }

    /**
     * fail() sits inside the try but throws AssertionError, which the ParserException catch does
     * not take, so input that parses makes the test fail; only the first reported error is
     * checked.
     */
    private void assertError(Element record, String hex, ValidationResultEnum result, String path, int offset) throws IOException
    {
        try
        {
            read(record, hex);
            fail();
        }
        catch (ParserException e)
        {
            ParserError error = e.getErrors()[0];
            assertEquals(result, error.getResult());
            assertEquals(path, error.getFieldName());
            assertEquals(offset, error.getOffset());
        }
    }
}

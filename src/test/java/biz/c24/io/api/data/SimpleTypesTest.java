/*
 * Checks simple data types by parsing and formatting through an Element built around each type.
 * Values come back in the Java class each type uses. Text outside a type's range or lexical form
 * must raise ParserException. The last test pins which type classes derive from which. The helpers
 * build a fresh Element and DataModel on every call, so no test shares state.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

/**
 * Job 1: parse and format simple values through an Element of each type.
 */
public class SimpleTypesTest
{
    private static Object parse(DataType type, String text) throws ParserException
    {
        // The name e and the 1..1 cardinality play no part here; only the type decides the result.
        return new Element("e", 1, 1, type, new DataModel()).parseObject(text);
    }

    private static String format(DataType type, Object value)
    {
        return new Element("e", 1, 1, type, new DataModel()).formatObject(value);
    }

    private static void assertRejected(DataType type, String text)
    {
        try
        {
            // Any other exception escapes and fails the test, so only ParserException counts as a
            // rejection.
            parse(type, text);
            fail(type.getName() + " accepted '" + text + "'");
        }
        catch (ParserException e)
        {
            // expected
        }
    }

    @Test
    public void parsesAndFormatsEachKindOfValue() throws Exception
    {
        // -128 is the lowest value a byte can hold.
        assertEquals(Byte.valueOf((byte) -128), parse(ByteDataType.getInstance(), "-128"));
        // Unsigned types widen to the next larger Java class. 255 does not fit a byte, 4294967295
        // (2^32 − 1) does not fit an int, and 18446744073709551615 (2^64 − 1) does not fit a long.
        assertEquals(Short.valueOf((short) 255), parse(UnsignedByteDataType.getInstance(), "255"));
        assertEquals(Long.valueOf(4294967295L), parse(UnsignedIntDataType.getInstance(), "4294967295"));
        assertEquals(new BigInteger("18446744073709551615"), parse(UnsignedLongDataType.getInstance(), "18446744073709551615"));
        assertEquals(Integer.valueOf(7), parse(IntDataType.getInstance(), "7"));
        Object decimal = parse(DecimalDataType.getInstance(), "12.50");
        // BigDecimal equality counts scale, so the trailing zero must survive both parsing and
        // formatting.
        assertEquals(new BigDecimal("12.50"), decimal);
        assertEquals("12.50", format(DecimalDataType.getInstance(), decimal));
        assertEquals(Float.valueOf(1.1f), parse(FloatDataType.getInstance(), "1.1"));
        assertEquals("1.1", format(FloatDataType.getInstance(), Float.valueOf(1.1f)));
        // INF parses to a double value and formats back with the same spelling.
        assertEquals("INF", format(DoubleDataType.getInstance(), parse(DoubleDataType.getInstance(), "INF")));
        // 0 is accepted as a boolean form alongside the words.
        assertEquals(Boolean.FALSE, parse(BooleanDataType.getInstance(), "0"));
        assertEquals("true", format(BooleanDataType.getInstance(), Boolean.TRUE));
        // Four base64 characters carry 24 bits, which is three bytes. A, A, H and / decode to 0, 1
        // and 255, and 255 is -1 as a Java byte.
        assertArrayEquals(new byte[] { 0, 1, -1 }, (byte[]) parse(Base64BinaryDataType.getInstance(), "AAH/"));
        // Hex input may be lower case, while formatting produces upper case.
        assertEquals("0001FF", format(HexBinaryDataType.getInstance(), parse(HexBinaryDataType.getInstance(), "0001ff")));
        // Token collapses runs of spaces and tabs into single spaces and trims both ends.
        assertEquals("a b c", parse(TokenDataType.getInstance(), "  a   b\tc "));
        assertArrayEquals(new String[] { "a", "b", "c" }, (String[]) parse(NMTokensDataType.getInstance(), "a b c"));
        assertEquals("a b c", format(NMTokensDataType.getInstance(), new String[] { "a", "b", "c" }));
    }

    @Test
    public void rejectsValuesOutOfRange()
    {
        // Each value lies just past a limit. Byte tops out at 127, short at 32767, and long at
        // 2^63 − 1. Positive excludes 0, non-negative and unsigned exclude negatives, and integer
        // takes no fraction.
        assertRejected(ByteDataType.getInstance(), "300");
        assertRejected(ShortDataType.getInstance(), "40000");
        assertRejected(LongDataType.getInstance(), "9223372036854775808");
        assertRejected(UnsignedByteDataType.getInstance(), "-1");
        assertRejected(PositiveIntegerDataType.getInstance(), "0");
        assertRejected(NonNegativeIntegerDataType.getInstance(), "-3");
        assertRejected(IntegerDataType.getInstance(), "1.5");
        assertRejected(DoubleDataType.getInstance(), "12x");
    }

    @Test
    public void rejectsTextOutsideTheLexicalSpace()
    {
        assertRejected(BooleanDataType.getInstance(), "yes");
        assertRejected(Base64BinaryDataType.getInstance(), "A!");
        assertRejected(HexBinaryDataType.getInstance(), "0g");
        // A Name cannot start with a digit, an NCName cannot contain a colon, and a language tag
        // uses a hyphen, not an underscore. A QName has at most one colon, and each IDREF in a
        // list must be a valid name.
        assertRejected(NameDataType.getInstance(), "1a");
        assertRejected(NCNameDataType.getInstance(), "a:b");
        assertRejected(LanguageDataType.getInstance(), "en_GB");
        assertRejected(QNameDataType.getInstance(), "p:q:r");
        assertRejected(IDRefsDataType.getInstance(), "a 1b");
    }

    @Test
    public void typesTakeTheirBranchInTypeChains()
    {
        // Value classes per type and the derivations the format code tests with instanceof
        assertEquals(BigInteger.class, ((SimpleDataType) IntegerDataType.getInstance()).getValidObjectClass());
        // These assertions pin the class hierarchy. Moving a class changes which instanceof branch
        // in the format code catches it.
        assertEquals(false, UnsignedLongDataType.getInstance() instanceof NonNegativeIntegerDataType);
        assertEquals(true, CharDataType.getInstance() instanceof NumberDataType);
        assertEquals(true, IDDataType.getInstance() instanceof NCNameDataType);
        assertEquals(false, EntitiesDataType.getInstance() instanceof NMTokensDataType);
        assertEquals(true, GenericStringDataType.getInstance() instanceof StringDataType);
    }
}

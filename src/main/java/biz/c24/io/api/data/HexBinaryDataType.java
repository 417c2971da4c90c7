package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Simple data type whose values are byte arrays written as hex digits (xs:hexBinary).
 */
public class HexBinaryDataType extends BinaryDataType
{
    private static HexBinaryDataType instance;

    private static final String DIGITS = "0123456789ABCDEF";

    /**
     * Create a HexBinaryDataType instance.
     */
    public HexBinaryDataType()
    {
        this(false);
    }

    HexBinaryDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in HexBinaryDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new HexBinaryDataType(true);
        }
        return instance;
    }

    /** Decodes the rest of the text as pairs of hex digits (either case); null if invalid. */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        int start = pp.getIndex();
        if ((str.length() - start) % 2 != 0)
        {
            return null;
        }
        byte[] result = new byte[(str.length() - start) / 2];
        for (int i = 0; i < result.length; i++)
        {
            int hi = Character.digit(str.charAt(start + 2 * i), 16);
            int lo = Character.digit(str.charAt(start + 2 * i + 1), 16);
            if (hi < 0 || lo < 0)
            {
                return null;
            }
            result[i] = (byte) (hi << 4 | lo);
        }
        pp.setIndex(str.length());
        return result;
    }

    /** Encodes as upper-case hex digits; "" for null. */
    public String formatObjectOverride(Object obj)
    {
        if (obj == null)
        {
            return "";
        }
        byte[] bytes = (byte[]) obj;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            sb.append(DIGITS.charAt(bytes[i] >> 4 & 0xF)).append(DIGITS.charAt(bytes[i] & 0xF));
        }
        return sb.toString();
    }
}

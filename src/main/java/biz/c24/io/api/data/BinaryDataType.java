package biz.c24.io.api.data;

import java.text.ParsePosition;
import java.util.Base64;

/**
 * Simple data type whose values are byte arrays. Its text is base64, as for
 * Base64BinaryDataType; HexBinaryDataType writes hex digits instead.
 */
public class BinaryDataType extends SimpleDataType
{
    private static BinaryDataType instance;

    private int lengthSize;

    private int minLength;

    private int maxLength;

    /**
     * Create a BinaryDataType instance.
     */
    public BinaryDataType()
    {
        this(false);
    }

    BinaryDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in BinaryDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new BinaryDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new byte[0];
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return byte[].class;
    }

    /** Decodes the rest of the text as base64 (white space is ignored); null if invalid. */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        try
        {
            byte[] result = Base64.getDecoder().decode(str.substring(pp.getIndex()).replaceAll("\\s", ""));
            pp.setIndex(str.length());
            return result;
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /** Encodes as base64; "" for null. */
    public String formatObjectOverride(Object obj)
    {
        return obj == null ? "" : Base64.getEncoder().encodeToString((byte[]) obj);
    }

    /**
     * Gets the size in bits of the length prefix written before the value in binary formats
     * (0 for none).
     * @return the length prefix size in bits
     */
    public int getLengthSize()
    {
        return lengthSize;
    }

    /**
     * Sets the size in bits of the length prefix (0 for none).
     * @param lengthSize the length prefix size in bits
     */
    public void setLengthSize(int lengthSize)
    {
        checkSingleton();
        this.lengthSize = lengthSize;
    }

    /**
     * Gets the minimum length in bytes.
     * @return the minimum length
     */
    public int getMinLength()
    {
        return minLength;
    }

    /**
     * Sets the minimum length in bytes.
     * @param minLength the minimum length
     */
    public void setMinLength(int minLength)
    {
        checkSingleton();
        this.minLength = minLength;
    }

    /**
     * Gets the maximum length in bytes (0 for unbounded).
     * @return the maximum length
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * Sets the maximum length in bytes (0 for unbounded).
     * @param maxLength the maximum length
     */
    public void setMaxLength(int maxLength)
    {
        checkSingleton();
        this.maxLength = maxLength;
    }
}

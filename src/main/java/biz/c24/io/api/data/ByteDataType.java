package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are Byte (xs:byte).
 */
public class ByteDataType extends ShortDataType
{
    private static ByteDataType instance;

    /**
     * Create a ByteDataType instance.
     */
    public ByteDataType()
    {
        this(false);
    }

    ByteDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in ByteDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new ByteDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return Byte.valueOf((byte) 0);
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Byte.class;
    }

    int defaultBitLength()
    {
        return 8;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.bitLength() < 8 ? Byte.valueOf(b.byteValue()) : null;
    }
}

package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are Short (xs:unsignedByte).
 */
public class UnsignedByteDataType extends UnsignedShortDataType
{
    private static UnsignedByteDataType instance;

    /**
     * Create a UnsignedByteDataType instance.
     */
    public UnsignedByteDataType()
    {
        this(false);
    }

    UnsignedByteDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in UnsignedByteDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new UnsignedByteDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return Short.valueOf((short) 0);
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Short.class;
    }

    int defaultBitLength()
    {
        return 8;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.signum() >= 0 && b.bitLength() <= 8 ? Short.valueOf(b.shortValue()) : null;
    }
}

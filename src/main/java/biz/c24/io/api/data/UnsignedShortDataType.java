package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are Integer (xs:unsignedShort).
 */
public class UnsignedShortDataType extends UnsignedIntDataType
{
    private static UnsignedShortDataType instance;

    /**
     * Create a UnsignedShortDataType instance.
     */
    public UnsignedShortDataType()
    {
        this(false);
    }

    UnsignedShortDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in UnsignedShortDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new UnsignedShortDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return Integer.valueOf(0);
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Integer.class;
    }

    int defaultBitLength()
    {
        return 16;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.signum() >= 0 && b.bitLength() <= 16 ? Integer.valueOf(b.intValue()) : null;
    }
}

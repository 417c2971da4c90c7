package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are Long (xs:unsignedInt).
 */
public class UnsignedIntDataType extends UnsignedLongDataType
{
    private static UnsignedIntDataType instance;

    /**
     * Create a UnsignedIntDataType instance.
     */
    public UnsignedIntDataType()
    {
        this(false);
    }

    UnsignedIntDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in UnsignedIntDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new UnsignedIntDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return Long.valueOf(0);
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Long.class;
    }

    int defaultBitLength()
    {
        return 32;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.signum() >= 0 && b.bitLength() <= 32 ? Long.valueOf(b.longValue()) : null;
    }
}

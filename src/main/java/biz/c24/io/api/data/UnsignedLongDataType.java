package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are BigInteger (xs:unsignedLong).
 */
public class UnsignedLongDataType extends IntegerDataType
{
    private static UnsignedLongDataType instance;

    /**
     * Create a UnsignedLongDataType instance.
     */
    public UnsignedLongDataType()
    {
        this(false);
    }

    UnsignedLongDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in UnsignedLongDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new UnsignedLongDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return BigInteger.ZERO;
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return BigInteger.class;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.signum() >= 0 && b.bitLength() <= 64 ? b : null;
    }
}

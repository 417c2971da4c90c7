package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are Long (xs:long).
 */
public class LongDataType extends IntegerDataType
{
    private static LongDataType instance;

    /**
     * Create a LongDataType instance.
     */
    public LongDataType()
    {
        this(false);
    }

    LongDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in LongDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new LongDataType(true);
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

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.bitLength() < 64 ? Long.valueOf(b.longValue()) : null;
    }
}

package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are Integer (xs:int).
 */
public class IntDataType extends LongDataType
{
    private static IntDataType instance;

    /**
     * Create a IntDataType instance.
     */
    public IntDataType()
    {
        this(false);
    }

    IntDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in IntDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new IntDataType(true);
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
        return 32;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.bitLength() < 32 ? Integer.valueOf(b.intValue()) : null;
    }
}

package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are Short (xs:short).
 */
public class ShortDataType extends IntDataType
{
    private static ShortDataType instance;

    /**
     * Create a ShortDataType instance.
     */
    public ShortDataType()
    {
        this(false);
    }

    ShortDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in ShortDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new ShortDataType(true);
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
        return 16;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.bitLength() < 16 ? Short.valueOf(b.shortValue()) : null;
    }
}

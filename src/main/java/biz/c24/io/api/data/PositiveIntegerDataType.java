package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are BigInteger (xs:positiveInteger).
 */
public class PositiveIntegerDataType extends NonNegativeIntegerDataType
{
    private static PositiveIntegerDataType instance;

    /**
     * Create a PositiveIntegerDataType instance.
     */
    public PositiveIntegerDataType()
    {
        this(false);
    }

    PositiveIntegerDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in PositiveIntegerDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new PositiveIntegerDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return BigInteger.ONE;
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return BigInteger.class;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.signum() > 0 ? b : null;
    }
}

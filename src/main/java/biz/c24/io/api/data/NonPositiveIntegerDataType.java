package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are BigInteger (xs:nonPositiveInteger).
 */
public class NonPositiveIntegerDataType extends IntegerDataType
{
    private static NonPositiveIntegerDataType instance;

    /**
     * Create a NonPositiveIntegerDataType instance.
     */
    public NonPositiveIntegerDataType()
    {
        this(false);
    }

    NonPositiveIntegerDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NonPositiveIntegerDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NonPositiveIntegerDataType(true);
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
        return b != null && b.signum() <= 0 ? b : null;
    }
}

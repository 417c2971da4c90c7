package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are BigInteger (xs:nonNegativeInteger).
 */
public class NonNegativeIntegerDataType extends IntegerDataType
{
    private static NonNegativeIntegerDataType instance;

    /**
     * Create a NonNegativeIntegerDataType instance.
     */
    public NonNegativeIntegerDataType()
    {
        this(false);
    }

    NonNegativeIntegerDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NonNegativeIntegerDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NonNegativeIntegerDataType(true);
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
        return b != null && b.signum() >= 0 ? b : null;
    }
}

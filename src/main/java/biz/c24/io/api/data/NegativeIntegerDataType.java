package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * Simple data type whose values are BigInteger (xs:negativeInteger).
 */
public class NegativeIntegerDataType extends NonPositiveIntegerDataType
{
    private static NegativeIntegerDataType instance;

    /**
     * Create a NegativeIntegerDataType instance.
     */
    public NegativeIntegerDataType()
    {
        this(false);
    }

    NegativeIntegerDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NegativeIntegerDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NegativeIntegerDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return BigInteger.ONE.negate();
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return BigInteger.class;
    }

    Object toValue(Number num)
    {
        BigInteger b = integral(num);
        return b != null && b.signum() < 0 ? b : null;
    }
}

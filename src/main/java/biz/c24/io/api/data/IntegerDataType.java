package biz.c24.io.api.data;

import java.math.BigInteger;
import java.text.ParsePosition;

/**
 * Simple data type whose values are BigInteger (xs:integer).
 */
public class IntegerDataType extends DecimalDataType
{
    private static IntegerDataType instance;

    /**
     * Create a IntegerDataType instance.
     */
    public IntegerDataType()
    {
        this(false);
    }

    IntegerDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in IntegerDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new IntegerDataType(true);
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

    /** Parses with the number formats (not as a decimal). */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        return parseWithFormats(str, pp);
    }

    Object toValue(Number num)
    {
        return integral(num);
    }
}

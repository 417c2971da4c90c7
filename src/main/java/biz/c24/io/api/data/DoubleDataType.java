package biz.c24.io.api.data;

/**
 * Simple data type whose values are Double (xs:double).
 */
public class DoubleDataType extends NumberDataType
{
    private static DoubleDataType instance;

    /**
     * Create a DoubleDataType instance.
     */
    public DoubleDataType()
    {
        this(false);
    }

    DoubleDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in DoubleDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new DoubleDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return Double.valueOf(0d);
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Double.class;
    }

    Object toValue(Number num)
    {
        return Double.valueOf(num.doubleValue());
    }
}

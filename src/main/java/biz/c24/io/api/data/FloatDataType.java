package biz.c24.io.api.data;

/**
 * Simple data type whose values are Float (xs:float).
 */
public class FloatDataType extends NumberDataType
{
    private static FloatDataType instance;

    /**
     * Create a FloatDataType instance.
     */
    public FloatDataType()
    {
        this(false);
    }

    FloatDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in FloatDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new FloatDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return Float.valueOf(0f);
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Float.class;
    }

    int defaultBitLength()
    {
        return 32;
    }

    Object toValue(Number num)
    {
        return Float.valueOf(num.floatValue());
    }
}

package biz.c24.io.api.data;

/**
 * Simple data type whose values are byte arrays written as base64 (xs:base64Binary).
 */
public class Base64BinaryDataType extends BinaryDataType
{
    private static Base64BinaryDataType instance;

    /**
     * Create a Base64BinaryDataType instance.
     */
    public Base64BinaryDataType()
    {
        this(false);
    }

    Base64BinaryDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in Base64BinaryDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new Base64BinaryDataType(true);
        }
        return instance;
    }
}

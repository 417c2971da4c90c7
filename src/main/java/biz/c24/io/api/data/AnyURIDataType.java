package biz.c24.io.api.data;

/**
 * URI references (xs:anyURI).
 */
public class AnyURIDataType extends StringDataType
{
    private static AnyURIDataType instance;

    /**
     * Create a AnyURIDataType instance.
     */
    public AnyURIDataType()
    {
        this(false);
    }

    AnyURIDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in AnyURIDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new AnyURIDataType(true);
        }
        return instance;
    }
}

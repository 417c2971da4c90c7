package biz.c24.io.api.data;

/**
 * The built-in string type given to values whose type is not declared, e.g. unknown attributes.
 */
public class GenericStringDataType extends StringDataType
{
    private static GenericStringDataType instance;

    /**
     * Create a GenericStringDataType instance.
     */
    public GenericStringDataType()
    {
        this(false);
    }

    GenericStringDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in GenericStringDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new GenericStringDataType(true);
        }
        return instance;
    }
}

package biz.c24.io.api.data;

/**
 * Identifiers (xs:ID).
 */
public class IDDataType extends NCNameDataType
{
    private static IDDataType instance;

    /**
     * Create a IDDataType instance.
     */
    public IDDataType()
    {
        this(false);
    }

    IDDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in IDDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new IDDataType(true);
        }
        return instance;
    }
}

package biz.c24.io.api.data;

/**
 * References to identifiers (xs:IDREF).
 */
public class IDRefDataType extends NCNameDataType
{
    private static IDRefDataType instance;

    /**
     * Create a IDRefDataType instance.
     */
    public IDRefDataType()
    {
        this(false);
    }

    IDRefDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in IDRefDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new IDRefDataType(true);
        }
        return instance;
    }
}

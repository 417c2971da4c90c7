package biz.c24.io.api.data;

/**
 * XML names without a colon (xs:NCName).
 */
public class NCNameDataType extends NameDataType
{
    private static NCNameDataType instance;

    /**
     * Create a NCNameDataType instance.
     */
    public NCNameDataType()
    {
        this(false);
    }

    NCNameDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NCNameDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NCNameDataType(true);
        }
        return instance;
    }

    /** @see NormalizedStringDataType#isLexical */
    boolean isLexical(String s)
    {
        return super.isLexical(s) && s.indexOf(':') < 0;
    }
}

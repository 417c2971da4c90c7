package biz.c24.io.api.data;

/**
 * XML names (xs:Name).
 */
public class NameDataType extends TokenDataType
{
    private static NameDataType instance;

    /**
     * Create a NameDataType instance.
     */
    public NameDataType()
    {
        this(false);
    }

    NameDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NameDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NameDataType(true);
        }
        return instance;
    }

    /** @see NormalizedStringDataType#isLexical */
    boolean isLexical(String s)
    {
        return s.matches("[\\p{L}_:]" + NMTokenDataType.NAME_CHAR + "*");
    }
}

package biz.c24.io.api.data;

/**
 * XML name tokens (xs:NMTOKEN).
 */
public class NMTokenDataType extends TokenDataType
{
    private static NMTokenDataType instance;

    /**
     * Create a NMTokenDataType instance.
     */
    public NMTokenDataType()
    {
        this(false);
    }

    NMTokenDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NMTokenDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NMTokenDataType(true);
        }
        return instance;
    }

    /** Name characters, e.g. letters, digits, '.', '-', '_' and ':'. */
    static final String NAME_CHAR = "[\\p{L}\\p{N}\\p{M}_:.\\-\\u00B7]";

    /** @see NormalizedStringDataType#isLexical */
    boolean isLexical(String s)
    {
        return s.matches(NAME_CHAR + "+");
    }
}

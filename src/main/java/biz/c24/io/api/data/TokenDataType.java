package biz.c24.io.api.data;

/**
 * String values with collapsed white space (xs:token).
 */
public class TokenDataType extends NormalizedStringDataType
{
    private static TokenDataType instance;

    /**
     * Create a TokenDataType instance.
     */
    public TokenDataType()
    {
        this(false);
    }

    TokenDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in TokenDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new TokenDataType(true);
        }
        return instance;
    }

    /** Collapses runs of white space to one space and trims. */
    String whiteSpace(String s)
    {
        return super.whiteSpace(s).trim().replaceAll(" {2,}", " ");
    }
}

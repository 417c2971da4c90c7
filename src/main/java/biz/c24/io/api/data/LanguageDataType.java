package biz.c24.io.api.data;

/**
 * Language tags such as "en-GB" (xs:language).
 */
public class LanguageDataType extends TokenDataType
{
    private static LanguageDataType instance;

    /**
     * Create a LanguageDataType instance.
     */
    public LanguageDataType()
    {
        this(false);
    }

    LanguageDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in LanguageDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new LanguageDataType(true);
        }
        return instance;
    }

    /** @see NormalizedStringDataType#isLexical */
    boolean isLexical(String s)
    {
        return s.matches("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
    }
}

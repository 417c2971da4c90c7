package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * String values without tabs or line breaks (xs:normalizedString); parsing turns them into spaces.
 */
public class NormalizedStringDataType extends StringDataType
{
    private static NormalizedStringDataType instance;

    /**
     * Create a NormalizedStringDataType instance.
     */
    public NormalizedStringDataType()
    {
        this(false);
    }

    NormalizedStringDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NormalizedStringDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NormalizedStringDataType(true);
        }
        return instance;
    }

    /** Applies the white space rule to the rest of the text; null if the result is not valid. */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        String value = whiteSpace(str.substring(pp.getIndex()));
        if (!isLexical(value))
        {
            return null;
        }
        pp.setIndex(str.length());
        return value;
    }

    /** Replaces tabs and line breaks with spaces. */
    String whiteSpace(String s)
    {
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** Whether the text (after the white space rule) is a valid value. */
    boolean isLexical(String s)
    {
        return true;
    }
}

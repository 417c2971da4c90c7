package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Lists of name tokens (xs:NMTOKENS); values are String arrays.
 */
public class NMTokensDataType extends SimpleDataType
{
    private static NMTokensDataType instance;

    /**
     * Create a NMTokensDataType instance.
     */
    public NMTokensDataType()
    {
        this(false);
    }

    NMTokensDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NMTokensDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NMTokensDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new String[0];
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return String[].class;
    }

    /** Splits the rest of the text at white space; null if empty or an item is not valid. */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        return NMTokensDataType.parseList(str, pp, (NormalizedStringDataType) NMTokenDataType.getInstance());
    }

    /** Joins the items with single spaces; "" for null. */
    public String formatObjectOverride(Object obj)
    {
        return NMTokensDataType.formatList((String[]) obj);
    }

    static Object parseList(String str, ParsePosition pp, NormalizedStringDataType itemType)
    {
        String value = str.substring(pp.getIndex()).trim();
        String[] items = value.length() == 0 ? new String[0] : value.split("\\s+");
        for (int i = 0; i < items.length; i++)
        {
            if (!itemType.isLexical(items[i]))
            {
                return null;
            }
        }
        if (items.length == 0)
        {
            return null;
        }
        pp.setIndex(str.length());
        return items;
    }

    static String formatList(String[] items)
    {
        if (items == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++)
        {
            sb.append(i == 0 ? "" : " ").append(items[i]);
        }
        return sb.toString();
    }
}

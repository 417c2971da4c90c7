package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Lists of identifier references (xs:IDREFS); values are String arrays.
 */
public class IDRefsDataType extends SimpleDataType
{
    private static IDRefsDataType instance;

    /**
     * Create a IDRefsDataType instance.
     */
    public IDRefsDataType()
    {
        this(false);
    }

    IDRefsDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in IDRefsDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new IDRefsDataType(true);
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
        return NMTokensDataType.parseList(str, pp, (NormalizedStringDataType) IDRefDataType.getInstance());
    }

    /** Joins the items with single spaces; "" for null. */
    public String formatObjectOverride(Object obj)
    {
        return NMTokensDataType.formatList((String[]) obj);
    }
}

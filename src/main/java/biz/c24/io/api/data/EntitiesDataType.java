package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Lists of entity names (xs:ENTITIES); values are String arrays.
 */
public class EntitiesDataType extends SimpleDataType
{
    private static EntitiesDataType instance;

    /**
     * Create a EntitiesDataType instance.
     */
    public EntitiesDataType()
    {
        this(false);
    }

    EntitiesDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in EntitiesDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new EntitiesDataType(true);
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
        return NMTokensDataType.parseList(str, pp, (NormalizedStringDataType) EntityDataType.getInstance());
    }

    /** Joins the items with single spaces; "" for null. */
    public String formatObjectOverride(Object obj)
    {
        return NMTokensDataType.formatList((String[]) obj);
    }
}

package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Simple data type whose values are single Characters.
 */
public class CharDataType extends NumberDataType
{
    private static CharDataType instance;

    /**
     * Create a CharDataType instance.
     */
    public CharDataType()
    {
        this(false);
    }

    CharDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in CharDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new CharDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return Character.valueOf('\0');
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Character.class;
    }

    int defaultBitLength()
    {
        return 16;
    }

    /** Takes the one character at pp's index. */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        if (pp.getIndex() >= str.length())
        {
            return null;
        }
        pp.setIndex(pp.getIndex() + 1);
        return Character.valueOf(str.charAt(pp.getIndex() - 1));
    }

    /** Writes the character itself. */
    public String formatObjectOverride(Object obj)
    {
        return obj == null ? "" : obj.toString();
    }
}

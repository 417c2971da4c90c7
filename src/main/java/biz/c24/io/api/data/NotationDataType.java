package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Notation names "prefix:local" (xs:NOTATION).
 */
public class NotationDataType extends StringDataType
{
    private static NotationDataType instance;

    /**
     * Create a NotationDataType instance.
     */
    public NotationDataType()
    {
        this(false);
    }

    NotationDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in NotationDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new NotationDataType(true);
        }
        return instance;
    }

    /** Takes the rest of the text when it is a qualified name; null otherwise. */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        return QNameDataType.parseQName(str, pp);
    }
}

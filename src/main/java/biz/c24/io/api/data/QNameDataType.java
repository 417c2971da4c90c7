package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Qualified names "prefix:local" (xs:QName).
 */
public class QNameDataType extends StringDataType
{
    private static QNameDataType instance;

    /**
     * Create a QNameDataType instance.
     */
    public QNameDataType()
    {
        this(false);
    }

    QNameDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in QNameDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new QNameDataType(true);
        }
        return instance;
    }

    /** Takes the rest of the text when it is a qualified name; null otherwise. */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        return parseQName(str, pp);
    }

    /** Parses a qualified name, (NCName:)?NCName, from the rest of the text. */
    static Object parseQName(String str, ParsePosition pp)
    {
        String value = str.substring(pp.getIndex()).trim();
        int colon = value.indexOf(':');
        NCNameDataType nc = (NCNameDataType) NCNameDataType.getInstance();
        if (!nc.isLexical(value.substring(colon + 1)) || colon >= 0 && !nc.isLexical(value.substring(0, colon)))
        {
            return null;
        }
        pp.setIndex(str.length());
        return value;
    }
}

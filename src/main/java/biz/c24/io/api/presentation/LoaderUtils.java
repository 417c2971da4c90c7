package biz.c24.io.api.presentation;

import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.EntitiesDataType;
import biz.c24.io.api.data.EntityDataType;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IDRefDataType;
import biz.c24.io.api.data.IDRefsDataType;
import biz.c24.io.api.data.NMTokenDataType;
import biz.c24.io.api.data.NMTokensDataType;
import biz.c24.io.api.data.NotationDataType;
import biz.c24.io.api.data.SimpleDataType;

/**
 * Helpers shared by the XML readers and writers.
 */
public final class LoaderUtils
{
    private LoaderUtils()
    {
    }

    /**
     * The SAX attribute type of a data type: "ID", "IDREF", "IDREFS", "NMTOKEN", "NMTOKENS",
     * "ENTITY", "ENTITIES" or "NOTATION" for those types and the types derived from them, else
     * "CDATA".
     * @param type the data type
     * @return the attribute type
     */
    public static String toXMLAttributeType(DataType type)
    {
        if (type instanceof IDDataType)
        {
            return "ID";
        }
        else if (type instanceof IDRefDataType)
        {
            return "IDREF";
        }
        else if (type instanceof IDRefsDataType)
        {
            return "IDREFS";
        }
        else if (type instanceof NMTokenDataType)
        {
            return "NMTOKEN";
        }
        else if (type instanceof NMTokensDataType)
        {
            return "NMTOKENS";
        }
        else if (type instanceof EntityDataType)
        {
            return "ENTITY";
        }
        else if (type instanceof EntitiesDataType)
        {
            return "ENTITIES";
        }
        else if (type instanceof NotationDataType)
        {
            return "NOTATION";
        }
        return "CDATA";
    }

    /**
     * Formats a value as the text of an XML element or attribute.
     * @param type the value's data type; a simple type formats it, otherwise its toString is taken
     * @param value the value
     * @return the text, "" for null
     * @throws IllegalArgumentException if the value does not suit the type
     */
    public static String formatObjectAsXML(DataType type, Object value)
    {
        if (type instanceof SimpleDataType)
        {
            return ((SimpleDataType) type).formatObject(value);
        }
        return value == null ? "" : value.toString();
    }
}

package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EntitiesDataType;
import biz.c24.io.api.data.EntityDataType;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IDRefDataType;
import biz.c24.io.api.data.IDRefsDataType;
import biz.c24.io.api.data.NMTokenDataType;
import biz.c24.io.api.data.NMTokensDataType;
import biz.c24.io.api.data.NotationDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;

/**
 * Helpers shared by the readers and writers.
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

    /**
     * Creates a declaration for complex data that fits no declaration of its parent.
     * @param name the name to keep the data under
     * @return an element of any number of occurrences whose type (a UR type) takes any content
     */
    public static Element createFakeElement(TagName name)
    {
        return new Element(name.getName(), 0, -1, Utils.createURType(name.getName(), null), null);
    }

    /**
     * Creates a declaration for a value that fits no declaration of its parent.
     * @param name the name to keep the value under
     * @return an element of any number of occurrences whose simple type takes any value
     */
    public static Element createFakeSimpleElement(TagName name)
    {
        return new Element(name.getName(), 0, -1, new AnyValueType(), null);
    }

    /** A simple type that takes any value, and any text as it is. */
    private static final class AnyValueType extends SimpleDataType
    {
        AnyValueType()
        {
            super(false);
        }
    }

    /**
     * Parses the text of an XML element or attribute: strings as they are, other values without
     * the white space around them.
     * @param type the simple type of the value
     * @param text the text
     * @return the value
     * @throws ParserException if the text is not a value of the type
     */
    public static Object parseObjectAsXML(SimpleDataType type, String text) throws ParserException
    {
        return type.parseObject(type instanceof StringDataType ? text : text.trim());
    }

    /**
     * Creates a model for components of a namespace that no model declares.
     * @param uri the namespace, "" or null for none
     * @return a new model with that target namespace
     */
    public static DataModel createAnyModel(String uri)
    {
        DataModel model = new DataModel();
        model.setTargetNamespace(Utils.empty(uri) ? null : uri);
        return model;
    }

    /**
     * Creates a declaration for an attribute value that fits no declaration of its object.
     * @param name the name to keep the value under, with its namespace
     * @return an optional attribute whose type takes any text
     */
    public static Attribute createFakeAttribute(TagName name)
    {
        return new Attribute(name.getName(), 0, 1, (SimpleDataType) GenericStringDataType.getInstance(),
                             createAnyModel(name.getUri()));
    }
}

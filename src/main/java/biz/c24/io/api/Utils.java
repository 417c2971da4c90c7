package biz.c24.io.api;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.JavaPatternEvaluator;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.data.saxon.SaxonXPath;
import biz.c24.io.api.data.swift.SwiftFieldDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers used throughout the runtime.
 */
public final class Utils
{
    private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";

    private Utils()
    {
    }

    /**
     * Compares two objects, either of which may be null.
     * @param a The first object.
     * @param b The second object.
     * @return <code>true</code> if both are null or equal.
     */
    public static boolean equals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns true if the string is null or empty.
     * @param s The string.
     * @return <code>true</code> if the string is null or empty.
     */
    public static boolean empty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * Reads a boolean system property.
     * @param name the property name
     * @param dflt the value when the property is unset
     * @return the property value
     */
    public static boolean booleanSystemProperty(String name, boolean dflt)
    {
        String value = System.getProperty(name);
        return value == null ? dflt : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * Reads a string system property.
     * @param name the property name
     * @param dflt the value when the property is unset
     * @return the property value
     */
    public static String stringSystemProperty(String name, String dflt)
    {
        return System.getProperty(name, dflt);
    }

    /**
     * Whether the warnings about missing external validation data are muted, through the
     * {@value biz.c24.io.api.data.swift.SwiftFieldDataType#IO_SWIFT_SUPRESSWARNINGS} property.
     * @return true if the warnings are muted
     */
    public static boolean isSuppressExternalizedValidationWarnings()
    {
        return booleanSystemProperty(SwiftFieldDataType.IO_SWIFT_SUPRESSWARNINGS, false);
    }

    /**
     * Hash code of an object that may be null.
     * @param o the object
     * @return its hash code, 0 for null
     */
    public static int objectHashCode(Object o)
    {
        return o == null ? 0 : o.hashCode();
    }

    /**
     * Finds the object in a tree that carries an ID, that is an attribute of ID type with the
     * given value.
     * @param root the object searched, with all the objects it holds
     * @param id the ID
     * @return the object carrying the ID, or null
     */
    public static ComplexDataObject locateIdNode(ComplexDataObject root, String id)
    {
        for (int i = 0; i < root.getAttrDeclCount(); i++)
        {
            Attribute decl = root.getAttrDecl(i);
            if (decl.getType() instanceof IDDataType && id.equals(root.getAttr(decl.getName())))
            {
                return root;
            }
        }
        for (int i = 0; i < root.getElementDeclCount(); i++)
        {
            String name = root.getElementDecl(i).getName();
            for (int j = 0; j < root.getElementCount(name); j++)
            {
                Object child = root.getElement(name, j);
                ComplexDataObject found = child instanceof ComplexDataObject ? locateIdNode((ComplexDataObject) child, id) : null;
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The path of a data object from its root, one step per element, e.g. "/Order/line[2]".
     * @param object the data object
     * @param positions true to give every step its one-based position, false to give it only
     *        from the second occurrence on
     * @return the path
     */
    public static String xpath(ComplexDataObject object, boolean positions)
    {
        ComplexDataObject parent = object.getParent();
        int index = parent == null ? 0 : parent.getChildIndex(object.getDefiningElementDecl(), object);
        return (parent == null ? "" : xpath(parent, positions)) + "/" + object.getName()
            + (index > 0 || positions ? "[" + (index + 1) + "]" : "");
    }

    /**
     * Creates a UR type (a complex type that accepts any content) with the given name.
     * @param name the type name
     * @param model the model the type belongs to
     * @return the new type
     */
    public static DataType createURType(String name, DataModel model)
    {
        ComplexDataType type = new ComplexDataType();
        type.setName(name);
        type.setModel(model);
        type.setUrType(true);
        return type;
    }

    /**
     * The root element named by a class: its static getInstance() gives either the element or a
     * type, whose null-defining element is then returned.
     * @param rootClassName the class name
     * @param classLoader the class loader to load it through
     * @return the element
     * @throws FactoryException if the class cannot be loaded or has no such getInstance()
     */
    public static Element deriveElement(String rootClassName, ClassLoader classLoader) throws FactoryException
    {
        Object instance;
        try
        {
            instance = Class.forName(rootClassName, true, classLoader).getMethod("getInstance").invoke(null);
        }
        catch (Exception e)
        {
            throw new FactoryException("Cannot derive an element from " + rootClassName, e);
        }
        return instance instanceof DataType ? ((DataType) instance).getNullDefiningElementDecl() : (Element) instance;
    }

    /**
     * Builds an enumeration from the values an XPath selects in a data object, each as its
     * component formats it. The entries' names and descriptions, if their XPaths are given, are
     * the items those select, in the same order.
     * @param object the data object
     * @param valueXPath selects the values
     * @param nameXPath selects the names, or null for none
     * @param descriptionXPath selects the descriptions, or null for none
     * @param trim true to trim the values, names and descriptions
     * @return the enumeration
     * @throws IOXPathException if an XPath fails
     */
    public static Enumeration createEnumeration(ComplexDataObject object, XPathStatement valueXPath,
                                                XPathStatement nameXPath, XPathStatement descriptionXPath,
                                                boolean trim) throws IOXPathException
    {
        List values = select(object, valueXPath, trim);
        List names = select(object, nameXPath, trim);
        List descriptions = select(object, descriptionXPath, trim);
        DefaultEnumeration enumeration = new DefaultEnumeration();
        for (int i = 0; i < values.size(); i++)
        {
            enumeration.addEntryWithDescription((String) values.get(i),
                i < names.size() ? (String) names.get(i) : null,
                i < descriptions.size() ? (String) descriptions.get(i) : null);
        }
        return enumeration;
    }

    /** The text of each item an XPath (none if null) selects, trimmed if asked. */
    private static List select(ComplexDataObject object, XPathStatement xpath, boolean trim) throws IOXPathException
    {
        List texts = new ArrayList();
        if (xpath != null)
        {
            List items = new SaxonXPath(xpath).getList(object);
            for (int i = 0; i < items.size(); i++)
            {
                IOContext item = (IOContext) items.get(i);
                String text = formatObjectContent(item.getComponent(), item.getInstance());
                texts.add(trim && text != null ? text.trim() : text);
            }
        }
        return texts;
    }

    /**
     * Formats a value as its component would.
     * @param component the component the value belongs to, or null
     * @param value the value
     * @return the text, or null for a null value
     */
    public static String formatObjectContent(DataComponent component, Object value)
    {
        if (value == null)
        {
            return null;
        }
        DataType type = component == null ? null : component.getType();
        if (value instanceof ComplexDataObject)
        {
            ComplexDataObject cdo = (ComplexDataObject) value;
            if (cdo.getContent() == null)
            {
                return cdo.toString();
            }
            type = cdo.getType().getContentType();
            value = cdo.getContent();
        }
        if (type instanceof SimpleDataType)
        {
            return ((SimpleDataType) type).formatObject(value);
        }
        return value.toString();
    }

    /**
     * Formats a value as its component would.
     * @param component the component the value belongs to, or null
     * @param value the value
     * @param flag not used
     * @return the text, or null for a null value
     */
    public static String formatObjectContent(DataComponent component, Object value, boolean flag)
    {
        return formatObjectContent(component, value);
    }

    /**
     * The indentation of a nesting level: one tab per level.
     * @param level the level, 0 for none
     * @return the tabs
     */
    public static String getTab(int level)
    {
        StringBuffer sb = new StringBuffer(level);
        for (int i = 0; i < level; i++)
        {
            sb.append('\t');
        }
        return sb.toString();
    }

    /**
     * Makes a string printable for messages: control characters are escaped, null gives "null".
     * @param s the string
     * @return the printable form
     */
    public static String escape(String s)
    {
        if (s == null)
        {
            return "null";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\n')
            {
                sb.append("\\n");
            }
            else if (c == '\r')
            {
                sb.append("\\r");
            }
            else if (c == '\t')
            {
                sb.append("\\t");
            }
            else if (c < 0x20 || c == 0x7f)
            {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Creates an evaluator that matches whole strings against a Java regular expression.
     * @param regex the expression
     * @return the evaluator
     */
    public static RegExpEvaluator regex(String regex)
    {
        return new JavaPatternEvaluator(regex);
    }

    /**
     * Whether the whole value matches a Java regular expression.
     * @param value the value
     * @param regex the expression
     * @return true if it matches
     */
    public static boolean matches(String value, String regex)
    {
        return value != null && value.matches(regex);
    }

    /**
     * Replaces every occurrence of a literal string.
     * @param s the string
     * @param literal the text to replace
     * @param replacement its replacement
     * @return the result
     */
    public static String replaceAll(String s, String literal, String replacement)
    {
        return s == null ? null : s.replace(literal, replacement);
    }

    /**
     * The message of a throwable, or its class name when it has none.
     * @param t the throwable
     * @return the message
     */
    public static String getMessage(Throwable t)
    {
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    /**
     * Lists strings in single quotes separated by ", ", e.g. "':20:', ':21:'".
     * @param items the strings, may be null
     * @return the list
     */
    public static StringBuffer arrayToStringBuffer(String[] items)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; items != null && i < items.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append('\'').append(items[i]).append('\'');
        }
        return sb;
    }

    /**
     * The prefix mapped to a namespace where a value is written: on the value itself when it is a
     * data object, else on its parent, or on their enclosing objects.
     * @param value the value written
     * @param decl the component of the value
     * @param parent the object that holds the value, or null
     * @param uri the namespace, or null for the component's own (none unless it is qualified or a ref)
     * @param prefixRequired true if only a non-empty prefix will do (attributes, xsi); the
     *        schema instance namespace then gets "xsi" when nothing maps it, and an attribute "ns1"
     *        (its writer declares it)
     * @return the prefix, or "" for none
     */
    public static String getPrefix(Object value, DataComponent decl, ComplexDataObject parent, String uri,
                                   boolean prefixRequired)
    {
        if (uri == null && (decl.getForm() == FormEnum.QUALIFIED || decl.getRef() != null))
        {
            uri = decl.getModel().getTargetNamespace();
        }
        if (empty(uri))
        {
            return "";
        }
        for (ComplexDataObject o = value instanceof ComplexDataObject ? (ComplexDataObject) value : parent;
             o != null; o = o.getParent())
        {
            for (int i = 0; i < o.getNamespaceMappingCount(); i++)
            {
                NamespaceMapping m = o.getNamespaceMapping(i);
                if (uri.equals(m.getUri()) && !(prefixRequired && empty(m.getPrefix())))
                {
                    return m.getPrefix() == null ? "" : m.getPrefix();
                }
            }
        }
        return !prefixRequired ? "" : XSI_URI.equals(uri) ? "xsi" : decl instanceof Attribute ? "ns1" : "";
    }

    /**
     * The prefix mapped to the XML Schema instance namespace for an object or its ancestors.
     * @param object the object
     * @return the prefix, or "" if none is mapped
     */
    public static String getXsiPrefix(ComplexDataObject object)
    {
        NamespaceMapping m = object.getNamespaceMappingForUri(XSI_URI, true);
        return m == null || m.getPrefix() == null ? "" : m.getPrefix();
    }
}

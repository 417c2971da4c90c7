package biz.c24.io.api.data.jaxen;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IOContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jaxen.DefaultNavigator;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

/**
 * Lets Jaxen walk a tree of data objects. A complex element is its ComplexDataObject; a simple
 * element or an attribute is an IOContext of its parent object, its value and its declaration;
 * text is a String. The document node is the DocumentRoot at the top of the tree, or else a node
 * above the top object. Names are in no namespace.
 */
public class Navigator extends DefaultNavigator
{
    private static final Navigator INSTANCE = new Navigator();

    /**
     * @return the shared navigator
     */
    public static org.jaxen.Navigator getInstance()
    {
        return INSTANCE;
    }

    public boolean isDocument(Object o)
    {
        return o instanceof DocumentRoot || o instanceof Document;
    }

    public boolean isElement(Object o)
    {
        return o instanceof ComplexDataObject && !(o instanceof DocumentRoot)
            || o instanceof IOContext && ((IOContext) o).getComponent() instanceof Element;
    }

    public boolean isAttribute(Object o)
    {
        return o instanceof IOContext && ((IOContext) o).getComponent() instanceof Attribute;
    }

    public boolean isNamespace(Object o)
    {
        return false;
    }

    public boolean isComment(Object o)
    {
        return false;
    }

    public boolean isText(Object o)
    {
        return o instanceof String;
    }

    public boolean isProcessingInstruction(Object o)
    {
        return false;
    }

    public String getElementNamespaceUri(Object o)
    {
        return "";
    }

    public String getElementName(Object o)
    {
        return o instanceof ComplexDataObject ? ((ComplexDataObject) o).getName() : getAttributeName(o);
    }

    public String getElementQName(Object o)
    {
        return getElementName(o);
    }

    public String getAttributeNamespaceUri(Object o)
    {
        return "";
    }

    public String getAttributeName(Object o)
    {
        return ((IOContext) o).getComponent().getName();
    }

    public String getAttributeQName(Object o)
    {
        return getAttributeName(o);
    }

    public String getCommentStringValue(Object o)
    {
        return "";
    }

    /**
     * The text of all descendants, in document order.
     */
    public String getElementStringValue(Object o)
    {
        if (!(o instanceof ComplexDataObject))
        {
            return getAttributeStringValue(o);
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = getChildAxisIterator(o); it.hasNext();)
        {
            Object child = it.next();
            sb.append(child instanceof String ? (String) child : getElementStringValue(child));
        }
        return sb.toString();
    }

    /**
     * The value as its declaration formats it, "" for none.
     */
    public String getAttributeStringValue(Object o)
    {
        String text = Utils.formatObjectContent(((IOContext) o).getComponent(), ((IOContext) o).getInstance());
        return text == null ? "" : text;
    }

    public String getNamespaceStringValue(Object o)
    {
        return null;
    }

    public String getNamespacePrefix(Object o)
    {
        return null;
    }

    public String getTextStringValue(Object o)
    {
        return (String) o;
    }

    public XPath parseXPath(String xpath) throws SAXPathException
    {
        return new JaxenXPath(xpath);
    }

    /**
     * The children in document order: the top object of a document; the simple content and then
     * the elements in declaration order (with any mixed text before the element it precedes) of
     * an object; the text of a simple element.
     */
    public Iterator getChildAxisIterator(Object o)
    {
        List list = new ArrayList();
        if (o instanceof Document)
        {
            list.add(((Document) o).root);
        }
        else if (o instanceof ComplexDataObject)
        {
            ComplexDataObject cdo = (ComplexDataObject) o;
            addText(list, cdo.getContent() == null ? null : Utils.formatObjectContent(null, cdo));
            int pos = 0;
            for (int i = 0; i < cdo.getElementDeclCount(); i++)
            {
                Element decl = cdo.getElementDecl(i);
                for (int j = 0; j < cdo.getElementCount(decl.getName()); j++)
                {
                    addText(list, cdo.isMixedContentAllowed() ? cdo.getMixedContent(pos++) : null);
                    Object value = cdo.getElement(decl.getName(), j);
                    list.add(value instanceof ComplexDataObject ? value : new Member(cdo, value, decl, j));
                }
            }
            while (cdo.isMixedContentAllowed() && pos < cdo.getMixedContentCount())
            {
                addText(list, cdo.getMixedContent(pos++));
            }
        }
        else if (isElement(o))
        {
            addText(list, getAttributeStringValue(o));
        }
        return list.iterator();
    }

    private static void addText(List list, String text)
    {
        if (text != null && text.length() > 0)
        {
            list.add(text);
        }
    }

    public Iterator getAttributeAxisIterator(Object o)
    {
        List list = new ArrayList();
        if (o instanceof ComplexDataObject)
        {
            ComplexDataObject cdo = (ComplexDataObject) o;
            for (int i = 0; i < cdo.getAttrDeclCount(); i++)
            {
                Attribute decl = cdo.getAttrDecl(i);
                if (cdo.isAttrPresent(decl.getName()))
                {
                    list.add(new Member(cdo, cdo.getAttr(decl.getName()), decl, 0));
                }
            }
        }
        return list.iterator();
    }

    /**
     * The parent object of an element or attribute, the document node above the top object, or
     * null.
     */
    public Object getParentNode(Object o)
    {
        if (o instanceof IOContext)
        {
            return ((IOContext) o).getParent();
        }
        if (o instanceof ComplexDataObject && !(o instanceof DocumentRoot))
        {
            ComplexDataObject parent = ((ComplexDataObject) o).getParent();
            return parent != null ? parent : new Document((ComplexDataObject) o);
        }
        return null;
    }

    public Iterator getParentAxisIterator(Object o)
    {
        List list = new ArrayList(1);
        Object parent = getParentNode(o);
        if (parent != null)
        {
            list.add(parent);
        }
        return list.iterator();
    }

    public Object getDocumentNode(Object o)
    {
        Object node = o;
        while (getParentNode(node) != null)
        {
            node = getParentNode(node);
        }
        return isDocument(node) ? node : null;
    }

    /**
     * A simple element or attribute; equal to another for the same occurrence of the same
     * declaration in the same object.
     */
    private static final class Member extends IOContext
    {
        private final int index;

        Member(ComplexDataObject parent, Object instance, DataComponent component, int index)
        {
            super(parent, instance, component);
            this.index = index;
        }

        public boolean equals(Object o)
        {
            return o instanceof Member && ((Member) o).getParent() == getParent()
                && ((Member) o).getComponent() == getComponent() && ((Member) o).index == index;
        }

        public int hashCode()
        {
            return System.identityHashCode(getParent()) + index;
        }
    }

    /**
     * The document node above a top object that is not a DocumentRoot.
     */
    private static final class Document
    {
        private final ComplexDataObject root;

        Document(ComplexDataObject root)
        {
            this.root = root;
        }

        public boolean equals(Object o)
        {
            return o instanceof Document && ((Document) o).root == root;
        }

        public int hashCode()
        {
            return System.identityHashCode(root);
        }
    }
}

package biz.c24.io.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The text of an XPath with the namespaces it uses. Statements with the same text are equal.
 */
public class XPathStatement implements Serializable
{
    private String xpath;
    private boolean ignoreDocumentNode;
    private boolean namespaceAware = true;
    private final List<NamespaceMapping> namespaces = new ArrayList<NamespaceMapping>();

    /**
     * @param xpath the XPath text
     */
    public XPathStatement(String xpath)
    {
        this.xpath = xpath;
    }

    /** @return the XPath text */
    public String getXPath()
    {
        return xpath;
    }

    /** @param xpath the XPath text */
    public void setXPath(String xpath)
    {
        this.xpath = xpath;
    }

    /** @return true if paths start at the root object rather than the document node */
    public boolean isIgnoreDocumentNode()
    {
        return ignoreDocumentNode;
    }

    /** @param ignoreDocumentNode true if paths start at the root object */
    public void setIgnoreDocumentNode(boolean ignoreDocumentNode)
    {
        this.ignoreDocumentNode = ignoreDocumentNode;
    }

    /** @return true if names are matched with their namespaces */
    public boolean isNamespaceAware()
    {
        return namespaceAware;
    }

    /** @param namespaceAware true if names are matched with their namespaces */
    public void setNamespaceAware(boolean namespaceAware)
    {
        this.namespaceAware = namespaceAware;
    }

    /** @param mapping a namespace used by the path */
    public void addNamespace(NamespaceMapping mapping)
    {
        namespaces.add(mapping);
    }

    /** @return the number of namespaces */
    public int getNamespaceCount()
    {
        return namespaces.size();
    }

    /**
     * @param index the index
     * @return the namespace at the index
     */
    public NamespaceMapping getNamespace(int index)
    {
        return namespaces.get(index);
    }

    /** Equal when the XPath texts are equal. */
    public boolean equals(Object o)
    {
        return o instanceof XPathStatement && String.valueOf(xpath).equals(String.valueOf(((XPathStatement) o).xpath));
    }

    /** @return the hash code of the text */
    public int hashCode()
    {
        return String.valueOf(xpath).hashCode();
    }

    /** @return the XPath text */
    public String toString()
    {
        return xpath;
    }
}

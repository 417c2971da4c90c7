package biz.c24.io.api.data;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.query.ModuleURIResolver;

/**
 * An XQuery, given as text or as a stream, with the namespaces it uses.
 */
public class XQueryStatement
{
    private String xQuery;
    private InputStream xqStream;
    private ModuleURIResolver moduleResolver;
    private boolean ignoreDocumentNode;
    private boolean namespaceAware = true;
    private final List<NamespaceMapping> namespaces = new ArrayList<NamespaceMapping>();

    /**
     * @param xQuery the query text
     */
    public XQueryStatement(String xQuery)
    {
        this.xQuery = xQuery;
    }

    /**
     * @param xqStream a stream holding the query
     */
    public XQueryStatement(InputStream xqStream)
    {
        this.xqStream = xqStream;
    }

    /** @return the query text, or null when it is given as a stream */
    public String getXQuery()
    {
        return xQuery;
    }

    /** @return the stream holding the query, or null */
    public InputStream getXQStream()
    {
        return xqStream;
    }

    /** @return the resolver for imported modules, or null */
    public ModuleURIResolver getModuleResolver()
    {
        return moduleResolver;
    }

    /** @param moduleResolver the resolver for imported modules */
    public void setModuleResolver(ModuleURIResolver moduleResolver)
    {
        this.moduleResolver = moduleResolver;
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

    /** @param mapping a namespace used by the query */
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
}

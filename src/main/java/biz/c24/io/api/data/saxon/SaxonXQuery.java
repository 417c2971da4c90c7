/*
 * Runs an XQuery against a ComplexDataObject by wrapping it in a DocumentNode and evaluating a
 * compiled Saxon query, then turns the results back into data objects. The query comes either from
 * a plain string or from an XQueryStatement, which can also supply namespace mappings and a module
 * resolver. Every public evaluation goes through getObject or getList, and each of those calls
 * init first, so compilation happens on first use and the compiled form is kept. getBoolean,
 * getNumber and getString each derive their result from getObject. A configuration passed to
 * setConfiguration before the first evaluation is used; otherwise init creates one.
 */
package biz.c24.io.api.data.saxon;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.XQueryStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

/**
 * A class which encapsulates the use of XQueries using the saxon imlementation.
 */
public class SaxonXQuery implements IOXPath {

    private Configuration config;
    private String query;
    private XQueryStatement xqs;
    private boolean ignoreDocumentNode;
	private boolean namespaceAware;

    /**
     * Created together by init and reused by every later evaluation on this instance; each call
     * sets a new context item on dynCtx before evaluating.
     */
    private DynamicQueryContext dynCtx;
    private XQueryExpression xqe;

    public SaxonXQuery(final String query) {
        this.query = query;
        this.ignoreDocumentNode = true;
        this.namespaceAware = false;
    }

    public SaxonXQuery(final XQueryStatement statement) {
        this.xqs = statement;
        this.ignoreDocumentNode = statement.isIgnoreDocumentNode();
        this.namespaceAware = statement.isNamespaceAware();
    }
    
    /**
     * Provide a configuration to use, if a configuration can be shared between
     * different classes.
     *
     * @param config configuration to set
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * After a successful compile, query and xqs are both set to null, so later calls skip both
     * branches and keep the existing xqe and dynCtx. If compiling throws, the sources stay set and
     * the next call tries again.
     */
    private void init() throws IOXPathException {
        try {
            StaticQueryContext sqCtx;
            if (query != null) {
                sqCtx = initStaticContext();
                xqe = sqCtx.compileQuery(query);
                dynCtx = new DynamicQueryContext(config);
            } else if (xqs != null) {
                // initStaticContext reads xqs, so it has to run before xqs is cleared below.
                sqCtx = initStaticContext();
                // When the statement holds both a query string and a stream, the string is
                // compiled and the stream is ignored.
                if (xqs.getXQuery() != null) {
                    xqe = sqCtx.compileQuery(xqs.getXQuery());
                } else if (xqs.getXQStream() != null) {
                    xqe = sqCtx.compileQuery(xqs.getXQStream(), null);
                }
                dynCtx = new DynamicQueryContext(config);
            }
            query = null;
            xqs = null;
        } catch (XPathException e) {
            throw new IOXPathException(e.getMessage(), e);
        } catch (IOException ioe) {
            throw new IOXPathException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Creates the configuration if none was set. This runs before the DynamicQueryContext is
     * built, so both contexts share the same configuration.
     */
    private StaticQueryContext initStaticContext() throws XPathException {
        if (config == null) { config = new Configuration(); }
        StaticQueryContext sqCtx = new StaticQueryContext(config);
        if (xqs != null) {
            int namespaceCount = xqs.getNamespaceCount();
            for (int i=0;i<namespaceCount;i++) {
                NamespaceMapping nm = xqs.getNamespace(i);
                // An empty prefix sets the default element namespace; if several mappings have
                // empty prefixes, the last one set is the one in force.
                if (Utils.empty(nm.getPrefix())) {
                    sqCtx.setDefaultElementNamespace(nm.getUri());
                } else {
                    sqCtx.declareNamespace(nm.getPrefix(), nm.getUri());
                }
            }
            if (xqs.getModuleResolver() != null) {
                sqCtx.setBaseURI(".");
                sqCtx.setModuleURIResolver(xqs.getModuleResolver());
            }
        }
        return sqCtx;
    }

    public Object getObject(final ComplexDataObject o) throws IOXPathException {
        init();
        Object obj = null;
        try {
            DocumentNode document = new DocumentNode(config, o, ignoreDocumentNode, namespaceAware);
            dynCtx.setContextItem(document);
            obj = xqe.evaluateSingle(dynCtx);
            // A DataNode result gives its underlying data object, and any other node is atomized
            // to a Saxon value. Results that are not nodes are returned unchanged.
            if (obj instanceof NodeInfo) {
            	if (obj instanceof DataNode) {
            		obj = ((DataNode)obj).getUnderlyingObject();
            	} else {
            		obj = ((NodeInfo)obj).atomize();
            	}
            }
            return obj;
        } catch(XPathException e) {
            throw new IOXPathException(e.getMessage(), e);
        }
    }

    public List getList(final ComplexDataObject o) throws IOXPathException {
        init();
        List list = null;
        List temp_list = null;

        try {
            DocumentNode document = new DocumentNode(config, o, ignoreDocumentNode, namespaceAware);
            dynCtx.setContextItem(document);
            temp_list=xqe.evaluate(dynCtx);
            list = new ArrayList(temp_list.size());
            for(int i=0;i<temp_list.size();i++)  {
                Object obj = temp_list.get(i);
                if (obj instanceof ComponentNode) {
                    final ComponentNode vc = (ComponentNode)obj;
                    // The parent's data object goes into the IOContext only when the parent is a
                    // DataNode wrapping a ComplexDataObject; otherwise that slot is null.
                    list.add(new IOContext((vc.getParent() instanceof DataNode) &&
                            (((DataNode)vc.getParent()).getUnderlyingObject() instanceof ComplexDataObject) ?
                            (ComplexDataObject)((DataNode)vc.getParent()).getUnderlyingObject() : null,
                            vc.getUnderlyingObject(),
                            vc.getUnderlyingComponent()));
                } else {
                    // Items that are not component nodes carry only the item itself, with no
                    // parent and no component.
                    list.add(new IOContext(null, obj, null));
                }
            }
            return list;
        } catch(XPathException err) {
            throw new IOXPathException(err.getMessage(), err);
        }
    }

    public boolean getBoolean(final ComplexDataObject o) throws IOXPathException {
        boolean bool = false;
        final Object obj = getObject(o);

        if (obj instanceof Boolean) {
            bool = ((Boolean)obj).booleanValue();
        } else {
            // Any non-Boolean result counts as true when present and false when the query returns
            // nothing.
            bool = (obj != null);
        }

        return bool;
    }

    public Number getNumber(final ComplexDataObject o) throws IOXPathException {
        Number num = null;
        final Object obj = getObject(o);

        if (obj instanceof Number) {
            num = (Number)obj;
        } else {
            // A result that is not a Number counts as 1 when present and 0 when empty, so a
            // matched string element yields 1.
            if (obj != null) {
                num = new Integer(1);
            } else {
                num = new Integer(0);
            }
        }

        return num;
    }

    public String getString(final ComplexDataObject o) throws IOXPathException {
        String str = "";
        final Object obj = getObject(o);

        // An empty result gives an empty string rather than null.
        if (obj != null) {
            str = obj.toString();
        }

        return str;
    }

}

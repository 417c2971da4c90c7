package biz.c24.io.api.data.saxon;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.XPathStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

/**
 * A class which encapsulates the use of XPaths using the saxon implmentation.
 */
public class SaxonXPath implements IOXPath {
    /**
     * Expression-based instances always ignore the document node and are never namespace aware.
     * Statement-based instances take both flags from the statement.
     */
    private Configuration config;
    private XPathExpression xpe;
    private boolean ignoreDocumentNode;
    private boolean namespaceAware;

    private String expression;
    private XPathStatement statement;

    public SaxonXPath(final String expression) {
        if (expression == null) {
            throw new NullPointerException();
        }
        this.expression = expression;
        this.ignoreDocumentNode = true;
        this.namespaceAware = false;
    }

    public SaxonXPath(final XPathStatement statement) {
        if (statement == null) {
            throw new NullPointerException();
        }
        this.statement = statement;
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
        // Compilation uses this configuration only if it is set before the first evaluation. Each
        // later evaluation still passes the current value to its DocumentNode.
        this.config = config;
    }

    /**
     * This compiles at most once per source. Clearing expression and statement afterwards makes
     * later calls do nothing, so xpe is reused. If compilation throws, the source stays set and
     * the next call tries again.
     */
    private void init() throws IOXPathException {
        try {
            if (expression != null) {
	            if (config == null) { config = new Configuration(); }
                XPathEvaluator eval = new XPathEvaluator(config);
                xpe = eval.createExpression(expression);
            } else if (statement != null) {
	            if (config == null) { config = new Configuration(); }
                xpe = createExpression(statement, config);
			}
            expression = null;
            statement = null;
        } catch (XPathException e) {
            throw new IOXPathException(e.getMessage(), e);
        }
    }

    /**
     * Creates a Saxon expression with the specified configuration, declaring the
     * statement's namespace mappings on the static context.
     *
     * @param statement The XPath expression statement
     * @param config The configuration object to compile the expression with
     * @return A Saxon XPathExpression object
     * @throws IOXPathException If there is an error compiling the XPath statement
     * @throws NullPointerException If the configuration object is null
     */

    public static XPathExpression createExpression(XPathStatement statement, Configuration config) throws IOXPathException {
        // A null configuration is rejected here, before the evaluator is built.
        if (config == null) throw new NullPointerException("A configuration must be supplied");

        try {
            XPathEvaluator eval = new XPathEvaluator(config);
            IndependentContext ic = (IndependentContext)eval.getStaticContext();
            int namespaceCount = statement.getNamespaceCount();
            for (int i=0;i<namespaceCount;i++) {
                NamespaceMapping nm = statement.getNamespace(i);
                // A prefix that Utils.empty reports as empty sets the default element namespace
                // instead of declaring a prefix.
                if (Utils.empty(nm.getPrefix())) {
                    ic.setDefaultElementNamespace(nm.getUri());
                } else {
                    ic.declareNamespace(nm.getPrefix(),nm.getUri());
                }
            }
            return eval.createExpression(statement.getXPath());
        } catch (XPathException xpe) {
            throw new IOXPathException(xpe.getMessage(), xpe);
        }

    }

    public Object getObject(final ComplexDataObject o) throws IOXPathException {
        init();
        Object obj = null;
        try {
        	// Each call wraps o in a new DocumentNode.
        	obj=xpe.evaluateSingle( new DocumentNode(config, o, ignoreDocumentNode, namespaceAware) );
        	// A DataNode result is unwrapped to its underlying object, and any other node is
        	// atomized. Non-node results are returned as they are.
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

        List list = null;
        List temp_list = null;
        ComplexDataObject cdo = o;
        // A leading "/.." chain is resolved by walking up from o. It is then stripped before
        // compiling. Example: "/../../a" counts 2, climbs two parents and compiles as "/a". A "/.."
        // later in the expression is a step of its own and is kept. Because expression is restored
        // afterwards, each getList call recompiles.
        if (expression != null) {
        	final String temp = expression;
        	final int parentCalls = expression.startsWith("/..") ? fixXpath(expression) : 0;
        	int i = 0;
        	// The climb stops at the topmost object if there are fewer parents than "/.." steps.
        	while (i < parentCalls && cdo.getParent() != null) {
        		cdo = cdo.getParent();
        		i++;
        	}
        	
        	expression = expression.substring(3 * parentCalls);
            init();
            expression = temp;
        } else {
            init();
        }
        try {
            temp_list = xpe.evaluate(new DocumentNode(config, cdo, ignoreDocumentNode, namespaceAware));
            list = new ArrayList(temp_list.size());
            for(int i=0;i<temp_list.size();i++) {
                Object obj = temp_list.get(i);
                // The IOContext parent is set only when the parent node is a DataNode wrapping a
                // ComplexDataObject. Items that are not component nodes get a null parent and
                // component.
                if (obj instanceof ComponentNode) {
                    final ComponentNode vc = (ComponentNode)obj;
                    list.add(new IOContext((vc.getParent() instanceof DataNode) &&
                            (((DataNode)vc.getParent()).getUnderlyingObject() instanceof ComplexDataObject) ?
                            (ComplexDataObject)((DataNode)vc.getParent()).getUnderlyingObject() : null,
                            vc.getUnderlyingObject(),
                            vc.getUnderlyingComponent()));
                } else {
                    list.add(new IOContext(null, obj, null));
                }
            }
            return list;
        } catch(XPathException e) {
            throw new IOXPathException(e.getMessage(), e);
        }

    }

    public boolean getBoolean(final ComplexDataObject o) throws IOXPathException {
        boolean bool = false;
        Object obj = getObject(o);
        if (obj instanceof Boolean) {
            bool = ((Boolean)obj).booleanValue();
        } else {
            // Any non-null non-Boolean result is true, even an empty string.
            bool = (obj != null);
        }
        return bool;
    }

    public Number getNumber(final ComplexDataObject o) throws IOXPathException {
        Number num = null;
        Object obj = getObject(o);
        if (obj instanceof Number) {
            num = (Number)obj;
        } else {
            // A non-numeric result is not parsed. "42" yields 1, and null yields 0.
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
        Object obj = getObject(o);

        // A null result gives an empty string.
        if (obj != null) {
            str = obj.toString();
        }
        return str;
    }

	/**
	 * Check for xpath calls to parent node.  Returns the number of calls to parent.
	 *
	 * @param expression The xpath expression
	 */
	public static int fixXpath(String expression) {

		// Only the first token that starts with "/.." is counted, and later tokens are ignored.
		// Example: "/../../x[@a]" splits into "/../../x" and "@a" and returns 2. Returns 0 when no
		// token starts with "/..".
		final String delimiters = " [()]";
		final StringTokenizer st = new StringTokenizer(expression, delimiters);
		int value = 0;

		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			
			if (s.startsWith("/..")) {
				while (s.startsWith("/..")) {
					s = s.substring(3);
					value++;
				}
				return value;
			}
		}
		return value;
	}
}

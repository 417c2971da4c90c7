/*
 * Compiles an XPath expression with Jaxen over the data-object model, using the shared Navigator
 * instance, and evaluates it against a ComplexDataObject as a single node, a list, a boolean, a
 * number or a string. All instances share one static function context and one static namespace
 * context, both built once when the class is loaded. The function context adds four date-time
 * comparison functions under a custom namespace URI, and the namespace context binds the prefix
 * c24 to that same URI, so expressions can call them as c24:name(...). Every evaluation method
 * rethrows JaxenException as IOXPathException, keeping the message and the cause.
 */
package biz.c24.io.api.data.jaxen;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.XPathStatement;

import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPathFunctionContext;

///////////////////////////////////////////////////////////////////////////////
//	
//  JaxenXPath 
//
//	XPath using Jaxen.
//   
///////////////////////////////////////////////////////////////////////////////

/**
 * An implementation of the {@link biz.c24.io.api.data.IOXPath} interface based on
 * the open source Jaxen library.
 */
public class JaxenXPath extends BaseXPath implements IOXPath {
  /**
   * Holds the standard XPath functions from XPathFunctionContext plus the date-time functions
   * registered in the static block.
   */
  private static final SimpleFunctionContext FUNCTION_CONTEXT;
  private static final SimpleNamespaceContext NAMESPACE_CONTEXT;
  static {
    // Printed to standard output once, when the class is first initialized.
    System.out.println("Warning: Deprecated usage of jaxen, consider revising for an XPath 2.0 compliant implementation");
    // Must be assigned before the register calls below, because register dereferences
    // FUNCTION_CONTEXT.
    FUNCTION_CONTEXT = new XPathFunctionContext();
    // Register special functions for c24 schemas.
    register(new DateTimeLessThanOperation());
    register(new DateTimeLessThanEqualOperation());
    register(new DateTimeGreaterThanOperation());
    register(new DateTimeGreaterThanEqualOperation());

    NAMESPACE_CONTEXT = new SimpleNamespaceContext();
    // The URI here matches the one used in register, so the c24 prefix resolves to exactly the
    // registered functions.
    NAMESPACE_CONTEXT.addNamespace("c24", "http://www.c24.biz/io/api/data/jaxen");
  }
  
  /**
   * Each function is registered under its own name() in the custom namespace.
   */
  private static void register(ISO8601ComparisonOperation f) {
    FUNCTION_CONTEXT.registerFunction("http://www.c24.biz/io/api/data/jaxen", f.name(), f);
  }

  /**
   * Constructs an XPath statement for the 
   * supplied expression.
   * @param expression the XPath expression for the XPath statement.
   * @exception JaxenException if there was a problem constructing the XPath Statement.
   */
  public JaxenXPath(String expression) throws JaxenException {
    // The expression is parsed here, so a syntax error fails construction with JaxenException
    // rather than failing at evaluation.
    super(expression, Navigator.getInstance());
    setFunctionContext(FUNCTION_CONTEXT);
    setNamespaceContext(NAMESPACE_CONTEXT);
  }

  /**
   * Same as the String constructor, taking the expression text from statement.getXPath().
   */
  public JaxenXPath(XPathStatement statement) throws JaxenException {
    super(statement.getXPath(), Navigator.getInstance());
    setFunctionContext(FUNCTION_CONTEXT);
    setNamespaceContext(NAMESPACE_CONTEXT);
  }

  /* (non-Javadoc)
   * @see biz.c24.io.api.data.IOXPath#getObject(biz.c24.io.api.data.ComplexDataObject)
   */
  public Object getObject(ComplexDataObject o) throws IOXPathException {
    Object obj = null;
    try{
      // selectSingleNode gives the first selected node, or null when nothing matches, in which
      // case null is returned.
      obj = selectSingleNode(o);
      // Results that arrive as IOContext are replaced by getInstance(), so callers get the
      // underlying value; other results pass through unchanged.
      if(obj instanceof IOContext)
        obj = ((IOContext)obj).getInstance();
      return obj; 
    } catch( JaxenException j ){
      throw new IOXPathException(j.getMessage(),j);
    }
  }

  /* (non-Javadoc)
   * @see biz.c24.io.api.data.IOXPath#getList(biz.c24.io.api.data.ComplexDataObject)
   */
  public List getList(ComplexDataObject o) throws IOXPathException {
    try{
      // The list elements are returned as Jaxen produced them, without the IOContext unwrapping
      // that getObject performs.
      return selectNodes(o);
    } catch( JaxenException j ){
      throw new IOXPathException(j.getMessage(),j);
    }
  }

  /* (non-Javadoc)
   * @see biz.c24.io.api.data.IOXPath#getBoolean(biz.c24.io.api.data.ComplexDataObject)
   */
  public boolean getBoolean(ComplexDataObject o) throws IOXPathException {
    try{
      // Applies the XPath boolean() conversion, so an empty node-set yields false.
      return booleanValueOf(o);
    } catch( JaxenException j ){
      throw new IOXPathException(j.getMessage(),j);
    }
  }
  
  /* (non-Javadoc)
   * @see biz.c24.io.api.data.IOXPath#getNumber(biz.c24.io.api.data.ComplexDataObject)
   */
  public Number getNumber(ComplexDataObject o) throws IOXPathException {
    try {
      // Applies the XPath number() conversion, so a non-numeric string yields NaN.
      return numberValueOf(o);
    } catch (JaxenException j) {
      throw new IOXPathException(j.getMessage(), j);
    }
  }

  /* (non-Javadoc)
   * @see biz.c24.io.api.data.IOXPath#getString(biz.c24.io.api.data.ComplexDataObject)
   */
  public String getString(ComplexDataObject o) throws IOXPathException {
    try {
      return stringValueOf(o);
    } catch (JaxenException j) {
      throw new IOXPathException(j.getMessage(), j);
    }
  }

}

/*
 * Base for a chain of SAX-event handlers that build data objects: each loader does its own work on
 * an event and by default forwards it to the next loader. buildChainForSAX assembles a fixed
 * order, running from expected-type detection through nil and xsi:type handling, any-content,
 * simple and complex object creation, to batch handling. It then hands the parse listener to every
 * link. Shared parse state lives in DefaultContext, which the helpers use for the target object,
 * logging and failures. The addWrong helpers place unrecognised data into the target under
 * generated names.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

abstract class ChainedLoader
{
  /**
   * Null for the last link, which ends forwarding.
   */
  protected ChainedLoader next = null;
  
  /** 
   *  Chain one or more Loaders that will process the content once the current one 
   *  has had a chance to carry out their work
   */
  public ChainedLoader chain(ChainedLoader next)
  {
    // Returns this, not next, so nested chain calls yield the head of the chain.
    this.next = next;
    return this;
  }
  
  protected ParseListener listener;
  public void setListener(ParseListener listener)
  {
    this.listener = listener;
    // Passes the listener down the whole chain so every link shares one listener.
    if (null != next)
      next.setListener(listener);
  }
  
  /**
   * Event called when the SAX parser processes a new element
   */
  public void onStartElement(TagName name) throws SAXException
  {if (null != next) next.onStartElement(name);}

  /** Event called when we have an actual object to add to the DataObject */
  public void receive(TagName name, Object data) throws SAXException
  {if (null != next) next.receive(name, data);}
  
  /** Event called when character data is received; appended to the current context */
  public void receive(char[] ch, int start, int length)
  {DefaultContext.getContext().append(ch, start, length);}
  
  /** Event called when the parser reaches the end of an element */
  public void onEndElement(TagName name) throws SAXException
  {if (null != next) next.onEndElement(name);}

  public static ChainedLoader buildChainForSAX(boolean strictNamespaces, boolean unknownComponentsAllowed, ParseListener parseListener, boolean elementOrderValidationEnabled,
      boolean skipWrongData, boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues)
  {
    // The innermost call builds the tail first, and the outer expression returns the
    // ExpectedTypeLoader head, so events reach the loaders in the order listed.
    ChainedLoader chain =  
          new ExpectedTypeLoader(strictNamespaces, unknownComponentsAllowed, elementOrderValidationEnabled, skipWrongData).chain(
          new XsiNilLoader().chain(    // Detects nil values by XSI_NIL attribute
          new XsiTypeLoader().chain(   // Detects child/substitution types by XSI_TYPE attribute
          new AnyObjectLoader(elementOrderValidationEnabled, unknownComponentsAllowed).chain(   // Handles AnySequence/Any entries
          new SimpleObjectLoader(populateOptionalDefaultValues, populateOptionalFixedValues).chain(    // Generates simple elements and attributes
          new ComplexObjectLoader(elementOrderValidationEnabled, unknownComponentsAllowed, populateOptionalDefaultValues, populateOptionalFixedValues).chain(  // Generate complex elements
          new BatchLoader(parseListener)
      ))))));
     
    // Calling setListener on the head reaches every link through the chain built above.
    chain.setListener(parseListener);
    return chain;
  }

  protected ChainedLoader() {}

  /**
   * An element may be added while it is below its max cardinality (-1 means unbounded) and, in a
   * choice, only if no other branch has been used. E.g. after one A, another A passes (1 <= 1) but
   * a B fails (1 > 0).
   */
  protected static boolean isAllowedElement(ComplexDataObject object, String name) 
  {
    Element eDecl = object.getElementDecl(name);
    return (eDecl.getMaxCardinality() == -1 || object.getElementCount(name) < eDecl.getMaxCardinality()) &&
      (object.getType().getContentModel() != ContentModelEnum.CHOICE || 
          getCurrentTotalElementCount(object) <= object.getElementCount(name));
  }
  
  private static int getCurrentTotalElementCount(ComplexDataObject object)
  {
    // Nil elements counted in the context add to the choice total alongside elements already
    // added.
    return DefaultContext.getContext().getNilCount() + object.getTotalElementCount();
  }
  
  protected static String resolveDefault(DataComponent component, boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues) {
    // A default wins over a fixed value, each is used only if its flag is on, and null means there
    // is nothing to populate.
    String defaultValue = populateOptionalDefaultValues ? component.getDefaultValue() : null;
    if(defaultValue == null)
      defaultValue = populateOptionalFixedValues ? component.getFixedValue() : null;
    
    return defaultValue;
  }

  protected void debug(String text)
  {
    // Messages are prefixed with the context's current path and built only when the level is
    // enabled.
    DefaultContext ctx = DefaultContext.getContext();

    if(ctx.getLog().isEnabledFor(Level.DEBUG))
      ctx.getLog().debug(ctx.getCurrentPath() + ": " + text);
  }
  
  protected void warning(String text)
  {
    DefaultContext ctx = DefaultContext.getContext();

    if(ctx.getLog().isEnabledFor(Level.WARN))
      ctx.getLog().warn(ctx.getCurrentPath() + ": " + text);
  }

  /**
   * Logs the text at warn level and records it as a failure in the context.
   */
  protected void onError(String text)
  {
    warning(text);
    DefaultContext.getContext().addFailure(text);
  }
  
  protected void onError(ParserException pe)
  {
    warning(pe.getMessage());
    // Structured errors are recorded when present; otherwise the message text becomes a single
    // failure and is logged a second time through onError(String).
    if(pe.getErrors() != null && pe.getErrors().length > 0)
      DefaultContext.getContext().addFailure(pe.getErrors());
    else
      onError(pe.getMessage());
  }
  
  /**
   * Stores data the schema doesn't expect under a generated name, declaring a fake element at the
   * expected element's position, or at the end when that element isn't declared. Targets processed
   * as batches drop the data.
   */
  protected void addWrongElement(TagName name, Element element, Object data) 
  {
    ComplexDataObject object = DefaultContext.getContext().getTarget();
    int pos = object.getElementDeclIndex(element);
    if(0 > pos)
      pos = object.getElementDeclCount();
    if(object.getType().isProcessAsBatch() || (listener != null && listener.isAdditionalBatch(object.getDefiningElementDecl())))
      return;

    TagName newName = generateNewName(object, name);
    // The declaration is added once per name, and later data with the same name is appended under
    // it.
    if(!object.containsElementDecl(newName.getName()))
      object.addElementDecl(LoaderUtils.createFakeElement(newName), pos);
    object.addElement(newName.getName(), data);
  }
  
  protected void addWrongSimpleElement(TagName name, Element element, Object data) 
  {
    ComplexDataObject object = DefaultContext.getContext().getTarget();
    int pos = object.getElementDeclIndex(element);
    if(0 > pos)
      pos = object.getElementDeclCount();
    if(object.getType().isProcessAsBatch() || (listener != null && listener.isAdditionalBatch(object.getDefiningElementDecl())))
      return;
    
    TagName newName = generateNewName(object, name);
    if(!object.containsElementDecl(newName.getName()))
      object.addElementDecl(LoaderUtils.createFakeSimpleElement(newName), pos);
    object.addElement(newName.getName(), data);
  }

  /**
   * Wraps unexpected text in a new complex object and adds it to the parent, next to the current
   * object's declaration; nothing is added when the parent is processed as a batch.
   */
  protected void addWrongContent(TagName name, String data) 
  {
    DefaultContext context = DefaultContext.getContext();
    ComplexDataObject object = context.getTarget();
    ComplexDataObject parent = context.getParentTarget();
    
    TagName newName = generateNewName(object, name);
    Element newElement = LoaderUtils.createFakeElement(newName);
    
    if(!parent.getType().isProcessAsBatch() && (listener == null || !listener.isAdditionalBatch(parent.getDefiningElementDecl()))) { 
      int pos = parent.getElementDeclIndex(object.getDefiningElementDecl());
      if(pos < 0)
        pos = parent.getElementDeclCount();
      if(!parent.containsElementDecl(newName.getName()))
        parent.addElementDecl(LoaderUtils.createFakeElement(newName), pos);
      object = (ComplexDataObject)newElement.createObject();
      // The object is new and empty, so the text is placed at index 0.
      object.setMixedContent(data, object.getTotalElementCount());
      parent.addElement(newName.getName(), object);
    }
  }
  
  /**
   * Unlike the element variants, the declaration position comes from the caller.
   */
  protected void addWrongAttribute(TagName name, int pos, Object data)
  {
    ComplexDataObject object = DefaultContext.getContext().getTarget();
    if(object.getType().isProcessAsBatch() || (listener != null && listener.isAdditionalBatch(object.getDefiningElementDecl())))
      return;

    TagName newName = generateNewName(object, name);
    if(!object.containsAttrDecl(newName.getName()))
      object.addAttrDecl(LoaderUtils.createFakeAttribute(newName), pos);
    object.setAttr(newName.getName(), data);
    
  }
  
  /**
   * The listener may supply a replacement name; without a listener, or when it returns null, the
   * name becomes "error".
   */
  private TagName generateNewName(ComplexDataObject parent, TagName original)
  {
    String result = null;
    if(null != listener)
      result = listener.generateFailedName(original.getName());
    if(null == result)
      result = "error"; 
    return original.clone(result);
  }
}

package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A data object: the value of a complex type. It stores the occurrences of each declared element
 * and the attribute values, plus simple content, mixed text, namespace mappings, comments,
 * processing instructions and client properties. It starts with its type's declarations and may
 * add declarations of its own.
 */
public class ComplexDataObject implements Serializable
{
    private final ComplexDataType type;
    private final Element definingElementDecl;
    private ComplexDataObject parent;
    private List<Element> elementDecls;
    private List<Attribute> attrDecls;
    private final Map<String, List<Object>> elements = new HashMap<String, List<Object>>();
    private final Map<String, Object> attrs = new HashMap<String, Object>();
    private Object content;
    private List<String> mixedContent;
    private List<NamespaceMapping> namespaceMappings;
    private List<String> comments;
    private Map<String, String> processingInstructions;
    private Map<String, Object> clientProperties;
    private Map<Integer, Integer> order;
    private transient ValidationManager validationManager;
    private transient Logger log;
    private transient boolean formatting;

    /**
     * Creates an object of its element's type.
     * @param definingElementDecl the element declaring the object
     */
    public ComplexDataObject(Element definingElementDecl)
    {
        this(definingElementDecl, (ComplexDataType) definingElementDecl.getType());
    }

    /**
     * @param definingElementDecl the element declaring the object, or null
     * @param type the type of the object, which may be derived from the element's type
     */
    public ComplexDataObject(Element definingElementDecl, ComplexDataType type)
    {
        this.definingElementDecl = definingElementDecl;
        this.type = type;
    }

    /** @return the type */
    public ComplexDataType getType()
    {
        return type;
    }

    /** @return the element declaring this object, or null */
    public Element getDefiningElementDecl()
    {
        return definingElementDecl;
    }

    /** @return the name of the declaring element, or of the type when there is none */
    public String getName()
    {
        return definingElementDecl != null ? definingElementDecl.getName() : type.getName();
    }

    /** @return the name in {namespace}name form, or the name when there is no namespace */
    public String getQualifiedName()
    {
        DataModel model = getModel();
        String ns = model == null ? null : model.getTargetNamespace();
        return ns == null || ns.length() == 0 ? getName() : "{" + ns + "}" + getName();
    }

    /** @return the model of the declaring element, or of the type */
    public DataModel getModel()
    {
        DataModel model = definingElementDecl == null ? null : definingElementDecl.getModel();
        return model != null ? model : type.getModel();
    }

    /** @return the object holding this one, or null at the root */
    public ComplexDataObject getParent()
    {
        return parent;
    }

    /** @param parent the object holding this one */
    public void setParent(ComplexDataObject parent)
    {
        this.parent = parent;
    }

    /** @return the outermost object */
    public ComplexDataObject getRoot()
    {
        ComplexDataObject root = this;
        while (root.parent != null)
        {
            root = root.parent;
        }
        return root;
    }

    private List<Element> decls()
    {
        return elementDecls != null ? elementDecls : type.elementDecls();
    }

    private List<Attribute> attrDeclList()
    {
        return attrDecls != null ? attrDecls : type.attrDecls();
    }

    /** @return the number of element declarations */
    public int getElementDeclCount()
    {
        return decls().size();
    }

    /**
     * @param index the index
     * @return the element declaration at the index
     */
    public Element getElementDecl(int index)
    {
        return decls().get(index);
    }

    /**
     * @param name an element name
     * @return its declaration, or null
     */
    public Element getElementDecl(String name)
    {
        return ComplexDataType.find(decls(), name);
    }

    /**
     * @param name an element name
     * @param occurrence the occurrence
     * @return the declaration of that occurrence, or null
     */
    public Element getElementDecl(String name, int occurrence)
    {
        return getElementDecl(name);
    }

    /**
     * @param decl an element declaration
     * @return its index, or -1 if it is not declared here
     */
    public int getElementDeclIndex(Element decl)
    {
        return decls().indexOf(decl);
    }

    /**
     * @param name an element name, may be null
     * @return true if an element of that name is declared
     */
    public boolean containsElementDecl(String name)
    {
        return getElementDecl(name) != null;
    }

    /** @param decl an element declaration to add after the others */
    public void addElementDecl(Element decl)
    {
        addElementDecl(decl, getElementDeclCount());
    }

    /**
     * @param decl an element declaration to add
     * @param index its position, at most the count
     */
    public void addElementDecl(Element decl, int index)
    {
        if (elementDecls == null)
        {
            elementDecls = new ArrayList<Element>(type.elementDecls());
        }
        elementDecls.add(Math.max(0, Math.min(index, elementDecls.size())), decl);
    }

    /**
     * Adds an occurrence of an element.
     * @param name the element name
     * @param value the value, null for nil
     * @throws IllegalArgumentException if the element is not declared or the value does not fit
     *         its type
     */
    public void addElement(String name, Object value)
    {
        Element decl = getElementDecl(name);
        if (decl == null)
        {
            throw new IllegalArgumentException("No element '" + name + "' is declared in " + getName());
        }
        checkValue(decl, value);
        List<Object> values = elements.get(name);
        if (values == null)
        {
            values = new ArrayList<Object>(1);
            elements.put(name, values);
        }
        values.add(value);
    }

    /** Rejects a value whose class its type does not take, and adopts data objects. */
    private void checkValue(DataComponent decl, Object value)
    {
        DataType t = decl.getType();
        if (value != null && t != null && !t.isValidObjectClass(value.getClass()))
        {
            throw new IllegalArgumentException("Value of " + value.getClass().getName() + " does not fit '"
                + decl.getName() + "' of type " + t.getName());
        }
        if (value instanceof ComplexDataObject)
        {
            ((ComplexDataObject) value).parent = this;
        }
    }

    /**
     * @param name an element name
     * @return its first occurrence, or null
     */
    public Object getElement(String name)
    {
        List<Object> values = elements.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * @param name an element name
     * @param index the occurrence
     * @return the occurrence, which may be null (nil)
     */
    public Object getElement(String name, int index)
    {
        List<Object> values = elements.get(name);
        if (values == null)
        {
            throw new IndexOutOfBoundsException(name + "[" + index + "]");
        }
        return values.get(index);
    }

    /**
     * @param name an element name
     * @return the number of its occurrences
     */
    public int getElementCount(String name)
    {
        List<Object> values = elements.get(name);
        return values == null ? 0 : values.size();
    }

    /** @return the number of occurrences of all elements */
    public int getTotalElementCount()
    {
        int count = 0;
        for (List<Object> values : elements.values())
        {
            count += values.size();
        }
        return count;
    }

    /** @param name an element name whose occurrences are removed */
    public void removeElements(String name)
    {
        elements.remove(name);
    }

    /**
     * @param decl an element declaration
     * @return the number of its occurrences
     */
    public int getChildCount(Element decl)
    {
        return getElementCount(decl.getName());
    }

    /**
     * @param component a component
     * @return true if this object declares it
     */
    public boolean containsChild(DataComponent component)
    {
        if (component == null)
        {
            return false;
        }
        return component instanceof Attribute ? containsAttrDecl(component.getName())
                                              : containsElementDecl(component.getName());
    }

    /**
     * @param component a component of this object
     * @param value one of its values
     * @return the position of the value among the component's occurrences, or -1
     */
    public int getChildIndex(DataComponent component, Object value)
    {
        if (component instanceof Attribute)
        {
            return isAttrPresent(component.getName()) && getAttr(component.getName()) == value ? 0 : -1;
        }
        List<Object> values = elements.get(component.getName());
        for (int i = 0; values != null && i < values.size(); i++)
        {
            if (values.get(i) == value)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records the position at which a declaration's element was found, for content in any order.
     * @param declIndex the declaration index
     * @param position the position found
     */
    public void setOrder(int declIndex, int position)
    {
        if (order == null)
        {
            order = new HashMap<Integer, Integer>();
        }
        order.put(Integer.valueOf(declIndex), Integer.valueOf(position));
    }

    /** @return the number of attribute declarations */
    public int getAttrDeclCount()
    {
        return attrDeclList().size();
    }

    /**
     * @param index the index
     * @return the attribute declaration at the index
     */
    public Attribute getAttrDecl(int index)
    {
        return attrDeclList().get(index);
    }

    /**
     * @param name an attribute name
     * @return true if an attribute of that name is declared
     */
    public boolean containsAttrDecl(String name)
    {
        return ComplexDataType.find(attrDeclList(), name) != null;
    }

    /** @param decl an attribute declaration to add after the others */
    public void addAttrDecl(Attribute decl)
    {
        addAttrDecl(decl, getAttrDeclCount());
    }

    /**
     * @param decl an attribute declaration to add
     * @param index its position; larger values add it last
     */
    public void addAttrDecl(Attribute decl, int index)
    {
        if (attrDecls == null)
        {
            attrDecls = new ArrayList<Attribute>(type.attrDecls());
        }
        attrDecls.add(Math.max(0, Math.min(index, attrDecls.size())), decl);
    }

    /** @return the declared attribute names, e.g. "[id, code]" */
    public String toAttrNamesString()
    {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < getAttrDeclCount(); i++)
        {
            sb.append(i > 0 ? ", " : "").append(getAttrDecl(i).getName());
        }
        return sb.append(']').toString();
    }

    /**
     * @param name an attribute name
     * @return true if the attribute has a value
     */
    public boolean isAttrPresent(String name)
    {
        return attrs.containsKey(name);
    }

    /**
     * @param name an attribute name
     * @return its value, or null
     */
    public Object getAttr(String name)
    {
        return attrs.get(name);
    }

    /**
     * Sets an attribute value; null removes it.
     * @param name the attribute name
     * @param value the value
     * @throws IllegalArgumentException if the attribute is not declared or the value does not fit
     *         its type
     */
    public void setAttr(String name, Object value)
    {
        Attribute decl = ComplexDataType.find(attrDeclList(), name);
        if (decl == null)
        {
            throw new IllegalArgumentException("No attribute '" + name + "' is declared in " + getName());
        }
        if (value == null)
        {
            attrs.remove(name);
            return;
        }
        checkValue(decl, value);
        attrs.put(name, value);
    }

    /** @return true if the type has simple content */
    public boolean isContentAllowed()
    {
        return type.getContentType() != null;
    }

    /** @return the simple content, or null */
    public Object getContent()
    {
        return content;
    }

    /** @param content the simple content */
    public void setContent(Object content)
    {
        this.content = content;
    }

    /** @return true if the type allows text between elements */
    public boolean isMixedContentAllowed()
    {
        return type.isMixed();
    }

    /** @return the number of mixed text positions held */
    public int getMixedContentCount()
    {
        return mixedContent == null ? 0 : mixedContent.size();
    }

    /**
     * @param index the position: text at position i comes before the i-th element occurrence
     * @return the text, or null
     */
    public String getMixedContent(int index)
    {
        return index < getMixedContentCount() ? mixedContent.get(index) : null;
    }

    /**
     * @param text the text
     * @param index the position: text at position i comes before the i-th element occurrence
     */
    public void setMixedContent(String text, int index)
    {
        if (mixedContent == null)
        {
            mixedContent = new ArrayList<String>();
        }
        while (mixedContent.size() <= index)
        {
            mixedContent.add(null);
        }
        mixedContent.set(index, text);
    }

    /**
     * @param key a key
     * @return the client property, or null
     */
    public Object getClientProperty(String key)
    {
        return clientProperties == null ? null : clientProperties.get(key);
    }

    /**
     * Stores a value for the application, not part of the data.
     * @param key the key
     * @param value the value
     */
    public void putClientProperty(String key, Object value)
    {
        if (clientProperties == null)
        {
            clientProperties = new HashMap<String, Object>();
        }
        clientProperties.put(key, value);
    }

    /** @param mapping a namespace mapping declared on this object */
    public void addNamespaceMapping(NamespaceMapping mapping)
    {
        if (namespaceMappings == null)
        {
            namespaceMappings = new ArrayList<NamespaceMapping>(1);
        }
        namespaceMappings.add(mapping);
    }

    /** @return the number of namespace mappings declared on this object */
    public int getNamespaceMappingCount()
    {
        return namespaceMappings == null ? 0 : namespaceMappings.size();
    }

    /**
     * @param index the index
     * @return the namespace mapping at the index
     */
    public NamespaceMapping getNamespaceMapping(int index)
    {
        return namespaceMappings.get(index);
    }

    /**
     * @param uri a namespace URI
     * @param deep also look in the enclosing objects
     * @return the nearest mapping of the URI, or null
     */
    public NamespaceMapping getNamespaceMappingForUri(String uri, boolean deep)
    {
        for (int i = 0; i < getNamespaceMappingCount(); i++)
        {
            if (Utils.equals(namespaceMappings.get(i).getUri(), uri))
            {
                return namespaceMappings.get(i);
            }
        }
        return deep && parent != null ? parent.getNamespaceMappingForUri(uri, true) : null;
    }

    /**
     * @param prefix a prefix
     * @param deep also look in the enclosing objects
     * @return the nearest mapping of the prefix, or null
     */
    public NamespaceMapping getNamespaceMappingForPrefix(String prefix, boolean deep)
    {
        for (int i = 0; i < getNamespaceMappingCount(); i++)
        {
            if (Utils.equals(namespaceMappings.get(i).getPrefix(), prefix))
            {
                return namespaceMappings.get(i);
            }
        }
        return deep && parent != null ? parent.getNamespaceMappingForPrefix(prefix, true) : null;
    }

    /** @param comment a comment to add after the others */
    public void addComment(String comment)
    {
        if (comments == null)
        {
            comments = new ArrayList<String>(1);
        }
        comments.add(comment);
    }

    /** @return the number of comments */
    public int getCommentCount()
    {
        return comments == null ? 0 : comments.size();
    }

    /**
     * @param index the index
     * @return the comment at the index
     */
    public String getComment(int index)
    {
        return comments.get(index);
    }

    /**
     * @param target a processing instruction target
     * @param data its data
     */
    public void setProcessingInstruction(String target, String data)
    {
        if (processingInstructions == null)
        {
            processingInstructions = new LinkedHashMap<String, String>();
        }
        processingInstructions.put(target, data);
    }

    /**
     * @param target a processing instruction target
     * @return its data, or null
     */
    public String getProcessingInstruction(String target)
    {
        return processingInstructions == null ? null : processingInstructions.get(target);
    }

    /** @return the processing instruction targets, in the order set */
    public Iterator processingInstructionTargetsIterator()
    {
        return processingInstructions == null ? new ArrayList<String>(0).iterator()
                                              : processingInstructions.keySet().iterator();
    }

    /** @return the validation manager shared by the objects of this tree */
    public ValidationManager validationManager()
    {
        if (parent != null)
        {
            return parent.validationManager();
        }
        if (validationManager == null)
        {
            validationManager = new ValidationManager();
        }
        return validationManager;
    }

    /**
     * Validates this object and its content with its validation manager. With no listener on the
     * manager the first failure throws.
     * @return true if the object is valid
     * @throws ValidationException at the first failure when there is no listener
     */
    public boolean validate() throws ValidationException
    {
        return validationManager().validateByEvents(this);
    }

    /** @return the log, named after this object */
    public Logger getLog()
    {
        if (log == null)
        {
            log = Logger.getLogger(getName());
        }
        return log;
    }

    /** @param log the log to use */
    public void setLog(Logger log)
    {
        this.log = log;
    }

    /**
     * The object written as text by its element (through the model's sink), or the name when it
     * cannot be.
     */
    public String toString()
    {
        if (definingElementDecl != null && !formatting)
        {
            formatting = true;
            try
            {
                return definingElementDecl.formatObject(this);
            }
            catch (RuntimeException e)
            {
                // no sink can write it: fall back to the name
            }
            finally
            {
                formatting = false;
            }
        }
        return getName();
    }
}

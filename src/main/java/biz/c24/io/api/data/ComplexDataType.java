package biz.c24.io.api.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A type whose values are data objects holding elements and attributes. Models declare its
 * elements and attributes with addElementDecl and addAttrDecl.
 */
public class ComplexDataType extends DataType
{
    private final List<Element> elementDecls = new ArrayList<Element>();
    private final List<Attribute> attrDecls = new ArrayList<Attribute>();
    private ContentModelEnum contentModel = ContentModelEnum.SEQUENCE;
    private DataType contentType;
    private boolean urType;
    private boolean mixed;
    private boolean elementGroup;
    private boolean processAsBatch;
    private boolean delimiterPlaceholder;
    private String[] delimiter;
    private String[] delimiterFieldWrapper;
    private DelimiterLocationEnum delimiterLocation = DelimiterLocationEnum.INFIX;
    private AlignToBorder alignToBorder;
    private BitMap bitMap;

    /**
     * Creates a user-defined complex type.
     */
    public ComplexDataType()
    {
        super(false);
    }

    /** @return false */
    public boolean isSimple()
    {
        return false;
    }

    /** @return true */
    public boolean isComplex()
    {
        return true;
    }

    /** @return ComplexDataObject */
    public Class getValidObjectClass()
    {
        return ComplexDataObject.class;
    }

    /**
     * Creates an empty data object of this type for the component.
     */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new ComplexDataObject(
            definingDataComponentDecl instanceof Element ? (Element) definingDataComponentDecl : null, this);
    }

    /** The declarations, for objects that copy them. */
    List<Element> elementDecls()
    {
        return elementDecls;
    }

    /** The declarations, for objects that copy them. */
    List<Attribute> attrDecls()
    {
        return attrDecls;
    }

    /** @param decl an element declaration to add after the others */
    public void addElementDecl(Element decl)
    {
        checkSingleton();
        elementDecls.add(decl);
    }

    /** @return the number of element declarations */
    public int getElementDeclCount()
    {
        return elementDecls.size();
    }

    /**
     * @param index the index
     * @return the element declaration at the index
     */
    public Element getElementDecl(int index)
    {
        return elementDecls.get(index);
    }

    /**
     * @param decl an element declaration
     * @return its index, or -1 if it is not declared here
     */
    public int getElementDeclIndex(Element decl)
    {
        return elementDecls.indexOf(decl);
    }

    /**
     * @param name an element name
     * @return true if an element of that name is declared
     */
    public boolean containsElementDecl(String name)
    {
        return find(elementDecls, name) != null;
    }

    /** @param decl an attribute declaration to add after the others */
    public void addAttrDecl(Attribute decl)
    {
        checkSingleton();
        attrDecls.add(decl);
    }

    /** @return the number of attribute declarations */
    public int getAttrDeclCount()
    {
        return attrDecls.size();
    }

    /**
     * @param index the index
     * @return the attribute declaration at the index
     */
    public Attribute getAttrDecl(int index)
    {
        return attrDecls.get(index);
    }

    /**
     * @param decl an attribute declaration
     * @return its index, or -1 if it is not declared here
     */
    public int getAttrDeclIndex(Attribute decl)
    {
        return attrDecls.indexOf(decl);
    }

    /**
     * @param name an attribute name
     * @return true if an attribute of that name is declared
     */
    public boolean containsAttrDecl(String name)
    {
        return find(attrDecls, name) != null;
    }

    /** The component of the list with the name, or null. */
    static <T extends DataComponent> T find(List<T> list, String name)
    {
        for (int i = 0; name != null && i < list.size(); i++)
        {
            if (name.equals(list.get(i).getName()))
            {
                return list.get(i);
            }
        }
        return null;
    }

    /** @return how the elements combine (SEQUENCE by default) */
    public ContentModelEnum getContentModel()
    {
        return contentModel;
    }

    /** @param contentModel how the elements combine */
    public void setContentModel(ContentModelEnum contentModel)
    {
        checkSingleton();
        this.contentModel = contentModel;
    }

    /** @return the type of the simple content, or null if there is none */
    public DataType getContentType()
    {
        return contentType;
    }

    /** @param contentType the type of the simple content */
    public void setContentType(DataType contentType)
    {
        checkSingleton();
        this.contentType = contentType;
    }

    /** @return true for a UR type, which stands for any type */
    public boolean isUrType()
    {
        return urType;
    }

    /** @param urType true for a UR type */
    public void setUrType(boolean urType)
    {
        checkSingleton();
        this.urType = urType;
    }

    /** @return true if text may appear between the elements */
    public boolean isMixed()
    {
        return mixed;
    }

    /** @param mixed true if text may appear between the elements */
    public void setMixed(boolean mixed)
    {
        checkSingleton();
        this.mixed = mixed;
    }

    /** @return true if this type is a model group rather than an element's type */
    public boolean isElementGroup()
    {
        return elementGroup;
    }

    /** @param elementGroup true if this type is a model group */
    public void setElementGroup(boolean elementGroup)
    {
        checkSingleton();
        this.elementGroup = elementGroup;
    }

    /** @return true if repeated elements are handed to a parse listener one by one */
    public boolean isProcessAsBatch()
    {
        return processAsBatch;
    }

    /** @param processAsBatch true if repeated elements are handed to a parse listener one by one */
    public void setProcessAsBatch(boolean processAsBatch)
    {
        checkSingleton();
        this.processAsBatch = processAsBatch;
    }

    /** @return the delimiters between elements, longest first, or null */
    public String[] getDelimiter()
    {
        return delimiter;
    }

    /** @param delimiter the delimiters between elements; empty means none */
    public void setDelimiter(String[] delimiter)
    {
        checkSingleton();
        this.delimiter = sorted(delimiter);
    }

    /** @return true if absent optional elements still get their delimiter */
    public boolean isDelimiterPlaceholder()
    {
        return delimiterPlaceholder;
    }

    /** @param delimiterPlaceholder true if absent optional elements still get their delimiter */
    public void setDelimiterPlaceholder(boolean delimiterPlaceholder)
    {
        checkSingleton();
        this.delimiterPlaceholder = delimiterPlaceholder;
    }

    /** @return the strings wrapping delimited fields (e.g. quotes), or null */
    public String[] getDelimiterFieldWrapper()
    {
        return delimiterFieldWrapper;
    }

    /** @param delimiterFieldWrapper the strings wrapping delimited fields; empty means none */
    public void setDelimiterFieldWrapper(String[] delimiterFieldWrapper)
    {
        checkSingleton();
        this.delimiterFieldWrapper = sorted(delimiterFieldWrapper);
    }

    /** @return where the delimiter goes (INFIX by default) */
    public DelimiterLocationEnum getDelimiterLocation()
    {
        return delimiterLocation;
    }

    /** @param delimiterLocation where the delimiter goes */
    public void setDelimiterLocation(DelimiterLocationEnum delimiterLocation)
    {
        checkSingleton();
        this.delimiterLocation = delimiterLocation;
    }

    /** @return the padding to a border length, or null */
    public AlignToBorder getAlignToBorder()
    {
        return alignToBorder;
    }

    /** @param alignToBorder the padding to a border length */
    public void setAlignToBorder(AlignToBorder alignToBorder)
    {
        checkSingleton();
        this.alignToBorder = alignToBorder;
    }

    /** @return the bit map showing which elements are present, or null */
    public BitMap getBitMap()
    {
        return bitMap;
    }

    /** @param bitMap the bit map showing which elements are present */
    public void setBitMap(BitMap bitMap)
    {
        checkSingleton();
        this.bitMap = bitMap;
    }

    /** Empty becomes null; otherwise sorted longest first, as initiators are. */
    private static String[] sorted(String[] s)
    {
        if (s != null && s.length == 0)
        {
            return null;
        }
        if (s != null)
        {
            Arrays.sort(s, STRING_LENGTH_COMPARATOR);
        }
        return s;
    }

    /**
     * Finds the declaration that the data at the start of a stream belongs to. The base type has no
     * discriminator, so it finds none.
     * @param in the data, which is left unread
     * @param decl the element being read
     * @param type the type of that element
     * @return the declaration found, or null
     * @throws IOException if the data cannot be read
     */
    public Element lookupExpectedElement(InputStream in, Element decl, ComplexDataType type) throws IOException
    {
        return null;
    }

    /**
     * Checks the value's own validators, its rules that have a predicate where that holds, then, as
     * the constraints allow, each element and attribute declaration of this type in the object.
     */
    public boolean validateProperties(Object object, DataComponent definingDataComponentDecl,
                                      ComplexDataObject context, ValidationManager manager, boolean duringParsing)
        throws ValidationException
    {
        boolean valid = super.validateProperties(object, definingDataComponentDecl, context, manager, duringParsing);
        valid &= duringParsing || manager.validateRulesWithPredicates(this, object, definingDataComponentDecl, context);
        ComplexDataObject cdo = (ComplexDataObject) object;
        for (int i = 0; manager.getConstraints().validateElements && i < elementDecls.size(); i++)
        {
            valid &= elementDecls.get(i).validateProperties(cdo, manager);
        }
        for (int i = 0; manager.getConstraints().validateAttributes && i < attrDecls.size(); i++)
        {
            valid &= attrDecls.get(i).validateProperties(cdo, manager);
        }
        return valid;
    }
}

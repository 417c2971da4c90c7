package biz.c24.io.api.data;

/**
 * The top of a document: its type declares the elements that may be the root, and it holds the
 * one that is present.
 */
public class DocumentRoot extends ComplexDataObject
{
    /**
     * @param type the type declaring the possible root elements
     */
    public DocumentRoot(ComplexDataType type)
    {
        super(null, type);
    }

    /**
     * @param definingElementDecl the element declaring the document
     */
    public DocumentRoot(Element definingElementDecl)
    {
        super(definingElementDecl);
    }

    /** @return the declaration of the root element present, or null */
    public Element getRootElementDecl()
    {
        for (int i = 0; i < getElementDeclCount(); i++)
        {
            if (getElementCount(getElementDecl(i).getName()) > 0)
            {
                return getElementDecl(i);
            }
        }
        return null;
    }

    /** @return the root element's value, or null */
    public Object getRootElement()
    {
        Element decl = getRootElementDecl();
        return decl == null ? null : getElement(decl.getName());
    }
}

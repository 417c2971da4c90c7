package biz.c24.io.api.data;

import java.util.List;

/**
 * A compiled XPath evaluated against data objects.
 */
public interface IOXPath
{
    /**
     * @param o the context object
     * @return the first item selected, or null
     * @throws IOXPathException if evaluation fails
     */
    Object getObject(ComplexDataObject o) throws IOXPathException;

    /**
     * @param o the context object
     * @return every item selected
     * @throws IOXPathException if evaluation fails
     */
    List getList(ComplexDataObject o) throws IOXPathException;

    /**
     * @param o the context object
     * @return the result as a boolean
     * @throws IOXPathException if evaluation fails
     */
    boolean getBoolean(ComplexDataObject o) throws IOXPathException;

    /**
     * @param o the context object
     * @return the result as a number
     * @throws IOXPathException if evaluation fails
     */
    Number getNumber(ComplexDataObject o) throws IOXPathException;

    /**
     * @param o the context object
     * @return the result as a string
     * @throws IOXPathException if evaluation fails
     */
    String getString(ComplexDataObject o) throws IOXPathException;
}

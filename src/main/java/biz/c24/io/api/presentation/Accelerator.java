package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers questions that parsers ask about a model's declarations.
 */
public class Accelerator implements Serializable
{
    /**
     * @param object a complex object
     * @return a new list of the object's element declarations, in order
     */
    public List getList(ComplexDataObject object)
    {
        List list = new ArrayList(object.getElementDeclCount());
        for (int i = 0; i < object.getElementDeclCount(); i++)
        {
            list.add(object.getElementDecl(i));
        }
        return list;
    }

    /**
     * @param owner the object the element is read into
     * @param decl the element
     * @param source the source reading it
     * @param logElement the element being read, for logging
     * @param logContext the object being read into, for logging
     * @return the most occurrences of the element, -1 for unbounded
     */
    public int computeMaxCardinality(ComplexDataObject owner, Element decl, Source source, Element logElement,
                                     ComplexDataObject logContext)
    {
        return decl.getMaxCardinality();
    }

    /**
     * @param parent the object the element is read into
     * @param decl the element
     * @param source the source reading it
     * @param logElement the element being read, for logging
     * @param logContext the object being read into, for logging
     * @return the length of the element's values if its simple type fixes it (minimum size equal to
     *         maximum size), else -1
     */
    public int computeFixedSize(ComplexDataObject parent, Element decl, Source source, Element logElement,
                                ComplexDataObject logContext)
    {
        if (decl.getType() instanceof SimpleDataType)
        {
            SimpleDataType type = (SimpleDataType) decl.getType();
            if (type.getMinSize() == type.getMaxSize())
            {
                return type.getMinSize();
            }
        }
        return -1;
    }

    /**
     * @param parent the object the element is read into
     * @param decl the element
     * @param source the source reading it
     * @param logElement the element being read, for logging
     * @param logContext the object being read into, for logging
     * @return the minimum length of the element's values: its simple type's minimum size, else 0
     */
    public int computeMinSize(ComplexDataObject parent, Element decl, Source source, Element logElement,
                              ComplexDataObject logContext)
    {
        return decl.getType() instanceof SimpleDataType ? ((SimpleDataType) decl.getType()).getMinSize() : 0;
    }

    /**
     * Finds the initiators of what may follow an element in its parent: those of the next
     * declarations, up to and including the first mandatory one, while each has initiators.
     * @param parent the object the element is read into
     * @param decl the element
     * @return the initiators, or null if none are known
     */
    public String[] findNextInitiator(ComplexDataObject parent, Element decl)
    {
        List result = new ArrayList();
        for (int i = parent.getElementDeclIndex(decl) + 1; i > 0 && i < parent.getElementDeclCount(); i++)
        {
            Element next = parent.getElementDecl(i);
            String[] initiators = next.getType().getInitiator();
            if (initiators == null)
            {
                break;
            }
            result.addAll(Arrays.asList(initiators));
            if (!next.isOptional())
            {
                break;
            }
        }
        return result.isEmpty() ? null : (String[]) result.toArray(new String[result.size()]);
    }
}

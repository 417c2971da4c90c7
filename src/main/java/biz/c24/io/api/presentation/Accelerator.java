package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;

import java.io.Serializable;
import java.util.ArrayList;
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
}

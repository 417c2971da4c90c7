package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;

/**
 * A link that finds components declared outside the object being loaded, for its wildcards: the
 * global components that the document object declares.
 */
abstract class RemoteComponentLoader extends ChainedLoader
{
    private final boolean unknownComponentsAllowed;

    /**
     * @param unknownComponentsAllowed true if a wildcard also takes components declared nowhere
     * @param elementOrderValidationEnabled true if elements must come in order (checked by the
     *        chain's first link)
     */
    protected RemoteComponentLoader(boolean unknownComponentsAllowed, boolean elementOrderValidationEnabled)
    {
        this.unknownComponentsAllowed = unknownComponentsAllowed;
    }

    /** @return true if the document object declares components */
    protected boolean hasRemoteComponent()
    {
        ComplexDataObject document = DefaultContext.getContext().getDocument();
        return document.getElementDeclCount() + document.getAttrDeclCount() > 0;
    }

    /** @return true if a wildcard takes components declared nowhere */
    protected boolean allowedAny()
    {
        return unknownComponentsAllowed;
    }

    /**
     * @param uri the attribute's namespace, "" for none
     * @param name its local name
     * @param strict true if the namespace must match as well as the name
     * @return a new local reference to the document's attribute of that name, or null
     */
    protected Attribute getRemoteAttribute(String uri, String name, boolean strict)
    {
        ComplexDataObject document = DefaultContext.getContext().getDocument();
        for (int i = 0, count = document.getAttrDeclCount(); i < count; i++)
        {
            Attribute a = document.getAttrDecl(i);
            if (matches(a, uri, name, strict))
            {
                return new Attribute(a.getName(), a.getMinCardinality(), a.getMaxCardinality(), a, a.getModel());
            }
        }
        return null;
    }

    /**
     * @param uri the element's namespace, "" for none
     * @param name its local name
     * @param strict true if the namespace must match as well as the name
     * @return a new local reference to the document's element of that name, or null
     */
    protected Element getRemoteElement(String uri, String name, boolean strict)
    {
        ComplexDataObject document = DefaultContext.getContext().getDocument();
        for (int i = 0, count = document.getElementDeclCount(); i < count; i++)
        {
            Element e = document.getElementDecl(i);
            if (matches(e, uri, name, strict))
            {
                return new Element(e.getName(), e.getMinCardinality(), e.getMaxCardinality(), e, e.getModel());
            }
        }
        return null;
    }

    private static boolean matches(DataComponent component, String uri, String name, boolean strict)
    {
        String tns = component.getModel().getTargetNamespace();
        return component.getOriginalName().equals(name) && (!strict || (tns == null ? "" : tns).equals(uri));
    }
}

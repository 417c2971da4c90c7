package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import org.xml.sax.SAXException;

/**
 * Resolves tags taken by a wildcard (or by a UR type): a global element of the document is
 * declared in the object where the wildcard is; otherwise the content is kept under its own name
 * if unknown components are allowed, else it fails and is kept as wrong data.
 */
class AnyObjectLoader extends RemoteComponentLoader
{
    /**
     * @param elementOrderValidationEnabled true if elements must come in order
     * @param unknownComponentsAllowed true if a wildcard also takes elements declared nowhere
     */
    public AnyObjectLoader(boolean elementOrderValidationEnabled, boolean unknownComponentsAllowed)
    {
        super(unknownComponentsAllowed, elementOrderValidationEnabled);
    }

    /**
     * Resolves a wildcard's tag, then passes it on.
     */
    public void onStartElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext.Frame frame = context.frame();
        if (frame.any)
        {
            ComplexDataObject target = context.getTarget();
            Element remote = hasRemoteComponent() ? getRemoteElement(name.getUri(), name.getName(), true) : null;
            if (remote != null)
            {
                // The element takes the wildcard's cardinalities
                if (frame.element != null)
                {
                    remote.setMinCardinality(frame.element.getMinCardinality());
                    remote.setMaxCardinality(frame.element.getMaxCardinality());
                }
                frame.element = declare(target, remote, frame.element);
                frame.any = false;
            }
            else if (!allowedAny() && !target.getType().isUrType())
            {
                onError("Element '" + name.getName() + "' taken by the wildcard of '" + target.getName()
                        + "' is declared nowhere");
                frame.any = false;
                frame.wrong = true;
            }
        }
        super.onStartElement(name);
    }

    /**
     * Declares an element in an object, unless one of its name is declared there already.
     * @param target the object
     * @param element the declaration
     * @param wildcard the wildcard it goes before, or null to add it last
     * @return the object's declaration of that name
     */
    static Element declare(ComplexDataObject target, Element element, Element wildcard)
    {
        if (!target.containsElementDecl(element.getName()))
        {
            target.addElementDecl(element, wildcard == null ? target.getElementDeclCount()
                                                            : target.getElementDeclIndex(wildcard));
        }
        return target.getElementDecl(element.getName());
    }
}

package biz.c24.io.api.presentation;

import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;

import org.xml.sax.SAXException;

/**
 * The first link of the chain: opens a frame for each tag and matches the tag to a declaration of
 * the object being loaded, checking its occurrences and its order. A tag that matches none is left
 * to a wildcard of the object, or kept as wrong data, or skipped.
 */
class ExpectedTypeLoader extends ChainedLoader
{
    private final boolean strictNamespaces;
    private final boolean unknownComponentsAllowed;
    private final boolean elementOrderValidationEnabled;
    private final boolean skipWrongData;

    /**
     * @param strictNamespaces true if a tag's namespace must be its declaration's
     * @param unknownComponentsAllowed true if a tag that matches no declaration is kept under the
     *        failed name without a failure
     * @param elementOrderValidationEnabled true if the elements of a sequence must come in order
     * @param skipWrongData true if a tag that fails is left out rather than kept under the failed name
     */
    public ExpectedTypeLoader(boolean strictNamespaces, boolean unknownComponentsAllowed,
                              boolean elementOrderValidationEnabled, boolean skipWrongData)
    {
        this.strictNamespaces = strictNamespaces;
        this.unknownComponentsAllowed = unknownComponentsAllowed;
        this.elementOrderValidationEnabled = elementOrderValidationEnabled;
        this.skipWrongData = skipWrongData;
    }

    /**
     * Opens the tag's frame and matches it, then passes it on unless it is skipped.
     */
    public void onStartElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext.Frame parent = context.frame();
        ComplexDataObject target = parent.object;
        // Text before the tag is mixed content at the tag's position
        if (target != null && target.isMixedContentAllowed() && parent.text.length() > 0)
        {
            target.setMixedContent(parent.text.toString(), target.getTotalElementCount());
            parent.text.setLength(0);
        }
        DefaultContext.Frame frame = context.push(name);
        if (parent.skip || target == null)
        {
            if (!parent.skip)
            {
                onError("Element '" + name.getName() + "' is not allowed in a simple or nil element");
            }
            frame.skip = true;
            return;
        }

        Element element = null;
        Element wildcard = null;
        for (int i = 0, count = target.getElementDeclCount(); i < count; i++)
        {
            Element e = target.getElementDecl(i);
            if (e instanceof AnyElement)
            {
                if (wildcard == null)
                {
                    wildcard = e;
                }
            }
            else if (e.getOriginalName().equals(name.getName()))
            {
                if (namespace(e).equals(name.getUri()))
                {
                    element = e;
                    break;
                }
                if (!strictNamespaces && element == null)
                {
                    element = e;
                }
            }
        }

        boolean urType = target.getType().isUrType();
        if (element != null)
        {
            int index = target.getElementDeclIndex(element);
            if (!isAllowedElement(target, element.getName()))
            {
                wrong(frame, element, "Element '" + name.getName() + "' occurs too often, or outside the choice taken, in '"
                                      + target.getName() + "'");
            }
            else if (elementOrderValidationEnabled && !urType && index < parent.lastIndex
                     && target.getType().getContentModel() == ContentModelEnum.SEQUENCE)
            {
                wrong(frame, element, "Element '" + name.getName() + "' is out of order in '" + target.getName() + "'");
            }
            else
            {
                parent.lastIndex = index;
                frame.element = element;
            }
        }
        else if (wildcard != null || urType)
        {
            frame.any = true;
            frame.element = wildcard;
        }
        else if (unknownComponentsAllowed)
        {
            frame.wrong = true;
        }
        else
        {
            wrong(frame, null, "Element '" + name.getName() + "' is not declared in '" + target.getName() + "'");
        }

        if (!frame.skip)
        {
            super.onStartElement(name);
        }
    }

    /**
     * Closes a skipped tag's frame, or passes the end on.
     */
    public void onEndElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        if (context.frame().skip)
        {
            context.pop();
        }
        else
        {
            super.onEndElement(name);
        }
    }

    /** Records a failure for a tag, which is then kept under the failed name or skipped. */
    private void wrong(DefaultContext.Frame frame, Element element, String message)
    {
        onError(message);
        frame.element = element;
        frame.wrong = true;
        frame.skip = skipWrongData;
    }

    /** The namespace of an element's tag: its model's for qualified elements and refs, else "". */
    private static String namespace(Element element)
    {
        String tns = element.getForm(true) == FormEnum.QUALIFIED || element.getRef() != null
                     ? element.getModel().getTargetNamespace() : null;
        return tns == null ? "" : tns;
    }
}

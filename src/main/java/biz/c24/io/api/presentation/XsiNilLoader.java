package biz.c24.io.api.presentation;

import org.xml.sax.SAXException;

/**
 * Reads xsi:nil="true" on a matched element: a nillable element is then held as a nil (null)
 * occurrence; on any other element it fails, and the element is counted but not held.
 */
class XsiNilLoader extends ChainedLoader
{
    /**
     * Creates the link.
     */
    public XsiNilLoader()
    {
    }

    /**
     * Marks a nil element, which is complete and so not passed on.
     */
    public void onStartElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext.Frame frame = context.frame();
        String nil = name.getAttributes().getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
        if (frame.wrong || frame.any || !("true".equals(nil) || "1".equals(nil)))
        {
            super.onStartElement(name);
        }
        else if (frame.element.isNillable())
        {
            frame.nil = true;
        }
        else
        {
            onError("Element '" + name.getName() + "' is not nillable");
            context.countNil();
            frame.skip = true;
        }
    }

    /**
     * Closes a nil element's frame and hands on its null value.
     */
    public void onEndElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext.Frame frame = context.frame();
        if (!frame.nil)
        {
            super.onEndElement(name);
            return;
        }
        if (frame.text.toString().trim().length() > 0)
        {
            onError("Nil element '" + name.getName() + "' has content");
        }
        context.pop();
        receive(name, null);
    }
}

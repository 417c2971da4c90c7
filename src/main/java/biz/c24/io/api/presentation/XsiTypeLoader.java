package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataType;

import org.xml.sax.SAXException;

/**
 * Reads xsi:type on a matched complex element: the object is then created as the type of that
 * name and namespace, derived from the element's type.
 */
class XsiTypeLoader extends ChainedLoader
{
    /**
     * Creates the link.
     */
    public XsiTypeLoader()
    {
    }

    /**
     * Notes the type named by xsi:type, resolving its prefix, then passes the tag on.
     */
    public void onStartElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext.Frame frame = context.frame();
        String type = name.getAttributes().getValue("http://www.w3.org/2001/XMLSchema-instance", "type");
        if (type != null && !frame.wrong && !frame.any && frame.element.getType() instanceof ComplexDataType)
        {
            int colon = type.indexOf(':');
            String uri = context.getNamespaces().getURI(colon < 0 ? "" : type.substring(0, colon));
            frame.typeName = type.substring(colon + 1);
            frame.typeUri = Utils.empty(uri) ? null : uri;
        }
        super.onStartElement(name);
    }
}

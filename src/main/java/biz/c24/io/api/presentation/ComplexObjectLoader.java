package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.SimpleDataType;

import java.util.Enumeration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Creates the data objects of complex elements, with the namespace mappings declared on their tags
 * and, through an {@link AttributeLoader}, their attributes; at the end of the tag it reads their
 * text as simple content, mixed content or wrong content. A tag kept as wrong data or under its own
 * name gets an object of a UR type, which stands for a simple value (its text) if it ends up with
 * neither elements nor attributes.
 */
class ComplexObjectLoader extends ChainedLoader
{
    private final boolean unknownComponentsAllowed;
    private final boolean populateOptionalDefaultValues;
    private final boolean populateOptionalFixedValues;
    private final AttributeLoader attributeLoader;

    /**
     * @param elementOrderValidationEnabled true if elements must come in order
     * @param unknownComponentsAllowed true if unknown components, and text where none is allowed,
     *        are kept without a failure
     * @param populateOptionalDefaultValues true to fill in default values
     * @param populateOptionalFixedValues true to fill in fixed values
     */
    public ComplexObjectLoader(boolean elementOrderValidationEnabled, boolean unknownComponentsAllowed,
                               boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues)
    {
        this.unknownComponentsAllowed = unknownComponentsAllowed;
        this.populateOptionalDefaultValues = populateOptionalDefaultValues;
        this.populateOptionalFixedValues = populateOptionalFixedValues;
        attributeLoader = new AttributeLoader(unknownComponentsAllowed, elementOrderValidationEnabled,
                                              populateOptionalDefaultValues, populateOptionalFixedValues);
    }

    /**
     * Sets the listener of this link, the links after it and its attribute loader.
     */
    public void setListener(ParseListener listener)
    {
        super.setListener(listener);
        attributeLoader.setListener(listener);
    }

    /**
     * Creates the object of a complex or fake element, as the xsi:type read asks, or takes the
     * object given for the root; then passes the tag on.
     */
    public void onStartElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext.Frame frame = context.frame();
        boolean fake = frame.wrong || frame.any;
        if (!fake && !(frame.element.getType() instanceof ComplexDataType))
        {
            super.onStartElement(name);
            return;
        }
        ComplexDataObject target = context.getTarget();
        ComplexDataObject object = null;
        if (fake)
        {
            object = (ComplexDataObject) LoaderUtils.createFakeElement(name).createObject();
        }
        else if (target == context.getDocument())
        {
            object = context.takePreset();
        }
        if (object == null)
        {
            try
            {
                object = (ComplexDataObject) frame.element.createObject(frame.typeName, frame.typeUri);
            }
            catch (IllegalArgumentException e)
            {
                onError(e.getMessage());
                frame.skip = true;
                return;
            }
        }
        object.setParent(target);
        frame.object = object;
        NamespaceSupport namespaces = context.getNamespaces();
        for (Enumeration e = namespaces.getDeclaredPrefixes(); e.hasMoreElements();)
        {
            String prefix = (String) e.nextElement();
            object.addNamespaceMapping(new NamespaceMapping(prefix, namespaces.getURI(prefix)));
        }
        if (fake)
        {
            addAttributes(object, name.getAttributes());
        }
        else
        {
            attributeLoader.receive(name, object);
        }
        super.onStartElement(name);
    }

    /** Keeps the attributes of a fake element's tag, other than xsi ones, under fake declarations. */
    private static void addAttributes(ComplexDataObject object, Attributes attributes)
    {
        for (int i = 0; i < attributes.getLength(); i++)
        {
            if (!"http://www.w3.org/2001/XMLSchema-instance".equals(attributes.getURI(i)))
            {
                TagName name = new TagName(attributes.getLocalName(i), attributes.getURI(i));
                object.addAttrDecl(LoaderUtils.createFakeAttribute(name));
                object.setAttr(name.getName(), attributes.getValue(i));
            }
        }
    }

    /**
     * Reads the text of a complex or fake element, closes its frame and hands on its object; or,
     * for wrong data, keeps it under the failed name.
     */
    public void onEndElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext.Frame frame = context.frame();
        ComplexDataObject object = frame.object;
        String text = frame.text.toString();
        if (frame.wrong || frame.any)
        {
            boolean simple = object.getTotalElementCount() == 0 && object.getAttrDeclCount() == 0;
            if (!simple && text.length() > 0)
            {
                object.setMixedContent(text, object.getTotalElementCount());
            }
            Object value = simple ? (Object) text : object;
            context.pop();
            super.onEndElement(name);
            // The fake simple declaration takes values of any class, so text and objects can share a name
            if (frame.wrong)
            {
                addWrongSimpleElement(name, frame.element, value);
            }
            else
            {
                frame.element = AnyObjectLoader.declare(context.getTarget(), LoaderUtils.createFakeSimpleElement(name),
                                                        frame.element);
                receive(name, value);
            }
            return;
        }

        DataType contentType = object.getType().getContentType();
        if (contentType != null)
        {
            if (text.length() == 0)
            {
                text = resolveDefault(frame.element, populateOptionalDefaultValues, populateOptionalFixedValues);
            }
            try
            {
                if (text != null && text.length() > 0)
                {
                    object.setContent(contentType instanceof SimpleDataType
                                      ? LoaderUtils.parseObjectAsXML((SimpleDataType) contentType, text) : text);
                }
            }
            catch (ParserException e)
            {
                onError(e);
            }
        }
        else if (object.isMixedContentAllowed())
        {
            if (text.length() > 0)
            {
                object.setMixedContent(text, object.getTotalElementCount());
            }
        }
        else if (text.trim().length() > 0)
        {
            if (!unknownComponentsAllowed)
            {
                onError("Text '" + text.trim() + "' is not allowed in '" + name.getName() + "'");
            }
            addWrongContent(name, text.trim());
        }
        context.pop();
        super.onEndElement(name);
        receive(name, object);
    }
}

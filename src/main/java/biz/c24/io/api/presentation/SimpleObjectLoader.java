package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.SimpleDataType;

import org.xml.sax.SAXException;

/**
 * Reads the values of simple elements from their text, or from their default or fixed value when
 * the text is empty and that is asked for. A value that fails to parse is kept as wrong data.
 */
class SimpleObjectLoader extends ChainedLoader
{
    private final boolean populateOptionalDefaultValues;
    private final boolean populateOptionalFixedValues;

    /**
     * @param populateOptionalDefaultValues true to give an empty element its default value
     * @param populateOptionalFixedValues true to give an empty element its fixed value
     */
    public SimpleObjectLoader(boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues)
    {
        this.populateOptionalDefaultValues = populateOptionalDefaultValues;
        this.populateOptionalFixedValues = populateOptionalFixedValues;
    }

    /**
     * Closes a simple element's frame and hands on its value; passes other ends on.
     */
    public void onEndElement(TagName name) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext.Frame frame = context.frame();
        if (frame.object != null)
        {
            super.onEndElement(name);
            return;
        }
        String text = frame.text.toString();
        String defaultValue = resolveDefault(frame.element, populateOptionalDefaultValues, populateOptionalFixedValues);
        if (text.length() == 0 && defaultValue != null)
        {
            text = defaultValue;
        }
        Object value;
        try
        {
            value = LoaderUtils.parseObjectAsXML((SimpleDataType) frame.element.getType(), text);
        }
        catch (ParserException e)
        {
            onError(e);
            addWrongSimpleElement(name, frame.element, text);
            context.pop();
            return;
        }
        context.pop();
        receive(name, value);
    }
}

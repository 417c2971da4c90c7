package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

/**
 * A data component that represents an attribute: a simple value held once at most by an object.
 */
public class Attribute extends DataComponent
{
    /**
     * Creates an attribute to be set up through its setters.
     */
    public Attribute()
    {
    }

    /**
     * @param name the name
     * @param minCardinality 1 if the attribute is required, else 0
     * @param maxCardinality 1
     * @param type the simple type of its value
     * @param model the data model
     */
    public Attribute(String name, int minCardinality, int maxCardinality, SimpleDataType type, DataModel model)
    {
        super(name, minCardinality, maxCardinality, type, model);
    }

    /**
     * @param name the name
     * @param minCardinality 1 if the attribute is required, else 0
     * @param maxCardinality 1
     * @param typeClass the class of the simple type, loaded on first use through its getInstance
     * @param model the data model
     */
    public Attribute(String name, int minCardinality, int maxCardinality, Class typeClass, DataModel model)
    {
        super(name, minCardinality, maxCardinality, typeClass, model);
    }

    /**
     * @param name the name
     * @param minCardinality 1 if the attribute is required, else 0
     * @param maxCardinality 1
     * @param ref the global attribute referred to
     * @param model the data model
     */
    public Attribute(String name, int minCardinality, int maxCardinality, Attribute ref, DataModel model)
    {
        super(name, minCardinality, maxCardinality, ref, model);
    }

    /** @return the simple type of the value */
    public SimpleDataType getSimpleType()
    {
        return (SimpleDataType) getType();
    }

    /** Parses a value with the simple type. */
    public Object parseObject(String source) throws ParserException
    {
        return getSimpleType().parseObject(source);
    }

    /** Formats a value with the simple type. */
    public String formatObject(Object obj)
    {
        return getSimpleType().formatObject(obj);
    }

    /**
     * When deep and unspecified, the model's attributeFormDefault is used, or null if there is no
     * model.
     */
    public FormEnum getForm(boolean deep)
    {
        FormEnum form = super.getForm(deep);
        if (form == FormEnum.UNSPECIFIED && deep)
        {
            DataModel model = getModel();
            return model != null ? model.getAttributeFormDefault() : null;
        }
        return form;
    }

    /**
     * Checks the attribute's presence and fixed value, then its value against its type.
     */
    boolean validateProperties(ComplexDataObject object, ValidationManager manager) throws ValidationException
    {
        boolean valid = super.validateProperties(object, manager);
        Object value = object.getAttr(getName());
        DataType type = getType();
        if (value != null && type != null)
        {
            valid &= type.validateProperties(value, this, object, manager);
        }
        return valid;
    }
}

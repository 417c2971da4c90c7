package biz.c24.io.api.data;

/**
 * An attribute wildcard: counts every attribute declaration its object holds that the object's
 * type does not declare.
 */
public class AnyAttribute extends Attribute implements Any
{
    /**
     * @param name the name
     * @param minCardinality the minimum number of attributes
     * @param maxCardinality the maximum number of attributes, -1 for unbounded
     * @param model the data model
     */
    public AnyAttribute(String name, int minCardinality, int maxCardinality, DataModel model)
    {
        super(name, minCardinality, maxCardinality, (SimpleDataType) null, model);
    }
}

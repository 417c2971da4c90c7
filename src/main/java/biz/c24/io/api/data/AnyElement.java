package biz.c24.io.api.data;

/**
 * An element wildcard: counts every element occurrence its object holds that the object's type
 * does not declare.
 */
public class AnyElement extends Element implements Any
{
    /**
     * @param name the name
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param model the data model
     */
    public AnyElement(String name, int minCardinality, int maxCardinality, DataModel model)
    {
        super(name, minCardinality, maxCardinality, (DataType) null, model);
    }
}

package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.DataComponent;

/**
 * A node for an element or attribute, which knows the component that declares it.
 */
public interface ComponentNode extends DataNode
{
    /**
     * Returns the element or attribute declaration of the node.
     *
     * @return the declaration, null for an object that has none
     */
    DataComponent getUnderlyingComponent();
}

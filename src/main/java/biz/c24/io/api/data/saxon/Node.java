package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.NodeInfo;

/**
 * A node of the tree that presents data objects to Saxon.
 */
public interface Node extends NodeInfo
{
    /**
     * Returns the position that orders this node among its siblings: for an element, its index
     * among the siblings of the same name; for a leaf, as its class says.
     *
     * @return the position, 0 or more
     */
    int getRelativePosition();
}

package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.NodeInfo;

/**
 * A node that stands for a piece of data.
 */
public interface DataNode extends NodeInfo
{
    /**
     * Returns the data behind the node: the data object of a complex element or of the document,
     * the field value of a simple element or attribute, the text of a leaf.
     *
     * @return the data, may be null
     */
    Object getUnderlyingObject();
}

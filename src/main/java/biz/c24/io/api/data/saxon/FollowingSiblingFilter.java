package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.AxisIteratorImpl;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
 * Yields the siblings after a start node, taken from an iterator over the parent's children.
 */
class FollowingSiblingFilter extends AxisIteratorImpl {

	    private NodeInfo origin;
	    private AxisIterator base;

	    public FollowingSiblingFilter(AxisIterator base, NodeInfo start) {
	        this.base = base;
	        this.origin = start;
	        NodeInfo node;
	        // The constructor consumes the base up to and including the start, so the first next()
	        // returns the following sibling. It throws if the start is never found.
	        do {
	        	node = (NodeInfo)base.next();
	        	if(node == null){
	        		// We've iterated through all the siblings of the node and failed to find it.
	        		// That shouldn't happen unless the DOM has been damaged.
	        		throw new AssertionError("Node is not found among the children of its parent");
	        	}
	        } while(! node.isSameNodeInfo(start));
	    }

	    public SequenceIterator getAnother() {
	        // The copy rescans a fresh base up to the origin.
	        return new FollowingSiblingFilter((AxisIterator)base.getAnother(), origin);
	    }

	    /**
	     * Get the next item in the sequence if there is one, or return null if not.
	     */

	    public Item next() {
	    	// The elements are returned in exactly the same order as in the base iterator, because they're
	    	// already in document order
	        current = (NodeInfo)base.next();
	        position++;
	        if (current == null) {
	            position = -1;
	        }
	        return current;
	    }
	}

package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.AxisIteratorImpl;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
 * Yields the parent's children from the first one up to, but not including, the finish node.
 */
class PrecedingSiblingFilter extends AxisIteratorImpl {

	    private NodeInfo origin;
	    private AxisIterator base;

	    public PrecedingSiblingFilter(AxisIterator base, NodeInfo finish) {
	        this.base = base;
	        this.origin = finish;
	    }

	    public SequenceIterator getAnother() {
	        return new PrecedingSiblingFilter((AxisIterator)base.getAnother(), origin);
	    }

	    /**
	     * Get the next item in the sequence if there is one, or return null if not.
	     */

	    public Item next() {
	    	// A negative position marks the end of the sequence.
	    	if (position<0) return null;
	    	
	        current = (NodeInfo)base.next();
	        // Reaching the origin ends the sequence without returning it. The base must contain
	        // the origin, because a null from the base is not checked here.
	        if (current.isSameNodeInfo(origin)) {
	            current = null;
	            position = -1;
	        }
	        position++;
	        return current;
	    }
	}

package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.AxisIteratorImpl;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.ReverseNodeArrayIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.value.SequenceExtent;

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
	     * Returns the preceding siblings read into an extent, nearest first, that pass the test.
	     *
	     * @param extent the siblings in document order
	     * @param nodeTest the test
	     * @return an iterator over the reverse axis
	     */
	    static AxisIterator reverse(SequenceExtent extent, NodeTest nodeTest) {
	        Item[] items = new Item[extent.getLength()];
	        for (int i = 0; i < items.length; i++) {
	            items[i] = extent.itemAt(i);
	        }
	        return new Navigator.AxisFilter(new ReverseNodeArrayIterator(items, 0, items.length), nodeTest);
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
	            return null;
	        }
	        position++;
	        return current;
	    }
	}

/*
 * Joins two axis iterators into one: all items of the first are returned, then all items of the
 * second. Position is counted across both and reset to -1 at the end.
 */
package biz.c24.io.api.data.saxon;

import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.AxisIteratorImpl;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

class DualIterator extends AxisIteratorImpl {
    private AxisIterator first;
    private AxisIterator second;
    private AxisIterator currentIterator;

    private DualIterator(AxisIterator first, AxisIterator second) {
        this.first = first;
        this.second = second;
        currentIterator = first;
    }

    public static AxisIterator makeIterator(AxisIterator first, AxisIterator second){
    	// Wrapping is skipped only when one side is an EmptyIterator instance. Other iterators
    	// that happen to be empty are still wrapped.
    	if(first instanceof EmptyIterator){
    		return second;
    	} else if (second instanceof EmptyIterator){
    		return first;
    	} else {
    		return new DualIterator(first, second);
    	}
    }
    
    public Item next() {
        Item item = currentIterator.next();
        // The switch happens once, when the first iterator runs out. After that only the second is
        // read.
        if (item==null && currentIterator==first) {
            currentIterator = second;
            item = currentIterator.next();
        }
        if (item==null) {
            position = -1;
        } else {
            position++;
        }
        return item;
    }

    public Item current() {
        return currentIterator.current();
    }

    public SequenceIterator getAnother() {
        // Builds from fresh copies of both iterators, so the new one starts again at the first.
        return new DualIterator((AxisIterator)first.getAnother(), (AxisIterator)second.getAnother());
    }
}

package biz.c24.io.api.data.saxon;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * @exclude
 * Simple text nodes, used as child nodes for 'simple elements'
 */
public class TextNode extends LeafNode {
	
	/**
	 * Internal constructor.
	 */
	
	TextNode(String value, ElementNode parent, int relativePosition) {
        // SimpleElementNode creates these at position 0 as the only child of the element.
        this.value = value;
        this.parent = parent;
        this.relativePosition = relativePosition;
	}

    public int getNodeKind() {
        return Type.TEXT;
    }
    
    /**
     * Get the typed value of this node. Always untyped.
     * Saxon specific method
     */

    public Value atomize() throws XPathException {
        // The text is always untyped atomic, whatever the parent element's type.
        return new UntypedAtomicValue(value);
    }

	int getNodeKindRank() {
		return 3;
	}

}

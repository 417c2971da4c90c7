/*
 * Abstract base for childless nodes whose kind comes from a subclass. Each one holds a string
 * value, its parent element, a relative position and a flag for being the parent's only child.
 * Configuration, names, document and system ID are all taken from the parent. compareOrder places
 * a leaf among elements, attributes, namespaces and other leaves. Sibling axes are built by
 * filtering the parent's child axis around this node.
 */
package biz.c24.io.api.data.saxon;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public abstract class LeafNode implements Node, DataNode{

	String value;
	ElementNode parent;
	int relativePosition;
	/**
	 * When true, both sibling axes return empty without scanning the parent's children.
	 */
	boolean onlyChild;
	
	void setOnlyChild(boolean isOnlyChild){
		onlyChild = isOnlyChild;
	}
	
	public int getRelativePosition() {
		return relativePosition;
	}
	
	/*
	 * Implementation of Node functions
	 */
	
	public Value atomize() throws XPathException {
		// Atomizes to a string value of the stored text.
		return new StringValue(value);
	}
	
	public int compareOrder(NodeInfo other) {
	    if (this == other) {
	        return 0;
	    }
	    if (other.getNodeKind() == Type.DOCUMENT) {
	        return +1;
	    }
	    if (other.getNodeKind() == Type.ELEMENT) {
    		// Same parent: the leaf's relative position is compared with the element's absolute
    		// position among all children. For example, 2 against 1 gives +1, so the leaf comes
    		// after.
    		if(this.parent.isSameNodeInfo(other.getParent())){
	    		if(this.getNodeKind() == Type.COMMENT || this.getNodeKind() == Type.PROCESSING_INSTRUCTION){
		    		// Comments and processing instructions precede their element siblings
		    		return -1;
		    	}
	    		return DocumentNode.signum(getRelativePosition() - ((ElementNode)other).getAbsolutePosition());
	    	} else {
	    		// Different parents: the answer is this leaf's parent compared with the element. A
	    		// result of 0 means the element is that parent, and a leaf follows its parent.
	    		int parentOrder = this.parent.compareOrder(other);
	    		if (parentOrder == 0){
	    			return 1; // This node comes after its parent element
	    		} else {
	    			return parentOrder;
	    		}
	    	}
	    } 
	    if(other.getNodeKind() == Type.ATTRIBUTE){
    		// Attributes are ordered by their parent element
    		return compareOrder(other.getParent());
	    }
	    
	    if(other.getNodeKind() == Type.NAMESPACE){
	    	return compareOrder(other.getParent());
	    }
	    
	    // Otherwise other is a leaf node. If they have the same parent, compare by relative position
	    // when they are of the same kind, and by node kind rank otherwise
	    if(this.parent.isSameNodeInfo(other.getParent())){
	    	if(this.getNodeKind() == other.getNodeKind()){
	    		int c = getRelativePosition()-((Node)other).getRelativePosition();
	    		return DocumentNode.signum(c);
	    	} else {
	    		// Leaves of different kinds under one parent are ordered by the subclass rank,
	    		// lower rank first.
	    		int c = getNodeKindRank()-((LeafNode)other).getNodeKindRank();
	    		return DocumentNode.signum(c);
	    	}
    	} else {
    		// Otherwise order them by the position of their ancestors
    		int thisDepth = this.parent.getDepth()+1;
    		int otherDepth = ((ElementNode)other.getParent()).getDepth()+1;
    		if(thisDepth > otherDepth){
    			// This leaf is deeper, so its parent stands in for it. ElementNode.compareOrder
    			// then asks the other leaf and negates the answer.
    			return this.parent.compareOrder(other);
    		} else if (thisDepth < otherDepth){
    			return compareOrder(other.getParent());
    		} else {
    			// Same depth under different parents: the two parents decide the order.
    			return this.parent.compareOrder(other.getParent());
    		}
    		
    	}
	}
	
	/**
	 * Used only to order leaves of different kinds that share a parent.
	 */
	abstract int getNodeKindRank();

	public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId) throws XPathException {
		net.sf.saxon.om.Navigator.copy(this, out, getNamePool(), whichNamespaces, copyAnnotations, locationId);
	}

	public void generateId(FastStringBuffer buffer) {
		parent.generateId(buffer);
		// Appends Saxon's letter for this node kind and the relative position to the parent's id.
		buffer.append(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
		buffer.append(Integer.toString(relativePosition));
	}
	
	public String getAttributeValue(int fingerprint) {
		return null;
	}


	public String getBaseURI() {
		return getParent().getBaseURI();
	}

	public Configuration getConfiguration() {
		return getParent().getConfiguration();
	}

	public int[] getDeclaredNamespaces(int[] buffer) {
		return null;
	}
	
	public String getDisplayName() {
		return "";
	}

	public int getDocumentNumber() {
		return getParent().getDocumentNumber();
	}

	public DocumentInfo getDocumentRoot() {
		return getParent().getDocumentRoot();
	}

	public int getFingerprint() {
		return -1;
	}

	public int getLineNumber() {
		return -1;
	}

	public int getColumnNumber() {
		return -1;
	}

	public boolean isId() {
		return false;
	}

	public boolean isIdref() {
		return false;
	}

	public boolean isNilled() {
		return false;
	}

	public String getLocalPart() {
		return "";
	}

	public int getNameCode() {
		return -1;
	}

	public NamePool getNamePool() {
		return getParent().getNamePool();
	}
	
	public NodeInfo getParent(){
		return parent;
	}
	
	public String getPrefix() {
		return "";
	}

	public NodeInfo getRoot() {
		return getParent().getRoot();
	}

	public String getStringValue() {
		return value;
	}

	public String getSystemId() {
		return getParent().getSystemId();
	}

	public int getTypeAnnotation() {
		return -1;
	}

	public String getURI() {
		return "";
	}

	public boolean hasChildNodes() {
		return false;
	}

	/**
	 * Separate wrappers count as the same node when kind and relative position match and
	 * compareOrder returns 0, which for same-parent leaves of the same kind means equal positions.
	 */
	public boolean isSameNodeInfo(NodeInfo arg) {
		if (this == arg){
			return true;
		}
		if(! (arg instanceof LeafNode)){
			return false;
		}
		if(this.getNodeKind() != arg.getNodeKind()){
			return false;
		}
		if(this.getRelativePosition() != ((LeafNode)arg).getRelativePosition()){
			return false;
		}
		return compareOrder(arg) == 0;
	}

	public boolean equals(Object obj) {
	    // Defined through isSameNodeInfo, so separate wrappers of one leaf are equal.
	    return obj instanceof LeafNode && isSameNodeInfo((LeafNode)obj);
	}

	public int hashCode() {
	    // Combines the parent's hash, the kind shifted left 16 and the relative position by OR.
	    return getParent().hashCode() | getNodeKind() << 16 | relativePosition;
	}

	public AxisIterator iterateAxis(byte axisNumber) {
		return iterateAxis(axisNumber, AnyNodeTest.getInstance());
	}

	public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
		switch (axisNumber) {
			case Axis.ANCESTOR:
				// Starting at the parent's ancestor-or-self leaves the leaf itself out.
				return getParent().iterateAxis(Axis.ANCESTOR_OR_SELF, nodeTest);
			case Axis.ANCESTOR_OR_SELF:
				return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, true), nodeTest);
			case Axis.ATTRIBUTE:
				return EmptyIterator.getInstance();
			case Axis.CHILD:
				return EmptyIterator.getInstance();
			case Axis.DESCENDANT:
				return EmptyIterator.getInstance();
			case Axis.DESCENDANT_OR_SELF:
				return Navigator.filteredSingleton(this, nodeTest);
			case Axis.FOLLOWING:
				return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this), nodeTest);
			case Axis.FOLLOWING_SIBLING:
				if(onlyChild){
					return EmptyIterator.getInstance();
				} else {
					// FollowingSiblingFilter moves the parent's child iterator past this node in
					// its constructor, then yields whatever remains.
					return new Navigator.AxisFilter(new FollowingSiblingFilter(parent.iterateAxis(Axis.CHILD), this), nodeTest);
				}
			case Axis.NAMESPACE:
				return EmptyIterator.getInstance();
			case Axis.PARENT:
				return Navigator.filteredSingleton(parent, nodeTest);
			case Axis.PRECEDING:
				return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);
			case Axis.PRECEDING_SIBLING:
				if(onlyChild){
					return EmptyIterator.getInstance();
				} else {
					// The filter yields the parent's children up to this node. They are read fully
					// into an extent and reversed, so the nearest sibling comes first, as a
					// reverse axis requires.
					AxisIterator base = new PrecedingSiblingFilter(parent.iterateAxis(Axis.CHILD), this);
                    SequenceExtent extent;
                    try {
                        extent = new SequenceExtent(base);
                    } catch (XPathException e) {
                        // A read failure becomes an AssertionError, because iterateAxis cannot
                        // throw XPathException.
                        throw new AssertionError ("Internal error: failed to read sibling nodes " + e.getMessage());
                    }
                    return PrecedingSiblingFilter.reverse(extent, nodeTest);
    			}
			case Axis.SELF:
				return Navigator.filteredSingleton(this, nodeTest);
			case Axis.PRECEDING_OR_ANCESTOR:
				return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);
			
			default:
				throw new IllegalArgumentException("Unknown axis number " + axisNumber);
		}
	}

	public void sendNamespaceDeclarations(Receiver out, boolean includeAncestors) throws XPathException {
		// No namespace functionality
	}

	public void setSystemId(String baseURI) {
		// Passed up to the parent, which enforces a single system ID on the root.
		getParent().setSystemId(baseURI);
	}
	
	public CharSequence getStringValueCS() {
		return value;
	}
	
	public SequenceIterator getTypedValue() throws XPathException {
		return SingletonIterator.makeIterator((AtomicValue)atomize());
	}
	
	public Object getUnderlyingObject(){
		// The underlying object is the stored string itself.
		return value;
	}
}

/*
 * Abstract base for element wrappers in the Saxon view of the data tree. It covers document order,
 * ids, names and the system ID using the parent link, the shared DocumentNode root and the
 * configuration's NamePool. Name codes are allocated lazily from prefix, URI and local part. An
 * element's position among all its siblings is found lazily in the parent's child map, a list of
 * packed kind, fingerprint and relative-position bookmarks. compareOrder climbs both nodes to a
 * common parent, then orders same-named siblings by relative position and all others by absolute
 * position.
 */
package biz.c24.io.api.data.saxon;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public abstract class ElementNode implements ComponentNode, Node{

	/**
	 * getDepth calls getParent() before reading this field directly, so code should go through
	 * getParent() rather than trust the field.
	 */
	NodeInfo parent;
	/**
	 * Paired with the fingerprint to identify this element in the parent's child map, and used
	 * alone to order same-named siblings.
	 */
	int relativePosition;
	/**
	 * -1 means the position among all siblings has not been computed; compareOrder and
	 * getAbsolutePosition fill it in lazily from the parent's child map.
	 */
	int absolutePosition;
	/**
	 * Shared document that supplies configuration, document number and system ID.
	 */
	DocumentNode root;

	// Information about the node's name (cached for efficiency)
	int nameCode = -1;

	// List of children, represented as a list of bookmarks, where each bookmark combines the node kind,
	// the fingerprint and the relative position of the child.
	// The childMap list is built lazily.
	long[] childMap = null;
	
	public int getRelativePosition() {
		return relativePosition;
	}

	/**
	 * Casts the parent to ElementNode, then caches the index it finds in the parent's child map.
	 */
	int getAbsolutePosition() {
		if (absolutePosition == -1) {
			absolutePosition = ((ElementNode)getParent()).getAbsolutePositionOfChild(Type.ELEMENT, getFingerprint(), getRelativePosition());
		}
		return absolutePosition;
	}
	
	private void makeChildMap() {
		if (childMap != null) {
			return;
		}
		List temp = new ArrayList(20);
		// Walks the children in order, so a child's index in childMap is its position among all
		// children, leaves included.
		AxisIterator children = iterateAxis(Axis.CHILD);
		while (true) {
			NodeInfo child = (NodeInfo) children.next();
			if (child == null) {
				break;
			}
			int kind = child.getNodeKind();
			int fingerprint = child.getFingerprint();
			// Unnamed children report -1. If -1 were OR-ed in, it would set every bit of the top
			// word and wipe out the kind, so it is stored as 0.
			if(fingerprint == -1) fingerprint = 0;
			int relativePosition = ((Node) child).getRelativePosition();
			long bookmark = makeBookmark(kind, fingerprint, relativePosition);
			temp.add(new Long(bookmark));
		}
		int size = temp.size();
		childMap = new long[size];
		for (int i=0; i<size; i++) {
			childMap[i] = ((Long)temp.get(i)).longValue();
		}
	}
	
	/**
	 * Packs the kind above bit 56, the fingerprint in bits 32–55 and the relative position in the
	 * low 32 bits. For example, kind 1, fingerprint 5 and position 2 give top = 16777221, and the
	 * bookmark is 16777221 << 32 | 2. The fingerprint must stay below 2^24 so it does not reach
	 * the kind bits.
	 */
	private long makeBookmark(int kind, int fingerprint, int relativePosition) {
		if(fingerprint == -1) fingerprint = 0;
		int top = kind << 24 | fingerprint;
		return (long)top<<32 | relativePosition;
	}
	
	/**
	 * Linear scan of the lazily built map. The index returned counts all children of every kind
	 * and name.
	 */
	int getAbsolutePositionOfChild(int kind, int fingerprint, int relativePosition) {
		long bookmark = makeBookmark(kind, fingerprint, relativePosition);
		makeChildMap();
		for (int i=0; i<childMap.length; i++) {
			if (childMap[i]==bookmark) return i;
		}
		// Shouldn't get here unless the integrity of the DOM is broken
		throw new IllegalArgumentException("The supplied node is not one of the children of this node");
	}
	
	/*
	 * Implementation of Node functions
	 */

	public int compareOrder(NodeInfo other) {
        if (this == other) {
            return 0;
        }
        // The document node precedes every element.
        if (other.getNodeKind() == Type.DOCUMENT) {
            return +1;
        }
        if (other.getNodeKind() != Type.ELEMENT) {
            // Leaves, attributes and other non-elements order themselves; their answer is negated
            // to give this node's side.
            return -other.compareOrder(this);
        }
        ElementNode thisAncestor = this;
        ElementNode otherAncestor = (ElementNode)other;
        // The deeper node is lifted until both are at the same depth. If the lifted node meets the
        // other, the other is its ancestor and comes first.
        int thisDepth = thisAncestor.getDepth();
        int otherDepth = otherAncestor.getDepth();
        while (thisDepth > otherDepth) {
            thisAncestor = (ElementNode) thisAncestor.getParent();
            thisDepth--;
            if (thisAncestor.isSameNodeInfo(otherAncestor)) {
                return +1;
            }
        }
        while (otherDepth > thisDepth) {
            otherAncestor = (ElementNode) otherAncestor.getParent();
            otherDepth--;
            if (otherAncestor.isSameNodeInfo(thisAncestor)) {
                return -1;
            }
        }
        if (thisAncestor.getParent().getNodeKind() == Type.DOCUMENT) {
            // Both are the document's only element, e.g. the outermost element and a wrapper of
            // it found by ID.
            return 0;
        }
        ElementNode thisParent = (ElementNode)thisAncestor.getParent();
        ElementNode otherParent = (ElementNode)otherAncestor.getParent();
        // Both nodes climb in step until they share a parent, leaving thisAncestor and
        // otherAncestor as sibling elements.
        while(!thisParent.isSameNodeInfo(otherParent)){
        	thisAncestor = thisParent;
        	otherAncestor = otherParent;
        	thisParent = (ElementNode)thisAncestor.getParent();
        	otherParent = (ElementNode)otherAncestor.getParent();
        }
        if (thisAncestor.getFingerprint() == otherAncestor.getFingerprint()) {
        	// Siblings with the same name are ordered by their relative position
            return DocumentNode.signum(thisAncestor.getRelativePosition() - otherAncestor.getRelativePosition());
        } else {
        	// Otherwise get the position in the child map, over all the children of same and different names
        	if(thisAncestor.absolutePosition == -1){
        		// The absolute position is cached on the node, so later comparisons skip the
        		// child-map scan.
        		thisAncestor.absolutePosition = thisParent.getAbsolutePositionOfChild(Type.ELEMENT, thisAncestor.getFingerprint(), thisAncestor.getRelativePosition());
        	} 
        	if(otherAncestor.absolutePosition == -1){
        		otherAncestor.absolutePosition = otherParent.getAbsolutePositionOfChild(Type.ELEMENT, otherAncestor.getFingerprint(), otherAncestor.getRelativePosition());
        	}
        	return DocumentNode.signum(thisAncestor.absolutePosition - otherAncestor.absolutePosition);
        }
	}
	
	/**
	 * The outermost element, whose parent is the document, has depth 1, and each level below adds
	 * one. This recurses once per level.
	 */
	int getDepth() {
		getParent();
        return (parent.getNodeKind() == Type.DOCUMENT ? 1 : ((ElementNode)parent).getDepth() + 1);
	}

	public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId) throws XPathException {
		net.sf.saxon.om.Navigator.copy(this, out, getNamePool(), whichNamespaces, copyAnnotations, locationId);
	}

	public void generateId(FastStringBuffer buffer) {
		// The id extends the parent's id. For example, in document 3, fingerprint 1024 at position
		// 2 gives "d3e1024p2" for an outermost element.
		getParent().generateId(buffer);
		buffer.append('e');
		buffer.append(Integer.toString(getFingerprint()));
		buffer.append('p');
		buffer.append(Integer.toString(getRelativePosition()));
	}

	public String getBaseURI() {
		return getParent().getBaseURI();
	}

	public Configuration getConfiguration() {
		return root.getConfiguration();
	}
	
	public String getDisplayName() {
		String prefix = getPrefix();
		String local = getLocalPart();
		if(prefix.length() == 0){
			return local;
		} else {
			return prefix + ':' + local;
		}
	}

	public int getDocumentNumber() {
		return root.getDocumentNumber();
	}

	public DocumentInfo getDocumentRoot() {
		return root;
	}

	public int getFingerprint() {
		// FP_MASK removes the prefix bits from the name code, leaving the fingerprint.
		return getNameCode() & NamePool.FP_MASK;
	}

	public int getLineNumber() {
		return -1;
	}

	public int getColumnNumber() {
		return -1;
	}

	public boolean isId() {
		return getTypeAnnotation() == StandardNames.XS_ID;
	}

	public boolean isIdref() {
		return getTypeAnnotation() == StandardNames.XS_IDREF || getTypeAnnotation() == StandardNames.XS_IDREFS;
	}

	public boolean isNilled() {
		return false;
	}

	public int getNameCode() {
		if(nameCode == -1){
			// -1 marks a name code not yet allocated. After the first call the NamePool is not
			// asked again.
			nameCode =  getNamePool().allocate(getPrefix(), getURI(), getLocalPart());
		}
		return nameCode;
	}

	public NamePool getNamePool() {
		return getConfiguration().getNamePool();
	}

	public int getNodeKind() {
		return Type.ELEMENT;
	}

	public NodeInfo getRoot() {
		return root;
	}

	public String getStringValue() {
		return getStringValueCS().toString();
	}

	public String getSystemId() {
		return root.getSystemId();
	}

	public AxisIterator iterateAxis(byte axisNumber) {
		return iterateAxis(axisNumber, AnyNodeTest.getInstance());
	}

	static final int[] EMPTY_INT_ARRAY = new int[0];
	
	public void setSystemId(String baseURI) {
		// The first call sets the root's system ID. Later calls must pass an equal string; any
		// other value, including null, throws.
		if(root.getSystemId() == null){
			root.setSystemId(baseURI);
		} else if(! root.getSystemId().equals(baseURI)) {
			throw new IllegalArgumentException("All nodes in the tree must share the same system ID");
		}
	}
	
	public SequenceIterator getTypedValue() throws XPathException {
		// Atomizes, then iterates the resulting value with no context.
		return atomize().iterate(null);
	}
}

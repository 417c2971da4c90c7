/*
 * Presents a ComplexDataObject tree to Saxon as a document node, so that XPath and XSLT can
 * navigate it. The constructor wraps the outermost object in a ComplexElementNode and takes a
 * fresh document number from the configuration's allocator. String value, atomization and the
 * underlying object all come from that outermost element. iterateAxis either shows this node as a
 * real document above the element, or hands every axis to the element when ignoreDocumentNode is
 * set or the object is a DocumentRoot. The base URI is stored only here, and element nodes write
 * it through setSystemId.
 */
package biz.c24.io.api.data.saxon;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;

import java.util.Collections;
import java.util.Iterator;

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
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

public class DocumentNode implements DocumentInfo, Node, DataNode{
	private Configuration config;
	private ComplexElementNode outermostElement;
	private String baseURI;
	/**
	 * Set once per instance in the constructor; generateId and every element's getDocumentNumber
	 * read it.
	 */
	private int documentNumber;
	/**
	 * When true, iterateAxis forwards every axis to the outermost element, so no document node
	 * appears above it.
	 */
	private boolean ignoreDocumentNode;
	/**
	 * Only stored and reported through isNamespaceAware; nothing in this class reads it.
	 */
	private boolean namespaceAware;
	
	/**
	 * Defaults to showing the document node and to being namespace aware.
	 */
	public DocumentNode(Configuration config, ComplexDataObject outermost){
		this(config, outermost, false, true);
	}
	
	public DocumentNode(Configuration config, ComplexDataObject outermost, boolean ignoreDocumentNode, boolean namespaceAware){
		// The null check runs before the allocator is called, so a rejected call does not use up a
		// document number.
		if (outermost == null){
			throw new NullPointerException("root object is null");
		}
		this.config = config;
		documentNumber = config.getDocumentNumberAllocator().allocateDocumentNumber();
		outermostElement = new ComplexElementNode(outermost, this, this, 0, 0);
		this.ignoreDocumentNode = ignoreDocumentNode;
		this.namespaceAware = namespaceAware;
	}

	/*
	 * Implementation methods
	 */
	
	public Object getUnderlyingObject() {
		return outermostElement.getUnderlyingObject();
	}
	
	public boolean isIgnoreDocumentNode() {
		return ignoreDocumentNode;
	}

	public boolean isNamespaceAware() {
		return namespaceAware;
	}
	
	public int getRelativePosition() {
		return 0;
	}
	
	public String[] getUnparsedEntity(String name) {
		// No unparsed entities in C24 Data
		return null;
	}
	
	public NodeInfo selectID(String id){
		// Searches the whole tree under the outermost object. Each hit gets a new wrapper with no
		// parent and -1 positions, so two calls never return the same object, and later position
		// work has to be computed lazily.
		ComplexDataObject cdo = Utils.locateIdNode(outermostElement.getCDO(), id);
		if(cdo == null){
			return null;
		} else {
			return new ComplexElementNode(cdo, null, this, -1, -1);
		}
	}

	/*
	 * Implementation of Node methods
	 */
	
	public Value atomize() throws XPathException {
		// Untyped, unlike LeafNode, which atomizes to a plain string value.
		return new UntypedAtomicValue(outermostElement.getStringValueCS());
	}
	
	public int compareOrder(NodeInfo other) {
	    // The document precedes every other node, so anything not identical to it sorts after it.
	    return (this == other ? 0 : -1);
	}
	
	/**
	 * Clamps a difference to -1, 0 or +1 for the compareOrder methods of ElementNode and LeafNode;
	 * for example, 7 - 3 gives +1 and 2 - 5 gives -1.
	 */
	public static int signum(int c){
		if(c < 0){
			return -1;
		} else if (c > 0) {
			return +1;
		} else {
			return 0;
		}
	}

	public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId) throws XPathException {
		net.sf.saxon.om.Navigator.copy(this, out, getNamePool(), whichNamespaces, copyAnnotations, locationId);
	}
	
	public void generateId(FastStringBuffer buffer) {
		// For document number 3 this appends "d3". Element and leaf ids append to their parent's
		// id, so every id in the tree starts with this prefix.
		buffer.append('d');
		buffer.append(Integer.toString(getDocumentNumber()));
    }

    public String getAttributeValue(int fingerprint) {
		return null;
	}

    public String getBaseURI() {
		return baseURI;
	}

    public Configuration getConfiguration() {
		return config;
	}

    public int[] getDeclaredNamespaces(int[] buffer) {
		return null;
	}
    
	public String getDisplayName() {
		return "";
	}

	public int getDocumentNumber() {
		return documentNumber;
	}

	public DocumentInfo getDocumentRoot() {
		return this;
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

	public Iterator getUnparsedEntityNames() {
		// No unparsed entities in C24 Data
		return Collections.EMPTY_LIST.iterator();
	}

	public String getLocalPart() {
		return "";
	}

	public int getNameCode() {
		return -1;
	}

	public NamePool getNamePool() {
		return config.getNamePool();
	}

	public int getNodeKind() {
		return Type.DOCUMENT;
	}

	public NodeInfo getParent() {
		return null;
	}

	public String getPrefix() {
		return "";
	}

	public NodeInfo getRoot() {
		return this;
	}

	public String getStringValue() {
		return getStringValueCS().toString();
	}

	public String getSystemId() {
		return baseURI;
	}

	public int getTypeAnnotation() {
		return -1;
	}

	public String getURI() {
		return "";
	}

	public boolean hasChildNodes() {
		// True because the constructor rejects a null outermost object, so there is always an
		// outermost element.
		return true;
	}

	public boolean isSameNodeInfo(NodeInfo arg) {
		return (arg == this);
	}
	
    public boolean equals(Object obj) {
        return obj == this;
    }

    public int hashCode() {
        // Identity hash, which matches the identity check in equals.
        return super.hashCode();
    }
    
	public AxisIterator iterateAxis(byte axisNumber) {
		return iterateAxis(axisNumber, AnyNodeTest.getInstance());
	}

	public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
		ComplexDataObject cdo = outermostElement.getCDO();
		// Unless the document node is ignored or the outermost object is itself a document root,
		// the document node sits above the outermost element; otherwise the outermost element answers directly
		if(! isIgnoreDocumentNode() && ! (cdo instanceof DocumentRoot)){
			// As a true document, only self and ancestor-or-self reach this node, the child axis
			// holds just the outermost element, and descendants are enumerated by Navigator
			// starting here. Every sibling, following, preceding and parent axis is empty.
			switch (axisNumber) {
				case Axis.ANCESTOR:
					return EmptyIterator.getInstance();
				case Axis.ANCESTOR_OR_SELF:
					return Navigator.filteredSingleton(this, nodeTest);
				case Axis.ATTRIBUTE:
					return EmptyIterator.getInstance();
				case Axis.CHILD:
					return Navigator.filteredSingleton(outermostElement, nodeTest);
				case Axis.DESCENDANT:
					return new Navigator.AxisFilter(new Navigator.DescendantEnumeration(this, false, true), nodeTest);
				case Axis.DESCENDANT_OR_SELF:
					return new Navigator.AxisFilter(new Navigator.DescendantEnumeration(this, true, true), nodeTest);
				case Axis.FOLLOWING:
					return EmptyIterator.getInstance();
				case Axis.FOLLOWING_SIBLING:
					return EmptyIterator.getInstance();
				case Axis.NAMESPACE:
					return EmptyIterator.getInstance();
				case Axis.PARENT:
					return EmptyIterator.getInstance();
				case Axis.PRECEDING:
					return EmptyIterator.getInstance();
				case Axis.PRECEDING_SIBLING:
					return EmptyIterator.getInstance();
				case Axis.SELF:
					return Navigator.filteredSingleton(this, nodeTest);
				case Axis.PRECEDING_OR_ANCESTOR:
					return EmptyIterator.getInstance();
				
				default:
					throw new IllegalArgumentException("Unknown axis number " + axisNumber);
			}
		} else {
			// Ignored document, or a DocumentRoot object: the outermost element answers every axis
			// as if it were the top.
			return outermostElement.iterateAxis(axisNumber, nodeTest);
		}
	}

	public void sendNamespaceDeclarations(Receiver out, boolean includeAncestors) throws XPathException {
		// No namespace functionality in the current implementation
	}

	public void setSystemId(String baseURI) {
		// This one field serves both getBaseURI and getSystemId.
		this.baseURI = baseURI;
	}

	public CharSequence getStringValueCS() {
		return outermostElement.getStringValueCS();
	}
	
	public SequenceIterator getTypedValue() throws XPathException {
		// The cast holds because atomize always returns an UntypedAtomicValue.
		return SingletonIterator.makeIterator((AtomicValue)atomize());
	}
}

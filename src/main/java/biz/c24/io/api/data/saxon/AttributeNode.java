/*
 * Presents one attribute of a complex data object as a Saxon NodeInfo, so Saxon can navigate and
 * evaluate XPath over it. Each node holds the raw value, its DataComponent definition and the
 * parent element node, and most document-level queries simply delegate to the parent. The name is
 * built lazily: the URI comes from the component's form and its model's target namespace, or is
 * empty in a document that is not namespace-aware. The prefix comes from the parent CDO's
 * namespace mapping for that URI, and the result is allocated in the parent's NamePool and cached.
 * ValueConverter turns the raw value into an atomic value, a string or a type annotation on
 * demand. Ordering among sibling attributes uses a position index, which is computed lazily when
 * it is unknown.
 */
package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;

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
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Value;

public class AttributeNode implements ComponentNode {

    /**
     * Raw attribute value as held by the data object; it is converted only when a typed or string
     * value is requested.
     */
    private Object value;
    private DataComponent component;
    private ComplexElementNode parent;
    /**
     * Position among the parent's attributes; a negative value means unknown until
     * establishRelativePosition fills it in.
     */
    private int index;
    /**
     * -1 means no name code has been allocated yet; getNameCode fills it in on its first call.
     */
    private int nameCode = -1;

    AttributeNode(Object value, DataComponent component, ComplexElementNode parent, int index) {
        this.value = value;
        this.component = component;
        this.parent = parent;
        this.index = index;
    }

    public DataComponent getUnderlyingComponent() {
        return component;
    }

    public Value atomize() {
        // The conversion is driven by the component's declared type, with the parent's CDO passed
        // alongside.
        return ValueConverter.convertToValue(value, component.getType(), parent.getCDO());
    }

    /**
     * An attribute sorts after its own element and that element's namespace nodes, and before
     * later nodes. Between attributes of the same element, the index decides: with index 0 against
     * index 2, the result is -1. Any other comparison defers to the parent element.
     */
    public int compareOrder(NodeInfo other) {
        if (this == other) {
            return 0;
        }
        if (other.getNodeKind() == Type.NAMESPACE) {
            if (parent.isSameNodeInfo(other.getParent())) {
                return +1;
            } else {
                return parent.compareOrder(other.getParent());
            }
        } else if (parent.isSameNodeInfo(other)) {
            return +1;
        } else if (other instanceof AttributeNode) {
            AttributeNode otherAtt = (AttributeNode) other;
            if (parent.isSameNodeInfo(otherAtt.getParent())) {
                // Two attributes with the same fingerprint on the same parent are the same
                // attribute, so no position lookup is needed.
                if (getFingerprint() == otherAtt.getFingerprint()) {
                    return 0;
                } else {
                    // Both positions may still be negative, so each is resolved before the indexes
                    // are compared.
                    establishRelativePosition();
                    otherAtt.establishRelativePosition();
                    if (index < otherAtt.index) {
                        return -1;
                    } else {
                        return +1;
                    }
                }
            } else {
                return parent.compareOrder(other.getParent());
            }
        } else {
            // Any other node is compared with the parent, so the attribute takes its element's
            // place relative to that node.
            return parent.compareOrder(other);
        }
    }

    /**
     * Walks the parent's attribute axis, counting the attributes before the one whose fingerprint
     * matches; the third attribute gets index 2. Once set, the index is non-negative and later
     * calls return at once.
     */
    private void establishRelativePosition() {
        if (index >= 0) {
            return;
        }
        int i = 0;
        int fp = getFingerprint();
        AxisIterator allAtts = parent.iterateAxis(Axis.ATTRIBUTE);
        NodeInfo att;
        while (true) {
            // search to find the position of this attribute among all the
            // attributes of its parent
            att = (NodeInfo) allAtts.next();
            // The axis ran out without a match, so this node is not among its parent's attributes.
            if (att == null) {
                // shouldn't happen
                throw new IllegalStateException("This attribute doesn't belong to its parent");
            }
            if (att.getFingerprint() == fp) {
                // found it
                index = i;
                return;
            }
            i++;
        }
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId) throws XPathException {
        // Uses Saxon's generic Navigator.copy to send this attribute to the receiver.
        Navigator.copy(this, out, getNamePool(), whichNamespaces, copyAnnotations, locationId);
    }

    public void generateId(FastStringBuffer buffer) {
        parent.generateId(buffer);
        // The id is the parent's id followed by "a" and the fingerprint, e.g. parent id P with
        // fingerprint 1025 gives "Pa1025". It is distinct among siblings because their
        // fingerprints differ.
        buffer.append("a" + getFingerprint());
    }

    public String getAttributeValue(int fingerprint) {
        return null;
    }

    public String getBaseURI() {
        return parent.getBaseURI();
    }

    public Configuration getConfiguration() {
        return parent.getConfiguration();
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        return null;
    }

    public String getDisplayName() {
        String prefix = getPrefix();
        String local = getLocalPart();
        if (prefix.length() == 0) {
            return local;
        } else {
            return prefix + ':' + local;
        }
    }

    public int getDocumentNumber() {
        return parent.getDocumentNumber();
    }

    public DocumentInfo getDocumentRoot() {
        return parent.getDocumentRoot();
    }

    public int getFingerprint() {
        // Masking with FP_MASK drops the prefix part of the name code, so names with the same URI
        // and local part share a fingerprint whatever their prefix.
        return getNameCode() & NamePool.FP_MASK;
    }

    public int getLineNumber() {
        // No source position is tracked for data-object nodes.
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

    public String getLocalPart() {
        return component.getName();
    }

    public int getNameCode() {
        if (nameCode == -1) {
            // The prefix and URI are read only on this first call; the resulting code is then
            // reused for the life of the node.
            nameCode = getNamePool().allocate(getPrefix(), getURI(), getLocalPart());
        }
        return nameCode;
    }

    public NamePool getNamePool() {
        return parent.getNamePool();
    }

    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    public NodeInfo getParent() {
        return parent;
    }

    public String getPrefix() {
        // When the parent CDO has no mapping for the URI, the prefix is empty and the display name
        // is just the local part.
        NamespaceMapping m = ((ComplexElementNode) getParent()).getCDO().getNamespaceMappingForUri(getURI(), true);
        if (m != null) {
            return m.getPrefix();
        } else {
            return "";
        }
    }

    public NodeInfo getRoot() {
        return parent.getRoot();
    }

    public String getStringValue() {
        try {
            return ValueConverter.convertToString(value, component.getType(), parent.getCDO());
        } catch (XPathException e) {
            throw new AssertionError("Failed to convert attribute value to a string: " + e);
        }
    }

    public String getSystemId() {
        return parent.getSystemId();
    }

    public int getTypeAnnotation() {
        return ValueConverter.getTypeAnnotation(value, component.getType());
    }

    public String getURI() {
        DocumentInfo doc = getDocumentRoot();
        // A document that is not namespace-aware gives every attribute an empty URI, whatever the
        // component's form.
        if (doc instanceof DocumentNode && !((DocumentNode) doc).isNamespaceAware()) {
            return "";
        } else {
            // is the attribute namespace qualified in its definition?
            if (component.getForm(true) == FormEnum.QUALIFIED) {
                return component.getModel().getTargetNamespace();
            } else {
                return "";
            }
        }
    }

    public boolean hasChildNodes() {
        return false;
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        // Identity means the same fingerprint and the same document number, with parents that are
        // themselves the same node.
        if (this == other) {
            return true;
        } else if (!(other instanceof AttributeNode)) {
            return false;
        } else if (getFingerprint() != other.getFingerprint()) {
            return false;
        } else if (getDocumentNumber() != other.getDocumentNumber()) {
            return false;
        } else {
            return parent.isSameNodeInfo(other.getParent());
        }
    }

    public boolean equals(Object obj) {
        if (obj instanceof AttributeNode) {
            return isSameNodeInfo((AttributeNode) obj);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // arrange that two attributes that compare equal have the same hashcode
        return getParent().hashCode() | getLocalPart().hashCode();
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        // An attribute has no children, attributes, siblings or namespace nodes, so those axes are
        // empty. The parent and self axes are singletons, and ancestor, following and preceding
        // use Saxon's enumerations filtered by nodeTest.
        switch (axisNumber) {
            case Axis.ANCESTOR:
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, false), nodeTest);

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
                return EmptyIterator.getInstance();

            case Axis.NAMESPACE:
                return EmptyIterator.getInstance();

            case Axis.PARENT:
                return Navigator.filteredSingleton(parent, nodeTest);

            case Axis.PRECEDING:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);

            case Axis.PRECEDING_SIBLING:
                return EmptyIterator.getInstance();

            case Axis.SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            case Axis.PRECEDING_OR_ANCESTOR:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);

            default:
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    /**
     * Attributes carry no namespace declarations, so nothing is sent.
     */
    public void sendNamespaceDeclarations(Receiver out, boolean includeAncestors) throws XPathException {
    }

    public void setSystemId(String systemId) {
        // The system id is stored on the parent, so it is shared by all of the parent's
        // attributes.
        parent.setSystemId(systemId);
    }

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    public SequenceIterator getTypedValue() throws XPathException {
        // Iterates the single atomic value produced by atomize.
        return atomize().iterate(null);
    }

    public Object getUnderlyingObject() {
        // Returns the raw value rather than the converted one.
        return value;
    }

}

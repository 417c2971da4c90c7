package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.NamespaceIterator;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * Wrapper for 'simple elements', that is, elements that are compiled into a single
 * value in the parent.
 */
public class SimpleElementNode extends ElementNode {
	private DataComponent component;
	//Attribute name differs from the one on the superclass so we can maintain
	//type info
	private Object value;

	/**
	 * Internal constructor for a simple element.
	 * 
	 * @param value the single value element
	 * @param component the DataComponent of the simple element
	 * @param parent the parent for this element
	 * @param root the document root node
	 * @param relativePosition position within the parent
	 * @param absolutePosition position within the document
	 */
	SimpleElementNode(Object value, DataComponent component, ComplexElementNode parent, DocumentNode root, int relativePosition, int absolutePosition) {
		this.value = value;
		this.component = component;
		this.parent = parent;
		this.root = root;
		this.relativePosition = relativePosition;
		this.absolutePosition = absolutePosition;
	}
	
	@Override
	public Object getUnderlyingObject() {
		return value;
	}

	@Override
	public DataComponent getUnderlyingComponent() {
		return component;
	}
	
    public Value atomize() {
		// The parent must be a ComplexElementNode, because the cast supplies the CDO used for
		// conversion.
		return ValueConverter.convertToValue(value, component.getType(), ((ComplexElementNode)parent).getCDO());
    }

	public String getAttributeValue(int fingerprint) {
		return null; //Simple elements don't have attributes
	}

	public String getLocalPart() {
		return component.getName();
	}

	public NodeInfo getParent() {
		return parent;
	}

	public String getPrefix() {
		// The prefix comes from the parent CDO's mapping for this node's URI. With no mapping, the
		// prefix is empty.
		final NamespaceMapping m = ((ComplexElementNode)getParent()).getCDO().getNamespaceMappingForUri(getURI(), true);
		if (m != null) { return m.getPrefix(); }
		else { return ""; }
	}

	public String getURI() {
		final DocumentInfo doc = getDocumentRoot();
		// When the document is not namespace aware, every simple element is in no namespace,
		// whatever its form.
		if (doc instanceof DocumentNode && !((DocumentNode)doc).isNamespaceAware()) {
		    return "";
		}
		if (component.getForm(true) == FormEnum.QUALIFIED) {
			// A null target namespace is reported as the empty string.
			return (component.getModel().getTargetNamespace() == null ? "" : component.getModel().getTargetNamespace());
		} else {
			return ""; //Unqualified nodes are in the no namespace
		}
	}

	public int[] getDeclaredNamespaces(int[] buffer) {
       return EMPTY_INT_ARRAY;
    }

	public boolean hasChildNodes() {
		// Only an empty String counts as childless. A null value, or a non-String whose string
		// form is empty, reports children even though the CHILD axis then yields nothing.
		return !((value instanceof String) && (((String)value).length() == 0));
	}

    public int getTypeAnnotation() {
		return ValueConverter.getTypeAnnotation(value, component.getType());
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        if (this == other) return true;
        // Nodes compare equal only with other SimpleElementNodes at the same document position.
        if (!(other instanceof SimpleElementNode)) return false;
        // same name, same document and same position in document order
        if (getFingerprint() != other.getFingerprint()) return false;

        if (getDocumentNumber() != other.getDocumentNumber()) return false;

        final int cmp = compareOrder(other);
        return (cmp == 0);
    }

    public boolean equals(Object obj) {
        return obj instanceof SimpleElementNode && isSameNodeInfo((SimpleElementNode)obj);
    }	
    
    public int hashCode() {
        // overridden because equals() is overridden
        return getParent().hashCode() | getLocalPart().hashCode() | relativePosition;
    }

    public AxisIterator iterateAxis(final byte axisNumber, final NodeTest nodeTest) {
       switch (axisNumber) {

        case Axis.ANCESTOR:
            return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, false), nodeTest);

        case Axis.ANCESTOR_OR_SELF:
            return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, true), nodeTest);

        case Axis.ATTRIBUTE:
            return EmptyIterator.getInstance(); // value nodes never have attributes

        case Axis.CHILD:
        case Axis.DESCENDANT: {
            // the only child (and descendant) is a text node holding the string value
            final String stringValue = getStringValue();
            if (stringValue.length() == 0) {
                return EmptyIterator.getInstance();
            } else {
                // A new TextNode is built on every call, so repeated navigation returns distinct
                // but equal-position instances.
                TextNode text = new TextNode(stringValue, this, 0);
                text.setOnlyChild(true);
                return Navigator.filteredSingleton(text, nodeTest);
            }
        }

        case Axis.DESCENDANT_OR_SELF:
            // With children, the result is self followed by the text child. Otherwise it is self
            // alone.
            if (hasChildNodes()) {
                return new Navigator.AxisFilter(new Navigator.DescendantEnumeration(this, true, true), nodeTest);
            } else {
                return Navigator.filteredSingleton(this, nodeTest);
            }

        case Axis.FOLLOWING:
            return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this), nodeTest);

        case Axis.FOLLOWING_SIBLING:
        	// Siblings come from the parent's child axis, narrowed to those after this node, then
        	// filtered by the test.
        	final AxisIterator siblings = getParent().iterateAxis(Axis.CHILD);
            return new Navigator.AxisFilter(new FollowingSiblingFilter(siblings, this), nodeTest);

        case Axis.PRECEDING:
            return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);

        case Axis.PRECEDING_SIBLING:
        	final AxisIterator prevSiblings = getParent().iterateAxis(Axis.CHILD);
        	final AxisIterator precedingSiblings = new PrecedingSiblingFilter(prevSiblings, this);
            // returns them in reverse document order
            SequenceExtent extent;
            try {
                // The siblings are materialised so they can be returned in reverse document order,
                // as a reverse axis needs.
                extent = new SequenceExtent(precedingSiblings);
            } catch (XPathException err) {
                throw new AssertionError("Internal error reading preceding siblings: " + err.getMessage());
            }
            return PrecedingSiblingFilter.reverse(extent, nodeTest);

        case Axis.SELF:
            return Navigator.filteredSingleton(this, nodeTest);

        case Axis.PRECEDING_OR_ANCESTOR:
            return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);

        case Axis.NAMESPACE:
            return NamespaceIterator.makeIterator(this, nodeTest);

        case Axis.PARENT:
            return Navigator.filteredSingleton(getParent(), nodeTest);

        default:
            throw new IllegalArgumentException("Unknown axis number " + axisNumber);
    }
    }

    public CharSequence getStringValueCS() {
    	try {
			// A conversion failure becomes an AssertionError, so callers see an unchecked error
			// rather than an XPathException.
			return ValueConverter.convertToString(value, component.getType(), ((ComplexElementNode)getParent()).getCDO());
		} catch (XPathException e) {
                        throw new AssertionError("Failed to convert typed value of element to a string: " + e);
		}
	}
    
}

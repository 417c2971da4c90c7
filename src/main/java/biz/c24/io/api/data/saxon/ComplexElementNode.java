package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceIterator;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeArrayIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * Wrapper for an element whose value is a ComplexDataObject. Its children are, in document
 * order, the object's comments, its processing instructions, its simple content and then its
 * elements in declaration order, with any mixed text before the element it precedes.
 */
public class ComplexElementNode extends ElementNode
{
    private ComplexDataObject cdo;

    /**
     * Internal constructor.
     *
     * @param cdo the data object
     * @param parent the parent node, or null to find it from the object's parent when needed
     * @param root the document node
     * @param relativePosition index among the siblings of the same name, or -1 if not known
     * @param absolutePosition index among all siblings, or -1 if not known
     */
    ComplexElementNode(ComplexDataObject cdo, NodeInfo parent, DocumentNode root, int relativePosition, int absolutePosition)
    {
        this.cdo = cdo;
        this.parent = parent;
        this.root = root;
        this.relativePosition = relativePosition;
        this.absolutePosition = absolutePosition;
    }

    /**
     * @return the data object of this element
     */
    public ComplexDataObject getCDO()
    {
        return cdo;
    }

    /**
     * @return the data object of this element
     */
    public Object getUnderlyingObject()
    {
        return cdo;
    }

    /**
     * @return the element declaration of the data object, or null
     */
    public DataComponent getUnderlyingComponent()
    {
        return cdo.getDefiningElementDecl();
    }

    /**
     * Returns the index among the siblings of the same name, found from the parent object when
     * it was not given.
     */
    public int getRelativePosition()
    {
        if (relativePosition < 0)
        {
            relativePosition = 0;
            ComplexDataObject p = cdo.getParent();
            if (p != null && cdo != root.getUnderlyingObject())
            {
                while (relativePosition < p.getElementCount(cdo.getName()) && p.getElement(cdo.getName(), relativePosition) != cdo)
                {
                    relativePosition++;
                }
            }
        }
        return relativePosition;
    }

    /**
     * Returns the parent, which for an element found by ID is made here from the object's parent.
     */
    public NodeInfo getParent()
    {
        if (parent == null)
        {
            ComplexDataObject p = cdo.getParent();
            if (p == null || cdo == root.getUnderlyingObject())
            {
                parent = root;
            }
            else if (p == root.getUnderlyingObject())
            {
                parent = new ComplexElementNode(p, root, root, 0, 0);
            }
            else
            {
                parent = new ComplexElementNode(p, null, root, -1, -1);
            }
        }
        return parent;
    }

    public String getLocalPart()
    {
        return cdo.getName();
    }

    public String getURI()
    {
        if (!root.isNamespaceAware() || getUnderlyingComponent() == null || getUnderlyingComponent().getForm(true) != FormEnum.QUALIFIED)
        {
            return "";
        }
        String uri = getUnderlyingComponent().getModel().getTargetNamespace();
        return uri == null ? "" : uri;
    }

    public String getPrefix()
    {
        NamespaceMapping m = cdo.getNamespaceMappingForUri(getURI(), true);
        return m != null ? m.getPrefix() : "";
    }

    /**
     * Typed by the content type for simple content, otherwise untyped (-1).
     */
    public int getTypeAnnotation()
    {
        return cdo.isContentAllowed() && cdo.getContent() != null ? ValueConverter.getTypeAnnotation(cdo.getContent(), cdo.getType()) : -1;
    }

    /**
     * The typed simple content, otherwise the string value as untyped.
     */
    public Value atomize()
    {
        if (cdo.isContentAllowed())
        {
            return ValueConverter.convertToValue(cdo.getContent(), cdo.getType(), cdo);
        }
        return new UntypedAtomicValue(getStringValueCS());
    }

    /**
     * The text of all descendants, in document order.
     */
    public CharSequence getStringValueCS()
    {
        FastStringBuffer sb = new FastStringBuffer(64);
        AxisIterator texts = iterateAxis(Axis.DESCENDANT, NodeKindTest.TEXT);
        for (NodeInfo text = (NodeInfo) texts.next(); text != null; text = (NodeInfo) texts.next())
        {
            sb.append(text.getStringValueCS());
        }
        return sb;
    }

    public String getAttributeValue(int fingerprint)
    {
        AxisIterator atts = iterateAxis(Axis.ATTRIBUTE);
        for (NodeInfo att = (NodeInfo) atts.next(); att != null; att = (NodeInfo) atts.next())
        {
            if (att.getFingerprint() == fingerprint)
            {
                return att.getStringValue();
            }
        }
        return null;
    }

    /**
     * The namespace codes of the mappings declared on the data object.
     */
    public int[] getDeclaredNamespaces(int[] buffer)
    {
        int[] codes = new int[cdo.getNamespaceMappingCount()];
        for (int i = 0; i < codes.length; i++)
        {
            NamespaceMapping m = cdo.getNamespaceMapping(i);
            codes[i] = getNamePool().allocateNamespaceCode(m.getPrefix() == null ? "" : m.getPrefix(), m.getUri());
        }
        return codes;
    }

    public boolean hasChildNodes()
    {
        return iterateAxis(Axis.CHILD).next() != null;
    }

    /**
     * Two wrappers are the same node when they wrap the same object in the same document.
     */
    public boolean isSameNodeInfo(NodeInfo other)
    {
        return other instanceof ComplexElementNode && ((ComplexElementNode) other).cdo == cdo
            && other.getDocumentNumber() == getDocumentNumber();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof NodeInfo && isSameNodeInfo((NodeInfo) obj);
    }

    public int hashCode()
    {
        return System.identityHashCode(cdo);
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest)
    {
        switch (axisNumber)
        {
            case Axis.ANCESTOR:
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, false), nodeTest);
            case Axis.ANCESTOR_OR_SELF:
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, true), nodeTest);
            case Axis.ATTRIBUTE:
                List atts = new ArrayList();
                for (int i = 0; i < cdo.getAttrDeclCount(); i++)
                {
                    Attribute decl = cdo.getAttrDecl(i);
                    if (cdo.isAttrPresent(decl.getName()))
                    {
                        atts.add(new AttributeNode(cdo.getAttr(decl.getName()), decl, this, atts.size()));
                    }
                }
                return filter(atts, nodeTest);
            case Axis.CHILD:
                return filter(children(), nodeTest);
            case Axis.DESCENDANT:
                return new Navigator.AxisFilter(new Navigator.DescendantEnumeration(this, false, true), nodeTest);
            case Axis.DESCENDANT_OR_SELF:
                return new Navigator.AxisFilter(new Navigator.DescendantEnumeration(this, true, true), nodeTest);
            case Axis.FOLLOWING:
                return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this), nodeTest);
            case Axis.FOLLOWING_SIBLING:
                if (getParent().getNodeKind() == Type.DOCUMENT)
                {
                    return EmptyIterator.getInstance();
                }
                return new Navigator.AxisFilter(new FollowingSiblingFilter(getParent().iterateAxis(Axis.CHILD), this), nodeTest);
            case Axis.NAMESPACE:
                return NamespaceIterator.makeIterator(this, nodeTest);
            case Axis.PARENT:
                return Navigator.filteredSingleton(getParent(), nodeTest);
            case Axis.PRECEDING:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);
            case Axis.PRECEDING_SIBLING:
                if (getParent().getNodeKind() == Type.DOCUMENT)
                {
                    return EmptyIterator.getInstance();
                }
                List before = new ArrayList();
                AxisIterator siblings = new PrecedingSiblingFilter(getParent().iterateAxis(Axis.CHILD), this);
                for (Item sibling = siblings.next(); sibling != null; sibling = siblings.next())
                {
                    before.add(sibling);
                }
                return PrecedingSiblingFilter.reverse(new SequenceExtent(before), nodeTest);
            case Axis.SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            case Axis.PRECEDING_OR_ANCESTOR:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);
            default:
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    private static AxisIterator filter(List nodes, NodeTest nodeTest)
    {
        return new Navigator.AxisFilter(new NodeArrayIterator((NodeInfo[]) nodes.toArray(new NodeInfo[nodes.size()])), nodeTest);
    }

    /**
     * Builds the children in document order. Text takes its index among all children as its
     * position, so that it orders against its element siblings.
     */
    private List children()
    {
        List list = new ArrayList();
        for (int i = 0; i < cdo.getCommentCount(); i++)
        {
            list.add(new CommentNode(cdo.getComment(i), this, i));
        }
        int pi = 0;
        for (Iterator it = cdo.processingInstructionTargetsIterator(); it.hasNext();)
        {
            String target = (String) it.next();
            list.add(new ProcessingInstructionNode(target, cdo.getProcessingInstruction(target), this, pi++));
        }
        if (cdo.isContentAllowed() && cdo.getContent() != null)
        {
            try
            {
                addText(list, ValueConverter.convertToString(cdo.getContent(), cdo.getType(), cdo));
            }
            catch (XPathException e)
            {
                throw new AssertionError("Failed to convert the content to a string: " + e);
            }
        }
        int pos = 0;
        for (int i = 0; i < cdo.getElementDeclCount(); i++)
        {
            Element decl = cdo.getElementDecl(i);
            for (int j = 0; j < cdo.getElementCount(decl.getName()); j++)
            {
                addText(list, cdo.isMixedContentAllowed() ? cdo.getMixedContent(pos++) : null);
                Object value = cdo.getElement(decl.getName(), j);
                list.add(value instanceof ComplexDataObject
                    ? new ComplexElementNode((ComplexDataObject) value, this, root, j, list.size())
                    : new SimpleElementNode(value, decl, this, root, j, list.size()));
            }
        }
        while (cdo.isMixedContentAllowed() && pos < cdo.getMixedContentCount())
        {
            addText(list, cdo.getMixedContent(pos++));
        }
        return list;
    }

    private void addText(List list, String text)
    {
        if (text != null && text.length() > 0)
        {
            list.add(new TextNode(text, this, list.size()));
        }
    }
}

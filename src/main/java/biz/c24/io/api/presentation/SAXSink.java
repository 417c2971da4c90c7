/*
 * Turns a ComplexDataObject tree into SAX events sent to a ContentHandler, with the DOCTYPE,
 * comments and CDATA boundaries going to an optional LexicalHandler. writeObject opens the
 * document and then recurses through writeComplex, which emits prefix mappings, attributes
 * (including xsi:type and schema locations), character content, and child elements in declaration
 * order interleaved with mixed content, before closing the element. Simple children go through
 * writeSimple, absent nillable ones through writeNill, and every piece of text goes through
 * encodeCharacters, which chooses between plain characters and CDATA. One shared AttributesImpl is
 * cleared and refilled before each startElement, and two flags decide whether optional values
 * equal to a default or fixed value are dropped. A content handler must be set before writeObject
 * is called.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.NumberDataType;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class writes an SAX stream from a biz.c24.io.api C24 dataObject
 */
public class SAXSink extends Sink {

    /**
     * When false, writeComplex and writeSimple drop optional attributes and simple elements whose
     * formatted value equals the declared default.
     */
    private boolean writeOptionalDefaultValues;
    private boolean writeOptionalFixedValues;
    /**
     * Null means values are formatted by LoaderUtils; otherwise used for number types only (see
     * formatObjectAsXML).
     */
    private DecimalFormat numberFormat;

    private ContentHandler contentHandler;
    private LexicalHandler lexicalHandler;

    /**
     * Reused for every element: it is cleared and refilled right before each startElement, so a
     * handler must read the attributes during that call rather than keep the reference.
     */
    private transient AttributesImpl atts = new AttributesImpl();
    /**
     * Created lazily by generateVariableName and consulted there when choosing a prefix name.
     */
    private Set variableNames;

    public SAXSink() {
        super();
    }

    /**
     * Construct a new SAXSink from the <code>clone</code> Sink.
     * The write flags, a copy of the number format and the content and
     * lexical handlers are taken over from the cloned sink.
     * 
     * @param clone
     *            {@link Object} from which state is cloned
     */
    public SAXSink(SAXSink clone) {
        // Only the flags, a cloned number format and the two handler references are taken over;
        // the new sink gets its own attribute buffer and no variableNames set.
        super();
        this.writeOptionalDefaultValues = clone.writeOptionalDefaultValues;
        this.writeOptionalFixedValues = clone.writeOptionalFixedValues;
        if (clone.numberFormat != null) {
            this.numberFormat = (DecimalFormat) clone.numberFormat.clone();
        }
        this.contentHandler = clone.contentHandler;
        this.lexicalHandler = clone.lexicalHandler;
    }

    public void setContentHandler(ContentHandler h) {
        this.contentHandler = h;
    }

    public void setLexicalHandler(LexicalHandler h) {
        this.lexicalHandler = h;
    }

    /**
     * should the default values for optional elements be written out?
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isWriteOptionalDefaultValues() {
        return writeOptionalDefaultValues;
    }

    /**
     * If true then optional elements and attributes whose value equals
     * their default are written to the stream
     * 
     * @param writeOptionalDefaultValues
     *            a <code>boolean</code> value
     */
    public void setWriteOptionalDefaultValues(
                                         boolean writeOptionalDefaultValues) {
        this.writeOptionalDefaultValues = writeOptionalDefaultValues;
    }

    public boolean isWriteOptionalFixedValues() {
        return writeOptionalFixedValues;
    }

    /**
     * If true then all optional elements that contain fixed values are
     * written to the stream
     * 
     * @param writeOptionalFixedValues
     *            a <code>boolean</code> value
     */
    public void setWriteOptionalFixedValues(
                                         boolean writeOptionalFixedValues) {
        this.writeOptionalFixedValues = writeOptionalFixedValues;
    }

    /**
     * gets the override number format. See {@link #setNumberFormat}.
     * 
     * @return a {@link DecimalFormat} value
     */
    public DecimalFormat getNumberFormat() {
        return numberFormat;
    }

    /**
     * Sets the number format to be used by the sink for all number elements in
     * the tree. A <code>DecimalFormat</code> can be used here for specifying
     * details of the formatting. A call with a null argument resets the sink to
     * default.
     * 
     * @param numberFormat
     *            a {@link DecimalFormat} value
     */
    public void setNumberFormat(DecimalFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    /**
     * parse the dataObject and write an SAX stream based on this dataObject.
     * 
     * @param obj
     *            the ComplexDataObject
     * @exception IOException
     *                if an error occurs
     */
    public void writeObject(ComplexDataObject obj) throws IOException {
        // Checked before the null object test, so a sink without a handler fails even for a null
        // object.
        if (contentHandler == null) {
            throw new IllegalArgumentException("contentHandler not set");
        }
        // A null object produces no events at all, not even startDocument.
        if (obj == null) {
            return;
        }
        try {
            contentHandler.startDocument();
            // A DTD event pair is emitted only when a lexical handler exists and the DOCTYPE.name
            // client property is set; the public and system ids may be null.
            if (lexicalHandler != null && obj.getClientProperty("DOCTYPE.name") != null) {
                lexicalHandler.startDTD(
                                        (String) obj.getClientProperty("DOCTYPE.name"),
                                        (String) obj.getClientProperty("DOCTYPE.publicId"),
                                        (String) obj.getClientProperty("DOCTYPE.systemId")
                                        );
                lexicalHandler.endDTD();
            }

            // A DocumentRoot contributes only its comments and processing instructions; the
            // element written is its root element, as a complex tree or, for a simple root, a
            // single simple element using the root declaration with the DocumentRoot as parent.
            if (obj instanceof DocumentRoot) {
                writeComments(obj);
                writeProcessingInstructions(obj);
                Object root = ((DocumentRoot) obj).getRootElement();
                if (root instanceof ComplexDataObject) {
                    writeComplex((ComplexDataObject) root);
                } else if (root != null) {
                    writeSimple(root, ((DocumentRoot) obj).getRootElementDecl(), obj);
                }
            } else {
                writeComplex(obj);
            }

            contentHandler.endDocument();
        } catch (SAXException se) {
            // Only the message of the SAX failure is kept in the IOException.
            throw new IOException(se.getMessage());
        }
    }

    /**
     * Encodes the complex tree.
     */
    private void writeComplex(ComplexDataObject o)
        throws SAXException {
        // Processing instructions precede the element itself
        writeProcessingInstructions(o);

        String uri = null;
        String localName = null;
        String qName = null;

        Element elementDecl = o.getDefiningElementDecl();

        // An element group has no tag of its own: its start and end events, namespaces and
        // attributes are skipped, and its content is written straight into the enclosing element.
        boolean isNotElementGroup = !o.getType().isElementGroup();

        if (isNotElementGroup) {

            String tns = elementDecl.getModel().getTargetNamespace();
            // The element is namespaced when its form resolves to qualified or it is declared by
            // reference; otherwise the empty URI puts it in no namespace.
            uri = (FormEnum.QUALIFIED == elementDecl.getForm(true)) || (null != elementDecl.getRef()) ?
                        notNullString(tns) :
                        "";
            localName = elementDecl.getOriginalName();
            qName =
                    prefix(
                           Utils.getPrefix(o, elementDecl, o.getParent(), null, false),
                           localName);
            // Prefix mappings are started before startElement and ended after endElement, as SAX
            // requires the start and end events to bracket the element.
            writeNamespaces(o, true);

            // Encode attributes
            atts.clear();
            int aDeclCount = o.getAttrDeclCount();
            for (int i = 0; i < aDeclCount; i++) {
                Attribute aDecl = o.getAttrDecl(i);
                if (o.isAttrPresent(aDecl.getName())) {
                    Object attr = o.getAttr(aDecl.getName());

                    // The value is formatted first so the optional default and fixed checks below
                    // compare it against the declared strings; for example, an optional attribute
                    // with default "1" and value 1 is skipped unless writeOptionalDefaultValues is
                    // true.
                    String attrString =
                                    formatObjectAsXML(
                                                      aDecl.getSimpleType(),
                                                      attr);
                    // check to see if we should write this optional attribute.
                    // i.e. check for a default value and whether we should
                    // write
                    // a Fixed value.
                    if ((!isWriteOptionalDefaultValues() && aDecl.isOptional() && aDecl.getDefaultValue() != null && aDecl.getDefaultValue().equals(
                                                                                                                                                    attrString))
                        || (!isWriteOptionalFixedValues() && aDecl.isOptional() && aDecl.getFixedValue() != null && aDecl.getFixedValue().equals(
                                                                                                                                                attrString))) {
                        continue;
                    }

                    String attrLocalName = aDecl.getOriginalName();
                    // Only qualified or referenced attributes get a prefixed qName; others use the
                    // bare local name, although the URI passed is still the model target
                    // namespace.
                    boolean isQNameRequired = FormEnum.QUALIFIED == aDecl.getForm() || null != aDecl.getRef();
                    atts.addAttribute(
                                      notNullString(aDecl.getModel().getTargetNamespace()),
                                      attrLocalName, 
                                      isQNameRequired ?
                                      prefix(Utils.getPrefix(attr, aDecl, o, null, true), attrLocalName) :
                                      attrLocalName,
                                      LoaderUtils.toXMLAttributeType(aDecl.getType()),
                                      attrString);
                }
            }

            // xsi:type is added only when the object's actual type is not the declared element
            // type, with the type name prefixed for the type's own namespace.
            if (elementDecl.getType() != o.getType()) {
                // Actual type differs from the declared one, so write xsi:type
                String localPrefix =
                                Utils.getPrefix(o, elementDecl, o.getParent(),
                                                o.getModel().getTargetNamespace(), true);

                String xsiPrefix =
                                Utils.getPrefix(o, elementDecl, o.getParent(),
                                                "http://www.w3.org/2001/XMLSchema-instance", true);

                // When the type lives in another namespace and neither prefix was resolved, a
                // prefix is generated from the type namespace, and the xsi prefix string is built
                // from two name="value" declarations (the instance namespace and the generated
                // prefix) followed by the xsi prefix.
                if (!Utils.equals(o.getType().getModel().getTargetNamespace(), elementDecl.getModel().getTargetNamespace())) {
                    if (localPrefix.equals("") && xsiPrefix.equals("")) {
                        localPrefix = generateVariableName(o);
                        xsiPrefix =
                                        assign(prefix(XMLNS, xsiPrefix(o)),
                                               "http://www.w3.org/2001/XMLSchema-instance") + " " +
                                        assign(prefix(XMLNS, localPrefix), o.getType().getModel().getTargetNamespace()) +
                                        " " + xsiPrefix(o);
                    }
                }

                // The value has the form prefix:TypeName, or just TypeName when the local prefix
                // is empty.
                atts.addAttribute(
                                  "http://www.w3.org/2001/XMLSchema-instance",
                                  "type",
                                  prefix(xsiPrefix, "type"),
                                  "CDATA",
                                  prefix(localPrefix, o.getType().getOriginalName()));

            }

            // Schema location hints come from client properties and are written with the xsi
            // prefix resolved by xsiPrefix, which falls back to "xsi".
            if (o.getClientProperty("noNamespaceSchemaLocation") != null) {
                atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation", prefix(xsiPrefix(o), "noNamespaceSchemaLocation"),
                                  "CDATA", (String) o.getClientProperty("noNamespaceSchemaLocation"));
            }

            if (o.getClientProperty("schemaLocation") != null) {
                atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", prefix(xsiPrefix(o), "schemaLocation"),
                                  "CDATA", (String) o.getClientProperty("schemaLocation"));
            }

            // Comments are written after startElement so they land inside the element rather than
            // before it.
            contentHandler.startElement(uri, localName, qName, atts);
            writeComments(o);
        }

        // Encode Character Data content (if present and allowed)
        if (o.isContentAllowed() &&
            o.getContent() != null) {
            // Simple content is written only when it differs from both the declared default and
            // fixed value; these checks ignore the two write flags.
            String value =
                            formatObjectAsXML(
                                              o.getType().getContentType(),
                                              o.getContent());
            if ((elementDecl.getDefaultValue() == null || !elementDecl.getDefaultValue().equals(value))
                && (elementDecl.getFixedValue() == null || !elementDecl.getFixedValue().equals(value))) {
                encodeCharacters(o, value);
            }
        }
        // Encode objects in order of decl
        int totalElementPos = 0;
        // totalElementPos counts every child written across all declarations, and doubles as the
        // index of the mixed content piece that precedes the next child.
        int eDeclCount = o.getElementDeclCount();
        for (int i = 0; i < eDeclCount; i++) {
            Element e = o.getElementDecl(i);
            String name = e.getName();
            int eCount = o.getElementCount(name);
            // Occurrences beyond getElementCount are taken from this iterator, so the inner loop
            // runs until both the indexed occurrences and the iterator are exhausted.
            Iterator it = locateIterator(e);

            for (int j = 0; j < eCount || it.hasNext(); j++) {
                // The per-occurrence declaration is used for simple values, while the outer
                // declaration e decides nillability.
                Element eLocal = o.getElementDecl(name, j);
                // Write mixed content prior to element
                if (o.isMixedContentAllowed() &&
                    totalElementPos < o.getMixedContentCount() &&
                    o.getMixedContent(totalElementPos) != null) {
                    encodeCharacters(o, o.getMixedContent(totalElementPos));
                }
                // For each occurrence of this element that is present
                Object element =
                                (j < eCount) ? o.getElement(
                                                            eLocal.getName(),
                                                            j) : it.next();
                // A null occurrence of a nillable element becomes an empty element with
                // xsi:nil="true"; a null of a non-nillable one is passed on to writeSimple.
                if (null == element &&
                    e.isNillable()) {

                    writeNill(o, e);
                } else {
                    if (element instanceof ComplexDataObject) {
                        writeComplex((ComplexDataObject) element);
                    } else {
                        // Write singly mixed simple element
                        writeSimple(element, eLocal, o);
                    }
                }
                // Counted even when writeSimple drops the value, so mixed content indices stay
                // aligned with element positions.
                totalElementPos++;
            }
            // In a sequence, a required nillable element with no occurrences is still emitted as
            // nil.
            if (0 == eCount && e.isNillable() && !e.isOptional() && ContentModelEnum.SEQUENCE == o.getType().getContentModel()) {
                writeNill(o, e);
                totalElementPos++;
            }
        }

        // For non-sequence models with nothing written, only the first required nillable
        // declaration gets a nil element, because of the break.
        if (0 == totalElementPos && ContentModelEnum.SEQUENCE != o.getType().getContentModel()) {
            for (int i = 0; i < eDeclCount; i++) {
                Element e = o.getElementDecl(i);
                if (e.isNillable() && !e.isOptional()) {
                    writeNill(o, e);
                    totalElementPos++;
                    break;
                }
            }
        }

        // Write any trailing mixed content
        if (o.isMixedContentAllowed()) {
            int contentCount = o.getMixedContentCount();
            // A single piece of mixed content with no children is treated as the element's text
            // and, like simple content, is dropped when it equals the default or fixed value.
            if (1 == contentCount && 0 == totalElementPos) {
                String value = o.getMixedContent(0);
                if ((elementDecl.getDefaultValue() == null || !elementDecl.getDefaultValue().equals(value))
                    && (elementDecl.getFixedValue() == null || !elementDecl.getFixedValue().equals(value))) {
                    encodeCharacters(o, value);
                }
            } else {
                // Otherwise the pieces not already written before a child are written after the
                // last child; for example, 3 pieces with 2 children writes piece 2 here.
                for (int i = totalElementPos; i < contentCount; i++) {
                    String mixedContent = o.getMixedContent(i);
                    if (mixedContent != null) {
                        encodeCharacters(o, mixedContent);
                    }
                }
            }
        }

        // Encoding has finished for this object, now close it
        if (isNotElementGroup) {
            // Closed with the same uri, localName and qName used at start; element groups never
            // opened a tag so they close none.
            contentHandler.endElement(uri, localName, qName);

            writeNamespaces(o, false);
        }
    }

    /**
     * Write a simple type value
     */
    private void writeSimple(Object obj, Element eLocal, ComplexDataObject parent)
        throws SAXException {
        // Default and fixed values are compared against this formatted string, so with a number
        // format set the comparison uses the overridden format.
        String elString = formatObjectAsXML(eLocal.getType(), obj);

        // first check to see if this is an optional element with a default,
        // if so don't write (Unless the writeOptionalDefaultValue flag is
        // set)
        boolean isDefaultValue = eLocal.getDefaultValue() != null &&
                                 eLocal.getDefaultValue().equals(elString);

        // Each check applies only to optional elements; a required element with its default or
        // fixed value is always written.
        if (!isWriteOptionalDefaultValues() && eLocal.isOptional() &&
            isDefaultValue) {
            return;
        }

        // next check for an optional fixed value, if we have one and don't
        // have
        // to override the values, then don't write it.
        boolean isFixedValue = eLocal.getFixedValue() != null &&
                               eLocal.getFixedValue().equals(elString);

        if (!isWriteOptionalFixedValues() && eLocal.isOptional() &&
            isFixedValue) {
            return;
        }

        atts.clear();
        String originalName = eLocal.getOriginalName();
        // The URI rule matches writeComplex: qualified form or a reference gives the target
        // namespace, otherwise no namespace.
        String uri = (FormEnum.QUALIFIED == eLocal.getForm(true)) || (null != eLocal.getRef()) ?
                        notNullString(eLocal.getModel().getTargetNamespace()) :
                        "";
        String qName =
                        prefix(
                               Utils.getPrefix(elString, eLocal, parent, uri, false),
                               originalName);
        // The parent's mappings are started around a namespaced child only when the parent's own
        // declaration is not qualified.
        if (!"".equals(uri)) {
            if (FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) {
                writeNamespaces(parent, true);
            }
        }

        contentHandler.startElement(uri, originalName, qName, atts);

        // A simple element gets no attributes, and its text follows the parent's CDATA client
        // property.
        encodeCharacters(parent, elString);
        contentHandler.endElement(uri, originalName, qName);
        if (!"".equals(uri)) {
            if (FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) {
                writeNamespaces(parent, false);
            }
        }

    }

    /**
     * Write empty node with nill flag
     */
    private void writeNill(ComplexDataObject parent, Element element)
        throws SAXException {
        String originalName = element.getOriginalName();
        // Same URI, qName and parent namespace handling as writeSimple, but the element always
        // carries xsi:nil="true" and no content.
        String uri = (FormEnum.QUALIFIED == element.getForm(true)) || (null != element.getRef()) ?
                        notNullString(element.getModel().getTargetNamespace()) :
                        "";
        String qName =
                        prefix(
                               Utils.getPrefix(null, element, parent, uri, false),
                               originalName);
        if (!"".equals(uri)) {
            if (FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) {
                writeNamespaces(parent, true);
            }
        }
        // The xsi prefix is resolved against the parent and its parent, one level above the
        // element being written.
        String xsiPrefix =
                        Utils.getPrefix(parent, element, parent.getParent(),
                                        "http://www.w3.org/2001/XMLSchema-instance", true);

        atts.clear();
        atts.addAttribute(
                          "http://www.w3.org/2001/XMLSchema-instance",
                          "nil",
                          prefix(xsiPrefix, "nil"),
                          "CDATA",
                          "true");
        contentHandler.startElement(uri, originalName, qName, atts);

        contentHandler.endElement(uri, originalName, qName);
        if (!"".equals(uri)) {
            if (FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) {
                writeNamespaces(parent, false);
            }
        }
    }

    /**
     * Write namespaces from supplied object
     */

    private void writeNamespaces(ComplexDataObject obj, boolean start)
        throws SAXException {
        // Handle namespaces
        int namespaceMappingCount = obj.getNamespaceMappingCount();
        for (int i = 0; i < namespaceMappingCount; i++) {
            NamespaceMapping nm = obj.getNamespaceMapping(i);
            // Don't map xml namespace
            if (!Utils.equals(nm.getPrefix(), "xml")) {
                if (start) {
                    contentHandler.startPrefixMapping(
                                                      notNullString(nm.getPrefix()),
                                                      nm.getUri());
                } else {
                    // A null prefix is passed as "", the SAX name for the default namespace, so
                    // start and end calls use the same prefix.
                    contentHandler.endPrefixMapping(notNullString(nm.getPrefix()));
                }
            }
        }
    }

    /**
     * Write comment nodes from supplied object
     */
    private void writeComments(ComplexDataObject obj)
        throws SAXException {
        // Without a lexical handler, comments are silently dropped.
        if (lexicalHandler == null) {
            return;
        } // No point in writing comments if no-one'll see 'em
        int commentCount = obj.getCommentCount();
        for (int i = 0; i < commentCount; i++) {
            String comment = obj.getComment(i);
            lexicalHandler.comment(
                                   comment.toCharArray(),
                                   0,
                                   comment.length());
        }
    }

    /**
     * Write processing instructions from supplied object
     */
    private void writeProcessingInstructions(ComplexDataObject obj)
        throws SAXException {

        // Instructions are emitted in the order the targets iterator returns them, one per target.
        for (Iterator it = obj.processingInstructionTargetsIterator(); it.hasNext();) {
            String target = (String) it.next();
            contentHandler.processingInstruction(
                                                 target,
                                                 obj.getProcessingInstruction(target));
        }
    }

    /**
     * Format a number in the appropriate way using optional overriding
     * formatter
     */
    private String formatObjectAsXML(DataType t, Object obj) {
        try {
            // The override is used only for number types that are not also character types; every
            // other value goes through LoaderUtils.
            return numberFormat != null &&
                    (t instanceof NumberDataType) &&
                    !(t instanceof CharDataType) ?
                    numberFormat.format(obj) :
                    LoaderUtils.formatObjectAsXML(t, obj);
        } catch (IllegalArgumentException e) {
            // A value the formatter rejects is written as the text [error] instead of aborting the
            // stream.
            return "[error]";
        }
    }

    /**
     * Write character data, splitting out embedded CDATA sections and
     * wrapping text with markup characters in CDATA
     */
    private void encodeCharacters(ComplexDataObject obj, String str)
        throws SAXException {
        // Empty text produces no characters event.
        if (Utils.empty(str)) {
            return;
        }

        // When the object's CDATA client property is Boolean.TRUE, the whole text goes in one
        // CDATA section, even if no lexical handler marks its bounds.
        if (Utils.equals(obj.getClientProperty("CDATA"), Boolean.TRUE)) {
            if (lexicalHandler != null) {
                lexicalHandler.startCDATA();
            }
            contentHandler.characters(str.toCharArray(), 0, str.length());
            if (lexicalHandler != null) {
                lexicalHandler.endCDATA();
            }
        } else {
            if (str.indexOf("<![CDATA[") != -1) {
                char[] cArr = str.toCharArray();
                // Embedded sections are split out; for "a<![CDATA[b]]>c" this emits "a" as text,
                // "b" inside CDATA (offset 10, length 1) and then "c" as text.
                int start = 0, cData = str.indexOf("<![CDATA[", start), end;

                while (cData != -1) {
                    if (cData - start > 0) {
                        contentHandler.characters(cArr, start, cData - start);
                    }

                    // An unterminated section runs to the end of the string.
                    end = str.indexOf("]]>", cData);
                    if (end == -1) {
                        end = str.length();
                    }
                    if (lexicalHandler != null) {
                        lexicalHandler.startCDATA();
                    }
                    contentHandler.characters(cArr, cData + "<![CDATA[".length(), end - (cData + "<![CDATA[".length()));
                    if (lexicalHandler != null) {
                        lexicalHandler.endCDATA();
                    }

                    start = end + "]]>".length();

                    // With no closing marker, start lands three past the length and the loop
                    // stops; with a marker at the very end, start equals the length and the next
                    // search finds nothing.
                    if (start > str.length()) {
                        break;
                    }

                    cData = str.indexOf("<![CDATA[", start);
                }


                if (start < str.length()) {
                    contentHandler.characters(cArr, start, cArr.length - start);
                }
            } else if (str.indexOf("&") == -1 && str.indexOf("<") == -1) {
                // Text without & or < is passed straight through as plain characters.
                contentHandler.characters(str.toCharArray(), 0, str.length());
            } else {
                // Text containing & or < is wrapped in CDATA when a lexical handler exists; the
                // characters are the same either way.
                if (lexicalHandler != null) {
                    lexicalHandler.startCDATA();
                }
                contentHandler.characters(str.toCharArray(), 0, str.length());
                if (lexicalHandler != null) {
                    lexicalHandler.endCDATA();
                }
            }
        }
    }

    private static String xsiPrefix(ComplexDataObject object) {
        String xsiPrefix = Utils.getXsiPrefix(object);
        // Falls back to "xsi" when no prefix is mapped for the instance namespace.
        return xsiPrefix.length() == 0 ?
                "xsi" :
                xsiPrefix;
    }

    private static String notNullString(String str) {
        return str == null ? "" : str;
    }

    private static String prefix(String str, String name) {
        // For example, prefix("ns1", "Trade") gives "ns1:Trade", while a null or empty prefix
        // gives "Trade".
        return str == null || str.length() == 0 ?
                    name :
                    str + ':' + name;
    }

    public Object clone() {
        // Copies configuration through the cloning constructor rather than Object.clone.
        return new SAXSink(this);
    }

    private String generateVariableName(ComplexDataObject object) {
        if (variableNames == null) {
            variableNames = new HashSet();
        }

        String typeTargetNamespace = object.getType().getModel().getTargetNamespace();

        if (typeTargetNamespace != null) {
            if (typeTargetNamespace.indexOf("www.") != -1) {
                typeTargetNamespace = typeTargetNamespace.substring(typeTargetNamespace.indexOf("www.") + 4);
                int dot = typeTargetNamespace.indexOf(".");
                typeTargetNamespace = dot != -1 ?
                            typeTargetNamespace.substring(0, dot) :
                            typeTargetNamespace;
            } else if (typeTargetNamespace.indexOf("http://") != -1) {
                typeTargetNamespace = typeTargetNamespace.substring(typeTargetNamespace.indexOf("http://") + 7);
                int dot = typeTargetNamespace.indexOf(".");
                typeTargetNamespace = dot != -1 ?
                            typeTargetNamespace.substring(0, dot) :
                            typeTargetNamespace;
            }
        }

        String suffix = "";
        int index = 1;

        // A suffix "_1", "_2", and so on is appended while the name is empty or already in
        // variableNames.
        while (variableNames.contains(typeTargetNamespace + suffix) ||
               (typeTargetNamespace + suffix).equals("")) {
            // Tries _1, _2 and so on until the name is non-empty and not in variableNames; for an
            // empty namespace the first candidate is "_1".
            suffix = "_" + index++;
        }
        return typeTargetNamespace + suffix;
    }

    private String assign(String str1, String str2) {
        // Builds name="value" text, as in xmlns:p="uri".
        return str1 + "=\"" + str2 + "\"";
    }

    /**
     * Joined with a prefix by prefix(), giving declarations such as xmlns:xsi.
     */
    private static final String XMLNS = "xmlns";
}

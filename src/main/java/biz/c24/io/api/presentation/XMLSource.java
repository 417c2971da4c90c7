package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Reads data objects from XML: a namespace-aware SAX parser drives the loader chain of
 * {@link ChainedLoader#buildChainForSAX}. Besides the data it reads what {@link SAXSink} writes:
 * comments, processing instructions, namespace mappings, the DOCTYPE and CDATA sections (as the
 * client properties "DOCTYPE.name", "DOCTYPE.publicId", "DOCTYPE.systemId" and "CDATA"). Failures
 * are collected and thrown at the end as one {@link ParserException}.
 */
public class XMLSource extends Source
{
    private boolean strictNamespaces;
    private boolean unknownComponentsAllowed;
    private boolean elementOrderValidationEnabled = true;
    private boolean skipWrongData;
    private boolean populateOptionalDefaultValues;
    private boolean populateOptionalFixedValues;

    /**
     * Creates a source with no input.
     */
    public XMLSource()
    {
    }

    /**
     * Copy constructor: takes over the settings, not the input.
     * @param clone the source to copy
     */
    public XMLSource(XMLSource clone)
    {
        setEncoding(clone.getEncoding());
        setParseListener(clone.getParseListener());
        strictNamespaces = clone.strictNamespaces;
        unknownComponentsAllowed = clone.unknownComponentsAllowed;
        elementOrderValidationEnabled = clone.elementOrderValidationEnabled;
        skipWrongData = clone.skipWrongData;
        populateOptionalDefaultValues = clone.populateOptionalDefaultValues;
        populateOptionalFixedValues = clone.populateOptionalFixedValues;
    }

    /** @param strictNamespaces true if a tag's namespace must be its declaration's (false by default) */
    public void setStrictNamespaces(boolean strictNamespaces)
    {
        this.strictNamespaces = strictNamespaces;
    }

    /**
     * @param unknownComponentsAllowed true to keep elements that match no declaration (under the
     *        parse listener's failed name), and elements that a wildcard takes, without a failure
     *        (false by default)
     */
    public void setUnknownComponentsAllowed(boolean unknownComponentsAllowed)
    {
        this.unknownComponentsAllowed = unknownComponentsAllowed;
    }

    /** @param elementOrderValidationEnabled true if the elements of a sequence must come in order (the default) */
    public void setElementOrderValidationEnabled(boolean elementOrderValidationEnabled)
    {
        this.elementOrderValidationEnabled = elementOrderValidationEnabled;
    }

    /** @param skipWrongData true to leave out elements that fail rather than keep them (false by default) */
    public void setSkipWrongData(boolean skipWrongData)
    {
        this.skipWrongData = skipWrongData;
    }

    /** @param populateOptionalDefaultValues true to fill in absent attributes and empty elements with their default values */
    public void setPopulateOptionalDefaultValues(boolean populateOptionalDefaultValues)
    {
        this.populateOptionalDefaultValues = populateOptionalDefaultValues;
    }

    /** @param populateOptionalFixedValues true to fill in absent attributes and empty elements with their fixed values */
    public void setPopulateOptionalFixedValues(boolean populateOptionalFixedValues)
    {
        this.populateOptionalFixedValues = populateOptionalFixedValues;
    }

    /**
     * Reads a document whose root is an element.
     * @param element the root element
     * @return its object; for a simple element, a document root holding the value
     * @throws IOException if the input cannot be read, or fails to parse or to match the element
     */
    public ComplexDataObject readObject(Element element) throws IOException
    {
        ComplexDataType type = new ComplexDataType();
        type.setName("document");
        type.addElementDecl(element);
        DocumentRoot document = new DocumentRoot(type);
        read(document, null, element.getName());
        Object root = document.getRootElement();
        if (!(root instanceof ComplexDataObject))
        {
            return document;
        }
        // What the document holds around the root goes to the root's object
        ComplexDataObject object = (ComplexDataObject) root;
        object.setParent(null);
        for (int i = 0; i < document.getCommentCount(); i++)
        {
            object.addComment(document.getComment(i));
        }
        for (Iterator it = document.processingInstructionTargetsIterator(); it.hasNext();)
        {
            String target = (String) it.next();
            object.setProcessingInstruction(target, document.getProcessingInstruction(target));
        }
        if (document.getClientProperty("DOCTYPE.name") != null)
        {
            object.putClientProperty("DOCTYPE.name", document.getClientProperty("DOCTYPE.name"));
            object.putClientProperty("DOCTYPE.publicId", document.getClientProperty("DOCTYPE.publicId"));
            object.putClientProperty("DOCTYPE.systemId", document.getClientProperty("DOCTYPE.systemId"));
        }
        return object;
    }

    /**
     * Reads a document into an object: a document root takes the root element among those its type
     * declares; any other object is filled from the root element, which must be its own element.
     * @param object the object to fill
     * @throws IOException if the input cannot be read, or fails to parse or to match the object
     */
    public void readObject(ComplexDataObject object) throws IOException
    {
        if (object instanceof DocumentRoot)
        {
            read(object, null, object.getName());
            return;
        }
        ComplexDataType type = new ComplexDataType();
        type.setName("document");
        type.addElementDecl(object.getDefiningElementDecl());
        ComplexDataObject parent = object.getParent();
        read(new DocumentRoot(type), object, object.getName());
        object.setParent(parent);
    }

    /**
     * Parses the input into a document object.
     * @param document the object taking the root element
     * @param preset the object to fill for the root element, or null to create it
     * @param name the name reported in failures
     */
    private void read(ComplexDataObject document, ComplexDataObject preset, String name) throws IOException
    {
        checkInit();
        ChainedLoader chain = ChainedLoader.buildChainForSAX(strictNamespaces, unknownComponentsAllowed,
            getParseListener(), elementOrderValidationEnabled, skipWrongData, populateOptionalDefaultValues,
            populateOptionalFixedValues);
        DefaultContext context = new DefaultContext(document, preset);
        DefaultContext previous = DefaultContext.getContext();
        DefaultContext.setContext(context);
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            Handler handler = new Handler(chain, context, preset != null ? preset : document);
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            // A DOCTYPE is kept, not followed
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Bytes go to the parser, which reads their encoding declaration, unless an encoding is set
            reader.parse(getInputStream() != null && getEncoding() == null ? new InputSource(getInputStream())
                : new InputSource(reader()));
        }
        catch (SAXException e)
        {
            throw new ParserException(e, name);
        }
        catch (ParserConfigurationException e)
        {
            throw new ParserException(e, name);
        }
        finally
        {
            DefaultContext.setContext(previous);
        }
        ParserError[] errors = context.removeFailures(0);
        if (errors.length > 0)
        {
            throw new ParserException(ValidationResultEnum.FAILED, name, errors);
        }
    }

    /** @return a copy of this source's settings */
    public Object clone()
    {
        return new XMLSource(this);
    }

    /**
     * Passes the parser's events to the chain, and keeps what the chain does not read: comments
     * and processing instructions (those between tags go to the object of the next complex tag,
     * else to the object holding them), the DOCTYPE, CDATA sections and the namespaces in scope.
     */
    private static class Handler extends DefaultHandler2
    {
        private final ChainedLoader chain;
        private final DefaultContext context;
        private final ComplexDataObject document;
        private final NamespaceSupport namespaces;
        private final List instructions = new ArrayList();
        private boolean namespacesPushed;
        private boolean inDTD;
        private StringBuffer cdata;
        private int depth;

        Handler(ChainedLoader chain, DefaultContext context, ComplexDataObject document)
        {
            this.chain = chain;
            this.context = context;
            this.document = document;
            namespaces = context.getNamespaces();
        }

        public void setDocumentLocator(Locator locator)
        {
            context.setLocator(locator);
        }

        public void startDTD(String name, String publicId, String systemId)
        {
            inDTD = true;
            document.putClientProperty("DOCTYPE.name", name);
            document.putClientProperty("DOCTYPE.publicId", publicId);
            document.putClientProperty("DOCTYPE.systemId", systemId);
        }

        public void endDTD()
        {
            inDTD = false;
        }

        public void comment(char[] ch, int start, int length)
        {
            if (!inDTD)
            {
                (depth == 0 ? document : context.getTarget()).addComment(new String(ch, start, length));
            }
        }

        public void processingInstruction(String target, String data)
        {
            if (depth == 0)
            {
                document.setProcessingInstruction(target, data);
            }
            else
            {
                instructions.add(target);
                instructions.add(data);
            }
        }

        /** Gives the pending processing instructions to the current target. */
        private void instructions()
        {
            ComplexDataObject target = context.getTarget();
            for (int i = 0; i < instructions.size(); i += 2)
            {
                target.setProcessingInstruction((String) instructions.get(i), (String) instructions.get(i + 1));
            }
            instructions.clear();
        }

        public void startPrefixMapping(String prefix, String uri)
        {
            if (!namespacesPushed)
            {
                namespaces.pushContext();
                namespacesPushed = true;
            }
            namespaces.declarePrefix(prefix, uri);
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
        {
            if (!namespacesPushed)
            {
                namespaces.pushContext();
            }
            namespacesPushed = false;
            depth++;
            chain.onStartElement(new TagName(localName, uri, atts));
            instructions();
        }

        public void characters(char[] ch, int start, int length)
        {
            if (cdata != null)
            {
                cdata.append(ch, start, length);
            }
            chain.receive(ch, start, length);
        }

        public void startCDATA()
        {
            cdata = new StringBuffer();
        }

        /**
         * SAXSink writes text with markup characters as CDATA anyway; other text only for the
         * "CDATA" client property of the object holding it.
         */
        public void endCDATA()
        {
            if (cdata.indexOf("<") < 0 && cdata.indexOf("&") < 0)
            {
                context.getTarget().putClientProperty("CDATA", Boolean.TRUE);
            }
            cdata = null;
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            instructions();
            chain.onEndElement(new TagName(localName, uri));
            depth--;
            namespaces.popContext();
        }
    }
}

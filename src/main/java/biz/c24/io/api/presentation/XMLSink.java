package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.NamespaceSupport;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Writes data objects as XML text: the SAX events of {@link SAXSink} go to the JDK's serialiser,
 * which also takes the CDATA sections, comments and DOCTYPE. Prefixes that the object's namespace
 * mappings leave undeclared (a qualified element's namespace, xsi) are declared on the element
 * that uses them. The XML declaration is written only when an encoding other than the default
 * UTF-8 is set, and names that encoding.
 */
public class XMLSink extends SAXSink
{
    /**
     * The JDK's own transformer factory, named because the lookup would find Saxon on the class
     * path, whose serialiser drops the CDATA events.
     */
    private static final String JDK_FACTORY =
        "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";

    /**
     * Creates a sink with no output.
     */
    public XMLSink()
    {
    }

    /**
     * Copy constructor: takes over the settings, not the output.
     * @param clone the sink to copy
     */
    public XMLSink(XMLSink clone)
    {
        super(clone);
        setEncoding(clone.getEncoding());
    }

    /**
     * Writes an object as an XML document.
     * @param obj the object; null writes nothing
     * @throws IOException if no output is set or it cannot be written
     */
    public void writeObject(ComplexDataObject obj) throws IOException
    {
        checkInit();
        Writer w = writer();
        TransformerHandler handler;
        try
        {
            handler = ((SAXTransformerFactory) TransformerFactory.newInstance(JDK_FACTORY, null))
                .newTransformerHandler();
        }
        catch (TransformerConfigurationException e)
        {
            throw new IOException(e.getMessage());
        }
        if (getEncoding() == null)
        {
            handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        else
        {
            handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, getEncoding());
        }
        handler.setResult(new StreamResult(w));
        setContentHandler(new NamespaceDeclarer(handler));
        setLexicalHandler(handler);
        try
        {
            super.writeObject(obj);
        }
        finally
        {
            setContentHandler(null);
            setLexicalHandler(null);
            w.flush();
        }
    }

    /**
     * Passes SAX events on, declaring before each element the prefixes of its name and its
     * prefixed attributes that are not mapped to their namespaces, and ending them after it.
     */
    private static class NamespaceDeclarer extends XMLFilterImpl
    {
        private final NamespaceSupport namespaces = new NamespaceSupport();
        private final LinkedList declared = new LinkedList();
        private boolean contextPushed;

        NamespaceDeclarer(ContentHandler handler)
        {
            setContentHandler(handler);
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException
        {
            if (!contextPushed)
            {
                namespaces.pushContext();
                contextPushed = true;
            }
            namespaces.declarePrefix(prefix, uri);
            super.startPrefixMapping(prefix, uri);
        }

        public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
        {
            if (!contextPushed)
            {
                namespaces.pushContext();
            }
            contextPushed = false;
            List prefixes = new ArrayList(0);
            declare(prefixes, qName, uri, true);
            for (int i = 0; i < atts.getLength(); i++)
            {
                declare(prefixes, atts.getQName(i), atts.getURI(i), false);
            }
            declared.addFirst(prefixes);
            super.startElement(uri, localName, qName, atts);
        }

        private void declare(List prefixes, String qName, String uri, boolean element) throws SAXException
        {
            int colon = qName.indexOf(':');
            if (colon < 0 && !element)
            {
                return;
            }
            String prefix = colon < 0 ? "" : qName.substring(0, colon);
            String mapped = namespaces.getURI(prefix);
            if (!uri.equals(mapped == null ? "" : mapped))
            {
                namespaces.declarePrefix(prefix, uri);
                prefixes.add(prefix);
                super.startPrefixMapping(prefix, uri);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);
            List prefixes = (List) declared.removeFirst();
            for (int i = 0; i < prefixes.size(); i++)
            {
                super.endPrefixMapping((String) prefixes.get(i));
            }
            namespaces.popContext();
        }
    }

    /** @return a copy of this sink's settings */
    public Object clone()
    {
        return new XMLSink(this);
    }
}

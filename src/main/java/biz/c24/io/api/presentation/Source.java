package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.net.URI;

/**
 * Reads data objects from a stream or reader in some format. Every way of setting the input goes
 * through the two-argument setInputStream and setReader, which subclasses override.
 */
public abstract class Source implements Serializable, Cloneable
{
    private transient InputStream inputStream;
    private transient Reader reader;
    private transient URI systemId;
    private String encoding;
    private ParseListener parseListener;

    /**
     * Creates a source with no input.
     */
    public Source()
    {
    }

    /**
     * @param stream the input
     */
    public Source(InputStream stream)
    {
        setInputStream(stream);
    }

    /**
     * @param reader the input
     */
    public Source(Reader reader)
    {
        setReader(reader);
    }

    /** @param stream the input */
    public void setInputStream(InputStream stream)
    {
        setInputStream(stream, null);
    }

    /**
     * @param stream the input
     * @param systemId the identifier of the input, or null
     */
    public void setInputStream(InputStream stream, URI systemId)
    {
        this.inputStream = stream;
        this.reader = null;
        this.systemId = systemId;
    }

    /** @param reader the input */
    public void setReader(Reader reader)
    {
        setReader(reader, null);
    }

    /**
     * @param reader the input
     * @param systemId the identifier of the input, or null
     */
    public void setReader(Reader reader, URI systemId)
    {
        this.reader = reader;
        this.inputStream = null;
        this.systemId = systemId;
    }

    /** @return the input stream set, or null */
    public InputStream getInputStream()
    {
        return inputStream;
    }

    /** @return the identifier of the input, or null */
    public URI getSystemId()
    {
        return systemId;
    }

    /** @return the character encoding of the stream, or null for UTF-8 */
    public String getEncoding()
    {
        return encoding;
    }

    /** @param encoding the character encoding of the stream */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /** @return the parse listener, or null */
    public ParseListener getParseListener()
    {
        return parseListener;
    }

    /** @param parseListener the parse listener */
    public void setParseListener(ParseListener parseListener)
    {
        this.parseListener = parseListener;
    }

    /**
     * @return the reader set, or one made once from the stream with the encoding (UTF-8 if none)
     * @throws IOException if the encoding is not supported
     */
    protected Reader reader() throws IOException
    {
        if (reader == null && inputStream != null)
        {
            reader = new InputStreamReader(inputStream, encoding == null ? "UTF-8" : encoding);
        }
        return reader;
    }

    /**
     * @throws IOException if no input is set
     */
    protected void checkInit() throws IOException
    {
        if (inputStream == null && reader == null)
        {
            throw new IOException("No input stream or reader has been set on " + getClass().getName());
        }
    }

    /**
     * Reads an object of an element.
     * @param element the element
     * @return the object read
     * @throws IOException if the input cannot be read or parsed
     */
    public abstract ComplexDataObject readObject(Element element) throws IOException;

    /**
     * Reads the input into an existing object.
     * @param object the object to fill
     * @throws IOException if the input cannot be read or parsed
     */
    public abstract void readObject(ComplexDataObject object) throws IOException;

    /** @return a copy of this source's settings */
    public abstract Object clone();
}

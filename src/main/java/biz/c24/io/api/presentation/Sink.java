package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;

/**
 * Writes data objects to a stream or writer in some format. Every way of setting the output goes
 * through setOutputStream and setWriter, which subclasses override.
 */
public abstract class Sink implements Serializable, Cloneable
{
    private transient OutputStream outputStream;
    private transient Writer writer;
    private transient Writer streamWriter;
    private String encoding;

    /**
     * Creates a sink with no output.
     */
    public Sink()
    {
    }

    /**
     * @param stream the output
     */
    public Sink(OutputStream stream)
    {
        setOutputStream(stream);
    }

    /**
     * @param writer the output
     */
    public Sink(Writer writer)
    {
        setWriter(writer);
    }

    /** @param stream the output */
    public void setOutputStream(OutputStream stream)
    {
        this.outputStream = stream;
        this.writer = null;
        this.streamWriter = null;
    }

    /** @param writer the output */
    public void setWriter(Writer writer)
    {
        this.writer = writer;
        this.outputStream = null;
        this.streamWriter = null;
    }

    /** @return the output stream set, or null */
    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    /** @return the writer set, or null */
    public Writer getWriter()
    {
        return writer;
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
        this.streamWriter = null;
    }

    /**
     * @return the writer set, or one made once over the stream with the encoding (UTF-8 if none),
     *         or null if there is no output
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    protected Writer writer() throws UnsupportedEncodingException
    {
        if (writer != null)
        {
            return writer;
        }
        if (streamWriter == null && outputStream != null)
        {
            streamWriter = new OutputStreamWriter(outputStream, encoding == null ? "UTF-8" : encoding);
        }
        return streamWriter;
    }

    /**
     * @throws IOException if no output is set
     */
    protected void checkInit() throws IOException
    {
        if (outputStream == null && writer == null)
        {
            throw new IOException("No output stream or writer has been set on " + getClass().getName());
        }
    }

    /**
     * The occurrences of an element to write after those the object holds. The base sink has none.
     * @param element the element
     * @return the further occurrences, never null
     */
    protected Iterator locateIterator(Element element)
    {
        return Collections.emptyList().iterator();
    }

    /**
     * Writes an object.
     * @param object the object
     * @throws IOException if it cannot be written
     */
    public abstract void writeObject(ComplexDataObject object) throws IOException;

    /** @return a copy of this sink's settings */
    public abstract Object clone();
}

package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.stream.BorderedCharDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

/**
 * Reads a stream of Swift data 
 */
public class SwiftSource extends Source
{
    private boolean endOfDataRequired = true;
    private int lookAhead = 16384;
    private int lookBehind = 16384;    
    private BorderedCharDataReader buffer = new BorderedCharDataReader();
    private Source delegateSource;
        
    /**
     * No argument constructor
     */
    public SwiftSource()
    {
        super();
    }
    
    /**
     * Copy Constructor
     * 
     * @param clone the source to copy
     */
    public SwiftSource(SwiftSource clone)
    {
        this.endOfDataRequired = clone.endOfDataRequired;
    }
    /**
     * Construct a source to read from the given reader
     * 
     * @param reader to read from
     */
    public SwiftSource(Reader reader)
    {
        this();
        setReader(reader);
    }

    /**
     * Construct a source to read from the given inputstream
     * 
     * @param stream to read from
     */
    public SwiftSource(InputStream stream)
    {
        this();
        setInputStream(stream);
    }    
    /**
     * Check if there is any data available to be read from the source
     * 
     * @return true if there is data available to be processed
     */
    public boolean ready ()
    {
        // This is true only while the buffer reports unread characters.
        return 0 < buffer.available( );
    }
    
    /**
     * Returns the look ahead size
     * 
     * @return the look ahead size
     */
    public int getLookAhead()
    {
        return lookAhead;
    }

    /**
     * The look-ahead and look-behind sizes reach the buffer only when a reader or stream is set,
     * so they must be changed before that call.
     */
    public void setLookAhead(int lookAhead)
    {
        this.lookAhead = lookAhead;
    }

    public int getLookBehind()
    {
        return lookBehind;
    }

    public void setLookBehind(int lookBehind)
    {
        this.lookBehind = lookBehind;
    }
    
    /**
     * Whether the end of the data must be reached once the message has been
     * parsed. This option is true by default.
     */
    public boolean isEndOfDataRequired()
    {
        return endOfDataRequired;
    }
    
    /**
     * See documentation for isEndOfDataRequired().
     * 
     * @param endOfDataRequired
     */
    public void setEndOfDataRequired(boolean endOfDataRequired)
    {
        this.endOfDataRequired = endOfDataRequired;
    }    
    
    /**
     * Set the reader to read from
     * 
     * @param reader - reader to read from
     * @param id - system id for this reader
     */
    public void setReader(Reader reader, URI id)
    {
        super.setReader(reader, id);
        buffer.setLookAhead(lookAhead);
        buffer.setLookBehind(lookBehind);
        try 
        {
            // A failure to fill the buffer is reported as IllegalArgumentException, since setters
            // cannot throw IOException.
            buffer.initialize( reader );
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException( Utils.getMessage(e) );
        }
    }
    
    /**
     * Set the inputstream to read from
     * 
     * @param stream - stream to read from
     * @param id - system id for this reader
     */
    public void setInputStream(InputStream stream, URI id)
    {
        super.setInputStream(stream, id);
        buffer.setLookAhead(lookAhead);
        buffer.setLookBehind(lookBehind);
        try 
        {
            buffer.initialize( reader() );
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException( Utils.getMessage(e) );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public ComplexDataObject readObject(Element element) throws IOException
    {
        // A null element raises ParserException instead of producing an object.
        if(null == element)
            throw new ParserException( "An element must be supplied for parsing", "" );
        
        final ComplexDataObject object = (ComplexDataObject)element.createObject();
        readObject( object );
        return object;
    }

    /**
     * {@inheritDoc}
     */
    public void readObject(ComplexDataObject object) throws IOException
    {
        // The delegate is chosen on the first read and reused for every later read on this source,
        // whatever model those later objects use.
        if (delegateSource == null)
        {
            // Models whose target namespace starts with this prefix go to NonSdkSwiftSource, and
            // all others, also those without a namespace, go to SdkSwiftSource.
            if (String.valueOf(object.getModel().getTargetNamespace()).startsWith("http://www.c24.biz/IO/"))
            {
                delegateSource = new NonSdkSwiftSource(this);
            }
            else
            {
                delegateSource = new SdkSwiftSource(this);
            }
        }
        delegateSource.readObject(object);
    }
    
    /** 
     * Creates a copy of this source
     * 
     * @return new source as a copy of this source
     */
    public Object clone()
    {
        return new SwiftSource (this);
    }

    public InputStream getMarkableInputStream()
    {
        return buffer.getDataStream();
    }
    
    public BorderedCharDataReader getBuffer()
    {
        return buffer;
    }
}

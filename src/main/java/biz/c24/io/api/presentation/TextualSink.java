package biz.c24.io.api.presentation;

import biz.c24.io.api.data.AlignToBorder;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;

/**
 * Sink that writes the data object to the data stream as text, using the
 * initiators, delimiters and terminators of its types
 *
 */
public class TextualSink extends Sink
{
    /** The number of characters written to the current output (used for alignment to border) */
    private int count;

    /**
     * No argument constructor
     */
    public TextualSink()
    {
        super();
    }

    /**
     * Copy Constructor
     * 
     * @param clone the sink to copy
     */
    public TextualSink(TextualSink clone)
    {
    }


    /**
     * Construct a sink to write to the given stream
     * 
     * @param stream to write to
     */
    public TextualSink(OutputStream stream)
    {
        super(stream);
    }
    
    /**
     * Construct a sink to write to the given stream
     * 
     * @param writer to write to
     */
    public TextualSink(Writer writer)
    {
        super(writer);
    }
    
    /**
     * Sets the output stream and starts the character count again
     */
    public void setOutputStream(OutputStream stream)
    {
        super.setOutputStream(stream);
        count = 0;
    }

    /**
     * Sets the writer and starts the character count again
     */
    public void setWriter(Writer writer)
    {
        super.setWriter(writer);
        count = 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeObject(ComplexDataObject obj) throws IOException
    {
        // Initialisation is checked before a null object is ignored.
        checkInit();
        
        if(null == obj)
            return;
        
        Writer w = writer();
        try
        {        
            //if the object is a documentRoot, we need to extract the root element
            if(obj instanceof DocumentRoot)
            {
                Object root = ((DocumentRoot)obj).getRootElement();
                if(!(root instanceof ComplexDataObject))
                {
                    Element e = ((DocumentRoot)obj).getRootElementDecl();
                    // A simple root is written with its type's initiator and terminator but never
                    // a field wrapper, because no complex type is passed.
                    if(null != e)
                      write(null, (SimpleDataType)e.getType(), e.formatObject(root));
                    
                    return;
                }
                else
                {
                    obj = (ComplexDataObject)root;
                }
            }
            
            boolean first = true; // is this the first field in the object
            final ComplexDataType type = obj.getType();
            
            // Only the first initiator, delimiter and terminator of each type are ever written.
            if(type.getInitiator() != null)
                w.write(type.getInitiator()[0]);
            
            for(int i = 0, aDeclCount = obj.getAttrDeclCount(); i<aDeclCount; i++)
            {
                final Attribute a = obj.getAttrDecl( i );
                if(obj.isAttrPresent(a.getName()))
                {
                    final Object aObj = obj.getAttr( a.getName() );
                    if(type.getDelimiter() != null)
                    {
                        // The first field gets a delimiter only in PREFIX mode; every later field
                        // is always preceded by one.
                        if(first)
                        {
                            if(type.getDelimiterLocation() == DelimiterLocationEnum.PREFIX)
                                w.write(type.getDelimiter()[0]);
                        }
                        else
                        {
                            w.write(type.getDelimiter()[0]);
                        }
                    }
                    
                    write(type, a.getSimpleType(), a.formatObject(aObj));
                    first = false;
                }
                else if(type.getDelimiter() != null && type.isDelimiterPlaceholder())
                    w.write(type.getDelimiter()[0]);
            }
    
            for(int i = 0, eDeclCount = obj.getElementDeclCount(); i<eDeclCount; i++)
            {
                final Element e = obj.getElementDecl( i );
                final int eCount = obj.getElementCount(e.getName());
                
                Iterator it = locateIterator(e);
                for(int j=0; j<eCount || it.hasNext(); j++)
                {
                    final Object eObj = j < eCount ? obj.getElement( e.getName(), j ) : it.next();
                    if(type.getDelimiter() != null)
                    {
                        if(first)
                        {
                            if(type.getDelimiterLocation() == DelimiterLocationEnum.PREFIX)
                                w.write(type.getDelimiter()[0]);
                        }
                        else
                        {
                            w.write(type.getDelimiter()[0]);
                        }
                    }
                    if(eObj instanceof ComplexDataObject)
                        writeObject( (ComplexDataObject)eObj );
                    else
                        write(type, 
                              (SimpleDataType)e.getType(), 
                              e.formatObject(eObj));
                    first = false;
                }
                
                // Placeholders are written only when no occurrence exists. Minimum cardinality 3
                // gives three delimiters; 0 still gives one.
                if(type.getDelimiter() != null && type.isDelimiterPlaceholder() &&
                   eCount == 0)
                {
                    int placeholders = Math.max(1, e.getMinCardinality()-eCount);
                    for(int j=0; j<placeholders; j++)
                        w.write(type.getDelimiter()[0]);
                }
            }
    
            if(type.getDelimiter() != null && type.getDelimiterLocation() == DelimiterLocationEnum.POSTFIX)
                w.write(type.getDelimiter()[0]);
    
            if(type.getTerminator() != null)
                w.write(type.getTerminator()[0]);
            
            AlignToBorder atb = type.getAlignToBorder();
            if(null != atb)
            {
                // This pads to the next multiple of the border. With count 10 and border 8, 6
                // characters are written; with count 16, none are. The count covers
                // everything written to the current output since it was set.
                for(int amount = (atb.getBorder() - count % atb.getBorder()) % atb.getBorder(); amount-- > 0;)
                {
                    w.write(atb.getCharacter());
                }                
            }
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        finally
        {
            if(null != w)
                w.flush();
        }
    }   

    /**
     * Get a writer to write the binary data supplied to the sink
     * 
     * @return a Writer that can be used to write to the data stream
     * @throws UnsupportedEncodingException if a suitable writer cannot be 
     *  supplied for the required character encoding (if supplied)
     */
    protected Writer writer () throws UnsupportedEncodingException
    {
        Writer result = super.writer();
        // An existing counting wrapper is reused so characters are not counted twice.
        if(result.getClass() == CountingWriter.class)
            return result;
        else 
            return new CountingWriter(result);    
    }
    
    private class CountingWriter 
        extends FilterWriter
    {
        public CountingWriter(Writer writer)
        {
            super(writer);
        }

        /**
         * FilterWriter forwards each overload straight to the wrapped writer, so every character
         * is counted exactly once.
         */
        public void write( char[] cbuf, int off, int len ) throws IOException
        {
            super.write( cbuf, off, len );
            count += len;
        }

        public void write( int c ) throws IOException
        {
            super.write( c );
            count++;
        }

        public void write( String str, int off, int len ) throws IOException
        {
            super.write( str, off, len );
            count += len;
        }
    }
    
    /**
     * Writes the string representation of the value given to
     * the underlying destination
     * 
     * @param dt the data type of the object being writen
     * @param st the simple type of the object being written
     * @param str the string representation of the object being written
     * 
     * @throws IOException if an error occurs
     */
    private void write(ComplexDataType dt, SimpleDataType st, String str) throws IOException
    {
        String fieldWrapper = "";

        if(dt != null && dt.getDelimiter() != null && dt.getDelimiterFieldWrapper() != null)
        {
            // The value is wrapped if it contains any of the type's delimiters: with delimiter ","
            // and wrapper "\"", "a,b" becomes "\"a,b\"". The search stops at the first match.
            for(int i=0; i < dt.getDelimiter().length && fieldWrapper.length() == 0; i++)
            {
                if(str.indexOf(dt.getDelimiter()[i]) != -1)
                {
                    fieldWrapper = dt.getDelimiterFieldWrapper()[0];
                }
            }    
        }          
        
        // The initiator goes outside the wrapper, and the terminator follows the closing wrapper.
        if(st != null && st.getInitiator() != null){
            writer().write(st.getInitiator()[0]);
        } 
        writer().write(fieldWrapper);
        writer().write(str);
        writer().write(fieldWrapper);
        if(st != null && st.getTerminator() != null)
            writer().write(st.getTerminator()[0]);
    }
    
    /**
     * Create a copy of this object
     * 
     * @return a copy of this TextualSink
     */
    public Object clone()
    {
        return new TextualSink(this);
    }
}

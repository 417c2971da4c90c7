package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.AppInfo;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Implementation of Sink for Swift MT messages
 * 
 */
public class SwiftSink extends Sink 
{
    /** The open block token (standard) */
    private static final String BLOCK_START = "{";

    /** The close block token (standard) */
    private static final String BLOCK_END = "}";

    /**
     * The length of the Annotation for the Separator Prefix appinfo ie
     * Annotation Documentation="L1Qualifier" SourceElement="Separator"
     * Separator prefix value=":" <br>17 =
     * "SepPrefix value=".length() ie 16 + the opening quote
     */
    private static final int SEP_PREFIX_LENGTH = 17;

    /**
     * The length of the Annotation for the Separator Suffix appinfo ie
     * Annotation Documentation="L1Qualifier" SourceElement="Separator"
     * Separator suffix value="}" <br>17 =
     * "SepSuffix value=".length() ie 16 + the opening quote
     */
    private static final int SEP_SUFFIX_LENGTH = 17;

    /**
     * The length of the Annotation for the Separator appinfo ie
     * Annotation Documentation="Element Separator"
     * SourceElement="SeparatorElement" Separator value="\n" <br>17 =
     * "Separator value=".length() ie 16 + the opening quote
     */
    private static final int SEPARATOR_LENGTH = 17;
    /**
     * The length of the Annotation for the Tag appinfo ie
     * Annotation Documentation="Element Tag" SourceElement="Tag" Tag value=":61:"
     * NoTag value="false" Uri value=""
     * 
     * 11 = "Tag value=".length() ie 10 + the opening quote
     * 
     */
    private static final int TAG_LENGTH = 11;

    /**The standard line separator for a MT Message*/
    private static final String NEW_LINE = "\r\n";
    
    /** The message content being written */
    private StringBuilder messageBuffer;

    /**The prefix of the element to be written */
    private String sepPrefix;

    /**The suffix of the element to be written */
    private String sepSuffix;

    /**The separator before the element to be written */
    private String separator;
    
    /**True if the annotation being processed marks a qualifier; the name of <br>
     * the object being written is then written between the prefix and suffix*/
    private boolean hasQualifier;
    
    /**The current block id being written eg 1,2,3,4,5 -1 is an invalid block */
    private int currentBlock;
    
    /** True for the context of a Service or System message */
    private boolean isBlockFourServiceMessage;
    
    /**
     * The current number of characters that have been written
     */
    private int count;
    
    /**
     * No argument constructor
     */
    public SwiftSink()
    {
    }

    /**
     * Copy Constructor
     * 
     * @param clone the sink to copy
     */
    public SwiftSink(SwiftSink clone)
    {
    }

    /**
     * Construct a sink to write to the given stream
     * 
     * @param stream to write to
     */
    public SwiftSink(OutputStream stream)
    {
        super(stream);
    }

    /**
     * Construct a sink to write to the given stream
     * 
     * @param writer to write to
     */
    public SwiftSink(Writer writer)
    {
        super(writer);
    }
    /**
     * Resets the global variables used to maintain the state between
     * methods
     */
    private void initialise()
    {
        messageBuffer = new StringBuilder();
        sepPrefix = "";
        sepSuffix = "";
        separator = "";
        hasQualifier = false;
        currentBlock = -1;
        isBlockFourServiceMessage = false;
    }
    
    /**
     * {@inheritDoc}
     */
    public void writeObject(ComplexDataObject obj) throws IOException
    {
        // State is reset only here; nested objects go straight to writeObjectAux, so the buffer,
        // block number and service-message flag carry across the whole message.
        initialise();
        writeObjectAux(obj);
        writer().flush();
    }
    
    /**
     * Does the actual work of writing the Swift message
     */
    public void writeObjectAux(ComplexDataObject obj) throws IOException
    {
        checkInit();
        String prefix = "";
        String suffix = "";
        String fieldSeparator = "";
        String closeBlock = "";
        Annotation[] annotation;
        DataType type;
        try
        {
            // A document root is unwrapped to its root element. A simple root is written as a bare
            // value, and nothing is written if it has no declaration.
            if (obj instanceof DocumentRoot)
            {
                Object root = ((DocumentRoot)obj).getRootElement();
                if (!(root instanceof ComplexDataObject))
                {
                    Element e = ((DocumentRoot)obj).getRootElementDecl();
                    if (null != e)
                    {
                        writeMessageFieldValue(e.formatObject(root));
                    }
                    return;
                }
                obj = (ComplexDataObject)root;
            }

        //loop through the root objects
        int eCount = obj.getElementDeclCount();
        for (int j = 0; j < eCount; j++)
        {
            Element elem = obj.getElementDecl(j);
            //handle multiples of the same root element by looping through these
            //objects one at a time
            int eCountElem = obj.getElementCount(elem.getName());      
            for (int i = 0; i < eCountElem; i++)
            {                     
            // This is called for every occurrence. The returned text closes the block or sub-block
            // and is written after the occurrence.
            closeBlock = writeBlockBrackets(elem.getName(), eCountElem);
            Object eObj = obj.getElement(elem.getName(), i);
            type = null;
            if (eObj instanceof ComplexDataObject)
            {
                type = ((ComplexDataObject)eObj).getType();
            }                    
            // This takes the separator left by earlier elements. It is written after this element,
            // not the one this element's own annotations may set.
            fieldSeparator = getSeparator();
            setSeparator("");
            annotation = getAnnotationFromElementOrDataType(elem, type);
            writeAnnotations(annotation, obj);

            prefix = getPrefix();
            suffix = getSuffix();
            write(prefix);

            if (eObj instanceof ComplexDataObject)
            {
                writeObjectAux((ComplexDataObject)eObj);
            }
            else
            {
                writeMessageFieldValue(elem.formatObject(eObj));
            }
            write(suffix);            
            // A CRLF separator overrides whatever this element's annotations set, so it stays in
            // force for the following siblings.
            if (fieldSeparator.equals(NEW_LINE))
            {
                setSeparator(fieldSeparator);
            }
            // No separator is written when the output already ends a line or has just opened a
            // brace, inside blocks 3 and 5, or in a block 4 service message.
            if (!getNewLineLast().equals("") && !isBlockFourServiceMessage)
            {
                write(fieldSeparator);
            }
            write(closeBlock);
        }
        }
        }
        catch(RuntimeException e)
        {
            throw new IOException(e);
        }
    }
    /**
     * Writes out the block brackets
     * @param s the name of the object being written that determines the block
     * @param count the count of the number of elements found each with the 
     * expectation that more than one will be found for x occurs there is only one block written 
     * out at present
     * @return the closing block
     * @throws IOException
     */
    private String writeBlockBrackets(String s, int count) throws IOException
    {
        // A block is opened only if its marker, such as "{1", is not yet in the buffer, so later
        // occurrences of the same block write no second brace. Block 4's marker keeps its colon,
        // as block 3 tags such as "{433:" also start with "{4".
        if (s.equals("Block1") && messageBuffer.indexOf("{1") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 1;
            return BLOCK_END;
        }
        else if (s.equals("Block2") && messageBuffer.indexOf("{2") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 2;
            return BLOCK_END;
        }
        else if (s.equals("Block3") && messageBuffer.indexOf("{3") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 3;
            return BLOCK_END;
        }
        else if (s.equals("Block4") && messageBuffer.indexOf("{4:") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 4;
            // Block 4 closes with "-}"; write() rewrites this for service messages.
            return "-" + BLOCK_END;
        }
        else if (s.equals("Block5") && messageBuffer.indexOf("{5") == -1 && count > 0)
        {
            write(BLOCK_START);
            currentBlock = 5;
            return BLOCK_END;
        }
        else if (currentBlock == 3 || currentBlock == 5)
        {
            return BLOCK_END;
        }
        return "";
    }
    /**
     * Writes out the value of the messageField object to the Sink
     * @param eObj this object contains the messagefield value
     * @throws IOException
     */
    private void writeMessageFieldValue(Object eObj) throws IOException
    {
        write(getNewLineField()+eObj.toString());
    }
    /**
     * Returns a new line field separator in the context of a Block 4
     * service message, unless the last character written is a colon.
     * @return a new line field separator or empty string
     */
    private String getNewLineField()
    {
        if (!isBlockFourServiceMessage)
        {
            return "";
        }
        else
        {
            // This reads the last character, so the buffer must not be empty when a value is
            // written in service-message mode.
            return messageBuffer.charAt(messageBuffer.length()-1) == ':'?"":NEW_LINE;
        }
    }
    /**
     * Writes out the annotations implicit in the values for the current 
     * element being written
     * @throws IOException
     */
    private void writeAnnotations(Annotation[] annotation, ComplexDataObject obj) throws IOException
    {
        // Values stored for the previous element are dropped so they cannot leak onto this one.
        clearPrefixSuffix();
        clearSeparator();

        for (int i = 0; i < annotation.length; i++)
        {

            // Only the first AppInfo of each annotation is read. The element annotation comes
            // before the data type annotation, so the type's prefix or suffix replaces the
            // element's.
            if (annotation[i] != null && annotation[i].getAppInfoCount() > 0)
            {
                AppInfo appInfo = annotation[i].getAppInfo(0);
                String app = appInfo.getText();
                // Tag payloads produce text here; prefix, suffix and separator payloads are only
                // stored and return "".
                write(writeAppInfo(app));
                // For a qualifier, the parent object's name is written at once between the prefix
                // and suffix. They are then cleared so they do not also wrap the value.
                if (hasQualifier)
                {
                    write(sepPrefix); 
                    write(obj.getName());
                    write(sepSuffix);
                    hasQualifier = false;
                    clearPrefixSuffix();
                }
            }
        }   
    }
    
    /**
     * Returns the annotations of the element and of its data type
     * @param elem
     * @param type
     * @return an array holding the element annotation and the data type
     * annotation, either of which may be null
     */
    private Annotation[] getAnnotationFromElementOrDataType(Element elem, DataType type)
    {
        Annotation[] tmpArray = new Annotation[2];
        if(elem != null && elem.getAnnotation() != null)
        {
            tmpArray[0] = elem.getAnnotation();
        }   
        if(type != null && type.getAnnotation() != null)
        {
            tmpArray[1] = type.getAnnotation();
        }   
        return tmpArray;
    }

    /**
     * Checks for the annotations paylod and calls the required methods
     * @param s
     * @return the text to write, or an empty string
     */
    private String writeAppInfo(String s)
    {
        // The prefix test comes first because a prefix payload may also carry the suffix, which
        // writeSepPrefix parses.
        if (s.contains("SepPrefix value="))
        {
            return writeSepPrefix(s);
        }
        else if (s.contains("SepSuffix value="))
        {
            return writeSepSuffix(s);
        }
        else if (s.contains("Separator value="))
        {
            return writeSeparatorValue(s);
        }
        else if ((s.contains("Tag value=")) && (!s.contains("NoTag value")))
        {
            return writeTagValue(s);
        }
        return "";
    }
    /**
     * Builds the MT tag value
     * @param s text containing the annotation payload
     * @return the tag text to write
     */
    private String writeTagValue(String s)
    {
        // In blocks 3 and 5 each tag opens its own brace, for example "{108:".
        if (currentBlock == 3 || currentBlock == 5)
        {
            return getOpenBrace()+s.substring(s.indexOf("Tag value=") + TAG_LENGTH, s.indexOf("></Tag>") - 1)+":";
        }
        else if (currentBlock == 4 && isBlockFourServiceMessage)
        {
            return getCloseBrace()+ getOpenBrace()+s.substring(s.indexOf("Tag value=") + TAG_LENGTH, s.indexOf("></Tag>") - 1)+":";
        }
        else
        {   
            // Text between the quotes is taken: `<Tag value="20"></Tag>` gives "20", and
            // getBlockTag makes ":20:" inside block 4.
            return getNewLineLast() + getBlockTag() + s.substring(s.indexOf("Tag value=") + TAG_LENGTH, s.indexOf("></Tag>") - 1) + ":";
        }
    }
    
    /**
     * Returns an open brace unless one was just written
     */
    private String getOpenBrace()
    {
          return messageBuffer.charAt(messageBuffer.length()-1) == '{'?"":"{";           
    }    
    
    /**
     * Returns a close brace unless the last character written is a close brace or a colon
     */
    private String getCloseBrace()
    {
        return (messageBuffer.charAt(messageBuffer.length()-1) == '}' || messageBuffer.charAt(messageBuffer.length()-1) == ':')?"":"}";
    }  
    /**
     * Determines if a new line is required
     * @return the separator prior to the new element
     */
    private String getNewLineLast()
    {  
        // Blocks 3 and 5 are never broken over lines.
        if (currentBlock == 3 || currentBlock == 5)
        {
            return "";             
        }
        // CRLF is returned unless the output already ends in a line feed or "{". An empty buffer
        // gives "".
        if ((messageBuffer.length() > 1))
        {           
            return (((messageBuffer.charAt(messageBuffer.length()-2) == '\r') && (messageBuffer.charAt(messageBuffer.length()-1) == '\n'))
                    || messageBuffer.charAt(messageBuffer.length()-1) == '\n' 
                    || messageBuffer.charAt(messageBuffer.length()-1) == '{')?"":NEW_LINE;
        }
        else if ((messageBuffer.length() > 0))
        {
            return (messageBuffer.charAt(messageBuffer.length()-1) == '\n' 
                    || messageBuffer.charAt(messageBuffer.length()-1) == '{')?"":NEW_LINE;
        }
        return "";
    }
    /**
     * determines if a block 4 tag is required and returns the appropriate
     * tag
     * @return a colon inside block 4, otherwise an empty string
     */
    private String getBlockTag()
    {
        // Inside block 4 a tag is preceded by a colon, so field tags read ":tag:".
        return (currentBlock == 4 && messageBuffer.indexOf("{4:") > -1)?":":"";
               
    }
    /**
     * Stores the annotation prefix payload, and the suffix if present
     * @param s
     * @return an empty string
     */
    private String writeSepPrefix(String s)
    {
        // The qualifier flag is set by "Qualifier" appearing anywhere in the payload.
        if (s.contains("Qualifier"))
        {
            hasQualifier = true;
        }
        if (s.contains("SepSuffix value"))
        {
            writeSepSuffix(s);
        }
        else
        {
            // Without a suffix in the same payload, any stored suffix is cleared rather than kept.
            clearSuffix();
        }        
        // The index is moved past the opening quote, and one is subtracted before "></SepPrefix>"
        // to drop the closing quote.
        setPrefix(s.substring(s.indexOf("SepPrefix value=") + SEP_PREFIX_LENGTH, s.indexOf("></SepPrefix>") - 1));
        return "";
    }
    /**
     * Stores the annotation suffix payload
     */
    private String writeSepSuffix(String s)
    {
        setSuffix(s.substring(s.indexOf("SepSuffix value=") + SEP_SUFFIX_LENGTH, s.indexOf("></SepSuffix>") - 1));
        // A bare "\n" is widened to CRLF, the MT line separator.
        if (getSuffix().equals("\n"))
        {
            setSuffix(NEW_LINE);
        }
        return "";
    }
    /**
     * Stores the element separator from the annotation payload
     * @param s
     * @return an empty string
     */
    private String writeSeparatorValue(String s)
    {
        setSeparator(s.substring(s.indexOf("Separator value=") + SEPARATOR_LENGTH, s.indexOf("></Separator>") - 1));
        // A bare "\n" is widened to CRLF, the MT line separator.
        if (getSeparator().equals("\n"))
        {
            setSeparator(NEW_LINE);
        }
        return "";
    }
    /**
     * Clears the Prefix and Suffix before a write of a new element
     */
    private void clearPrefixSuffix()
    {
        clearPrefix();
        clearSuffix();
    }
    /**
     * Clears the Prefix the may be required  during Annotation processing
     */
    private void clearPrefix()
    {
        sepPrefix = "";
    }
    /**
     * Clears the Suffix that may be required  during Annotation processing
     */
    private void clearSuffix()
    {
        sepSuffix = "";
    }
    /**
     * Clears the separator that may be required  during Annotation processing
     */
    private void clearSeparator()
    {
        separator = "";
    }
    /**
     * Gets the prefix for the element being written
     * @return the prefix
     */
    private String getPrefix()
    {
        return sepPrefix;
    }
    /**
     * Sets the prefix  for the element being written
     */
    private void setPrefix(String s)
    {
        sepPrefix = s;
    }
    /**
     * Gets the suffix for the element being written
     * @return the suffix
     */
    private String getSuffix()
    {
        return sepSuffix;
    }
    /**
     * Sets the suffix for the element being written
     */
    private void setSuffix(String s)
    {
        sepSuffix = s;
    }
    /**
     * Gets the separator for the element being written
     * @return the separator
     */
    private String getSeparator()
    {
        return separator;
    }
    /**
     * Sets the separator for the element being written
     */
    private void setSeparator(String s)
    {
        separator = s;
    }   
    /**
     * Writes the string representation of the value given to
     * the underlying destination
     *
     * @throws IOException if an error occurs
     */
    private void write(String s) throws IOException
    { 
        // Empty strings change nothing, neither the buffer nor the flags.
        if (!s.equals(""))
        {   
            // Service-message mode is entered when block 4 is active and the second character
            // after "{2:" is '0'. It then stays set until initialise.
            if ((currentBlock == 4 && !isBlockFourServiceMessage) && (messageBuffer.charAt(messageBuffer.indexOf("{2:")+4) == '0'))
            {
                isBlockFourServiceMessage = true;
            }
            // For ordinary messages a line break is ensured before "-}". For service messages two
            // braces are written instead, one closing the last field's brace and one closing block
            // 4.
            if ((currentBlock == 4 && s.equals("-" + BLOCK_END))) 
            {
                if (!isBlockFourServiceMessage)
                {
                    write(getNewLineLast());
                }
                else
                {
                    write(BLOCK_END);
                    s = BLOCK_END;
                }
            }
        // Every write is mirrored in the buffer because the helpers inspect its last characters
        // and search it for block markers.
        messageBuffer.append(s);  
            writer().write(s);
        }
    }
    /**
     * Get a writer to write the binary data supplied to the sink
     *
     * @return a Writer that can be used to write to the data stream
     * @throws UnsupportedEncodingException if a suitable writer cannot be
     *  supplied for the required character encoding (if supplied)
     */
    protected Writer writer() throws UnsupportedEncodingException
    {
        Writer result = super.writer();
        // An existing counting wrapper is reused so characters are not counted twice.
        if (result.getClass() == CountingWriter.class)
            return result;
        return new CountingWriter(result);
    }

    /**
     * <p>Special FilterWriter class used to keep a count of the character written to
     * the stream</p>
     *
     */
    private class CountingWriter extends FilterWriter
    {
        public CountingWriter(Writer writer)
        {
            super(writer);
        }

        /**
         * FilterWriter forwards each overload straight to the wrapped writer, so every character
         * is counted exactly once.
         */
        public void write(char[] cbuf, int off, int len) throws IOException
        {
            super.write(cbuf, off, len);
            count += len;
        }

        public void write(int c) throws IOException
        {
            super.write(c);
            count++;
        }

        public void write(String str, int off, int len) throws IOException
        {
            super.write(str, off, len);
            count += len;
        }
    }

    /**
     * Create a copy of this object
     *
     * @return a copy of this SwiftSink
     */
    public Object clone()
    {
        return new SwiftSink(this);
    }

}

package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.presentation.stream.BorderedCharDataReader;
import biz.c24.io.api.presentation.stream.DataReader;

import java.io.IOException;

/**
 * Reads SWIFT MT messages for models whose blocks, tags and separators are given by annotations:
 * the inverse of SwiftSink. Elements Block1 to Block5 open the blocks; each element's (and
 * complex type's) first AppInfo gives its tag ("Tag value="), prefix and suffix ("SepPrefix
 * value=", "SepSuffix value=") or the separator written after the next element ("Separator
 * value="). Every text SwiftSink would write is expected in the data; a value runs to its suffix
 * or separator, else to the end of the field (CRLF and ':' or "-}" in block 4, '}' elsewhere),
 * cut at its type's maximum size, or has its type's size if that is fixed. An element that does
 * not match is absent if its cardinality allows it.
 */
class SdkSwiftSource extends Source
{
    private static final String NEW_LINE = "\r\n";

    private final SwiftSource swiftSource;

    /** Everything read so far, as SwiftSink keeps everything written. */
    private StringBuilder messageBuffer;
    private String sepPrefix;
    private String sepSuffix;
    private String separator;
    private boolean hasQualifier;
    private int currentBlock;
    private boolean isBlockFourServiceMessage;

    /**
     * @param swiftSource the source whose buffer is read
     */
    SdkSwiftSource(SwiftSource swiftSource)
    {
        this.swiftSource = swiftSource;
    }

    /**
     * {@inheritDoc}
     */
    public ComplexDataObject readObject(Element element) throws IOException
    {
        ComplexDataObject object = (ComplexDataObject) element.createObject();
        readObject(object);
        return object;
    }

    /**
     * Reads a message into the object; data left over fails unless the end of data is not
     * required.
     */
    public void readObject(ComplexDataObject object) throws IOException
    {
        initialise();
        if (object instanceof DocumentRoot)
        {
            readRoot(object);
        }
        else
        {
            readObjectAux(object);
        }
        if (swiftSource.isEndOfDataRequired() && swiftSource.ready())
        {
            throw new ParserException("Unrecognised data at end of input: '"
                + Utils.escape(buffer().get20Characters()) + "'", object.getName());
        }
    }

    /** Resets the state kept between elements, as SwiftSink does for each message. */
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

    /** A document root holds the first of its root elements whose content reads. */
    private void readRoot(ComplexDataObject root) throws IOException
    {
        ParserException failure = new ParserException("No root element found", root.getName());
        for (int i = 0; i < root.getElementDeclCount(); i++)
        {
            Element decl = root.getElementDecl(i);
            DataReader.Locator start = buffer().mark();
            try
            {
                ComplexDataObject object = (ComplexDataObject) decl.createObject();
                readObjectAux(object);
                root.addElement(decl.getName(), object);
                return;
            }
            catch (ParserException e)
            {
                buffer().rollback(start);
                initialise();
                failure = e;
            }
        }
        throw failure;
    }

    /** Reads each element of the object, each occurrence as SwiftSink writes it. */
    private void readObjectAux(ComplexDataObject obj) throws IOException
    {
        for (int j = 0; j < obj.getElementDeclCount(); j++)
        {
            Element elem = obj.getElementDecl(j);
            for (int count = 0; elem.getMaxCardinality() < 0 || count < elem.getMaxCardinality(); count++)
            {
                DataReader.Locator start = buffer().mark();
                Object[] state = {Integer.valueOf(messageBuffer.length()), sepPrefix, sepSuffix, separator,
                    Boolean.valueOf(hasQualifier), Integer.valueOf(currentBlock), Boolean.valueOf(isBlockFourServiceMessage)};
                try
                {
                    Object value = readOccurrence(obj, elem);
                    if (buffer().getOffset() == start.getOffset() && count >= elem.getMinCardinality())
                    {
                        throw new ParserException("Nothing read", elem.getName());
                    }
                    obj.addElement(elem.getName(), value);
                }
                catch (ParserException e)
                {
                    if (count < elem.getMinCardinality())
                    {
                        throw e;
                    }
                    buffer().rollback(start);
                    messageBuffer.setLength(((Integer) state[0]).intValue());
                    sepPrefix = (String) state[1];
                    sepSuffix = (String) state[2];
                    separator = (String) state[3];
                    hasQualifier = ((Boolean) state[4]).booleanValue();
                    currentBlock = ((Integer) state[5]).intValue();
                    isBlockFourServiceMessage = ((Boolean) state[6]).booleanValue();
                    break;
                }
            }
        }
    }

    /** The inverse of one pass of SwiftSink's loop over the occurrences of an element. */
    private Object readOccurrence(ComplexDataObject obj, Element elem) throws IOException
    {
        String closeBlock = readBlockBrackets(elem.getName());
        String fieldSeparator = separator;
        separator = "";
        boolean complex = elem.getType() instanceof ComplexDataType;
        readAnnotations(new Annotation[] {elem.getAnnotation(), complex ? elem.getType().getAnnotation() : null}, obj);
        String prefix = sepPrefix;
        String suffix = sepSuffix;
        expect(prefix);
        Object value;
        if (complex)
        {
            value = elem.createObject();
            readObjectAux((ComplexDataObject) value);
        }
        else
        {
            expect(getNewLineField());
            value = elem.parseObject(readValue(elem, suffix.length() > 0 ? suffix : fieldSeparator));
        }
        expect(suffix);
        if (fieldSeparator.equals(NEW_LINE))
        {
            separator = fieldSeparator;
        }
        if (!getNewLineLast().equals("") && !isBlockFourServiceMessage)
        {
            expect(fieldSeparator);
        }
        expect(closeBlock);
        return value;
    }

    /**
     * Reads the text of a simple value: its type's size if fixed, else up to the first of the
     * given end or the end of the field, at most its type's maximum size.
     */
    private String readValue(Element elem, String end) throws ParserException
    {
        SimpleDataType type = (SimpleDataType) elem.getType();
        int size;
        if (type.getMinSize() == type.getMaxSize())
        {
            size = type.getMinSize();
        }
        else
        {
            String[] ends = currentBlock == 4 && !isBlockFourServiceMessage ? new String[] {end, "\r\n:", "\r\n-}"}
                : new String[] {end, "}"};
            size = buffer().available();
            for (int i = 0; i < ends.length; i++)
            {
                int index = ends[i].length() == 0 ? -1 : buffer().indexOf(ends[i]);
                if (index >= 0)
                {
                    size = Math.min(size, index - buffer().getOffset());
                }
            }
            size = Math.min(size, type.getMaxSize());
        }
        String value = buffer().lookUpmost(size);
        if (value.length() < size)
        {
            throw new ParserException("No value found for " + elem.getName() + " in '"
                + Utils.escape(buffer().get20Characters()) + "'", elem.getName());
        }
        buffer().skip(value.length());
        messageBuffer.append(value);
        return value;
    }

    /** Opens a block as SwiftSink does; returns what closes it. */
    private String readBlockBrackets(String s) throws IOException
    {
        for (int block = 1; block <= 5; block++)
        {
            if (s.equals("Block" + block) && messageBuffer.indexOf("{" + block) == -1)
            {
                expect("{");
                currentBlock = block;
                return block == 4 ? "-}" : "}";
            }
        }
        return currentBlock == 3 || currentBlock == 5 ? "}" : "";
    }

    /** Reads the texts that the annotations make SwiftSink write, and keeps the rest. */
    private void readAnnotations(Annotation[] annotation, ComplexDataObject obj) throws IOException
    {
        sepPrefix = "";
        sepSuffix = "";
        separator = "";
        for (int i = 0; i < annotation.length; i++)
        {
            if (annotation[i] != null && annotation[i].getAppInfoCount() > 0)
            {
                expect(readAppInfo(annotation[i].getAppInfo(0).getText()));
                if (hasQualifier)
                {
                    expect(sepPrefix);
                    expect(obj.getName());
                    expect(sepSuffix);
                    hasQualifier = false;
                    sepPrefix = "";
                    sepSuffix = "";
                }
            }
        }
    }

    /** @return the tag text expected for an AppInfo payload, "" for a stored prefix, suffix or separator */
    private String readAppInfo(String s)
    {
        if (s.contains("SepPrefix value="))
        {
            hasQualifier = s.contains("Qualifier");
            sepSuffix = s.contains("SepSuffix value") ? value(s, "SepSuffix") : "";
            sepPrefix = value(s, "SepPrefix");
        }
        else if (s.contains("SepSuffix value="))
        {
            sepSuffix = value(s, "SepSuffix");
        }
        else if (s.contains("Separator value="))
        {
            separator = value(s, "Separator");
        }
        else if (s.contains("Tag value=") && !s.contains("NoTag value"))
        {
            String tag = value(s, "Tag") + ":";
            if (currentBlock == 3 || currentBlock == 5)
            {
                return getOpenBrace() + tag;
            }
            if (currentBlock == 4 && isBlockFourServiceMessage)
            {
                return getCloseBrace() + getOpenBrace() + tag;
            }
            return getNewLineLast() + (currentBlock == 4 && messageBuffer.indexOf("{4") > -1 ? ":" : "") + tag;
        }
        return "";
    }

    /**
     * The quoted value of a payload such as {@code <Tag value="20"></Tag>}; a suffix or separator
     * "\n" is widened to CRLF.
     */
    private static String value(String s, String name)
    {
        String value = s.substring(s.indexOf(name + " value=") + name.length() + 8, s.indexOf("></" + name + ">") - 1);
        return value.equals("\n") && (name.equals("SepSuffix") || name.equals("Separator")) ? NEW_LINE : value;
    }

    private char last()
    {
        return messageBuffer.length() == 0 ? 0 : messageBuffer.charAt(messageBuffer.length() - 1);
    }

    private String getOpenBrace()
    {
        return last() == '{' ? "" : "{";
    }

    private String getCloseBrace()
    {
        return last() == '}' || last() == ':' ? "" : "}";
    }

    private String getNewLineField()
    {
        return !isBlockFourServiceMessage || last() == ':' ? "" : NEW_LINE;
    }

    /** CRLF unless the data read ends a line or opens a brace, or is in block 3 or 5; "" at the start. */
    private String getNewLineLast()
    {
        if (currentBlock == 3 || currentBlock == 5 || messageBuffer.length() == 0)
        {
            return "";
        }
        return last() == '\n' || last() == '{' ? "" : NEW_LINE;
    }

    /**
     * Reads text that SwiftSink would write, as its write does: a block 4 "-}" follows a line
     * end, or is "}}" in a service message (block 2 message type starting with 0).
     */
    private void expect(String s) throws ParserException
    {
        if (s.equals(""))
        {
            return;
        }
        int block2 = messageBuffer.indexOf("{2:");
        if (currentBlock == 4 && !isBlockFourServiceMessage && block2 >= 0 && messageBuffer.length() > block2 + 4
            && messageBuffer.charAt(block2 + 4) == '0')
        {
            isBlockFourServiceMessage = true;
        }
        if (currentBlock == 4 && s.equals("-}"))
        {
            if (!isBlockFourServiceMessage)
            {
                expect(getNewLineLast());
            }
            else
            {
                expect("}");
                s = "}";
            }
        }
        if (!buffer().startsFrom(s))
        {
            throw new ParserException("Expecting '" + Utils.escape(s) + "' but found '"
                + Utils.escape(buffer().get20Characters()) + "'", s);
        }
        buffer().skip(s.length());
        messageBuffer.append(s);
    }

    private BorderedCharDataReader buffer()
    {
        return swiftSource.getBuffer();
    }

    /**
     * Creates a new source sharing the same SWIFT source.
     */
    public Object clone()
    {
        return new SdkSwiftSource(swiftSource);
    }
}

package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;

/**
 * The TagValuePairSink class supports the production of a
 * tag:value dialect of ASCII.
 *
 */
public class TagValuePairSink extends Sink
{
    /** Flag to control the TagValuePairSink use of indentation */
    private boolean indenting = true;

    /**
     * Default no-argument constructor
     */
    public TagValuePairSink()
    {
        // Do nothing
    }

    /**
     * Copy constructor
     *
     * @param clone object to clone
     */
    public TagValuePairSink (TagValuePairSink clone)
    {
        this.indenting = clone.indenting;
    }

    /**
     * Constructor for a TagValuePairSink that outputs onto an OutputStream
     *
     * @param stream to write to
     */
    public TagValuePairSink(OutputStream stream)
    {
        super(stream);
    }

    /**
     * Constructor for a TagValuePairSink that outputs onto a Writer
     *
     * @param writer to write to
     */
    public TagValuePairSink(Writer writer)
    {
        super(writer);
    }

    /**
     * Checks if indentation is on for this sink
     * @return the value of the indentation flag
     */
    public boolean isIndenting()
    {
        return indenting;
    }

    /**
     * Sets the indentation flag for this sink
     * @param indenting the value of the indentation flag
     */
    public void setIndenting(boolean indenting)
    {
        this.indenting = indenting;
    }

    /**
     * The sink will, by default, format its output in a human readable
     * fashion (described as "pretty-printing" in some XML technologies).
     *
     * Disabling this flag causes the sink to concatenate the elements of the
     * object without including any tab or newline characters.
     *
     * @return if the sink is being human readable
     */
    public boolean isHumanReadable ()
    {
        return isIndenting();
    }

    /**
     * The sink will, by default, format its output in a human readable
     * fashion (described as "pretty-printing" in some XML technologies).
     *
     * Disabling this flag causes the sink to concatenate the elements of the
     * object without including any tab or newline characters.
     *
     * @param humanReadable should the output be formatted to be human readable
     */
    public void setHumanReadable (boolean humanReadable)
    {
        setIndenting(humanReadable);
    }

    /**
     * This method will build up the tag:value pair representation of
     * the passed in dataobject and write it on the sinks writer/stream.
     * The ComplexDataObject is written out as a (tag:value) composite
     *
     * @param obj to be written
     */
    public void writeObject(ComplexDataObject obj) throws IOException
    {
        // A null object writes nothing, not even the trailing newline.
        if(null == obj)
            return;

        try
        {
            //if the object is a documentRoot, we need to extract the first tagValue pair
            if(obj instanceof DocumentRoot)
            {
                // A document root is written under its root element declaration at level 0.
                writeObject(((DocumentRoot)obj).getRootElement(), ((DocumentRoot)obj).getRootElementDecl(), 0);
            }
            else
            {
                writeObject(obj, obj.getDefiningElementDecl(), 0);
            }
            // The whole object ends with a single newline.
            writer().write("\n");
        }
        catch (IOException ioe)
        {
            // rethrow exception
            throw ioe;
        }
        finally
        {
            // The writer is flushed even when writing fails.
            if(null != writer())
                writer().flush();
        }
    }

    /**
     * Handles the actual writing of actual objects
     *
     * @param object to write
     * @param comp datacomponent that this object is an instance of
     * @param level indentation level
     */
    private void writeObject(Object object, DataComponent comp, int level) throws IOException
    {
        if(null == object)
            return;

        if(isIndenting())
        {
            // Top-level items start on the current line. Nested items start on a new line,
            // indented by Utils.getTab(level).
            if(level > 0)
                writer().write("\n");

            writer().write(Utils.getTab(level));
        }

        // Attributes are marked with "@" before their name.
        if(comp instanceof Attribute)
            writer().write("@");

        writer().write(comp.getName());
        writer().write(": ");

        if(object instanceof ComplexDataObject)
        {
            final ComplexDataObject localObject = (ComplexDataObject)object;
            // Content goes directly after "name: ", before its attributes and any child elements.
            if(localObject.isContentAllowed() && localObject.getContent() != null)
            {
                writer().write(localObject.getContent().toString());
            }
            for(int i=0, attrDeclCount = localObject.getAttrDeclCount(); i<attrDeclCount; i++)
            {
                final Attribute a = localObject.getAttrDecl(i);
                if(localObject.isAttrPresent(a.getName()))
                {
                    writeObject(localObject.getAttr(a.getName()), a, level + 1);
                }
            }
            for(int i=0, elementDeclCount = localObject.getElementDeclCount(); i<elementDeclCount; i++)
            {
                final Element e = localObject.getElementDecl(i);
                final String name = e.getName();
                final int eCount = localObject.getElementCount(name);

                final Iterator it = locateIterator(e);
                // The loop runs past the stored count while the located iterator has more items,
                // so they are written after the stored ones.
                for(int j=0; j < eCount || it.hasNext(); j++)
                {
                    final Object element = j < eCount ? localObject.getElement(name,j) : it.next();
                    writeObject(element, e, level + 1);
                }
            }
        }
        else
        {
            writer().write(comp.formatObject(object));
        }
    }

    /**
     * Create a copy of this sink
     *
     * @return cloned TagValuePairSink
     */
    public Object clone()
    {
        return new TagValuePairSink(this);
    }
}

package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * The state of one XML parse, shared by the links of the loader chain: a stack of frames, one per
 * open tag (below them the document object), the namespaces in scope and the failures found.
 * Each thread has its own current context.
 */
class DefaultContext
{
    private static final ThreadLocal CURRENT = new ThreadLocal();
    private static final Logger LOG = Logger.getLogger(XMLSource.class);

    private final List frames = new ArrayList();
    private final List failures = new ArrayList();
    private final NamespaceSupport namespaces = new NamespaceSupport();
    private ComplexDataObject preset;
    private Frame ended;
    private Locator locator;

    /**
     * @param document the object that takes the document's root element
     * @param preset the object to fill for the root element, or null to create one
     */
    DefaultContext(ComplexDataObject document, ComplexDataObject preset)
    {
        push(null).object = document;
        this.preset = preset;
    }

    /** @return the current thread's context, or null outside a parse */
    public static DefaultContext getContext()
    {
        return (DefaultContext) CURRENT.get();
    }

    /** @param context the current thread's context, or null for none */
    static void setContext(DefaultContext context)
    {
        CURRENT.set(context);
    }

    /** @return the log of XML parsing */
    public Logger getLog()
    {
        return LOG;
    }

    /** @param locator the parser's position in the input */
    void setLocator(Locator locator)
    {
        this.locator = locator;
    }

    /** @return the namespaces in scope */
    NamespaceSupport getNamespaces()
    {
        return namespaces;
    }

    /** @return the object that takes the document's root element */
    ComplexDataObject getDocument()
    {
        return ((Frame) frames.get(0)).object;
    }

    /**
     * @return the object to fill for the root element, once; null after or if there is none
     */
    ComplexDataObject takePreset()
    {
        ComplexDataObject result = preset;
        preset = null;
        return result;
    }

    /**
     * Opens a frame for a tag.
     * @param name the tag
     * @return the new frame, now the top one
     */
    Frame push(TagName name)
    {
        Frame frame = new Frame();
        frame.name = name;
        frame.failures = failures.size();
        frames.add(frame);
        return frame;
    }

    /** @return the frame of the innermost open tag */
    Frame frame()
    {
        return (Frame) frames.get(frames.size() - 1);
    }

    /**
     * Closes the top frame.
     * @return the frame closed, kept as the ended frame
     */
    Frame pop()
    {
        ended = (Frame) frames.remove(frames.size() - 1);
        return ended;
    }

    /** @return the frame closed last */
    Frame ended()
    {
        return ended;
    }

    /** The index of the frame holding the n-th data object from the top (0 for the innermost). */
    private int objectFrame(int n)
    {
        for (int i = frames.size() - 1; i >= 0; i--)
        {
            if (((Frame) frames.get(i)).object != null && n-- == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /** @return the innermost data object being loaded */
    public ComplexDataObject getTarget()
    {
        return ((Frame) frames.get(objectFrame(0))).object;
    }

    /** @return the data object holding the target */
    public ComplexDataObject getParentTarget()
    {
        return ((Frame) frames.get(objectFrame(1))).object;
    }

    /** @return the tag of the target */
    public TagName getName()
    {
        return ((Frame) frames.get(objectFrame(0))).name;
    }

    /** @return the number of nil elements read into the target but not held by it */
    public int getNilCount()
    {
        return ((Frame) frames.get(objectFrame(0))).nilCount;
    }

    /** Counts a nil element read into the target but not held by it. */
    void countNil()
    {
        ((Frame) frames.get(objectFrame(0))).nilCount++;
    }

    /**
     * Appends text to the innermost open tag.
     * @param ch the characters
     * @param start the first one to take
     * @param length how many to take
     */
    public void append(char[] ch, int start, int length)
    {
        frame().text.append(ch, start, length);
    }

    /** @return the names of the open tags, e.g. "/Order/line" */
    public String getCurrentPath()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < frames.size(); i++)
        {
            sb.append('/').append(((Frame) frames.get(i)).name.getName());
        }
        return sb.toString();
    }

    /**
     * Records a failure at the current path and position.
     * @param message what failed
     */
    public void addFailure(String message)
    {
        failures.add(new ParserError(ValidationResultEnum.FAILED, getTarget(), frame().element, message,
                                     getCurrentPath(), -1, locator.getLineNumber(), locator.getColumnNumber()));
    }

    /** @param errors failures to record */
    public void addFailure(ParserError[] errors)
    {
        for (int i = 0; i < errors.length; i++)
        {
            failures.add(errors[i]);
        }
    }

    /**
     * Takes the failures recorded since a point.
     * @param from the number of failures at that point
     * @return the failures after it, no longer recorded here
     */
    ParserError[] removeFailures(int from)
    {
        List removed = failures.subList(from, failures.size());
        ParserError[] result = (ParserError[]) removed.toArray(new ParserError[removed.size()]);
        removed.clear();
        return result;
    }

    /**
     * The state of one open tag.
     */
    static final class Frame
    {
        /** The tag, null for the document. */
        TagName name;
        /** The declaration the tag was matched to, or the wildcard or declaration near it. */
        Element element;
        /** The data object loaded from the tag, null for simple values and skipped tags. */
        ComplexDataObject object;
        /** The text read in the tag. */
        final StringBuffer text = new StringBuffer();
        /** True if the tag and its content are left out. */
        boolean skip;
        /** True for xsi:nil="true" on a nillable element. */
        boolean nil;
        /** True if the content is kept under the failed name, as wrong data. */
        boolean wrong;
        /** True if the content is kept under its own name, as matched by a wildcard or a UR type. */
        boolean any;
        /** True if the object's entries go to the parse listener as a batch. */
        boolean batch;
        /** The xsi:type name and namespace, or null. */
        String typeName, typeUri;
        /** The nil elements read into the object but not held by it. */
        int nilCount;
        /** The declaration index of the object's last element, for order checks. */
        int lastIndex = -1;
        /** The number of failures when the tag opened. */
        int failures;
    }
}

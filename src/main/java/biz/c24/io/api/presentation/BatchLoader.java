package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;

import org.xml.sax.SAXException;

/**
 * The last link of the chain: adds each value read to the object holding it. The entries of a
 * batch (an object whose type is processed as a batch, or that the parse listener adds) go to the
 * listener instead, which keeps or drops each one and is told of those that failed.
 */
class BatchLoader extends ChainedLoader
{
    /**
     * @param parseListener the listener that takes batches, or null for none
     */
    public BatchLoader(ParseListener parseListener)
    {
        listener = parseListener;
    }

    /**
     * Starts a batch for an object of a batch element.
     */
    public void onStartElement(TagName name) throws SAXException
    {
        DefaultContext.Frame frame = DefaultContext.getContext().frame();
        if (listener != null && frame.object != null && !frame.wrong && !frame.any
            && (frame.object.getType().isProcessAsBatch() || listener.isAdditionalBatch(frame.element)))
        {
            frame.batch = true;
            listener.onStartBatch(frame.element);
        }
        super.onStartElement(name);
    }

    /**
     * Ends the batch of the object just closed, if it had one.
     */
    public void onEndElement(TagName name) throws SAXException
    {
        DefaultContext.Frame frame = DefaultContext.getContext().ended();
        if (frame.batch)
        {
            listener.onEndBatch(frame.element);
        }
        super.onEndElement(name);
    }

    /**
     * Adds a value to the object holding it, or hands a batch entry to the listener: with the
     * failures found in it, which are then no longer the parse's.
     */
    public void receive(TagName name, Object data) throws SAXException
    {
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject parent = context.getTarget();
        DefaultContext.Frame frame = context.ended();
        if (listener != null
            && (parent.getType().isProcessAsBatch() || listener.isAdditionalBatch(parent.getDefiningElementDecl())))
        {
            ParserError[] errors = context.removeFailures(frame.failures);
            if (errors.length > 0)
            {
                listener.onBatchEntryFailed(data, new ParserException(ValidationResultEnum.FAILED, name.getName(), errors));
                return;
            }
            if (listener.onBatchEntryParsed(data) == null)
            {
                return;
            }
        }
        parent.addElement(frame.element.getName(), data);
    }
}

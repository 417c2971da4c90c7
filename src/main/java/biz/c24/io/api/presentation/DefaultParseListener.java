package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Element;

/**
 * The parse listener used when none is set: no extra batches, every batch entry kept, failed
 * entries ignored and data that fits no declaration kept under the default name.
 */
public class DefaultParseListener implements ParseListener
{
    /**
     * Creates a listener.
     */
    public DefaultParseListener()
    {
    }

    /** @return false */
    public boolean isAdditionalBatch(Element element)
    {
        return false;
    }

    /** Does nothing. */
    public void onStartBatch(Element element)
    {
    }

    /** Does nothing. */
    public void onEndBatch(Element element)
    {
    }

    /** @return the entry, so that it is kept */
    public Object onBatchEntryParsed(Object entry)
    {
        return entry;
    }

    /** Does nothing. */
    public void onBatchEntryFailed(Object entry, ParserException e)
    {
    }

    /** @return null, for the default name */
    public String generateFailedName(String original)
    {
        return null;
    }
}

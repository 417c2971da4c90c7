package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Element;

/**
 * Told of the progress of a parse: batches of repeated elements handed over one by one, and names
 * for data that fits no declaration.
 */
public interface ParseListener
{
    /**
     * @param element an element about to be read
     * @return true if its occurrences are handed over as a batch
     */
    boolean isAdditionalBatch(Element element);

    /** @param element the element whose batch starts */
    void onStartBatch(Element element);

    /** @param element the element whose batch ends */
    void onEndBatch(Element element);

    /**
     * @param entry a batch entry read
     * @return the entry to keep, or null to drop it
     */
    Object onBatchEntryParsed(Object entry);

    /**
     * @param entry a batch entry that failed
     * @param e the failure
     */
    void onBatchEntryFailed(Object entry, ParserException e);

    /**
     * @param original the name of the element the data failed to fit
     * @return the name to keep the data under, or null for the default
     */
    String generateFailedName(String original);
}

package biz.c24.io.api.presentation.stream;

/**
 * A reader over buffered input that can mark a position and go back to it, so that a parser can
 * try a declaration and undo it.
 */
public interface DataReader
{
    /**
     * Marks the current position.
     * @return a locator for the position
     */
    Locator mark();

    /**
     * Goes back to a position marked earlier.
     * @param locator the locator that mark returned
     */
    void rollback(Locator locator);

    /**
     * A position in the input.
     */
    interface Locator
    {
        /**
         * @return the offset from the start of the input
         */
        int getOffset();
    }
}

package biz.c24.io.api.data;

/**
 * Thrown when an XPath cannot be compiled or evaluated.
 */
public class IOXPathException extends Exception
{
    /**
     * @param message the message
     * @param cause the cause
     */
    public IOXPathException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

package biz.c24.io.api;

/**
 * Thrown when data objects cannot be created or loaded.
 */
public class FactoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the reason
     * @param cause the underlying failure
     */
    public FactoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

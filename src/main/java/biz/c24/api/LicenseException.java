package biz.c24.api;

/**
 * Thrown when a licence cannot be loaded or does not permit what is asked.
 */
public class LicenseException extends Exception
{
    /**
     * Creates a new exception.
     * @param msg The message.
     */
    public LicenseException(String msg)
    {
        super(msg);
    }

    /**
     * Creates a new exception.
     * @param msg The message.
     * @param cause The cause.
     */
    public LicenseException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}

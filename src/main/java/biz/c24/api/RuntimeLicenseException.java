package biz.c24.api;

/**
 * Unchecked form of {@link LicenseException}, thrown where a licence check fails inside code that
 * cannot declare it (such as a type's <code>getInstance()</code>).
 */
public class RuntimeLicenseException extends RuntimeException
{
    /**
     * Creates a new exception.
     * @param msg The message.
     */
    public RuntimeLicenseException(String msg)
    {
        super(msg);
    }

    /**
     * Creates a new exception.
     * @param msg The message.
     * @param cause The cause.
     */
    public RuntimeLicenseException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}

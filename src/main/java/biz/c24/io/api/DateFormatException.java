package biz.c24.io.api;

/**
 * Thrown when text is not a valid date or time.
 */
public class DateFormatException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the reason
     */
    public DateFormatException(String message)
    {
        super(message);
    }
}

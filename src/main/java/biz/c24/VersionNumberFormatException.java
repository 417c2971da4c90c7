package biz.c24;

/**
 * Thrown when a string is not a valid version number.
 */
public class VersionNumberFormatException extends IllegalArgumentException
{
    /**
     * Creates a new exception.
     * @param msg The message.
     */
    public VersionNumberFormatException(String msg)
    {
        super(msg);
    }
}

package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;

/**
 * A log message about a data object, formatted only when it is written.
 */
public class LogEntry
{
    private final String message;
    private final ComplexDataObject context;

    /**
     * Creates an entry.
     * @param message the message
     * @param context the object the message is about, or null
     */
    public LogEntry(String message, ComplexDataObject context)
    {
        this.message = message;
        this.context = context;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @return the object the message is about, or null
     */
    public ComplexDataObject getContext()
    {
        return context;
    }

    /**
     * The message, followed by the name of the object when there is one.
     */
    public String toString()
    {
        return context == null ? message : message + " [" + context.getName() + "]";
    }
}

package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

/**
 * The result of one validation check: the value checked, its component and the object holding
 * it, the result code and a message or exception.
 */
public class ValidationEvent
{
    private final Object object;
    private final DataComponent component;
    private final ComplexDataObject context;
    private final ValidationResultEnum result;
    private final EventMessage eventMessage;
    private final Throwable exception;

    /**
     * @param object the value checked
     * @param component the component declaring the value
     * @param context the object holding the value
     * @param result the result
     * @param message the message
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
                           ValidationResultEnum result, EventMessage message)
    {
        this(object, component, context, result, message, null);
    }

    /**
     * @param object the value checked
     * @param component the component declaring the value
     * @param context the object holding the value
     * @param result the result
     * @param exception the exception that caused the result
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
                           ValidationResultEnum result, Throwable exception)
    {
        this(object, component, context, result, null, exception);
    }

    /**
     * An event about a data object as a whole, which is also its context.
     * @param object the object checked
     * @param result the result
     * @param message the message
     */
    public ValidationEvent(Object object, ValidationResultEnum result, EventMessage message)
    {
        this(object, null, asContext(object), result, message, null);
    }

    /**
     * An event about a data object as a whole, which is also its context.
     * @param object the object checked
     * @param result the result
     * @param exception the exception that caused the result
     */
    public ValidationEvent(Object object, ValidationResultEnum result, Throwable exception)
    {
        this(object, null, asContext(object), result, null, exception);
    }

    private ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
                            ValidationResultEnum result, EventMessage message, Throwable exception)
    {
        this.object = object;
        this.component = component;
        this.context = context;
        this.result = result;
        this.eventMessage = message;
        this.exception = exception;
    }

    private static ComplexDataObject asContext(Object object)
    {
        return object instanceof ComplexDataObject ? (ComplexDataObject) object : null;
    }

    /** @return the value checked */
    public Object getObject()
    {
        return object;
    }

    /** @return the component declaring the value, or null */
    public DataComponent getComponent()
    {
        return component;
    }

    /** @return the object holding the value, or null */
    public ComplexDataObject getContext()
    {
        return context;
    }

    /** @return the result */
    public ValidationResultEnum getResult()
    {
        return result;
    }

    /** @return the exception that caused the result, or null */
    public Throwable getException()
    {
        return exception;
    }

    /** @return the name of the component, or null when there is none */
    public String getFieldName()
    {
        return component == null ? null : component.getName();
    }

    /** @return the message, or the exception's message, or "" */
    public String getMessage()
    {
        if (eventMessage != null)
        {
            return eventMessage.toString();
        }
        if (exception != null && exception.getMessage() != null)
        {
            return exception.getMessage();
        }
        return "";
    }

    /** @return the result followed by the message */
    public String toString()
    {
        return result + ": " + getMessage();
    }
}

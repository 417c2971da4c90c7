package biz.c24.io.api.data;

/**
 * Thrown when validation stops at a failure.
 */
public class ValidationException extends Exception
{
    private final ValidationEvent event;

    /**
     * @param event the failure
     */
    public ValidationException(ValidationEvent event)
    {
        super(event.toString(), event.getException());
        this.event = event;
    }

    /** @return the failure */
    public ValidationEvent getEvent()
    {
        return event;
    }

    /** @return the message of the failure */
    public String getReason()
    {
        return event.getMessage();
    }
}

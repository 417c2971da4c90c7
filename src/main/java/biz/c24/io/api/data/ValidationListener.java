package biz.c24.io.api.data;

/**
 * Receives the results of validation. With a listener registered, validation carries on after a
 * failure.
 */
public interface ValidationListener
{
    /**
     * Called for a check that passed.
     * @param event the event
     */
    void validationPassed(ValidationEvent event);

    /**
     * Called for a check that failed.
     * @param event the event
     */
    void validationFailed(ValidationEvent event);
}

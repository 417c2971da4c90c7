package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Checks a value held by a data object.
 */
public interface Validator extends Serializable
{
    /**
     * Validates a value, firing events through the manager for failures.
     * @param object the value
     * @param component the component declaring the value
     * @param context the object holding the value
     * @param manager the validation manager
     * @return true if the value is valid
     * @throws ValidationException if validation is stopped by a failure
     */
    boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager)
        throws ValidationException;
}

package biz.c24.io.api.data;

/**
 * Base of validation rules: holds the name, severity, predicate and error code.
 */
public abstract class DefaultValidationRule implements ValidationRule
{
    private String name;
    private ValidationSeverityEnum severity = ValidationSeverityEnum.ERROR;
    private String predicateCode;
    private String errorCode;

    /** @return the name of the rule */
    public String getName()
    {
        return name;
    }

    /** @param name the name of the rule */
    public void setName(String name)
    {
        this.name = name;
    }

    /** @return the severity of a failure (ERROR by default) */
    public ValidationSeverityEnum getSeverity()
    {
        return severity;
    }

    /** @param severity the severity of a failure */
    public void setSeverity(ValidationSeverityEnum severity)
    {
        this.severity = severity;
    }

    /** @return the predicate XPath deciding where the rule applies, or null */
    public String getPredicateCode()
    {
        return predicateCode;
    }

    /** @param predicateCode the predicate XPath deciding where the rule applies */
    public void setPredicateCode(String predicateCode)
    {
        this.predicateCode = predicateCode;
    }

    /** @return the error code reported on a failure, or null */
    public String getErrorCode()
    {
        return errorCode;
    }

    /** @param errorCode the error code reported on a failure */
    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * The object a predicate is evaluated on: the value itself when it is a data object, else the
     * object holding it.
     * @param object the value
     * @param context the object holding the value
     * @return the object to evaluate the predicate on
     */
    protected ComplexDataObject getContextForPredicateChecking(Object object, ComplexDataObject context)
    {
        return object instanceof ComplexDataObject ? (ComplexDataObject) object : context;
    }

    /** @see Validator#validate */
    public abstract boolean validate(Object object, DataComponent component, ComplexDataObject context,
                                     ValidationManager manager) throws ValidationException;
}

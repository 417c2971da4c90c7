package biz.c24.io.api.data;

/**
 * A named validator with a severity, evaluated only when rules are enabled.
 */
public interface ValidationRule extends Validator
{
    /** @return the name of the rule */
    String getName();

    /** @return the severity of a failure */
    ValidationSeverityEnum getSeverity();

    /** @return the predicate (an XPath) deciding where the rule applies, or null for everywhere */
    String getPredicateCode();
}

package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Selects what validation checks: each flag switches a kind of check on (all are on by default),
 * and rules run only when their severity is at least the minimum severity.
 */
public class ValidationConstraints implements Serializable
{
    /** Check element declarations (cardinality, values). */
    public boolean validateElements = true;

    /** Check attribute declarations. */
    public boolean validateAttributes = true;

    /** Run validation rules. */
    public boolean validateRules = true;

    /** Check values against enumerations. */
    public boolean validateEnumerations = true;

    private ValidationSeverityEnum severity = ValidationSeverityEnum.WARNING;

    /** @return the minimum severity of the rules that run */
    public ValidationSeverityEnum getSeverity()
    {
        return severity;
    }

    /** @param severity the minimum severity of the rules that run */
    public void setSeverity(ValidationSeverityEnum severity)
    {
        this.severity = severity;
    }
}

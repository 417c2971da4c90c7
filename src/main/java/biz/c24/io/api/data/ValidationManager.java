package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.saxon.SaxonXPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs validation and reports its results. Failures go to the registered listeners; with no
 * listener, the first failure throws a ValidationException. Compiled patterns and XPaths are
 * cached per manager.
 */
public class ValidationManager
{
    private ValidationConstraints constraints;
    private final List<ValidationListener> listeners = new ArrayList<ValidationListener>(1);
    private final Map<String, RegExpEvaluator> regExpCache = new HashMap<String, RegExpEvaluator>();
    private final Map<XPathStatement, IOXPath> xpathCache = new HashMap<XPathStatement, IOXPath>();
    private final Statistics statistics = new Statistics();
    private Logger log;
    private int failures;

    /**
     * Creates a manager with the default constraints.
     */
    public ValidationManager()
    {
        this(new ValidationConstraints());
    }

    /**
     * @param constraints the constraints to validate with
     */
    public ValidationManager(ValidationConstraints constraints)
    {
        this.constraints = constraints;
    }

    /** @return the constraints, which may be changed */
    public ValidationConstraints getConstraints()
    {
        return constraints;
    }

    /** @param constraints the constraints to validate with */
    public void setConstraints(ValidationConstraints constraints)
    {
        this.constraints = constraints;
    }

    /** @param listener a listener to tell of results */
    public void addValidationListener(ValidationListener listener)
    {
        listeners.add(listener);
    }

    /** @return the log, never null */
    public Logger getLog()
    {
        if (log == null)
        {
            log = Logger.getLogger(ValidationManager.class);
        }
        return log;
    }

    /** @param log the log to use, null for the default */
    public void setLog(Logger log)
    {
        this.log = log;
    }

    /** @return the counts of rules and enumerations checked */
    public Statistics getStatistics()
    {
        return statistics;
    }

    /**
     * Reports a result to the listeners. A failure with no listener throws.
     * @param event the result
     * @throws ValidationException for a failure when there is no listener
     */
    public void fireValidationEvent(ValidationEvent event) throws ValidationException
    {
        ValidationResultEnum result = event.getResult();
        boolean failed = result != ValidationResultEnum.VALID && result != ValidationResultEnum.WELL_FORMED;
        if (failed)
        {
            failures++;
            if (listeners.isEmpty())
            {
                throw new ValidationException(event);
            }
        }
        for (int i = 0; i < listeners.size(); i++)
        {
            if (failed)
            {
                listeners.get(i).validationFailed(event);
            }
            else
            {
                listeners.get(i).validationPassed(event);
            }
        }
    }

    /**
     * Validates an object and all its content, reporting every failure to the listeners.
     * @param object the object
     * @return true if no check failed
     * @throws ValidationException at the first failure when there is no listener
     */
    public boolean validateByEvents(ComplexDataObject object) throws ValidationException
    {
        int before = failures;
        boolean valid = object.getType().validateProperties(object, object.getDefiningElementDecl(), object.getParent(), this);
        return valid && failures == before;
    }

    /**
     * Whether a rule applies in a context: true when it has no predicate, else the value of its
     * predicate XPath there.
     * @param rule the rule
     * @param context the object the rule is checked in
     * @return true if the rule applies
     * @throws ValidationException if the predicate cannot be evaluated and there is no listener
     */
    public boolean checkPredicates(ValidationRule rule, ComplexDataObject context) throws ValidationException
    {
        String predicate = rule.getPredicateCode();
        if (predicate == null)
        {
            return true;
        }
        try
        {
            return getCachedXPath(new XPathStatement(predicate)).getBoolean(context);
        }
        catch (IOXPathException e)
        {
            fireValidationEvent(new ValidationEvent(context, ValidationResultEnum.FAILED_INVALID_XPATH, e));
            return false;
        }
    }

    /**
     * Runs a type's rules that have a predicate, which the type's own pass skips: each where its
     * predicate holds, as far as the constraints allow rules.
     * @param type the type whose rules are run
     * @param object the value
     * @param decl the component the value is held by
     * @param context the object holding the value
     * @return true if no rule that ran failed
     * @throws ValidationException at the first failure when there is no listener
     */
    boolean validateRulesWithPredicates(DataType type, Object object, DataComponent decl, ComplexDataObject context)
        throws ValidationException
    {
        boolean valid = true;
        for (int i = 0; constraints.validateRules && i < type.getValidatorCount(); i++)
        {
            Validator v = type.getValidator(i);
            if (v instanceof ValidationRule && ((ValidationRule) v).getPredicateCode() != null
                && constraints.getSeverity().compareTo(((ValidationRule) v).getSeverity()) <= 0
                && checkPredicates((ValidationRule) v, object instanceof ComplexDataObject ? (ComplexDataObject) object : context))
            {
                valid &= statistics.getRules().increment(v.validate(object, decl, context, this));
            }
        }
        return valid;
    }

    /**
     * @param type the notation of the pattern (all are held as Java regular expressions)
     * @param pattern the pattern
     * @return a cached whole-string evaluator for the pattern
     */
    public RegExpEvaluator getCachedRegExpEvaluator(PatternTypeEnum type, String pattern)
    {
        RegExpEvaluator evaluator = regExpCache.get(pattern);
        if (evaluator == null)
        {
            evaluator = Utils.regex(pattern);
            regExpCache.put(pattern, evaluator);
        }
        return evaluator;
    }

    /**
     * @param statement an XPath statement
     * @return a cached XPath (Saxon) for it, compiled when first evaluated
     */
    public IOXPath getCachedXPath(XPathStatement statement)
    {
        IOXPath xpath = xpathCache.get(statement);
        if (xpath == null)
        {
            xpath = new SaxonXPath(statement);
            xpathCache.put(statement, xpath);
        }
        return xpath;
    }

    /**
     * Counts of checks run, by kind.
     */
    public static class Statistics
    {
        private final Counter rules = new Counter();
        private final Counter enumerations = new Counter();

        /** @return the count of rules checked */
        public Counter getRules()
        {
            return rules;
        }

        /** @return the count of enumerations checked */
        public Counter getEnumerations()
        {
            return enumerations;
        }
    }

    /**
     * Counts passed and failed checks.
     */
    public static class Counter
    {
        private int passed;
        private int failed;

        /**
         * Counts one check.
         * @param valid whether it passed
         * @return valid
         */
        public boolean increment(boolean valid)
        {
            if (valid)
            {
                passed++;
            }
            else
            {
                failed++;
            }
            return valid;
        }
    }
}

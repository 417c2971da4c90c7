package biz.c24.io.api;

import java.io.IOException;

/**
 * Thrown when data cannot be parsed. Carries the name of the component being parsed and, where
 * known, the result type and the individual parser errors.
 */
public class ParserException extends IOException
{
    private static final ParserError[] NO_ERRORS = new ParserError[0];

    private final ValidationResultEnum result;
    private final String name;
    private final ParserError[] errors;

    /**
     * Creates an exception with a message.
     * @param message the message
     * @param name the name of the component being parsed
     */
    public ParserException(String message, String name)
    {
        this(ValidationResultEnum.FAILED, name, message);
    }

    /**
     * Creates an exception for a cause.
     * @param cause the cause
     * @param name the name of the component being parsed
     */
    public ParserException(Throwable cause, String name)
    {
        super(cause == null ? null : cause.getMessage(), cause);
        this.result = ValidationResultEnum.FAILED;
        this.name = name;
        this.errors = NO_ERRORS;
    }

    /**
     * Creates an exception with a result type and a message.
     * @param result the result type
     * @param name the name of the component being parsed
     * @param message the message
     */
    public ParserException(ValidationResultEnum result, String name, String message)
    {
        super(message);
        this.result = result;
        this.name = name;
        this.errors = NO_ERRORS;
    }

    /**
     * Creates an exception listing parser errors.
     * @param result the result type
     * @param errors the errors found
     */
    public ParserException(ValidationResultEnum result, ParserError[] errors)
    {
        this(result, null, errors);
    }

    /**
     * Creates an exception listing parser errors.
     * @param result the result type
     * @param name the name of the component being parsed
     * @param errors the errors found
     */
    public ParserException(ValidationResultEnum result, String name, ParserError[] errors)
    {
        super(describe(result, errors));
        this.result = result;
        this.name = name;
        this.errors = errors == null ? NO_ERRORS : errors;
    }

    /**
     * The result text followed by one line per error.
     */
    private static String describe(ValidationResultEnum result, ParserError[] errors)
    {
        StringBuffer sb = new StringBuffer(String.valueOf(result));
        for (int i = 0; errors != null && i < errors.length; i++)
        {
            sb.append('\n').append(errors[i]);
        }
        return sb.toString();
    }

    /**
     * @return the result type
     */
    public ValidationResultEnum getResult()
    {
        return result;
    }

    /**
     * @return the name of the component being parsed
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the parser errors, never null
     */
    public ParserError[] getErrors()
    {
        return errors;
    }
}

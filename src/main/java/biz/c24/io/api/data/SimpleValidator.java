package biz.c24.io.api.data;

/**
 * The validator used when an external check cannot run (no reference data): it accepts every
 * value, so validation rests on the type's own checks.
 */
public final class SimpleValidator implements Validator
{
    private static final SimpleValidator INSTANCE = new SimpleValidator();

    private SimpleValidator()
    {
    }

    /** @return the single instance */
    public static SimpleValidator getInstance()
    {
        return INSTANCE;
    }

    /** @return true: no external data to check against */
    public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                            ValidationManager manager) throws ValidationException
    {
        return true;
    }

    private Object readResolve()
    {
        return INSTANCE;
    }
}

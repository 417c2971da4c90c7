package biz.c24.io.api.data.jaxen;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601Value;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.function.StringFunction;

/**
 * An XPath function that compares two ISO 8601 dates or date-times, each given as text (a value
 * with a 'T' is a date-time, else a date), and returns a Boolean.
 */
public abstract class ISO8601ComparisonOperation implements Function
{
    /**
     * @return the local name the function is called by
     */
    public abstract String name();

    /**
     * @param comparison negative, zero or positive as the first value is before, at or after the
     *        second
     * @return the result of the function for that comparison
     */
    protected abstract boolean test(int comparison);

    /**
     * Compares the two arguments.
     *
     * @param context the context of the call
     * @param args the two arguments
     * @return Boolean.TRUE if the comparison holds
     * @throws FunctionCallException if there are not two arguments or one is not an ISO 8601 value
     */
    public Object call(Context context, List args) throws FunctionCallException
    {
        if (args.size() != 2)
        {
            throw new FunctionCallException(name() + "() requires two arguments");
        }
        long first = parse(StringFunction.evaluate(args.get(0), context.getNavigator())).toLong();
        long second = parse(StringFunction.evaluate(args.get(1), context.getNavigator())).toLong();
        return Boolean.valueOf(test(first < second ? -1 : first > second ? 1 : 0));
    }

    private ISO8601Value parse(String s) throws FunctionCallException
    {
        try
        {
            return s.indexOf('T') >= 0 ? ISO8601DateTime.create(s) : ISO8601Date.create(s);
        }
        catch (DateFormatException e)
        {
            throw new FunctionCallException(name() + "(): " + e.getMessage(), e);
        }
    }
}

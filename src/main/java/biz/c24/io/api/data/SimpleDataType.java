package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.text.ParsePosition;

/**
 * The base class of all simple (text valued) data types. Parsing and formatting go through the
 * overridable hooks parseObjectOverride and formatObjectOverride.
 */
public abstract class SimpleDataType extends DataType
{
    private int minSize = 0;

    private int maxSize = Integer.MAX_VALUE;

    /**
     * Constructor.
     * @param singleton true for the built-in singleton instance
     */
    protected SimpleDataType(boolean singleton)
    {
        super(singleton);
    }

    /** @see DataType#isSimple */
    public boolean isSimple()
    {
        return true;
    }

    /** @see DataType#isComplex */
    public boolean isComplex()
    {
        return false;
    }

    /**
     * Parses the whole string into a value of this type.
     * @param str the text; null gives null
     * @return the value
     * @throws ParserException if the text is not a valid value of this type
     */
    public Object parseObject(String str) throws ParserException
    {
        if (str == null)
        {
            return null;
        }
        return parseObjectOverride(str);
    }

    /**
     * Parses a value from the start of the string (from pp's index), advancing pp past it.
     * @param str the text
     * @param pp the position, advanced on success
     * @return the value, or null (pp unchanged) if none is found
     */
    public Object parseObject(String str, ParsePosition pp)
    {
        return parseObjectOverride(str, pp);
    }

    /**
     * Formats a value of this type as text.
     * @param obj the value; null gives ""
     * @return the text
     */
    public String formatObject(Object obj)
    {
        return formatObjectOverride(obj);
    }

    /**
     * Parses the whole string: by default through the two argument form, rejecting the result
     * unless the whole string was consumed.
     */
    Object parseObjectOverride(String str) throws ParserException
    {
        ParsePosition pp = new ParsePosition(0);
        Object result = parseObjectOverride(str, pp);
        if (result == null || pp.getIndex() != str.length())
        {
            throw new ParserException("Invalid value '" + str + "' for type " + getName(), getName());
        }
        return result;
    }

    /**
     * Parses a value from pp's index. The default takes the rest of the string as it is.
     */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        String result = str.substring(pp.getIndex());
        pp.setIndex(str.length());
        return result;
    }

    /**
     * Formats a value as text; the default is the value's toString, and "" for null.
     * @param obj the value
     * @return the text
     */
    public String formatObjectOverride(Object obj)
    {
        return obj == null ? "" : obj.toString();
    }

    /**
     * Gets the minimum size in characters of a value's text.
     * @return the minimum size (0 by default)
     */
    public int getMinSize()
    {
        return minSize;
    }

    /**
     * Sets the minimum size in characters of a value's text.
     * @param minSize the minimum size
     */
    public void setMinSize(int minSize)
    {
        checkSingleton();
        this.minSize = minSize;
    }

    /**
     * Gets the maximum size in characters of a value's text.
     * @return the maximum size (Integer.MAX_VALUE, unbounded, by default)
     */
    public int getMaxSize()
    {
        return maxSize;
    }

    /**
     * Sets the maximum size in characters of a value's text.
     * @param maxSize the maximum size
     */
    public void setMaxSize(int maxSize)
    {
        checkSingleton();
        this.maxSize = maxSize;
    }

    /**
     * Checks the value's validators, then its rules that have a predicate where that holds.
     */
    public boolean validateProperties(Object object, DataComponent definingDataComponentDecl,
                                      ComplexDataObject context, ValidationManager manager, boolean duringParsing)
        throws ValidationException
    {
        boolean valid = super.validateProperties(object, definingDataComponentDecl, context, manager, duringParsing);
        return valid & (duringParsing || manager.validateRulesWithPredicates(this, object, definingDataComponentDecl, context));
    }
}

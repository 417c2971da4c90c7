package biz.c24.io.api.data;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The base class of the numeric simple types. Text is read and written through the formats of
 * formatPool: the type's format pattern (DecimalFormat syntax) when one is set, else a plain
 * format. Each subclass turns the parsed number into its own value class, rejecting values out
 * of its range.
 */
public abstract class NumberDataType extends SimpleDataType
{
    /**
     * The formats, one per pattern; index 0 always exists.
     */
    protected FormatPool formatPool = new FormatPool(null);

    private String[] formatPatterns;

    private boolean decimalSeparatorNeverShown;

    private String pad;

    private int padAmount;

    private int bitLength;

    /**
     * Constructor.
     * @param singleton true for the built-in singleton instance
     */
    NumberDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Whether an explicit format pattern is set.
     * @return true if a pattern is set
     */
    public boolean isFormatUsed()
    {
        return formatPatterns != null;
    }

    /**
     * Gets the number of formats tried when parsing.
     * @return the count
     */
    public int getFormatsCount()
    {
        return formatPool.size();
    }

    /**
     * Gets the format pattern (DecimalFormat syntax), or null if none is set.
     * @return the pattern
     */
    public String getFormatPattern()
    {
        return formatPatterns == null ? null : formatPatterns[0];
    }

    /**
     * Sets the format pattern (DecimalFormat syntax); null for the plain format.
     * @param pattern the pattern
     */
    public void setFormatPattern(String pattern)
    {
        checkSingleton();
        formatPatterns = pattern == null ? null : new String[] { pattern };
        formatPool = new FormatPool(formatPatterns);
    }

    /**
     * Whether the decimal point is left out when formatting.
     * @return true if it is never shown
     */
    public boolean isDecimalSeparatorNeverShown()
    {
        return decimalSeparatorNeverShown;
    }

    /**
     * Sets whether the decimal point is left out when formatting.
     * @param neverShown true to leave it out
     */
    public void setDecimalSeparatorNeverShown(boolean neverShown)
    {
        checkSingleton();
        decimalSeparatorNeverShown = neverShown;
    }

    /**
     * Gets the pad written before a value to fill it to the pad amount, or null.
     * @return the pad
     */
    public String getPad()
    {
        return pad;
    }

    /**
     * Sets the pad.
     * @param pad the pad, or null for none
     */
    public void setPad(String pad)
    {
        checkSingleton();
        this.pad = pad;
    }

    /**
     * Gets the width in characters a padded value fills.
     * @return the pad amount
     */
    public int getPadAmount()
    {
        return padAmount;
    }

    /**
     * Sets the width in characters a padded value fills.
     * @param padAmount the pad amount
     */
    public void setPadAmount(int padAmount)
    {
        checkSingleton();
        this.padAmount = padAmount;
    }

    /**
     * Gets the size in bits of a value in binary formats.
     * @return the bit length (by default the width of the value class, 64 for big numbers)
     */
    public int getBitLength()
    {
        return bitLength != 0 ? bitLength : defaultBitLength();
    }

    /**
     * Sets the size in bits of a value in binary formats.
     * @param bitLength the bit length
     */
    public void setBitLength(int bitLength)
    {
        checkSingleton();
        this.bitLength = bitLength;
    }

    int defaultBitLength()
    {
        return 64;
    }

    /**
     * Parses a number from pp's index.
     * @param str the text
     * @param partial true to accept a number followed by other text
     * @param pp the position, advanced past the number
     * @return the value, or null (pp unchanged) if none is found
     */
    public Object parseObject(String str, boolean partial, ParsePosition pp)
    {
        int start = pp.getIndex();
        Object result = parseObjectOverride(str, pp);
        if (result != null && !partial && pp.getIndex() != str.length())
        {
            pp.setIndex(start);
            return null;
        }
        return result;
    }

    /**
     * Tries each format in turn and converts the number to the value class.
     */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        return parseWithFormats(str, pp);
    }

    final Object parseWithFormats(String str, ParsePosition pp)
    {
        int start = pp.getIndex();
        int count = getFormatsCount();
        for (int i = 0; i < count; i++)
        {
            NumberFormat format = (NumberFormat) formatPool.takeFormat(i);
            pp.setIndex(start);
            Number num = format.parse(str, pp);
            formatPool.giveFormat(i, format);
            Object value = num == null ? null : toValue(num);
            if (value != null)
            {
                return value;
            }
        }
        pp.setIndex(start);
        return null;
    }

    /**
     * Converts a parsed number to this type's value class.
     * @param num the number
     * @return the value, or null if it is out of range
     */
    Object toValue(Number num)
    {
        return num;
    }

    /**
     * The integral value of a parsed number, or null if it has a fraction or is not finite.
     */
    static BigInteger integral(Number num)
    {
        try
        {
            if (num instanceof BigInteger)
            {
                return (BigInteger) num;
            }
            if (num instanceof Double || num instanceof Float)
            {
                return new BigDecimal(num.doubleValue()).toBigIntegerExact();
            }
            if (num instanceof BigDecimal)
            {
                return ((BigDecimal) num).toBigIntegerExact();
            }
            return BigInteger.valueOf(num.longValue());
        }
        catch (ArithmeticException | NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Formats a number with format 0; "" for null.
     */
    public String formatObjectOverride(Object obj)
    {
        if (obj == null)
        {
            return "";
        }
        NumberFormat format = (NumberFormat) formatPool.takeFormat(0);
        String str = format.format(obj);
        formatPool.giveFormat(0, format);
        return str;
    }

    /**
     * Formats a value, filling it to the pad amount with the pad when one is set.
     * @param obj the value
     * @return the text
     */
    public String formatObject(Object obj)
    {
        String str = super.formatObject(obj);
        if (pad != null && pad.length() > 0)
        {
            StringBuilder sb = new StringBuilder();
            while (sb.length() + str.length() < padAmount)
            {
                sb.append(pad);
            }
            str = sb.append(str).toString();
        }
        return str;
    }
}

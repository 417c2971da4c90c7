package biz.c24.io.api.data;

import java.text.ParsePosition;

/**
 * Simple data type whose values are Booleans (xs:boolean). The texts for true and false can be
 * set; with the defaults "true" and "false", "1" and "0" are read as well.
 */
public class BooleanDataType extends SimpleDataType
{
    private static BooleanDataType instance;

    private String trueValue = "true";

    private String falseValue = "false";

    private String pad;

    private int bitLength = 8;

    /**
     * Create a BooleanDataType instance.
     */
    public BooleanDataType()
    {
        this(false);
    }

    BooleanDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in BooleanDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new BooleanDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return Boolean.FALSE;
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return Boolean.class;
    }

    /** Reads the true or the false text at pp's index (the longer first). */
    Object parseObjectOverride(String str, ParsePosition pp)
    {
        boolean trueFirst = trueValue.length() >= falseValue.length();
        String[] texts = { trueFirst ? trueValue : falseValue, trueFirst ? falseValue : trueValue, "1", "0" };
        int count = "true".equals(trueValue) && "false".equals(falseValue) ? 4 : 2;
        for (int i = 0; i < count; i++)
        {
            if (texts[i].length() > 0 && str.startsWith(texts[i], pp.getIndex()))
            {
                pp.setIndex(pp.getIndex() + texts[i].length());
                return Boolean.valueOf(i < 2 ? texts[i] == trueValue : i == 2);
            }
        }
        return null;
    }

    /** Writes the true or the false text; "" for null. */
    public String formatObjectOverride(Object obj)
    {
        if (obj == null)
        {
            return "";
        }
        return ((Boolean) obj).booleanValue() ? trueValue : falseValue;
    }

    /**
     * Gets the text for true.
     * @return the text
     */
    public String getTrueValue()
    {
        return trueValue;
    }

    /**
     * Sets the text for true.
     * @param trueValue the text
     */
    public void setTrueValue(String trueValue)
    {
        checkSingleton();
        this.trueValue = trueValue;
    }

    /**
     * Gets the text for false.
     * @return the text
     */
    public String getFalseValue()
    {
        return falseValue;
    }

    /**
     * Sets the text for false.
     * @param falseValue the text
     */
    public void setFalseValue(String falseValue)
    {
        checkSingleton();
        this.falseValue = falseValue;
    }

    /**
     * Gets the pad that may surround a value in text, or null.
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
     * Gets the size in bits of a value in binary formats (8 by default).
     * @return the bit length
     */
    public int getBitLength()
    {
        return bitLength;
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
}

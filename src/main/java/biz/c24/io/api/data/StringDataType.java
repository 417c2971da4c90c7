package biz.c24.io.api.data;

/**
 * Simple data type whose values are Strings (xs:string).
 */
public class StringDataType extends SimpleDataType
{
    private static StringDataType instance;

    private int lengthSize;

    private int minLength;

    private int maxLength;

    /**
     * Create a StringDataType instance.
     */
    public StringDataType()
    {
        this(false);
    }

    StringDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in StringDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new StringDataType(true);
        }
        return instance;
    }

    /** @see DataType#createObject */
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return "";
    }

    /** @see DataType#getValidObjectClass */
    public Class getValidObjectClass()
    {
        return String.class;
    }

    /**
     * Gets the size in bits of the length prefix written before the value in binary formats
     * (0 for none).
     * @return the length prefix size in bits
     */
    public int getLengthSize()
    {
        return lengthSize;
    }

    /**
     * Sets the size in bits of the length prefix (0 for none).
     * @param lengthSize the length prefix size in bits
     */
    public void setLengthSize(int lengthSize)
    {
        checkSingleton();
        this.lengthSize = lengthSize;
    }

    /**
     * Gets the minimum length in characters.
     * @return the minimum length
     */
    public int getMinLength()
    {
        return minLength;
    }

    /**
     * Sets the minimum length in characters.
     * @param minLength the minimum length
     */
    public void setMinLength(int minLength)
    {
        checkSingleton();
        this.minLength = minLength;
    }

    /**
     * Gets the maximum length in characters (0 for unbounded).
     * @return the maximum length
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * Sets the maximum length in characters (0 for unbounded).
     * @param maxLength the maximum length
     */
    public void setMaxLength(int maxLength)
    {
        checkSingleton();
        this.maxLength = maxLength;
    }
}

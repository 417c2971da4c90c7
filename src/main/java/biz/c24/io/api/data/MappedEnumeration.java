package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

/**
 * A view of some entries of another enumeration: entry i is the base entry at map[i].
 */
public class MappedEnumeration implements Enumeration
{
    private final Enumeration base;
    private final int[] map;

    /**
     * @param base the enumeration to take entries from
     * @param map the indexes of the base entries, in order
     */
    public MappedEnumeration(Enumeration base, int[] map)
    {
        this.base = base;
        this.map = map;
    }

    /** @return the base enumeration's name */
    public String getName()
    {
        return base.getName();
    }

    /** @return the base enumeration's annotation */
    public Annotation getAnnotation()
    {
        return base.getAnnotation();
    }

    /** @return the base enumeration's error code */
    public String getErrorCode()
    {
        return base.getErrorCode();
    }

    /** @return the number of mapped entries */
    public int getCount()
    {
        return map.length;
    }

    /** @see Enumeration#getValue */
    public String getValue(int index)
    {
        return base.getValue(map[index]);
    }

    /** @see Enumeration#getName(int) */
    public String getName(int index)
    {
        return base.getName(map[index]);
    }

    /** @see Enumeration#getAnnotation(int) */
    public Annotation getAnnotation(int index)
    {
        return base.getAnnotation(map[index]);
    }

    /** @see Enumeration#getIndex */
    public int getIndex(String value)
    {
        for (int i = 0; i < map.length; i++)
        {
            if (getValue(i).equals(value))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Accepts a value equal to one of the mapped entries (a null value passes).
     * @see Validator#validate
     */
    public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                            ValidationManager manager) throws ValidationException
    {
        String str = Utils.formatObjectContent(component, object);
        if (str == null || getIndex(str) >= 0)
        {
            return true;
        }
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < map.length; i++)
        {
            values.append(i > 0 ? ", " : "").append(getValue(i));
        }
        manager.fireValidationEvent(new ValidationEvent(object, component, context,
            ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, new EventMessage("The value '").with(Utils.escape(str))
                .with("' does not match an entry in the enumeration {").with(values).with("}")));
        return false;
    }
}

package biz.c24.io.api.presentation;

import java.util.HashMap;
import java.util.Map;

/**
 * The constants of a Java enum class, mapped to their names and back.
 */
public class EnumClassInfo
{
    private final Map valueToName = new HashMap();
    private final Map nameToValue = new HashMap();

    /**
     * @param clazz an enum class, or the class of a constant with a body of its own
     */
    public EnumClassInfo(Class clazz)
    {
        Object[] constants = (clazz.isEnum() ? clazz : clazz.getSuperclass()).getEnumConstants();
        for (int i = 0; i < constants.length; i++)
        {
            String name = ((Enum) constants[i]).name();
            valueToName.put(constants[i], name);
            nameToValue.put(name, constants[i]);
        }
    }

    /**
     * @param clazz a class
     * @return true if it is an enum class or the class of a constant with a body of its own
     */
    public static boolean isEnum(Class clazz)
    {
        return clazz.isEnum() || clazz.getSuperclass() != null && clazz.getSuperclass().isEnum();
    }

    /** @return each constant mapped to its name */
    public Map getValueToNameMap()
    {
        return valueToName;
    }

    /** @return each constant name mapped to its constant */
    public Map getNameToValueMap()
    {
        return nameToValue;
    }
}

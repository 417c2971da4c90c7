package biz.c24.io.api.presentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The getters, setters and fields of a Java class, looked up by property name: the public getters
 * and setters once when made, each field when first asked for.
 */
public class ClassInfo
{
    private final Class clazz;
    private final Map getters = new HashMap();
    private final Map setters = new HashMap();
    private final Map fields = new HashMap();

    /**
     * @param clazz the class whose members are looked up
     */
    public ClassInfo(Class clazz)
    {
        this.clazz = clazz;
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method method = methods[i];
            String name = method.getName();
            int params = method.getParameterTypes().length;
            if (params == 0 && name.startsWith("get"))
            {
                getters.put(name.substring(3), method);
            }
            else if (params == 0 && name.startsWith("is") && method.getReturnType() == boolean.class)
            {
                getters.put(name.substring(2), method);
            }
            else if (params == 1 && name.startsWith("set"))
            {
                setters.put(name.substring(3), method);
            }
        }
    }

    /**
     * @param name a property name
     * @return its public getter (getName, or isName for a boolean), or null
     */
    public Method getGetterMethod(String name)
    {
        return (Method) getters.get(capitalise(name));
    }

    /**
     * @param name a property name
     * @return its public one-argument setter (setName), or null
     */
    public Method getSetterMethod(String name)
    {
        return (Method) setters.get(capitalise(name));
    }

    /**
     * @param name a field name
     * @return the field of that name in the class or its nearest superclass, made accessible, or null
     */
    public Field getField(String name)
    {
        if (!fields.containsKey(name))
        {
            Field field = null;
            for (Class c = clazz; field == null && c != null; c = c.getSuperclass())
            {
                try
                {
                    field = c.getDeclaredField(name);
                    field.setAccessible(true);
                }
                catch (NoSuchFieldException e)
                {
                    // look in the superclass
                }
            }
            fields.put(name, field);
        }
        return (Field) fields.get(name);
    }

    private static String capitalise(String name)
    {
        return name.length() == 0 ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}

package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;

/**
 * Converts complex data objects to Java objects and writes them serialized, as
 * {@link JavaClassSource} reads them. The class of each object is named by its type's name; it is
 * filled through the setters or fields named after the elements and attributes, repeats as arrays
 * and enum constants by name.
 */
public class JavaClassSink extends Sink
{
    private IdentityHashMap classInfoMap = new IdentityHashMap();
    private IdentityHashMap enumClassInfoMap = new IdentityHashMap();

    /**
     * Converts the object and writes it with an ObjectOutputStream.
     * @param object the object
     * @throws IOException if it cannot be converted or written
     */
    public void writeObject(ComplexDataObject object) throws IOException
    {
        checkInit();
        ObjectOutputStream out = new ObjectOutputStream(getOutputStream());
        out.writeObject(convertObject(object));
        out.flush();
    }

    /* Creates the Java object of a complex data object and fills it. */
    private Object convertObject(ComplexDataObject cdo) throws IOException
    {
        try
        {
            Class clazz = Class.forName(cdo.getType().getName());
            Object obj = clazz.newInstance();
            ClassInfo classInfo = getClassInfo(clazz);
            for (int i = 0; i < cdo.getElementDeclCount(); i++)
            {
                String name = cdo.getElementDecl(i).getName();
                int count = cdo.getElementCount(name);
                if (count > 0)
                {
                    Class type = findMemberType(clazz, classInfo, name);
                    Object value;
                    if (type.isArray() && !type.getComponentType().isPrimitive())
                    {
                        value = Array.newInstance(type.getComponentType(), count);
                        for (int j = 0; j < count; j++)
                        {
                            Array.set(value, j, convertValue(cdo.getElement(name, j), type.getComponentType()));
                        }
                    }
                    else
                    {
                        value = convertValue(cdo.getElement(name, 0), type);
                    }
                    setMemberValue(classInfo, name, obj, value);
                }
            }
            for (int i = 0; i < cdo.getAttrDeclCount(); i++)
            {
                String name = cdo.getAttrDecl(i).getName();
                Object value = cdo.getAttr(name);
                if (value != null)
                {
                    setMemberValue(classInfo, name, obj, convertValue(value, findMemberType(clazz, classInfo, name)));
                }
            }
            return obj;
        }
        catch (ClassNotFoundException ex)
        {
            throw new IOException("Class not found: " + ex.getMessage());
        }
        catch (InstantiationException ex)
        {
            throw new IOException("Cannot invoke method or constructor: " + ex.getMessage());
        }
        catch (InvocationTargetException ex)
        {
            throw new IOException("Cannot invoke method or constructor: " + ex.getMessage());
        }
        catch (IllegalAccessException ex)
        {
            throw new IOException("Illegal access detected: " + ex.getMessage());
        }
    }

    /* The type of the setter's argument or of the field; if there is neither, an exception is thrown. */
    private Class findMemberType(Class clazz, ClassInfo classInfo, String name)
    {
        Method method = classInfo.getSetterMethod(name);
        if (method != null)
        {
            return method.getParameterTypes()[0];
        }
        Field field = classInfo.getField(name);
        if (field != null)
        {
            return field.getType();
        }
        throw new IllegalStateException("Cannot find setter method or field for element: '"
            + name + "' in class: '" + clazz.getName() + "'");
    }

    /* Sets the value through the setter or the field. */
    private void setMemberValue(ClassInfo classInfo, String name, Object obj, Object value)
        throws IllegalAccessException, InvocationTargetException
    {
        Method method = classInfo.getSetterMethod(name);
        if (method != null)
        {
            method.invoke(obj, new Object[] {value});
        }
        else
        {
            classInfo.getField(name).set(obj, value);
        }
    }

    /* Converts data objects to Java objects and constant names to the constants of an enum type. */
    private Object convertValue(Object value, Class type) throws IOException
    {
        if (value instanceof ComplexDataObject)
        {
            return convertObject((ComplexDataObject) value);
        }
        if (value instanceof String && EnumClassInfo.isEnum(type))
        {
            Object constant = getEnumClassInfo(type).getNameToValueMap().get(value);
            if (constant == null)
            {
                throw new IllegalStateException("Cannot find constant for name: '" + value + "'"
                    + " in enum: '" + type.getName() + "'");
            }
            return constant;
        }
        return value;
    }

    /* Create the class info or fetch it from cache. */
    private ClassInfo getClassInfo(Class clazz)
    {
        ClassInfo classInfo = (ClassInfo) classInfoMap.get(clazz);
        if (classInfo == null)
        {
            classInfo = new ClassInfo(clazz);
            classInfoMap.put(clazz, classInfo);
        }
        return classInfo;
    }

    /* Create the enum class info or fetch it from cache. */
    private EnumClassInfo getEnumClassInfo(Class clazz)
    {
        EnumClassInfo enumClassInfo = (EnumClassInfo) enumClassInfoMap.get(clazz);
        if (enumClassInfo == null)
        {
            enumClassInfo = new EnumClassInfo(clazz);
            enumClassInfoMap.put(clazz, enumClassInfo);
        }
        return enumClassInfo;
    }

    /** @return a new sink */
    public Object clone()
    {
        return new JavaClassSink();
    }
}

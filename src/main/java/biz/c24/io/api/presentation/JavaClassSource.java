package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;

/**
 * JavaClassSource reads serialized Java objects and converts them to complex data objects.
 */
public class JavaClassSource extends Source {

    private ClassLoader classLoader;
	private IdentityHashMap classInfoMap = new IdentityHashMap();
    private IdentityHashMap enumClassInfoMap = new IdentityHashMap();

    /**
     * Create a new source
     */
    public JavaClassSource() {
        super();
    }

    /**
     * Create a new source from a previous instance
     *
     * @param clone Previous instance to create new instance from
     */
    public JavaClassSource( JavaClassSource clone ) {
        this.classLoader = clone.classLoader;
    }

    /**
     * Create a new source from an input stream
     *
     * @param inputStream input stream
     */
    public JavaClassSource( InputStream inputStream ) {
        super( inputStream );
    }

    /**
     * Set the reader for the source. Do not use this method, but use
     * {@link #setInputStream(java.io.InputStream)} instead.
     *
     * @param reader Reader to use
     */
    public void setReader( Reader reader ) {
        throw new UnsupportedOperationException( "unsupported method, use setInputStream(InputStream) instead" );
    }

    /**
     * Set the class loader to use for resolving the objects.
     *
     * @param classLoader class loader to use
     */
    public void setClassLoader( ClassLoader classLoader ) {
        this.classLoader = classLoader;
    }

    /**
     * Get the classloader used by this class.
     */
    public ClassLoader getClassLoader() {
        return classLoader != null ? classLoader : getClass().getClassLoader();
    }

    public ComplexDataObject readObject( Element element ) throws IOException {
        Object obj = readObjectImpl();
        return convertObject( element, obj );
    }

    public void readObject( ComplexDataObject cdo ) throws IOException {
        if ( cdo == null ) {
            throw new NullPointerException( "cdo == null" );
        }
        Object obj = readObjectImpl();
        convertObjectImpl( cdo, obj, new IdentityHashMap() );
    }

    public ComplexDataObject convertObject( Element element, Object obj )
            throws IOException {
        ComplexDataObject cdo = (ComplexDataObject) element.createObject();
        convertObjectImpl( cdo, obj, new IdentityHashMap() );
        return cdo;
    }

    /* Load the serilizable object. */
    private Object readObjectImpl() throws IOException {
        try {
            checkInit();
            ObjectInputStream ois = new ObjectInputStream( getInputStream() ) {
                protected Class resolveClass( ObjectStreamClass desc )
                        throws IOException, ClassNotFoundException {
                    return Class.forName( desc.getName(), true, getClassLoader() );
                }
            };
            return ois.readObject();
        } catch ( ClassNotFoundException ex ) {
            throw new IOException( "Class not found: " + ex.getMessage() );
        }
    }

    /* Converts fetched object to Complex data object. */
    private void convertObjectImpl( ComplexDataObject cdo, Object obj,
                                    IdentityHashMap objects ) throws IOException {
        if ( !objects.containsKey( obj ) ) {
            try {
                objects.put( obj, cdo );
                Class clazz = obj.getClass();
                if ( clazz.isArray() ) {
                    // array component-type class
                    clazz = clazz.getComponentType();
                }
                ClassInfo classInfo = getClassInfo( clazz );
                // convert elements
                int elementDeclCount = cdo.getElementDeclCount();
                for ( int i = 0; i < elementDeclCount; i++ ) {
                    Element element = cdo.getElementDecl( i );
                    String name = element.getName();
                    Object childObj = findMemberAndGetValue( clazz, classInfo, name, obj );
                    if ( childObj != null ) {
	                    if ( childObj instanceof Object[] ) {
	                        Object[] childObjs = (Object[]) childObj;
	                        int count = childObjs.length;
	                        for ( int j = 0; j < count; j++ ) {
	                            addElement( element, cdo, childObjs[ j ], objects );
	                        }
	                    } else {
	                        addElement( element, cdo, childObj, objects );
	                    }
                    }
                }
                // convert attributes
                int attrDeclCount = cdo.getAttrDeclCount();
                for ( int i = 0; i < attrDeclCount; i++ ) {
                    String name = cdo.getAttrDecl( i ).getName();
                    Object childObj = findMemberAndGetValue( clazz, classInfo, name,
                            obj );
                    if ( childObj != null ) {
                        cdo.setAttr( name, convertValue( childObj ) );
                    }
                }
            } catch ( ClassNotFoundException ex ) {
                throw new IOException( "Class not found: " + ex.getMessage() );
            } catch ( InvocationTargetException ex ) {
                throw new IOException( "Cannot invoke method or constructor: "
                        + ex.getMessage() );
            } catch ( IllegalAccessException ex ) {
                throw new IOException( "Illegal access detected: " + ex.getMessage() );
            }
        }
    }

    /* Finds the member (using getter method or field) and returns it's value.
      * If member can not be found exception is thrown. */
    private Object findMemberAndGetValue( Class clazz, ClassInfo classInfo,
                                          String name, Object sourceObject )
            throws IllegalAccessException, InvocationTargetException {
        Method method = classInfo.getGetterMethod( name );
        if ( method != null ) {
            return method.invoke( sourceObject, null );
        } else {
            Field field = classInfo.getField( name );
            if ( field != null ) {
                return field.get( sourceObject );
            }
        }
        throw new IllegalStateException( "Cannot find getter method or field for element: '"
                + name + "' in class: '" + clazz.getName() + "'" );
    }

    /*
     * Adds the element to resulting complex data object. Complex values are converted
     * recursively, cyclic references are rejected.
     */
    private void addElement( Element element, ComplexDataObject cdo, Object subObj,
                             IdentityHashMap objects ) throws IOException {
        if ( element.getType() instanceof ComplexDataType ) {
            // complex data type
            if ( subObj != null ) {
                if ( objects.containsKey( subObj ) ) {
                    throw new IllegalStateException( "The cyclic references is not allowed" +
                            " in tree like structure! The '" + subObj + "' is referenced already'" );
                }
                ComplexDataObject subCdo = (ComplexDataObject) element.createObject();
                convertObjectImpl( subCdo, subObj, objects );
                cdo.addElement( element.getName(), subCdo );
            }
        } else {
            // simple data type
            cdo.addElement( element.getName(), convertValue( subObj ) );
        }
    }

    /*
     * Convert the value to String or name of enum if value is enum constant.
     */
    private Object convertValue( Object value ) {
        if ( value instanceof CharSequence ) {
            if ( value instanceof StringBuffer ) {
                value = value.toString();
            } else if ( value.getClass().getName().equals( "java.lang.StringBuilder" ) ) {
                // check for StringBuilder by class name
                value = value.toString();
            }
        } else if ( value != null ) {
            Class clazz = value.getClass();
            if ( EnumClassInfo.isEnum( clazz ) ) {
                Object newValue = getEnumClassInfo( clazz ).getValueToNameMap().get( value );
                if ( newValue == null ) {
                    throw new IllegalStateException( "Cannot find constant name for value: '" + value + "'"
                            + " in enum: '" + clazz.getName() + "'" );
                } else {
                    value = newValue;
                }
            }
        }
        return value;
    }

    /* Create the class info or fetch it from cache. */
    private ClassInfo getClassInfo( Class clazz )
            throws ClassNotFoundException {
        ClassInfo classInfo = (ClassInfo) classInfoMap.get( clazz );
        if ( classInfo == null ) {
            classInfo = new ClassInfo( clazz );
            classInfoMap.put( clazz, classInfo );
        }
        return classInfo;
    }

    /* Create the enum class info or fetch it from cache. */
	private EnumClassInfo getEnumClassInfo( Class clazz ) {
		EnumClassInfo enumClassInfo = (EnumClassInfo) enumClassInfoMap.get( clazz );
        if ( enumClassInfo == null ) {
            enumClassInfo = new EnumClassInfo( clazz );
            enumClassInfoMap.put( clazz, enumClassInfo );
        }
        return enumClassInfo;
	}

    public Object clone() {
        return new JavaClassSource( this );
    }
}

package biz.c24.io.api.data;

import biz.c24.io.api.FactoryException;

/**
 * An enumeration whose entries are selected by an XPath from data loaded on first use. Every
 * call is passed to the enumeration that createEnumeration builds; none built counts as empty.
 */
public abstract class SourcedEnumeration implements Enumeration
{
    private final String rootClassName;
    private final XPathStatement xpath;
    private final boolean trim;
    private final ClassLoader classLoader;
    private Enumeration enumeration;

    /**
     * @param rootClassName the class whose getInstance() gives the root of the data
     * @param source where the data comes from; not read here (a subclass that loads its own
     *        data passes null)
     * @param xpath selects the values
     * @param trim true to trim the values
     * @param classLoader the class loader for the root class
     */
    public SourcedEnumeration(String rootClassName, Object source, XPathStatement xpath, boolean trim,
                              ClassLoader classLoader)
    {
        this.rootClassName = rootClassName;
        this.xpath = xpath;
        this.trim = trim;
        this.classLoader = classLoader;
    }

    /**
     * Loads the data and builds the enumeration.
     * @return the enumeration, or null for none
     * @throws FactoryException if the data cannot be loaded
     */
    abstract Enumeration createEnumeration() throws FactoryException;

    /** The enumeration, built on first use; a failed load throws IllegalStateException. */
    private Enumeration getEnumeration()
    {
        if (enumeration == null)
        {
            try
            {
                enumeration = createEnumeration();
            }
            catch (FactoryException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
            if (enumeration == null)
            {
                enumeration = new DefaultEnumeration();
            }
        }
        return enumeration;
    }

    /** @return the class whose getInstance() gives the root of the data */
    public String getRootClassName()
    {
        return rootClassName;
    }

    /** @return the XPath selecting the values */
    public XPathStatement getXPath()
    {
        return xpath;
    }

    /** @return true if the values are trimmed */
    public boolean isTrim()
    {
        return trim;
    }

    /** @return the class loader for the root class */
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /** @see Enumeration#getName() */
    public String getName()
    {
        return getEnumeration().getName();
    }

    /** @see Enumeration#getAnnotation() */
    public Annotation getAnnotation()
    {
        return getEnumeration().getAnnotation();
    }

    /** @see Enumeration#getErrorCode() */
    public String getErrorCode()
    {
        return getEnumeration().getErrorCode();
    }

    /** @see Enumeration#getCount() */
    public int getCount()
    {
        return getEnumeration().getCount();
    }

    /** @see Enumeration#getValue(int) */
    public String getValue(int index)
    {
        return getEnumeration().getValue(index);
    }

    /** @see Enumeration#getName(int) */
    public String getName(int index)
    {
        return getEnumeration().getName(index);
    }

    /** @see Enumeration#getAnnotation(int) */
    public Annotation getAnnotation(int index)
    {
        return getEnumeration().getAnnotation(index);
    }

    /** @see Enumeration#getIndex(String) */
    public int getIndex(String value)
    {
        return getEnumeration().getIndex(value);
    }

    /** @see Validator#validate */
    public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                            ValidationManager manager) throws ValidationException
    {
        return getEnumeration().validate(object, component, context, manager);
    }
}

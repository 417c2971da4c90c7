package biz.c24.io.api.data;

/**
 * An item selected by an XPath: the value, its component and the object holding it.
 */
public class IOContext
{
    private final ComplexDataObject parent;
    private final Object instance;
    private final DataComponent component;

    /**
     * @param parent the object holding the value, or null
     * @param instance the value
     * @param component the component declaring the value, or null
     */
    public IOContext(ComplexDataObject parent, Object instance, DataComponent component)
    {
        this.parent = parent;
        this.instance = instance;
        this.component = component;
    }

    /** @return the object holding the value, or null */
    public ComplexDataObject getParent()
    {
        return parent;
    }

    /** @return the value */
    public Object getInstance()
    {
        return instance;
    }

    /** @return the component declaring the value, or null */
    public DataComponent getComponent()
    {
        return component;
    }
}

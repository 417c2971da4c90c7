package biz.c24;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A product, identified by its name. The same name always gives the same instance.
 */
public class ProductType implements Serializable
{
    private static final Map instances = new HashMap();

    private final String name;

    private ProductType(String name)
    {
        this.name = name;
    }

    /**
     * Returns the product type with the given name.
     * @param name The product's name.
     * @return The product type.
     */
    public static synchronized ProductType getInstance(String name)
    {
        ProductType type = (ProductType) instances.get(name);
        if (type == null)
        {
            type = new ProductType(name);
            instances.put(name, type);
        }
        return type;
    }

    /**
     * Returns the product's name.
     * @return The name.
     */
    public String getName()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return o instanceof ProductType && name.equals(((ProductType) o).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}

package biz.c24;

import java.io.Serializable;

/**
 * A component of a product, available from a given edition on.
 */
public class ComponentType implements Serializable
{
    private final String key;

    private final EditionType edition;

    private ComponentType(String key, EditionType edition)
    {
        this.key = key;
        this.edition = edition;
    }

    /**
     * Creates a component type.
     * @param key The component's key.
     * @param edition The edition the component belongs to.
     * @return The new component type.
     */
    public static ComponentType createInstance(String key, EditionType edition)
    {
        return new ComponentType(key, edition);
    }

    /**
     * Returns the component's key.
     * @return The key.
     */
    public String getKey()
    {
        return key;
    }

    public String toString()
    {
        return key;
    }
}

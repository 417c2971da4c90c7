/*
 * Two shared edition constants; deserialized copies are swapped back for one of them, so editions
 * can be compared by identity.
 */
package biz.c24;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * An edition of a product.
 */
public class EditionType implements Serializable
{
    /**
     * The open edition.
     */
    public static final EditionType OPEN = new EditionType("Open");

    /**
     * The enterprise edition.
     */
    public static final EditionType ENTERPRISE = new EditionType("Enterprise");

    private final String name;

    private EditionType(String name)
    {
        this.name = name;
    }

    private Object readResolve() throws ObjectStreamException
    {
        // Any name other than "Open" resolves to ENTERPRISE, so an unknown name never yields a new
        // instance.
        return OPEN.name.equals(name) ? OPEN : ENTERPRISE;
    }

    public String toString()
    {
        return name;
    }
}

package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A database key reference held by an element: names the child element that carries the key.
 */
public class DatabaseKeyRef implements Serializable
{
    private String childKeyName;

    /**
     * @param childKeyName the name of the child element carrying the key
     */
    public DatabaseKeyRef(String childKeyName)
    {
        this.childKeyName = childKeyName;
    }

    /** @return the name of the child element carrying the key */
    public String getChildKeyName()
    {
        return childKeyName;
    }

    /** @param childKeyName the name of the child element carrying the key */
    public void setChildKeyName(String childKeyName)
    {
        this.childKeyName = childKeyName;
    }
}

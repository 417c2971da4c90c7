package biz.c24.io.api.presentation;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The name of a tag read from the input, with its namespace.
 */
public class TagName
{
    private final String name;
    private final String uri;
    private Attributes attributes;

    /**
     * @param name the local name
     * @param uri the namespace, "" for none
     */
    public TagName(String name, String uri)
    {
        this.name = name;
        this.uri = uri;
    }

    /**
     * @param name the local name
     * @param uri the namespace, "" for none
     * @param attributes the tag's attributes, copied since the parser reuses them
     */
    public TagName(String name, String uri, Attributes attributes)
    {
        this(name, uri);
        this.attributes = new AttributesImpl(attributes);
    }

    /** @return the local name */
    public String getName()
    {
        return name;
    }

    /** @return the namespace, "" for none */
    public String getUri()
    {
        return uri;
    }

    /** @return the tag's attributes, or null */
    public Attributes getAttributes()
    {
        return attributes;
    }

    /**
     * @param newName a name
     * @return this tag under the new name, with the same namespace and attributes
     */
    public TagName clone(String newName)
    {
        TagName clone = new TagName(newName, uri);
        clone.attributes = attributes;
        return clone;
    }
}

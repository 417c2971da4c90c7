package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A namespace prefix bound to a URI.
 */
public class NamespaceMapping implements Serializable
{
    private final String prefix;
    private final String uri;

    /**
     * @param prefix the prefix, "" for the default namespace
     * @param uri the namespace URI
     */
    public NamespaceMapping(String prefix, String uri)
    {
        this.prefix = prefix;
        this.uri = uri;
    }

    /** @return the prefix, "" for the default namespace */
    public String getPrefix()
    {
        return prefix;
    }

    /** @return the namespace URI */
    public String getUri()
    {
        return uri;
    }
}

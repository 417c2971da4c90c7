package biz.c24.io.api.presentation;

/**
 * The name of a tag read from the input, with its namespace.
 */
public class TagName
{
    private final String name;
    private final String uri;

    /**
     * @param name the local name
     * @param uri the namespace, "" for none
     */
    public TagName(String name, String uri)
    {
        this.name = name;
        this.uri = uri;
    }

    /** @return the local name */
    public String getName()
    {
        return name;
    }
}

package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;

import java.io.IOException;

/**
 * Reads text as TextualSink writes it: initiators, terminators, delimiters, field wrappers, sizes
 * and patterns of the model's types. The parsing engine is the SWIFT source's, used for every
 * model whatever its namespace.
 */
public class TextualSource extends SwiftSource
{
    private Source delegateSource;

    /**
     * No argument constructor
     */
    public TextualSource()
    {
    }

    /**
     * Copy Constructor
     *
     * @param clone the source to copy
     */
    public TextualSource(TextualSource clone)
    {
        super(clone);
    }

    /**
     * {@inheritDoc}
     */
    public void readObject(ComplexDataObject object) throws IOException
    {
        if (delegateSource == null)
        {
            delegateSource = new NonSdkSwiftSource(this);
        }
        delegateSource.readObject(object);
    }

    /**
     * Creates a copy of this source
     *
     * @return new source as a copy of this source
     */
    public Object clone()
    {
        return new TextualSource(this);
    }
}

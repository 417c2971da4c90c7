package biz.c24.io.api.presentation;

/**
 * Reads FIX tag=value messages through the textual engine: each field's type carries its tag and
 * '=' as initiator (such as "35=") and the SOH character as terminator.
 */
public class FIXSource extends TextualSource
{
    /**
     * No argument constructor
     */
    public FIXSource()
    {
    }

    /**
     * Copy Constructor
     *
     * @param clone the source to copy
     */
    public FIXSource(FIXSource clone)
    {
        super(clone);
    }

    /**
     * Creates a copy of this source
     *
     * @return new source as a copy of this source
     */
    public Object clone()
    {
        return new FIXSource(this);
    }
}

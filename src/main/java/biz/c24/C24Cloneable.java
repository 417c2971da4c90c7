package biz.c24;

/**
 * Implemented by classes whose instances can be copied with a public <code>clone()</code>.
 */
public interface C24Cloneable extends Cloneable
{
    /**
     * Returns a copy of this object.
     * @return The copy.
     */
    public Object clone();
}

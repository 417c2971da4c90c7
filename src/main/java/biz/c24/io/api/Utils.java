package biz.c24.io.api;

/**
 * Static helpers used throughout the runtime.
 */
public final class Utils
{
    private Utils()
    {
    }

    /**
     * Compares two objects, either of which may be null.
     * @param a The first object.
     * @param b The second object.
     * @return <code>true</code> if both are null or equal.
     */
    public static boolean equals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns true if the string is null or empty.
     * @param s The string.
     * @return <code>true</code> if the string is null or empty.
     */
    public static boolean empty(String s)
    {
        return s == null || s.length() == 0;
    }
}

package biz.c24.io.api.data;

/**
 * Evaluates a regular expression.
 */
public interface RegExpEvaluator
{
    /** @param regex the expression */
    void setRegex(String regex);

    /** @return the expression */
    String getRegex();

    /**
     * @param s a string
     * @return true if the whole string matches
     */
    boolean matches(String s);

    /**
     * @param s a string
     * @return the parts between matches
     */
    String[] split(String s);

    /**
     * @param original a string
     * @param replacement the replacement for matches
     * @param firstOnly replace only the first match
     * @return the result
     */
    String replace(String original, String replacement, boolean firstOnly);
}

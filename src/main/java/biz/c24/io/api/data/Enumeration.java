package biz.c24.io.api.data;

/**
 * A validator holding the list of values a type allows.
 */
public interface Enumeration extends Validator
{
    /** @return the name of the enumeration */
    String getName();

    /** @return the annotation of the enumeration, or null */
    Annotation getAnnotation();

    /** @return the error code reported on a mismatch, or null */
    String getErrorCode();

    /** @return the number of entries */
    int getCount();

    /**
     * @param index the entry index
     * @return the value of the entry
     */
    String getValue(int index);

    /**
     * @param index the entry index
     * @return the name of the entry
     */
    String getName(int index);

    /**
     * @param index the entry index
     * @return the annotation of the entry
     */
    Annotation getAnnotation(int index);

    /**
     * @param value a value
     * @return the index of the value, or -1 if absent
     */
    int getIndex(String value);
}

package biz.c24.io.api.data;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds the types replaced by XML Schema redefinitions: a component given a redefined type gets
 * its replacement.
 */
public final class RedefineManager
{
    private static final RedefineManager INSTANCE = new RedefineManager();

    private final Map<DataType, DataType> redefinitions = new IdentityHashMap<DataType, DataType>();

    private RedefineManager()
    {
    }

    /** @return the single instance */
    public static RedefineManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Registers a redefinition.
     * @param original the type that is redefined
     * @param redefined its replacement
     */
    public synchronized void addRedefinition(DataType original, DataType redefined)
    {
        redefinitions.put(original, redefined);
    }

    /**
     * @param type a type, or null
     * @return its replacement, or the type itself when it is not redefined
     */
    public synchronized DataType redefine(DataType type)
    {
        DataType redefined = type == null ? null : redefinitions.get(type);
        return redefined == null ? type : redefined;
    }
}

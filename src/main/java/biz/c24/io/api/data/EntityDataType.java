package biz.c24.io.api.data;

/**
 * Entity names (xs:ENTITY).
 */
public class EntityDataType extends NCNameDataType
{
    private static EntityDataType instance;

    /**
     * Create a EntityDataType instance.
     */
    public EntityDataType()
    {
        this(false);
    }

    EntityDataType(boolean singleton)
    {
        super(singleton);
    }

    /**
     * Return the built-in EntityDataType instance.
     * @return the singleton
     */
    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new EntityDataType(true);
        }
        return instance;
    }
}

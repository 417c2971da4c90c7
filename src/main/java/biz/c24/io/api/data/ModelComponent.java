package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A named part of a data model: a component or a type.
 */
public interface ModelComponent extends Serializable
{
    /** @return the name */
    String getName();

    /** @param name the name */
    void setName(String name);

    /** @return the original name, or the name if there is none */
    String getOriginalName();

    /** @param originalName the original name */
    void setOriginalName(String originalName);

    /** @return the database column name, or the name if there is none */
    String getDatabaseColumnName();

    /** @param databaseColumnName the database column name */
    void setDatabaseColumnName(String databaseColumnName);

    /** @return the model this belongs to */
    DataModel getModel();

    /** @param model the model this belongs to */
    void setModel(DataModel model);

    /** @return the annotation, or null */
    Annotation getAnnotation();

    /** @param annotation the annotation */
    void setAnnotation(Annotation annotation);

    /** @return the description, never null */
    String getDescription();
}

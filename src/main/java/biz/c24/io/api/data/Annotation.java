package biz.c24.io.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Documentation of a model component: a description plus application information.
 */
public class Annotation implements Serializable
{
    private String description;
    private List<AppInfo> appInfos;

    /**
     * Creates an empty annotation.
     */
    public Annotation()
    {
    }

    /**
     * @param description the description
     */
    public Annotation(String description)
    {
        this.description = description;
    }

    /**
     * Copies an annotation; null gives an empty one.
     * @param clone the annotation to copy
     */
    public Annotation(Annotation clone)
    {
        if (clone != null)
        {
            description = clone.description;
            if (clone.appInfos != null)
            {
                appInfos = new ArrayList<AppInfo>(clone.appInfos);
            }
        }
    }

    /** @return the description, or null */
    public String getDescription()
    {
        return description;
    }

    /** @param description the description */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /** @param appInfo application information to add */
    public void addAppInfo(AppInfo appInfo)
    {
        if (appInfos == null)
        {
            appInfos = new ArrayList<AppInfo>(1);
        }
        appInfos.add(appInfo);
    }

    /** @return the number of application information entries */
    public int getAppInfoCount()
    {
        return appInfos == null ? 0 : appInfos.size();
    }

    /**
     * @param index the index
     * @return the application information at the index
     */
    public AppInfo getAppInfo(int index)
    {
        if (appInfos == null)
        {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return appInfos.get(index);
    }

    /**
     * @return the description, "" when there is none
     */
    public String toString()
    {
        return description == null ? "" : description;
    }
}

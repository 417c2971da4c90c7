package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Application information in an annotation: text read by the formats.
 */
public class AppInfo implements Serializable
{
    private String text;

    /**
     * @param text the text
     */
    public AppInfo(String text)
    {
        this.text = text;
    }

    /** @return the text */
    public String getText()
    {
        return text;
    }

    /** @param text the text */
    public void setText(String text)
    {
        this.text = text;
    }

    /** @return the text */
    public String toString()
    {
        return text;
    }
}

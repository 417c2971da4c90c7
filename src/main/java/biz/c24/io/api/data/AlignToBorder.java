package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Pads a complex type's content to the next multiple of a border length with a fill character.
 */
public class AlignToBorder implements Serializable
{
    private final int border;
    private final String character;

    /**
     * @param border the border length in characters
     * @param character the fill character
     */
    public AlignToBorder(int border, String character)
    {
        this.border = border;
        this.character = character;
    }

    /** @return the border length in characters */
    public int getBorder()
    {
        return border;
    }

    /** @return the fill character */
    public String getCharacter()
    {
        return character;
    }
}

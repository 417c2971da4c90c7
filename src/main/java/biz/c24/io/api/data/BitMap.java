package biz.c24.io.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A bit map of a complex type: parts of bits that show which elements are present. A part other
 * than the first is present only when the bit of its parent index is set.
 */
public class BitMap implements Serializable
{
    private final List<Part> parts = new ArrayList<Part>();

    /** @param part the part to add after the others */
    public void addPart(Part part)
    {
        parts.add(part);
    }

    /** @return the parts in order */
    public List getParts()
    {
        return parts;
    }

    /** @return one new zeroed image per part, in order */
    public List createImages()
    {
        List<byte[]> images = new ArrayList<byte[]>(parts.size());
        for (Part part : parts)
        {
            images.add(new byte[(part.getLength() + 7) / 8]);
        }
        return images;
    }

    /**
     * A part of a bit map.
     */
    public static class Part implements Serializable
    {
        private final int length;
        private final BitMapIndex parent;

        /**
         * @param length the length in bits
         * @param parent the bit showing the part is present, or null if it always is
         */
        public Part(int length, BitMapIndex parent)
        {
            this.length = length;
            this.parent = parent;
        }

        /** @return the length in bits */
        public int getLength()
        {
            return length;
        }

        /** @return the bit showing the part is present, or null if it always is */
        public BitMapIndex getParent()
        {
            return parent;
        }
    }
}

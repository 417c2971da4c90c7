package biz.c24.io.api.data;

import java.io.Serializable;
import java.util.List;

/**
 * The bit of a bit map that shows whether an element is present. Parts and bits are numbered
 * from 1; bit 1 is the most significant bit of the part image's first byte.
 */
public class BitMapIndex implements Serializable
{
    private final int partNo;
    private final int bitNo;

    /**
     * @param partNo the part number, from 1
     * @param bitNo the bit number within the part, from 1
     */
    public BitMapIndex(int partNo, int bitNo)
    {
        this.partNo = partNo;
        this.bitNo = bitNo;
    }

    /** @return the part number, from 1 */
    public int getPartNo()
    {
        return partNo;
    }

    /**
     * @param images the part images (byte arrays), in part order
     * @return true if the bit is set; false if the part is absent
     */
    public boolean isSetIn(List images)
    {
        if (images.size() < partNo)
        {
            return false;
        }
        byte[] image = (byte[]) images.get(partNo - 1);
        int bit = bitNo - 1;
        return (image[bit >> 3] & (0x80 >> (bit & 7))) != 0;
    }

    /**
     * Sets the bit.
     * @param images the part images (byte arrays), in part order
     */
    public void updateImage(List images)
    {
        byte[] image = (byte[]) images.get(partNo - 1);
        int bit = bitNo - 1;
        image[bit >> 3] |= 0x80 >> (bit & 7);
    }
}

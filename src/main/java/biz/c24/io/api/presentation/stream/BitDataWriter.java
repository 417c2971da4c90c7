/*
 * Packs bits most significant first into a pending byte and writes it to the stream as soon as 8
 * bits have gathered; close pads a partial byte with 0 bits and flushes. Every write method
 * funnels through writeBit, so values of any width follow each other with no alignment.
 */
package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bits to an OutputStream, a byte as soon as its 8 bits are written.
 */
public class BitDataWriter implements ByteAlignedBitDataWriter
{
    private final OutputStream out;
    /**
     * Bits of the unfinished byte so far, in its low count bits; count stays 0 to 7 between calls.
     */
    private int current;
    private int count;

    /**
     * @param out the output
     */
    public BitDataWriter(OutputStream out)
    {
        this.out = out;
    }

    /** @see ByteAlignedBitDataWriter#write */
    public void write(byte[] data, int bits) throws IOException
    {
        for (int i = 0; i < bits; i++)
        {
            writeBit(i >> 3 < data.length ? data[i >> 3] >> (7 - (i & 7)) & 1 : 0);
        }
    }

    /** @see ByteAlignedBitDataWriter#writeByte */
    public void writeByte(byte value, int bits) throws IOException
    {
        writeLong(value, bits);
    }

    /** @see ByteAlignedBitDataWriter#writeShort */
    public void writeShort(short value, int bits) throws IOException
    {
        writeLong(value, bits);
    }

    /** @see ByteAlignedBitDataWriter#writeInteger */
    public void writeInteger(int value, int bits) throws IOException
    {
        writeLong(value, bits);
    }

    /** @see ByteAlignedBitDataWriter#writeLong */
    public void writeLong(long value, int bits) throws IOException
    {
        for (int i = bits - 1; 0 <= i; i--)
        {
            // Java masks a long shift to 6 bits, so without the min a shift of 64 would act as 0;
            // capping at 63 repeats the sign bit instead, and writeLong(5, 3) writes 1, 0, 1.
            writeBit((int) (value >> Math.min(i, 63)) & 1);
        }
    }

    /** @see ByteAlignedBitDataWriter#close */
    public void close() throws IOException
    {
        if (0 < count)
        {
            // With 3 bits 101 pending, the shift gives 10100000, so the byte is filled with 0
            // bits.
            out.write(current << (8 - count));
            current = 0;
            count = 0;
        }
        out.flush();
    }

    private void writeBit(int bit) throws IOException
    {
        current = current << 1 | bit;
        if (++count == 8)
        {
            out.write(current);
            current = 0;
            count = 0;
        }
    }
}

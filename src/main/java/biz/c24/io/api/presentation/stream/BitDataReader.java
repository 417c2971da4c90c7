package biz.c24.io.api.presentation.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads bits from an InputStream. The stream is read as the data is needed, a look-ahead at a
 * time, and everything read is kept, so a rollback can go back to any marked position.
 */
public class BitDataReader implements ByteAlignedBitDataReader
{
    private final InputStream in;
    private byte[] buffer = new byte[0];
    private int length;
    private boolean end;
    private long position;
    private int lookAhead = 8192;

    /**
     * @param in the input, read from its current position
     */
    public BitDataReader(InputStream in)
    {
        this.in = in;
    }

    /**
     * @return the number of whole bytes from the position that are buffered, at least 1 unless
     *         the data has ended
     * @throws UncheckedIOException if the input cannot be read
     */
    public int available()
    {
        int start = (int) ((position + 7) >> 3);
        try
        {
            fill(start + 1);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return length - start;
    }

    /** @see ByteAlignedBitDataReader#setLookAhead */
    public void setLookAhead(int lookAhead)
    {
        this.lookAhead = lookAhead;
    }

    /**
     * Nothing to set: everything read is kept.
     * @see ByteAlignedBitDataReader#setLookBehind
     */
    public void setLookBehind(int lookBehind)
    {
    }

    /** @see ByteAlignedBitDataReader#startsFrom */
    public int startsFrom(String[] candidates) throws IOException
    {
        for (int i = 0; i < candidates.length; i++)
        {
            byte[] bytes = candidates[i].getBytes();
            boolean match = has(bytes.length << 3);
            for (int j = 0; match && j < bytes.length; j++)
            {
                match = (byte) peek(position + (j << 3), 8) == bytes[j];
            }
            if (match)
            {
                return i;
            }
        }
        return -1;
    }

    /** @see ByteAlignedBitDataReader#skip */
    public void skip(int bits) throws IOException
    {
        require(bits);
        position += bits;
    }

    /** @see DataReader#mark */
    public DataReader.Locator mark()
    {
        return new BitLocator(position);
    }

    /** @see DataReader#rollback */
    public void rollback(DataReader.Locator locator)
    {
        position = ((BitLocator) locator).position;
    }

    /** @see ByteAlignedBitDataReader#getLocator */
    public DataReader.Locator getLocator()
    {
        return new BitLocator(position);
    }

    /** @see ByteAlignedBitDataReader#read */
    public byte[] read(int bits) throws IOException
    {
        require(bits);
        byte[] result = new byte[(bits + 7) >> 3];
        for (int i = 0; i < bits; i += 8)
        {
            int n = Math.min(8, bits - i);
            result[i >> 3] = (byte) (peek(position + i, n) << (8 - n));
        }
        position += bits;
        return result;
    }

    /** @see ByteAlignedBitDataReader#readByte */
    public byte readByte(int bits) throws IOException
    {
        return (byte) (take(bits) << (64 - bits) >> (64 - bits));
    }

    /** @see ByteAlignedBitDataReader#readShort */
    public short readShort(int bits) throws IOException
    {
        return (short) (take(bits) << (64 - bits) >> (64 - bits));
    }

    /** @see ByteAlignedBitDataReader#readInteger */
    public int readInteger(int bits) throws IOException
    {
        return (int) (take(bits) << (64 - bits) >> (64 - bits));
    }

    /** @see ByteAlignedBitDataReader#readLong */
    public long readLong(int bits) throws IOException
    {
        return take(bits) << (64 - bits) >> (64 - bits);
    }

    /** @see ByteAlignedBitDataReader#readUnsignedByte */
    public int readUnsignedByte(int bits) throws IOException
    {
        return (int) take(bits);
    }

    /** @see ByteAlignedBitDataReader#readUnsignedShort */
    public int readUnsignedShort(int bits) throws IOException
    {
        return (int) take(bits);
    }

    /** @see ByteAlignedBitDataReader#readUnsignedInteger */
    public long readUnsignedInteger(int bits) throws IOException
    {
        return take(bits);
    }

    private long take(int bits) throws IOException
    {
        require(bits);
        long value = peek(position, bits);
        position += bits;
        return value;
    }

    /**
     * @return the value of n bits from a bit position, of which the low 64 bits are kept
     */
    private long peek(long from, int n)
    {
        long value = 0;
        for (long p = from; p < from + n; p++)
        {
            value = value << 1 | (buffer[(int) (p >> 3)] >> (7 - (int) (p & 7)) & 1);
        }
        return value;
    }

    private void require(int bits) throws IOException
    {
        if (!has(bits))
        {
            throw new EOFException("End of data: " + bits + " bits expected at offset " + getLocator().getOffset());
        }
    }

    private boolean has(int bits) throws IOException
    {
        fill((int) ((position + bits + 7) >> 3));
        return position + bits <= (long) length << 3;
    }

    private void fill(int bytes) throws IOException
    {
        while (length < bytes && !end)
        {
            if (length == buffer.length)
            {
                byte[] grown = new byte[Math.max(bytes, 2 * length + lookAhead)];
                System.arraycopy(buffer, 0, grown, 0, length);
                buffer = grown;
            }
            int n = in.read(buffer, length, buffer.length - length);
            if (n < 0)
            {
                end = true;
            }
            else
            {
                length += n;
            }
        }
    }

    /**
     * A bit position; its offset is the byte the position is in.
     */
    private static class BitLocator implements DataReader.Locator
    {
        private final long position;

        BitLocator(long position)
        {
            this.position = position;
        }

        public int getOffset()
        {
            return (int) (position >> 3);
        }
    }
}

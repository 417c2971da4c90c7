package biz.c24.io.api.presentation.stream;

import java.io.IOException;

/**
 * Reads values of any number of bits from a byte stream, with no alignment between values. Bits
 * are read most significant first and numbers are big-endian. Lengths are in bits; offsets are in
 * bytes. A read past the end of the data throws an IOException and does not move the position.
 */
public interface ByteAlignedBitDataReader extends DataReader
{
    /**
     * @return the number of whole bytes from the position that can be read without blocking, at
     *         most the look-ahead (0 at the end of the data)
     */
    int available();

    /** @param lookAhead the number of bytes to read ahead of the position */
    void setLookAhead(int lookAhead);

    /** @param lookBehind the number of bytes before the position that a rollback may return to */
    void setLookBehind(int lookBehind);

    /**
     * Tests the data at the position against the bytes (platform charset) of each string. The
     * position does not move.
     * @param candidates the strings to try, in order
     * @return the index of the first string that matches, or -1 if none does
     * @throws IOException if the input cannot be read
     */
    int startsFrom(String[] candidates) throws IOException;

    /**
     * @param bits the number of bits to move forward
     * @throws IOException if fewer bits are left
     */
    void skip(int bits) throws IOException;

    /** @return the locator of the position */
    DataReader.Locator getLocator();

    /**
     * @param bits the number of bits
     * @return the bits as a byte array, most significant bit first; unused low bits of the last
     *         byte are 0
     * @throws IOException if fewer bits are left
     */
    byte[] read(int bits) throws IOException;

    /**
     * @param bits the number of bits
     * @return the low 8 bits of the signed value the bits make (the first bit is the sign)
     * @throws IOException if fewer bits are left
     */
    byte readByte(int bits) throws IOException;

    /**
     * @param bits the number of bits
     * @return the low 16 bits of the signed value the bits make (the first bit is the sign)
     * @throws IOException if fewer bits are left
     */
    short readShort(int bits) throws IOException;

    /**
     * @param bits the number of bits
     * @return the low 32 bits of the signed value the bits make (the first bit is the sign)
     * @throws IOException if fewer bits are left
     */
    int readInteger(int bits) throws IOException;

    /**
     * @param bits the number of bits
     * @return the low 64 bits of the signed value the bits make (the first bit is the sign)
     * @throws IOException if fewer bits are left
     */
    long readLong(int bits) throws IOException;

    /**
     * @param bits the number of bits (8 for a byte)
     * @return the value the bits make, not sign-extended
     * @throws IOException if fewer bits are left
     */
    int readUnsignedByte(int bits) throws IOException;

    /**
     * @param bits the number of bits (16 for a short)
     * @return the value the bits make, not sign-extended
     * @throws IOException if fewer bits are left
     */
    int readUnsignedShort(int bits) throws IOException;

    /**
     * @param bits the number of bits (32 for an int)
     * @return the value the bits make, not sign-extended
     * @throws IOException if fewer bits are left
     */
    long readUnsignedInteger(int bits) throws IOException;
}

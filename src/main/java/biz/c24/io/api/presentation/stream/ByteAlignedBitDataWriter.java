package biz.c24.io.api.presentation.stream;

import java.io.IOException;

/**
 * Writes values of any number of bits to a byte stream, with no alignment between values. Bits
 * are written most significant first and numbers are big-endian. Lengths are in bits.
 */
public interface ByteAlignedBitDataWriter
{
    /**
     * Writes bits of an array: bit i is bit 7 - i % 8 of byte i / 8. Bits beyond the array are 0.
     * @param data the bytes
     * @param bits the number of bits to write
     * @throws IOException if the output cannot be written
     */
    void write(byte[] data, int bits) throws IOException;

    /**
     * @param value the value, of which the low bits are written
     * @param bits the number of bits to write
     * @throws IOException if the output cannot be written
     */
    void writeByte(byte value, int bits) throws IOException;

    /**
     * @param value the value, of which the low bits are written
     * @param bits the number of bits to write
     * @throws IOException if the output cannot be written
     */
    void writeShort(short value, int bits) throws IOException;

    /**
     * @param value the value, of which the low bits are written
     * @param bits the number of bits to write
     * @throws IOException if the output cannot be written
     */
    void writeInteger(int value, int bits) throws IOException;

    /**
     * @param value the value, of which the low bits are written (beyond 64, copies of the sign bit)
     * @param bits the number of bits to write
     * @throws IOException if the output cannot be written
     */
    void writeLong(long value, int bits) throws IOException;

    /**
     * Fills the last byte begun with 0 bits, writes it and flushes the output, which stays open
     * for further writes from a byte boundary.
     * @throws IOException if the output cannot be written
     */
    void close() throws IOException;
}

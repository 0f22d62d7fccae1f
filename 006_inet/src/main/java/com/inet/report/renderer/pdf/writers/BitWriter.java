package com.inet.report.renderer.pdf.writers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A writer of bytes, integers or short integers by bits.
 * <br>One of the usages is if the png image has colorType 0 or 3 and bitDepth = 1, 2 or 4.
 * This object is not thread safe!
 */
public class BitWriter {

    /**
     * An output stream
     */
    private OutputStream out;

    /**
     * The current byte to be written to the output stream
     */
    private byte currentByte;

    /**
     * Index of the next bit
     */
    private byte bitCount;

    /**
     * Constructor
     *
     * @param out An output stream or buffer
     */
    public BitWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Write the lowest bits of an integer, highest bit first.
     *
     * @param bitCount The count of bits which shall be written
     * @param bits     A source of writing bits, from this parameter the bits are copied to the output
     * @throws IOException
     */
    public void writeBits(int bitCount, int bits) throws IOException {
        // Bits are taken from the highest requested position downwards. For example, writeBits(3,
        // 5) writes 1, 0, 1.
        assert bits >= 0;
        for (int i = bitCount - 1; i >= 0; i--) {
            writeBit((bits & (1 << i)) != 0);
        }
    }

    /**
     * Write a short integer.
     *
     * @param shortInt From this parameter the short integer is written
     * @throws IOException
     */
    public void writeShort(int shortInt) throws IOException {
        writeBits(16, shortInt);
    }

    /**
     * Write an integer.
     *
     * @param signedInt From this parameter the integer is written
     * @throws IOException
     */
    public void writeInt(int signedInt) throws IOException {
        writeBits(32, signedInt);
    }

    /**
     * Write one bit.
     *
     * @param bit A value of the next written bit
     * @throws IOException
     */
    public void writeBit(boolean bit) throws IOException {
        if (bit) {
            // Bits fill a byte from its top bit: the first bit lands at 0x80.
            currentByte |= (1 << (7 - bitCount));
        }
        bitCount++;
        if (bitCount == 8) {
            // A completed byte is written immediately, so only a partial byte is ever pending.
            flush();
        }
    }

    /**
     * Write all remaining bytes into the output stream or buffer.
     *
     * @throws IOException
     */
    public void flush() throws IOException {
        // Pads a partial byte with zero low bits. For example, pending bits 1, 0, 1 are written as
        // 0xA0. With nothing pending, nothing is written. Without a final flush, trailing bits are
        // lost.
        if (bitCount != 0) {
            out.write(currentByte);
            currentByte = 0;
            bitCount = 0;
        }
    }
}

package com.inet.report.renderer.pdf.writers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The bit writer.
 */
public class BitWriter {

    private OutputStream out;
    private byte currentByte;
    private byte bitPosition;

    /**
     * @param out The output stream.
     */
    public BitWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes a bit sequence from the given value.
     * 
     * @param numBits The number of bits of the value.
     * @param value The value. Position of the written bit sequence is equal to the position in the value.
     * @throws IOException Thrown if in the output stream occurs an error.
     */
    public void write(int numBits, int value) throws IOException {
        // Bits are emitted from the highest of the numBits positions down to bit 0. For example,
        // write(3, 5) emits 1, 0, 1, and write(16, v) puts the high byte of v on the stream first.
        assert value >= 0;

        for (int i = numBits - 1; i >= 0; i--) {
            // Any bits of value above position numBits - 1 are ignored.
            write((value & (1 << i)) != 0);
        }
    }

    /**
     * Writes the given short value as a 2 byte sequence to the output stream.
     * 
     * @param value The value to write.
     * @throws IOException Thrown if in the output stream occurs an error.
     */
    public void write16(int value) throws IOException {
        write(16, value);
    }

    /**
     * Writes the given int value as a 4 byte sequence to the output stream.
     * 
     * @param value The value to write.
     * @throws IOException Thrown if in the output stream occurs an error.
     */
    public void write32(int value) throws IOException {
        write(32, value);
    }

    /**
     * Writes the given byte value as a 1 byte sequence to the output stream.
     * 
     * @param value The value to write.
     * @throws IOException Thrown if in the output stream occurs an error.
     */
    public void write8(int value) throws IOException {
        write(8, value);
    }

    /**
     * Writes a bit to the output stream. If the current byte is full it will be written to the output stream..
     * 
     * @param bit The bit to write.
     * @throws IOException Thrown if in the output stream occurs an error.
     */
    public void write(boolean bit) throws IOException {
        if (bit) {
            // Bits fill each byte from the most significant end. The first bit of a byte lands in
            // 0x80 and the eighth in 0x01.
            currentByte |= 1 << (7 - bitPosition);
        }

        // bitPosition stays in 0..7 between calls. Reaching 8 means the byte is complete, so it is
        // written and both fields are reset.
        if ((++bitPosition) == 8) {
            flush();
        }
    }

    /**
     * Writes the current byte to the output stream and resets all bit related informations.
     * 
     * @throws IOException Thrown if in the output stream occurs an error.
     */
    public void flush() throws IOException {
        // A partially filled byte is written with its unused low bits as 0. If no bit is pending,
        // nothing is written, so calling flush again is harmless.
        if (bitPosition != 0) {
            out.write(currentByte);
            currentByte = 0;
            bitPosition = 0;
        }
    }

}

package com.inet.viewer.archive.search;

/**
 * Reads compact ints, 4 byte ints, 8 byte longs and strings out of
 * an underlying byte array.
 */
public final class ByteReader {

    private byte[] buf;
    private int off;
    private int dataSize;

    /**
     * @param buffer the bytes to read
     * @param dataSize the number of valid bytes in the buffer
     */
    public ByteReader(byte[] buffer, int dataSize) {
        buf = buffer;
        this.dataSize = dataSize;
    }

    // sets the read position back to the start
    public final void reset() {
        off = 0;
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public final void setPosition(int pos) {
        off = pos;
    }

    public final int getPosition() {
        return off;
    }

    public final int size() {
        return dataSize;
    }

    /**
     * Returns the number of bytes left
     *
     * @return The number of bytes available to be read.
     */
    public final int available() {
        return dataSize - off;
    }

    /**
     * @return the next byte
     */
    public byte readByte() {
        return buf[off++];
    }

    /**
     * Reads an int written with ByteWriter#writeCompactInt.
     *
     * @return the value, -1 for a zero byte
     */
    public final int readCompactInt() {

        int val = (int)buf[off++] & 0xff;
        // A zero first byte is never written by writeCompactInt and stands for -1; readString and
        // the record loop treat it as null or the end.
        if (val == 0) {
            return -1;
        }

        // the position of the highest set bit gives the length
        int bpos = 0x80;
        int i = 1;
        // i counts bit positions from the top: bit 0x80 gives i=1, a one-byte value; 0x10 gives
        // i=4, four bytes. Lower bits mean negative values of 1 to 4 bytes.
        for (; i < 8; i++) {
            if ((val & bpos) == bpos) {
                break;
            } else {
                bpos >>= 1;
            }
        }

        if (i > 4) {
            // negative number
            i -= 4;
            // Sign-extends the payload by subtracting the marker bit: first byte 0x0F (i=5, bpos
            // 0x08) gives 7 - 8 = -1.
            val = (val ^ bpos) - bpos;
        } else {
            // Clears the length marker: 0x85 gives 5, and 0x41 0x00 gives 0x100 after the loop.
            val = val ^ bpos;
        }

        for (int k = 1; k < i; k++) {
            val = (val << 8) | ((int)buf[off++] & 0xff);
        }

        return val;
    }

    /**
     * @return the next 4 bytes as int
     */
    final int read4ByteInt() {
        // Big-endian; only the first byte keeps its sign, so it supplies the high bits of a
        // negative int.
        return (buf[off++] << 24) +
                ((buf[off++] & 0xff) << 16) +
                ((buf[off++] & 0xff) << 8) +
                (buf[off++] & 0xff);
    }

    /**
     * @return the next 8 bytes as long
     */
    final long read8ByteLong() {
        // The low word is masked so its sign does not spread into the high 32 bits.
        return (long)read4ByteInt() << 32 | read4ByteInt() & 0xFFFFFFFFL;
    }

    public final String readString() {
        int stringlen = readCompactInt();
        if (stringlen < 0) {
            return null;
        }
        // Each char takes two bytes, so a length above half of what is left cannot be valid and is
        // rejected before allocating.
        if (stringlen > available() / 2) {
            throw new IndexOutOfBoundsException("String length " + stringlen + " exceeds the available data: " + available());
        }
        char[] carr = new char[stringlen];
        for (int i = 0; i < stringlen; i++) {
            carr[i] = (char)(((buf[off++] & 0xff) << 8) | (buf[off++] & 0xff));
        }

        return new String(carr);
    }


}

/*
 * Grows a byte array for building binary replies. It writes big-endian ints and longs, a
 * variable-length integer code whose first byte tells its length and sign, strings as a length
 * plus two bytes per char, and framing helpers. insertLengthPrefix slides a length in front of a
 * body written earlier, and patchInt fills a slot kept by reserveInt. getBuffer together with size
 * lets a checksum run over the bytes in place.
 */
package com.inet.viewer.archive.search;

import java.io.OutputStream;
import java.io.Serializable;

public final class PackedOutputStream extends OutputStream implements Serializable {
    private byte[] buffer;
    private int count;

    public PackedOutputStream() {
        this(512);
    }

    public PackedOutputStream(int capacity) {
        this.buffer = new byte[capacity];
    }

    /**
     * null is written as length -1, so it differs from an empty string with length 0; each char
     * goes out high byte first.
     */
    public void writeString(CharSequence sequence) {
        if (sequence == null) {
            writeCompressedInt(-1);
        } else {
            int length = sequence.length();
            writeCompressedInt(length);
            ensureCapacity(this.count + length * 2);

            for (int i = 0; i < length; ++i) {
                char ch = sequence.charAt(i);
                this.buffer[this.count++] = (byte) (ch >> 8);
                this.buffer[this.count++] = (byte) ch;
            }
        }
    }

    /**
     * Always reallocates. The capacity doubles, or jumps to minCapacity if that is larger, until
     * more than a million bytes are in use; after that the new size is minCapacity plus a million.
     * An allocation failure becomes an Error that reports the size asked for.
     */
    private void expandBuffer(int minCapacity) {
        int newCapacity;
        if (this.count > 1000000) {
            newCapacity = minCapacity + 1000000;
        } else {
            newCapacity = this.buffer.length << 1 > minCapacity ? this.buffer.length << 1 : minCapacity;
        }

        byte[] newBuffer;
        try {
            newBuffer = new byte[newCapacity];
        } catch (OutOfMemoryError e) {
            throw new Error("OutOfMemoryError in MemoryStream:" + newCapacity);
        }

        System.arraycopy(this.buffer, 0, newBuffer, 0, this.count);
        this.buffer = newBuffer;
    }

    /**
     * Non-negative values take 1 to 4 bytes, with a first byte of 1xxxxxxx, 01xxxxxx, 001xxxxx or
     * 0001xxxx; 300 becomes 0x41 0x2C. Five bytes are kept free, though at most four are written.
     */
    public void writeCompressedInt(int value) {
        if (this.count + 5 > this.buffer.length) {
            this.expandBuffer(this.count + 5);
        }

        int checkedValue;
        if (value < 0) {
            checkedValue = value;
            // Negatives use a first byte of 00001xxx (-8..-1), 000001xx (-1024..-9) or 0000001x
            // (-131072..-1025), or else 00000001 followed by three bytes; -1 becomes 0x0F.
            if (value < -8) {
                if (value < -1024) {
                    if (value < -131072) {
                        if (value < -16777216) {
                            // Below -16777216 the same four bytes as for -16777216 are written, so
                            // smaller values are clamped.
                            this.buffer[this.count++] = 1;
                            this.buffer[this.count++] = 0;
                            this.buffer[this.count++] = 0;
                            this.buffer[this.count++] = 0;
                        } else {
                            this.buffer[this.count++] = 1;
                            this.buffer[this.count++] = (byte) (checkedValue >> 16);
                            this.buffer[this.count++] = (byte) (checkedValue >> 8);
                            this.buffer[this.count++] = (byte) checkedValue;
                        }
                    } else {
                        this.buffer[this.count++] = (byte) (checkedValue >> 16 & 3);
                        this.buffer[this.count++] = (byte) (checkedValue >> 8);
                        this.buffer[this.count++] = (byte) checkedValue;
                    }
                } else {
                    this.buffer[this.count++] = (byte) (checkedValue >> 8 & 7);
                    this.buffer[this.count++] = (byte) checkedValue;
                }
            } else {
                this.buffer[this.count++] = (byte) (checkedValue & 15);
            }
        } else if (value <= 127) {
            this.buffer[this.count++] = (byte) (128 | value);
        } else {
            checkedValue = value;
            if (value <= 16383) {
                this.buffer[this.count++] = (byte) (64 | value >> 8);
                this.buffer[this.count++] = (byte) checkedValue;
            } else if (value <= 2097151) {
                this.buffer[this.count++] = (byte) (32 | checkedValue >> 16);
                this.buffer[this.count++] = (byte) (checkedValue >> 8);
                this.buffer[this.count++] = (byte) checkedValue;
            } else if (value <= 268435455) {
                this.buffer[this.count++] = (byte) (16 | checkedValue >> 24);
                this.buffer[this.count++] = (byte) (checkedValue >> 16);
                this.buffer[this.count++] = (byte) (checkedValue >> 8);
                this.buffer[this.count++] = (byte) checkedValue;
            } else {
                // These bytes equal those of 268435455, so larger values are clamped to it.
                this.buffer[this.count++] = 31;
                this.buffer[this.count++] = -1;
                this.buffer[this.count++] = -1;
                this.buffer[this.count++] = -1;
            }
        }

    }

    public int size() {
        return this.count;
    }

    /**
     * The length is encoded at the end first, because its size of 1 to 4 bytes depends on the
     * value. It is then rotated to startPos, ahead of the body.
     */
    public void insertLengthPrefix(int startPos, int length) {
        int pos = this.count;
        this.writeCompressedInt(length);
        this.moveBlock(pos, startPos);
    }

    public void moveBlock(int src, int dest) {
        this.rotateBlock(src, this.count - src, dest);
    }

    /**
     * Uses the free space past count as scratch: the block is copied there, the bytes from dest up
     * to the block shift right by length, and the block is copied back to dest, with count
     * unchanged. The middle copy's length assumes the block ends at count, as moveBlock passes it.
     * Example: a body at 5..13 with its one-byte length at 14 becomes length at 5 and body at
     * 6..14.
     */
    void rotateBlock(int src, int length, int dest) {
        this.ensureCapacity(this.count + length);
        System.arraycopy(this.buffer, src, this.buffer, this.count, length);
        System.arraycopy(this.buffer, dest, this.buffer, dest + length, this.count - dest - length);
        System.arraycopy(this.buffer, this.count, this.buffer, dest, length);
    }

    /**
     * Same growth rule as expandBuffer, applied only when minCapacity exceeds the current array.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > this.buffer.length) {
            int newCapacity;
            if (this.count > 1000000) {
                newCapacity = minCapacity + 1000000;
            } else {
                newCapacity = this.buffer.length << 1 > minCapacity ? this.buffer.length << 1 : minCapacity;
            }

            byte[] newBuffer;
            try {
                newBuffer = new byte[newCapacity];
            } catch (OutOfMemoryError e) {
                throw new Error("OutOfMemoryError in MemoryStream:" + newCapacity);
            }

            System.arraycopy(this.buffer, 0, newBuffer, 0, this.count);
            this.buffer = newBuffer;
        }
    }

    @Override
    public void write(byte[] data) {
        this.write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        int newCount = this.count + length;
        this.ensureCapacity(newCount);
        System.arraycopy(data, offset, this.buffer, this.count, length);
        this.count = newCount;
    }

    @Override
    public void write(int b) {
        if (this.count >= this.buffer.length) {
            this.ensureCapacity(this.count + 1);
        }

        // Only the low eight bits of b are kept.
        this.buffer[this.count++] = (byte) b;
    }

    public void writeInt(int value) {
        this.ensureCapacity(this.count + 4);
        this.buffer[this.count++] = (byte) (value >> 24);
        this.buffer[this.count++] = (byte) (value >> 16);
        this.buffer[this.count++] = (byte) (value >> 8);
        this.buffer[this.count++] = (byte) value;
    }

    public void writeLong(long value) {
        // High half first, each half big-endian.
        this.writeInt((int) (value >> 32));
        this.writeInt((int) value);
    }

    public byte[] toByteArray() {
        int retLength = this.count;
        byte[] returnArray = new byte[retLength];
        System.arraycopy(this.buffer, 0, returnArray, 0, retLength);
        return returnArray;
    }

    /**
     * Overwrites four bytes at pos, big-endian, without moving count or checking capacity, so pos
     * must lie in space already written or reserved.
     */
    public void patchInt(int value, int pos) {
        this.buffer[pos++] = (byte) (value >> 24);
        this.buffer[pos++] = (byte) (value >> 16);
        this.buffer[pos++] = (byte) (value >> 8);
        this.buffer[pos] = (byte) value;
    }

    /**
     * Returns the internal array, which is usually longer than the data; only the first size()
     * bytes are meaningful.
     */
    public byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Skips four bytes for a later patchInt and returns their position; the bytes themselves are
     * not cleared.
     */
    public int reserveInt() {
        int returnValue = this.count;
        int newCount = this.count + 4;
        this.ensureCapacity(newCount);
        this.count = newCount;
        return returnValue;
    }
}

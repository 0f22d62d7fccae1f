package com.inet.viewer.archive.search;

import java.io.OutputStream;
import java.io.Serializable;

/**
 * This class implements an output stream in which the data is
 * written into a byte array. The buffer automatically grows as data
 * is written to it. The data can be retrieved using
 * <code>toByteArray()</code>.
 */
public final class ByteWriter extends OutputStream implements Serializable {

    /**
     * The buffer where data is stored.
     */
    private byte buf[];

    /**
     * The number of valid bytes in the buffer.
     */
    private int count;

    /**
     * Creates a new ByteWriter. The buffer capacity is initially 512
     * bytes.
     */
    public ByteWriter() {
        this(512);
    }

    /**
     * Creates a new ByteWriter, with a buffer capacity of the
     * specified size, in bytes.
     *
     * @param size the initial size.
     */
    public ByteWriter(int size) {
        super();
        buf = new byte[size];
    }

    /**
     * Null is written as length -1, which readCompactInt returns as -1 and readString as null.
     * Chars are stored as two big-endian bytes.
     */
    public void writeString(CharSequence str) {
        if (str == null) {
            writeCompactInt(-1);
        } else {
            int len = str.length();
            writeCompactInt(len);
            // The length prefix is at most 5 bytes, covered inside writeCompactInt; here only the
            // 2 bytes per char are reserved.
            ensureCapacity(count + (len << 1));
            for (int i = 0; i < len; i++) {
                final char ch = str.charAt(i);
                buf[count++] = (byte)(ch >> 8);
                buf[count++] = (byte)ch;
            }
        }
    }

    /**
     * Expands the capacity of the internal buffer.
     *
     * @param newsize The minimum new size
     */
    private void expandBuffer(int newsize) {
        // Past 1 MB of content the buffer grows by 1 MB over the required size, avoiding huge
        // doublings; below that it at least doubles.
        if (count > 1000000) {
            // above 1MB grow by 1MB only instead of doubling
            newsize = newsize + 1000000;
        } else {
            newsize = (buf.length << 1 > newsize) ? buf.length << 1 : newsize;
        }
        byte[] newbuf;
        try {
            newbuf = new byte[newsize];
        } catch (OutOfMemoryError ex) {
            // An OutOfMemoryError is turned into a plain Error that names the size which failed.
            throw new Error("OutOfMemoryError in MemoryStream:" + newsize);
        }
        System.arraycopy(buf, 0, newbuf, 0, count);
        buf = newbuf;
    }

    /**
     * Writes an int value in a compact form of one to four bytes. The number
     * of leading zero bits in the first byte gives the length.
     * Values above 0x0FFFFFFF are written as 0x0FFFFFFF and values below
     * -16777216 as -16777216.
     *
     * @param value the value.
     */
    public void writeCompactInt(int value) {

        // Five bytes reserved although at most four are written, so no branch needs its own
        // capacity check.
        if (count + 5 > buf.length) {
            expandBuffer(count + 5);
        }

        // if high bit active then is this a negative number
        if (value < 0) { // negative number
            if (value >= -8) { // 0xFFFFFFF8-0xFFFFFFFF
                // Low nibble with 0x08 set marks a one-byte negative: -1 becomes 0x0F, -8 becomes
                // 0x08.
                buf[count++] = (byte)(value & 0x0000000F);
            } else if (value >= -1024) { // 0xFFFFFC00-0xFFFFFFF7
                buf[count++] = (byte)(value >> 8 & 0x00000007);
                buf[count++] = (byte)value;
            } else if (value >= -131072) { // 0xFFFE0000-0xFFFFFBFF
                buf[count++] = (byte)(value >> 16 & 0x00000003);
                buf[count++] = (byte)(value >> 8);
                buf[count++] = (byte)value;
            } else if (value >= -16777216) { // 0xFF000000-0xFFFDFFFF
                // A lone 0x01 lead byte marks a four-byte negative; the value is held in the
                // following three bytes.
                buf[count++] = (byte)(0x00000001);
                buf[count++] = (byte)(value >> 16);
                buf[count++] = (byte)(value >> 8);
                buf[count++] = (byte)value;
            } else {
                // Clamped to -16777216, which reads back as 0x01 0x00 0x00 0x00.
                buf[count++] = (byte)0x00000001;
                buf[count++] = (byte)0x00000000;
                buf[count++] = (byte)0x00000000;
                buf[count++] = (byte)0x00000000;
            }
        } else { // positive number
            if (value <= 0x0000007F) {   // 0-0x7F
                // High bit 0x80 marks one byte: 5 is written as 0x85.
                buf[count++] = (byte)(value | 0x00000080);
            } else if (value <= 0x00003FFF) {  // 0x80-0x3FFF
                buf[count++] = (byte)((value >> 8) | 0x00000040);
                buf[count++] = (byte)value;
            } else if (value <= 0x001FFFFF) {  // 0x4000-0x1FFFFF
                buf[count++] = (byte)((value >> 16) | 0x00000020);
                buf[count++] = (byte)(value >> 8);
                buf[count++] = (byte)value;
            } else if (value <= 0x0FFFFFFF) {   // 0x200000-0x0FFFFFFF
                buf[count++] = (byte)((value >> 24) | 0x00000010);
                buf[count++] = (byte)(value >> 16);
                buf[count++] = (byte)(value >> 8);
                buf[count++] = (byte)value;
            } else {
                // Clamped to 0x0FFFFFFF; lengths or positions past that come back smaller.
                buf[count++] = (byte)0x0000001F;
                buf[count++] = (byte)0x000000FF;
                buf[count++] = (byte)0x000000FF;
                buf[count++] = (byte)0x000000FF;
            }
        }

    }

    /**
     * Returns the current size of the buffer.
     *
     * @return the value of the <code>count</code> field, which is the number of
     *      valid bytes in this output stream.
     *
     */
    public int size() {
        return count;
    }

    /**
     * Inserts the length of a recently written data block.
     * The length is written <em>before</em> the data block
     * at <b>dataStart</b>.
     *
     * @param dataStart first byte of a recently written write block
     * @param len number of bytes recently written in block
     *
     */
    public void insertLengthPrefix(int dataStart, int len) {
        int lengthPos = count;
        writeCompactInt(len);
        moveBlock(lengthPos, dataStart);
    }

    /**
     * Moves the bytes from <b>src</b> to the end of the stream to
     * position <b>dst</b>. The bytes between <b>dst</b> and <b>src</b>
     * are shifted to the end of the stream.
     *
     * @param src start of the block, the block reaches to the end of the stream
     * @param dst destination of the block
     *
     */
    public void moveBlock(int src, int dst) {
        rotateRange(src, count - src, dst);
    }

    /**
     * Rotates a given range of bytes in a buffer.
     * The amount <b>len</b> bytes are written into the
     * byte block and shifted to position offset.
     * Everything between both positions are shifted right
     * (to the end of stream).
     *
     * @param from source offset (also start of byte range)
     * @param len number of bytes to rotate
     * @param to destination offset, the target of the byte range
     */
    void rotateRange(int from, int len, int to) {
        ensureCapacity(count + len);
        System.arraycopy(buf, from, buf, count, len);
        System.arraycopy(buf, to, buf, to + len, count - to - len);
        System.arraycopy(buf, count, buf, to, len);
    }

    /**
     * Ensures that there is a minimum capacity.
     *
     * @param newsize the minimum size
     */
    private void ensureCapacity(int newsize) {
        if (newsize > buf.length) {
            if (count > 1000000) {
                // above 1MB grow by 1MB only instead of doubling
                newsize = newsize + 1000000;
            } else {
                // New size is at least double the old buffer, or the requested size if larger.
                newsize = (buf.length << 1 > newsize) ? buf.length << 1 : newsize;
            }
            byte[] newbuf;
            try {
                newbuf = new byte[newsize];
            } catch (OutOfMemoryError ex) {
                throw new Error("OutOfMemoryError in MemoryStream:" + newsize);
            }
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }
    }

    /**
     * Writes the contents of a byte array to this output stream. The
     * data is written at the end of the stream.
     *
     * @param b vector, the byte buffer
     */
    public void write(byte b[]) {
        write(b, 0, b.length);
    }

    /**
     * Writes to this output stream the <code>len</code> bytes from the byte
     * block <code>b</code>, from <code>off</code> byte in the byte block.
     *
     * @param b the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    public void write(byte b[], int off, int len) {
        final int newcount = count + len;
        ensureCapacity(newcount);
        System.arraycopy(b, off, buf, count, len);
        count = newcount;
    }

    /**
     * Writes a byte to this output stream.
     *
     * @param b The <code>byte</code> to write.
     */
    public void write(int b) {
        if (count >= buf.length) {
            ensureCapacity(count + 1);
        }
        buf[count++] = (byte)b;
    }

    /**
     * Writes four bytes in the stream.
     *
     * @param value The int value to write.
     */
    public void writeInt(int value) {
        ensureCapacity(count + 4);
        buf[count++] = (byte)(value >> 24);
        buf[count++] = (byte)(value >> 16);
        buf[count++] = (byte)(value >> 8);
        buf[count++] = (byte)value;
    }

    /**
     * Writes 8 bytes in the stream.
     *
     * @param value the long value to write, all 64-bit are transferred to the
     * stream.
     *
     */
    public void writeLong(long value) {
        writeInt((int)(value >> 32));
        writeInt((int)value);
    }

    /**
     * Creates a newly allocated byte array. Its size is the current size of
     * this output stream and the valid contents of the buffer have been copied
     * into it.
     *
     * @return the current contents of this output stream, as a byte array.
     * @see #size()
     */
    public byte toByteArray()[] {
        byte newbuf[] = new byte[count];
        System.arraycopy(buf, 0, newbuf, 0, count);
        return newbuf;
    }

    /**
     * Overwrites four bytes at pos in big-endian order without bounds growth; pos must lie inside
     * reserved space. Arguments are value first, then position.
     */
    public void patchInt(int value, int pos) {
        buf[pos++] = (byte)(value >> 24);
        buf[pos++] = (byte)(value >> 16);
        buf[pos++] = (byte)(value >> 8);
        buf[pos] = (byte)value;
    }

    /**
     * Returns the internal buffer.
     *
     * @return the internal byte buffer
     */
    public byte[] getBuffer() {
        return buf;
    }

    /**
     * reserve a int in the stream
     * @return the reserved position
     */
    public int reserveInt() {
        int pos = count;
        ensureCapacity(count + 4);
        count += 4;
        return pos;
    }
}

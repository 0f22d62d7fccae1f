/*
 * Reads little-endian integers and strings from a byte array through a shared read cursor. The
 * caller sets buffer and position, and each read method starts at position and moves it past the
 * bytes it consumed, so calls must follow the order of the data's layout. readCString is the
 * exception: it reads from the array and offset it is given and leaves position unchanged.
 */
package com.inet.report;

import java.io.Serializable;

public class BinaryReader implements Serializable {
    byte[] buffer = null;
    int position = 0;

    int readInt() {
        // Little-endian: the lowest three bytes are masked to unsigned, and the top byte keeps its
        // sign so that it sets the sign of the result. For example, bytes 01 00 00 80 give 1 +
        // 0x80000000, which is -2147483647.
        int r = (this.buffer[this.position] & 255) + ((this.buffer[this.position + 1] & 255) << 8) + ((this.buffer[this.position + 2] & 255) << 16) + (this.buffer[this.position + 3] << 24);
        this.position += 4;
        return r;
    }

    long readLong() {
        // The low word is read first and masked to unsigned, so a negative low half cannot borrow
        // from the high half that is shifted in above it.
        return (readInt() & 0xffffffffL) + ((long) readInt() << 32);
    }

    String readFixedString(int length) {
        String s;
        try {
            s = new String(this.buffer, this.position, length, "Cp1252");
        } catch (Throwable th) {
            // This is the fallback for when decoding fails: the high-byte String constructor turns
            // each byte from position on into a char with a zero high byte.
            s = new String(this.buffer, 0, this.position, length);
        }
        // The cursor moves by the byte count whether or not the decoding succeeded.
        this.position += length;
        return s;
    }

    String readFixedStringCharset(int length, String charset) {
        String s;
        try {
            s = new String(this.buffer, this.position, length, charset);
        } catch (Throwable th) {
            s = new String(this.buffer, 0, this.position, length);
        }
        this.position += length;
        return s;
    }

    String readPrefixedStringCharset(String charset) {
        // A one-byte length is read; 255 is an escape that means a two-byte length follows, so
        // bytes FF 2C 01 give a length of 300.
        int length = this.buffer[this.position] & 255;
        this.position++;
        if (length == 255) {
            length = readShort();
        }
        return readFixedStringCharset(length, charset);
    }

    String readPrefixedString() {
        int length = this.buffer[this.position] & 255;
        this.position++;
        if (length == 255) {
            length = readShort();
        }
        return readFixedString(length);
    }

    int readShort() {
        // The low byte is unsigned and the high byte is signed, so results fall between -32768 and
        // 32767.
        int r = (this.buffer[this.position] & 255) + (this.buffer[this.position + 1] << 8);
        this.position += 2;
        return r;
    }

    /**
     * This works on the buffer and position passed in, not on the fields, and does not advance the
     * position. Each byte is taken as unsigned and cast to a char, and reading stops at the first zero byte.
     */
    String readCString(byte[] buffer, int position) {
        StringBuffer sb = new StringBuffer();
        int i = position;
        while (true) {
            char ch = (char) (buffer[i] & 255);
            if (ch != 0) {
                sb.append(ch);
                i++;
            } else {
                return sb.toString();
            }
        }
    }
}

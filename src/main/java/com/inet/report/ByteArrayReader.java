/*
 * Reads little-endian numbers and strings from buffer starting at offset. Package code sets buffer
 * and offset directly, and every read except readNullTerminated advances offset by the bytes it
 * consumed, so calls must follow the data's layout.
 */
package com.inet.report;

import java.io.Serializable;

public class ByteArrayReader implements Serializable {
    private static final long serialVersionUID = 1399393589557476556L;
    byte[] buffer = null;
    int offset = 0;

    /**
     * The top byte is not masked, so its sign becomes the int's sign; bytes 01 00 00 80 give
     * 0x80000001.
     */
    int readInt() {
        int i = (this.buffer[this.offset] & 255) + ((this.buffer[this.offset + 1] & 255) << 8) + ((this.buffer[this.offset + 2] & 255) << 16) + (this.buffer[this.offset + 3] << 24);
        this.offset += 4;
        return i;
    }

    long readLong() {
        // The first readInt is the low half and is masked to unsigned so it cannot sign-extend
        // into the high half.
        return (readInt() & 4294967295L) + ((long) readInt() << 32);
    }

    String readCp1252String(int i) {
        String str;
        try {
            str = new String(this.buffer, this.offset, i, "Cp1252");
        } catch (Throwable unused) {
            // fallback: bytes taken as chars with high byte 0
            str = new String(this.buffer, 0, this.offset, i);
        }
        this.offset += i;
        return str;
    }

    String readString(int i, String str) {
        String str2;
        try {
            str2 = new String(this.buffer, this.offset, i, str);
        } catch (Throwable unused) {
            // fallback: bytes taken as chars with high byte 0
            str2 = new String(this.buffer, 0, this.offset, i);
        }
        this.offset += i;
        return str2;
    }

    /**
     * A prefix byte of 255 means the real length follows as two bytes; e.g. FF 2C 01 gives 300.
     */
    String readPrefixedString(String str) {
        int i = this.buffer[this.offset] & 255;
        this.offset++;
        int i2 = i;
        if (i2 == 255) {
            i2 = readShort();
        }
        return readString(i2, str);
    }

    String readPrefixedCp1252String() {
        int i = this.buffer[this.offset] & 255;
        this.offset++;
        int i2 = i;
        if (i2 == 255) {
            i2 = readShort();
        }
        return readCp1252String(i2);
    }

    /**
     * Only the high byte keeps its sign, so FF FF gives -1.
     */
    int readShort() {
        int i = (this.buffer[this.offset] & 255) + (this.buffer[this.offset + 1] << 8);
        this.offset += 2;
        return i;
    }

    /**
     * Reads from the given array, not buffer, until a zero byte, mapping each byte to a char from
     * 0 to 255; offset is left untouched.
     */
    String readNullTerminated(byte[] bArr, int i) {
        StringBuffer stringBuffer = new StringBuffer();
        int i2 = i;
        while (true) {
            int i3 = i2;
            char c = (char) (bArr[i3] & 255);
            if (c == 0) {
                return stringBuffer.toString();
            }
            stringBuffer.append(c);
            i2 = i3 + 1;
        }
    }
}

package com.inet.mdns;

import java.io.ByteArrayOutputStream;

/**
 * OutputStream for MDNS.
 */
public class MDNSOutputStream extends ByteArrayOutputStream {

    /**
     * Writes a short.
     *
     * @param value the value
     */
    public void writeShort(int value) {
        // Big-endian, high byte first; write() keeps only the low 8 bits.
        write(value >> 8);
        write(value);
    }

    /**
     * Writes a int.
     *
     * @param value the value
     */
    public void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    /**
     * Writes a Java style UTF string.
     *
     * @param s the string
     * @param off the start offset
     * @param len the length
     */
    public void writeLengthAndUTF(String s, int off, int len) {
        int utfLen = 0;

        for (int i = 0; i < len; i++) {
            int c = s.charAt(off + i);
            // Char 0 counts as two bytes, as in Java modified UTF-8.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utfLen++;
            } else if (c > 0x07FF) {
                utfLen += 3;
            } else {
                utfLen += 2;
            }
        }
        // The length is written as a single byte, so a label over 255 encoded bytes gets a wrong
        // length.
        write(utfLen);
        for (int i = 0; i < len; i++) {
            int c = s.charAt(off + i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                write(c);
            } else if (c > 0x07FF) {
                write((char)(0xE0 | ((c >> 12) & 0x0F)));
                write((char)(0x80 | ((c >> 6) & 0x3F)));
                write((char)(0x80 | ((c >> 0) & 0x3F)));
            } else {
                write((char)(0xC0 | ((c >> 6) & 0x1F)));
                write((char)(0x80 | ((c >> 0) & 0x3F)));
            }
        }
    }

    /**
     * Write a domain name. (just store it without any optimization)
     * @param name the name
     */
    public void writeName(String name) {
        // Example: "a.local." is written as 1 'a' 5 'local' 0.
        String restName = name;
        while (true) {
            int i = restName.indexOf('.');
            if (i < 0) {
                i = restName.length();
            }
            // An empty rest, or a name starting with a dot, ends the name with the zero-length
            // root label.
            if (i <= 0) {
                write(0);
                break;
            }
            String part = restName.substring(0, i);
            writeLengthAndUTF(part, 0, part.length());
            restName = restName.substring(i);
            if (restName.startsWith(".")) {
                restName = restName.substring(1);
            }
        }
    }
}

package com.inet.report;

import java.io.Serializable;

/**
 * Reads little endian values and strings from a byte array.
 */
public class BinaryReader implements Serializable {

    /** The byte data to read from */
    byte[] data = null;

    /** the start position for the next read-operation */
    int position = 0;

    /**
     * Reads an int from the internal byte array.
     *
     * @return the read value
     */
    final int readInt() {
        // This is little endian: the bytes 01 00 00 00 give 1. Only the top byte is left signed,
        // which gives the result its sign.
        final int ret = (data[position] & 0xFF) + ((data[position + 1] & 0xFF) << 8) + ((data[position + 2] & 0xFF) << 16) + (data[position + 3] << 24);
        position += 4;
        return ret;
    }

    /**
     * Reads a long (64 bit) from the internal byte array.
     *
     * @return the read value
     */
    final long readLong() {
        // The low word is masked to 32 bits so that its sign does not spill into the high word.
        final long l1 = 0xFFFFFFFFL & readInt();
        final long l2 = readInt();
        return l1 + (l2 << 32);
    }

    /**
     * Reads a String from the internal byte array with the specified length. The string is encoded in the specified
     * encoding.
     *
     * @param length the length in bytes
     * @param encoding the encoding in which the java.lang.String was saved
     * @return the read value
     */
    final String readString(int length, String encoding) {
        String ret;
        try {
            ret = new String(data, position, length, encoding);
        } catch (Throwable t) {
            // If the encoding cannot be used, the deprecated constructor is used, with 0 as the
            // high byte of each char.
            ret = new String(data, 0, position, length);
        }
        position += length;
        return ret;
    }

    /**
     * Reads a String from the internal byte array with the specified length. The string is encoded in Cp1252.
     *
     * @param length the length in bytes
     * @return the read value
     */
    final String readCp1252String(int length) {
        String ret;
        try {
            ret = new String(data, position, length, "Cp1252");
        } catch (Throwable t) {
            ret = new String(data, 0, position, length);
        }
        position += length;
        return ret;
    }

    /**
     * Reads a pascal string like 1Byte length Indicator plus the string data using the given encoding.
     *
     * @param encoding the encoding in which the java.lang.String was saved
     * @return the read value
     */
    final String readPascalStringIn(String encoding) {
        // A length byte of 0xFF means the real length follows as a 2-byte little endian value.
        int length = data[position++] & 0xFF;
        if (length == 0xFF) {
            length = readShort();
        }
        return readString(length, encoding);
    }

    /**
     * Reads a pascal string like 1Byte length Indicator plus the string data encoded in Cp1252.
     *
     * @return the read value
     */
    final String readPascalString() {
        int length = data[position++] & 0xFF;
        if (length == 0xFF) {
            length = readShort();
        }
        return readCp1252String(length);
    }

    /**
     * Reads the next 2 Bytes from the data as a short
     *
     * @return the read short
     */
    final int readShort() {
        // The high byte keeps its sign, so values of 0x8000 and above come out negative.
        final int ret = (data[position] & 0xFF) + (data[position + 1] << 8);
        position += 2;
        return ret;
    }

    /**
     * Reads a C-String from a given byte array.
     * 
     * @param buffer the byte array
     * @param from the beginning in the byte array
     * @return a string containing the data of the array
     */
    static String readCString(byte[] buffer, int from) {
        StringBuffer res = new StringBuffer();
        char c;
        // Each byte is taken as unsigned and cast to a char, and reading stops at the first zero
        // byte; a buffer without one runs past its end.
        while ((c = (char) (buffer[from++] & 255)) != '\0') {
            res.append(c);
        }
        return res.toString();
    }

}

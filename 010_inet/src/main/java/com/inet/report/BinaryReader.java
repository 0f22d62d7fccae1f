package com.inet.report;

import java.io.Serializable;

/**
 * A helper class that read numeric data from a byte array
 */
public class BinaryReader implements Serializable {

    byte[] buffer = null;
    int idx = 0;

    /**
     * read a 4 byte integer.
     * 
     * @return an int value
     */
    int readInt() {
        // Little-endian. The top byte is not masked, so its sign carries into the result: bytes FF
        // FF FF FF give -1.
        int value = (buffer[idx] & 0xFF) + ((buffer[idx + 1] & 0xFF) << 8) + ((buffer[idx + 2] & 0xFF) << 16)
            + (buffer[idx + 3] << 24);

        idx += 4;
        return value;
    }

    /**
     * read an 8 byte int.
     * 
     * @return a long value
     */
    long readLong() {

        // The low word is masked to stop sign extension. The low 4 bytes come first, then the high
        // 4.
        return (readInt() & 0xFFFFFFFFL) + ((long)readInt() << 32);
    }

    /**
     * read a string, the string length need to be known.
     * 
     * @param stringLength length of this string
     * @return a new string with this length
     */
    String readString( int stringLength ) {
        String result;
        try {
            result = new String( buffer, idx, stringLength, "Cp1252" );
        } catch ( Throwable t ) {
            // fall back to the hibyte constructor if the charset can't be used
            result = new String( buffer, 0, idx, stringLength );
        }
        // Advances by stringLength bytes whichever constructor ran, because Cp1252 maps each byte
        // to one char.
        idx += stringLength;
        return result;
    }

    /**
     * read an 2 byte integer.
     * 
     * @return an int value
     */
    int readShort() {
        // Little-endian with a signed high byte, so the range is -32768..32767. Bytes FF 7F give
        // 32767.
        int value = (buffer[idx] & 0xFF) + (buffer[idx + 1] << 8);
        idx += 2;
        return value;
    }

}

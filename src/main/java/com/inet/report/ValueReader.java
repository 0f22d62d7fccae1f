package com.inet.report;

import java.io.Serializable;

/**
 * Class to read values from the byte puffer from Excel stream
 *
 *
 */
public class ValueReader implements Serializable {

    private static final long serialVersionUID = 1399393589557476556L;

    /**
     * The byte puffer to read from
     */
    byte[] puffer = null;

    /**
     * The current read poistion
     */
    int idx = 0;

    /**
     * Creates an empty reader.
     */
    public ValueReader() {
    }

    /**
     * Read the int value from the puffer
     * 
     * @return the read int value
     */
    int readInt() {
        // Little-endian: the low three bytes are masked to 0..255, while the top byte keeps its
        // sign, so bytes FF FF FF FF give -1.
        int value = (puffer[idx] & 0xff) + ((puffer[idx + 1] & 0xff) << 8) + ((puffer[idx + 2] & 0xff) << 16) + (puffer[idx + 3] << 24);
        idx += 4;
        return value;
    }

    /**
     * Read a big int value from the puffer
     * 
     * @return the read big int value
     */
    long readLong() {
        // The low word is masked to 32 unsigned bits; without the mask a negative low half would
        // carry its sign into the high word.
        long x = (long)readInt() & 0xffffffffl;
        x += (long)readInt() << 32;
        return x;
    }

    /**
     * Read a string form the puffer.
     * 
     * @param len
     *            the length of the string
     * @return the read string
     */
    String readString(int len) {
        String ex;
        try {
            ex = new String(puffer, idx, len, "Cp1252");
        } catch (Throwable ne) {
            // Fallback when the charset can't be used; this deprecated constructor puts each byte
            // into the low 8 bits of a char with high byte 0.
            ex = new String(puffer, 0, idx, len);
        }
        // The position advances by len on both paths, so the next read starts after the string.
        idx += len;
        return ex;
    }

    /**
     * Read a string form the puffer.
     * 
     * @param len
     *            the length of the string
     * @param codepage the code page to use
     * @return the read string
     */
    String readString( int len, final String codepage ) {
        String ex;
        try {
            ex = new String( puffer, idx, len, codepage );
        } catch( Throwable ne ) {
            ex = new String( puffer, 0, idx, len );
        }
        idx += len;
        return ex;
    }

    /**
     * Read a string form the puffer. Depends on the length a short string ca be 1 or 3 bytes long.
     * 
     * @param codepage the code page to use
     * @return the read string
     */
    String readShortString( final String codepage ) {
        // A length byte of 255 marks a long string: a 2-byte length follows, so the prefix is 1 or
        // 3 bytes long.
        int z1 = puffer[idx++] & 0xff;
        if( z1 == 255 ) {
            z1 = readShort();
        }
        return readString( z1, codepage );
    }

    /**
     * Read a string form the puffer. Depends on the length a short string ca be 1 or 3 bytes long.
     * 
     * @return the read string
     */
    String readShortString() {
        int z1 = puffer[idx++] & 0xff;
        if (z1 == 255) {
            z1 = readShort();
        }
        return readString(z1);
    }

    /**
     * Read the short value from the puffer
     * 
     * @return the read int value
     */
    int readShort() {
        // The high byte keeps its sign, so values from 0x8000 upward come out negative.
        int value = (puffer[idx] & 0xff) + (puffer[idx + 1] << 8);
        idx += 2;
        return value;
    }

    /**
     * Read a 0 terminated string from the puffer
     * 
     * @param b the puffer to read from
     * @param zz the position to read
     * @return read string
     */
    String readCString(byte[] b, int zz) {
        char ch;
        StringBuilder sb = new StringBuilder();
        // Each byte is taken as unsigned and becomes a char; the loop needs a 0 before the end of
        // b, or it throws.
        while ((ch = (char)(b[zz++] & 255)) != 0)
            sb.append(ch);
        return sb.toString();
    }

}

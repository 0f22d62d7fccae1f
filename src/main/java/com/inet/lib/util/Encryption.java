package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.annotation.SuppressFBWarnings;

/**
 * Provides simple obfuscation functions (not really encryption).
 * Just for data that should not be obvious to read but not be secret.
 *
 * To make data not obvious in hexeditors or binary readers.
 */
@InternalApi
public class Encryption {

    private static final int      KEY_LENGTH   = 16;
    private static final String[] HEX_STRINGS  = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

    /**
     * Prefix of the XOR format. decrypt returns strings without it unchanged.
     */
    private static final String ENCRYPT_XOR = "00";

    /**
     * Converts a hex string to byte array
     * @param hex The hex string to convert
     * @return The array as convert.
     */
    private static byte[] parseHex( String hex ) {
        byte[] buffer = new byte[hex.length() / 2];
        for( int i = 0; i < buffer.length; i++ ) {
            buffer[i] = (byte)Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return buffer;
    }

    /**
     * Decrypt a encoded string.
     * @param c the encoded string.
     * @return the decrypt string.
     */
    public static String decrypt( String c ) {
        if( c == null ) {
            // Null decrypts to an empty string, matching encrypt(null).
            return "";
        }
        if( c.startsWith( ENCRYPT_XOR ) ) {
            int pos = ENCRYPT_XOR.length();
            // After the prefix come 16 key bytes as 32 hex digits, followed by the hex of the
            // encoded block.
            int tpos = pos + KEY_LENGTH * 2;
            byte[] key = parseHex( c.substring( pos, tpos ) );
            byte[] value = parseHex( c.substring( tpos ) );
            byte nx = 0;
            for (int i=0; i<value.length; i++) {
                // Each byte also XORs the previously decoded byte, reversing the chaining in
                // encrypt.
                nx = (byte)(value[i] ^ nx ^ key[i % (KEY_LENGTH-1)] );
                value[i] = nx;
            }
            // The first two bytes hold the UTF-8 length, low byte first. Bytes after the content
            // are padding.
            int len = (value[0]&0xFF) + ((value[1]&0xFF)<<8); 
            return new String( value, 2, len, StandardCharsets.UTF_8 );
        } 
        return c;
    }

    /**
     * Converts a byte array to hex string
     * @param buffer The byte arry to convert
     * @return The string as convert.
     */
    private static String toHex( byte[] buffer ) {
        StringBuffer sb = new StringBuffer( buffer.length * 2 );
        for( int i = 0; i < buffer.length; i++ ) {
            sb.append( HEX_STRINGS[(buffer[i] >> 4) & 0x0F] );
            sb.append( HEX_STRINGS[buffer[i] & 0x0F] );
        }
        return sb.toString();
    }

    /**
     * Encrypt a string.
     * @param content the string to encrypt.
     * @return the encrypt string.
     */
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Only obfuscating, no encyption")
    public static String encrypt( String content ) {
        if( content == null ) {
            return "";
        }
        byte[] key = new byte[KEY_LENGTH];
        Random r = new Random(); // no security is needed here
        r.nextBytes( key );
        byte[] value = content.getBytes( StandardCharsets.UTF_8 );
        // Two length bytes plus content, rounded up to a multiple of 16. For example, 5 or 14
        // content bytes give 16 and 15 give 32.
        byte[] clear = new byte[((value.length + 2 + (KEY_LENGTH - 1)) & 0x7FFFFFF0)];
        // Padding beyond the content stays random.
        r.nextBytes( clear );
        for (int i=0; i<2; i++) {
            clear[i] = (byte)(value.length >> (8*i) );
        }
        System.arraycopy( value, 0, clear, 2, value.length );
        byte nx = 0;
        for (int i=0; i<clear.length; i++) {
            byte v = clear[i];
            clear[i] = (byte)(clear[i] ^ nx ^ key[i % (KEY_LENGTH-1)] );
            // Chains on the plain byte, which decrypt restores before using it for the next byte.
            nx = v;
        }
        return ENCRYPT_XOR + toHex( key ) + toHex( clear );
    }
    

    /**
     * Encode a password for storing, see {@link #decodePassword(String)}.
     * @param password the password
     * @return the encoded password
     * @throws IOException if the password can't be encoded
     */
    public static String encodePassword( String password ) throws IOException {
        return encrypt( password );
    }

    /**
     * Decode a password that was encoded with {@link #encodePassword(String)}.
     * @param encoded the encoded password
     * @return the password
     * @throws IOException if the value is no encoded password
     */
    public static String decodePassword( String encoded ) throws IOException {
        if( encoded == null || !encoded.startsWith( ENCRYPT_XOR ) ) {
            throw new IOException( "The value is no encoded password." );
        }
        try {
            return decrypt( encoded );
        } catch( RuntimeException e ) {
            throw new IOException( "The encoded password is damaged.", e );
        }
    }
}

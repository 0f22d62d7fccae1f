package com.inet.authentication.base;

import com.inet.annotations.InternalApi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parsed NTLM message with the type and the domain, user and hostname fields.
 */
@InternalApi
public class NtlmMessage {

    private static final Charset UNICODE_CHARSET = Charset.forName("UnicodeLittleUnmarked");


    private final int type;

    private String user;

    private String   domain;

    private String hostname;


    private NtlmMessage( int type ) {
        this.type = type;
    }

    /**
     * @return the ntlm type of the message.
     */
    public int getType() {
        return type;
    }

    /**
     * @return the user, or null if not set.
     */
    @Nullable
    public String getUser() {
        return user;
    }

    /**
     * @return the domain.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return the hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Parse a value of a "Authorization" http header.
     *
     * @param authorization the value of http header
     * @return a NtlmMessage object or null if is no NTLM message
     */
    @Nullable
    public static NtlmMessage parseAuthorizationHttpHeader( String authorization ) {
        if( authorization != null && authorization.startsWith( "NTLM " ) ) {
            byte[] data = Base64.getDecoder().decode( authorization.substring( 5 ) );
            return parseNtlmMessage( data );
        }
        return null;
    }

    /**
     * Parse a NTLM message.
     *
     * @param msg the message as byte array
     * @return a NtlmMessage object or null if is no NTLM message
     */
    @Nullable
    public static NtlmMessage parseNtlmMessage( @Nonnull byte[] msg ) {
        int type = msg[8];
        switch( type ) {
            case 1:
                return parseType1( new NtlmMessage( type ), msg );
            case 2:
                return parseType2( new NtlmMessage( type ), msg );
            case 3:
                return parseType3( new NtlmMessage( type ), msg );
            default:
                return null;
        }

    }

    @SuppressWarnings("unused")
    private static NtlmMessage parseType1( NtlmMessage message, byte[] bytes ) {
        int len = readUInt16( bytes, 16 );
        int offset = readUInt32( bytes, 20 );
        message.domain = new String( bytes, offset, len, StandardCharsets.ISO_8859_1 );
        len = readUInt16( bytes, 24 );
        offset = readUInt32( bytes, 28 );
        message.hostname = new String( bytes, offset, len, StandardCharsets.ISO_8859_1 );
        return message;
    }

    @SuppressWarnings("unused")
    private static NtlmMessage parseType2( NtlmMessage message, byte[] bytes ) {
        return message;
    }

    @SuppressWarnings("unused")
    private static NtlmMessage parseType3( NtlmMessage message, byte[] bytes ) {
        int len = readUInt16( bytes, 28 );
        int offset = readUInt32( bytes, 32 );
        message.domain = readString( bytes, offset, len );
        len = readUInt16( bytes, 36 );
        offset = readUInt32( bytes, 40 );
        message.user = readString( bytes, offset, len );
        len = readUInt16( bytes, 44 );
        offset = readUInt32( bytes, 48 );
        message.hostname = readString( bytes, offset, len );
        return message;
    }

    private static int readUInt16( byte[] data, int offset ) {
        return (data[offset] & 0x0ff) + ((data[offset + 1] & 0x0ff) << 8);
    }

    private static int readUInt32( byte[] data, int offset ) {
        return (data[offset] & 0x0ff) + ((data[offset + 1] & 0x0ff) << 8) + ((data[offset + 2] & 0x0ff) << 16)
                + ((data[offset + 3] & 0x0ff) << 24);
    }

    @Nonnull
    private static String readString( byte[] data, int offset, int len ) {
        String str = new String( data, offset, len, UNICODE_CHARSET );
        // replace NUL characters with spaces
        return str.replace( '\0', ' ' );
    }
}

/*
 * Parses a digest "Authorization" header value into a key-value map that the getters read from.
 * The from method returns null unless the value starts with "Digest " and each comma-separated
 * pair has a supported key exactly once. Values must also be quoted, except for nc, qop and
 * algorithm. After an "MD5" algorithm entry is dropped, the keys must equal the eight supported
 * fields. Any instance returned therefore has a value for every getter.
 */
package com.inet.authentication.digest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The parsed value of an http digest "Authorization" header.
 */
public class DigestAuthorizationHeader {

    static final String USERNAME = "username";
    static final String REALM = "realm";
    static final String NONCE = "nonce";
    static final String NC = "nc";
    static final String CNONCE = "cnonce";
    static final String QOP = "qop";
    static final String URI = "uri";
    static final String RESPONSE = "response";
    static final String ALGORITHM = "algorithm";

    private Map<String, String> fields;

    private DigestAuthorizationHeader( Map<String, String> fields ) {
        this.fields = fields;
    }

    public static DigestAuthorizationHeader from( String headerValue ) {
        final String prefix = "Digest ";
        if( headerValue == null || !headerValue.startsWith( prefix ) ) {
            return null;
        }
        headerValue = headerValue.substring( prefix.length() );
        Set<String> supportedFields = new HashSet<>( Arrays.asList(
            USERNAME,
            REALM,
            NONCE,
            NC,
            CNONCE,
            QOP,
            URI,
            RESPONSE ) );
        Map<String, String> fields = new HashMap<>();
        // Splits only on commas followed by an even number of quotes, i.e. outside quoted values,
        // so username="a,b" stays one pair.
        String[] keyValueGroups = headerValue.split( ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)" );
        for( String keyValuePair : keyValueGroups ) {
            int pos = keyValuePair.indexOf( '=' );
            // Rejects pairs with no '=' or with nothing before it.
            if( pos <= 0 || pos >= keyValuePair.length() ) {
                return null;
            }
            String key = keyValuePair.substring( 0, pos ).trim();
            // algorithm is allowed although it is not in supportedFields; any other key must be
            // supported and not seen before.
            if( !key.equals( ALGORITHM ) && (!supportedFields.contains( key ) || fields.containsKey( key )) ) {
                return null;
            }

            String value = keyValuePair.substring( pos + 1 ).trim();

            boolean canOmitQuotes = key.equals( NC ) || key.equals( QOP ) || key.equals( ALGORITHM );
            boolean hasQuotesAtEachSide = value.startsWith( "\"" ) && value.endsWith( "\"" );

            // The length check keeps a lone '"' from counting as a quoted empty value; nc=00000001
            // may stay unquoted, username=bob may not.
            if( hasQuotesAtEachSide && value.length() > 1 ) {
                value = value.substring( 1, value.length() - 1 );
            } else if( !canOmitQuotes ) {
                return null;
            }
            fields.put( key, value );
        }

        // Only the value "MD5" is removed; any other algorithm stays and fails the key set
        // comparison below.
        if( fields.containsKey( ALGORITHM ) && "MD5".equals( fields.get( ALGORITHM ) ) ) {
            fields.remove( ALGORITHM );
        }

        if( !fields.keySet().equals( supportedFields ) ) {
            return null;
        }
        return new DigestAuthorizationHeader( fields );
    }

    public String getUsername() {
        return this.fields.get( USERNAME );
    }

    public String getRealm() {
        return this.fields.get( REALM );
    }

    public String getNonce() {
        return this.fields.get( NONCE );
    }

    public String getNc() {
        return this.fields.get( NC );
    }

    public String getCnonce() {
        return this.fields.get( CNONCE );
    }

    public String getQop() {
        return this.fields.get( QOP );
    }

    public String getUri() {
        return this.fields.get( URI );
    }

    public String getResponse() {
        return this.fields.get( RESPONSE );
    }
}

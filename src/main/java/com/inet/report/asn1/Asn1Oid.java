/*
 * Holds dotted-decimal object identifier strings and turns them into the content octets of a DER
 * OBJECT IDENTIFIER. encodeOid splits the string on dots, folds the first two arcs into one number
 * and hands each number to encodeOidComponent, which writes it in base 128 with continuation bits.
 * The caller writes tag and length around the result, as Asn1Builder.encodeObjectIdentifier does
 * by encoding into a separate stream to learn its size first. OID_NAMES pairs most of the
 * constants with short labels.
 */
package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.util.HashMap;

/**
 * Static final OID for different Crypto identifications 
 */
public class Asn1Oid {
    
    /**
     * Every constant is a dotted string of decimal arcs, the form encodeOid parses.
     */
    static final String ID_DSA = "1.2.840.10040.4.1";

    static final String ID_DSA_WITH_SHA1 = "1.2.840.10040.4.3";

    static final String ID_RSAENCRYPTION = "1.2.840.113549.1.1.1";

    static final String ID_MD2RSA = "1.2.840.113549.1.1.2";

    static final String ID_MD5RSA = "1.2.840.113549.1.1.4";

    static final String ID_SHA1RSA = "1.2.840.113549.1.1.5";

    /**
     * <code>sha256WithRSAEncryption</code> OBJECT IDENTIFIER :: { pkcs-1 11 }
     */
    static final String SHA256WITHRSAENCRYPTION = "1.2.840.113549.1.1.11";

    /**
     * <code>sha384WithRSAEncryption</code> OBJECT IDENTIFIER :: { pkcs-1 12 }
     */
    static final String SHA384WITHRSAENCRYPTION = "1.2.840.113549.1.1.12";

    /**
     * <code>sha512WithRSAEncryption</code> OBJECT IDENTIFIER :: { pkcs-1 13 }
     */
    static final String SHA512WITHRSAENCRYPTION = "1.2.840.113549.1.1.13";

    /**
     * <code>Data</code> OBJECT IDENTIFIER :: { pkcs-7 1 }
     */
    static final String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";

    /**
     * <code>Signed-Data</code> OBJECT IDENTIFIER :: { pkcs-7 2 }
     */
    static final String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";

    /**
     * <code>contentType</code> OBJECT IDENTIFIER :: { pkcs-9 3 }
     */
    static final String ID_CONTENT_TYPE = "1.2.840.113549.1.9.3";

    /**
     * <code>messageDigest</code> OBJECT IDENTIFIER :: { pkcs-9 4 }
     */
    static final String ID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

    /**
     * <code>signingTime</code> OBJECT IDENTIFIER :: { pkcs-9 5 } SigningTime ::= Time
     */
    static final String ID_SIGNING_TIME = "1.2.840.113549.1.9.5";

    /**
     * <code>digestAlgorithm md2</code> OBJECT IDENTIFIER ::= { iso(1) member-body(2) USA(840) rsadsi(113549) digestAlgorithm(2) 2 }
     */
    static final String ID_MD2 = "1.2.840.113549.2.2";

    /**
     * <code>digestAlgorithm md5</code> OBJECT IDENTIFIER ::= { iso(1) member-body(2) USA(840) rsadsi(113549) digestAlgorithm(2) 5 }
     */
    static final String ID_MD5 = "1.2.840.113549.2.5";

    /**
     * These three are private and are read in this class only when OID_NAMES is filled.
     */
    private static final String ID_PE_AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";

    private static final String ID_PE_BIOMETRIC_INFO = "1.3.6.1.5.5.7.1.2";

    private static final String ID_PE_QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";

    /**
     * <code>Secure Hash Standard</code> { 1 3 14 3 2 26 }
     */
    static final String ID_SHA1 = "1.3.14.3.2.26";

    /**
     * <code>id-at-commonName</code> OBJECT IDENTIFIER :: { id-at 3 }
     */
    static final String ID_AT_COMMON_NAME = "2.5.4.3";

    /**
     * <code>id-at-surname</code> OBJECT IDENTIFIER :: { id-at 4 }
     */
    static final String ID_AT_SURNAME = "2.5.4.4";

    /**
     * <code>id-at-serialNumber</code> OBJECT IDENTIFIER :: { id-at 5 }
     */
    static final String ID_AT_SERIAL_NUMBER = "2.5.4.5";

    /**
     * <code>id-at-countryName</code> OBJECT IDENTIFIER :: { id-at 6 }
     */
    static final String ID_AT_COUNTRY_NAME = "2.5.4.6";

    /**
     * <code>id-at-localityName</code> OBJECT IDENTIFIER :: { id-at 7 }
     */
    static final String ID_AT_LOCALITY_NAME = "2.5.4.7";

    /**
     * <code>id-at-stateOrProvinceName</code> OBJECT IDENTIFIER :: { id-at 8 }
     */
    static final String ID_AT_STATE_OF_PROVINCE_NAME = "2.5.4.8";

    /**
     * <code>id-at-streetAddress</code> OBJECT IDENTIFIER :: { id-at 9 }
     */
    static final String ID_AT_STREET_ADRESS = "2.5.4.9";

    /**
     * <code>id-at-organizationName</code> OBJECT IDENTIFIER :: { id-at 10 }
     */
    static final String ID_AT_ORGANIZATION_NAME = "2.5.4.10";

    /**
     * <code>id-at-organizationalUnitName</code> OBJECT IDENTIFIER :: { id-at 11 }
     */
    static final String ID_AT_ORGANIZATION_UNIT_NAME = "2.5.4.11";

    /**
     * <code>id-at-givenName</code> OBJECT IDENTIFIER :: { id-at 42 }
     */
    static final String ID_AT_GIVENNAME = "2.5.4.42";

    /**
     * <code>id-ce-subjectKeyIdentifier</code> OBJECT IDENTIFIER :: { id-ce 14 }
     */
    private static final String ID_SUBJECT_KEY_IDENTIFIER = "2.5.29.14";

    private static final String ID_KEY_USAGE = "2.5.29.15";

    /**
     * <code>id-ce-basicConstraints</code> OBJECT IDENTIFIER :: { id-ce 19 }
     */
    private static final String ID_BASIC_CONSTRAINS = "2.5.29.19";

    /**
     * <code>id-ce-certificate-policies</code> OBJECT IDENTIFIER :: { id-ce 32 }
     */
    private static final String ID_CERTIFICATE_POLICIES = "2.5.29.32";

    /**
     * <code>id-ce-authorityKeyIdentifier</code> OBJECT IDENTIFIER :: { id-ce 35 }
     */
    private static final String ID_AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";

    /**
     * Unlike ID_SHA1, ID_MD2 and ID_MD5, these three get no entry in OID_NAMES, nor do the
     * SHA256/384/512WITHRSAENCRYPTION constants, ID_DSA_WITH_SHA1 or ID_AT_GIVENNAME.
     */
    static final String ID_SHA256 = "2.16.840.1.101.3.4.2.1";

    static final String ID_SHA384 = "2.16.840.1.101.3.4.2.2";

    static final String ID_SHA512 = "2.16.840.1.101.3.4.2.3";

    /**
     * Keyed by the dotted string and filled once in the static block below, with no other writes
     * in this class, so a lookup for an OID without an entry returns null.
     */
    private static HashMap<String, String> OID_NAMES = new HashMap<>();

    static {
        OID_NAMES.put( ID_PKCS7_DATA, "PKCS7 DATA" );
        OID_NAMES.put( ID_PKCS7_SIGNED_DATA, "PKCS7_SIGNED_DATA" );
        OID_NAMES.put( ID_MD5, "MD5" );
        OID_NAMES.put( ID_MD2, "MD2" );
        OID_NAMES.put( ID_SHA1, "SHA1" );
        OID_NAMES.put( ID_RSAENCRYPTION, "RSAENCRYPTION" );
        OID_NAMES.put( ID_DSA, "DSA" );
        OID_NAMES.put( ID_CONTENT_TYPE, "CONTENT_TYPE" );
        OID_NAMES.put( ID_MESSAGE_DIGEST, "MESSAGE_DIGEST" );
        OID_NAMES.put( ID_SIGNING_TIME, "SIGNING_TIME" );
        OID_NAMES.put( ID_MD2RSA, "MD2RSA" );
        OID_NAMES.put( ID_MD5RSA, "MD5RSA" );
        OID_NAMES.put( ID_SHA1RSA, "SHA1RSA" );
        OID_NAMES.put( ID_AT_COMMON_NAME, "AT_COMMON_NAME" );
        OID_NAMES.put( ID_AT_SURNAME, "AT_SURNAME" );
        OID_NAMES.put( ID_AT_SERIAL_NUMBER, "AT_SERIAL_NUMBER" );
        OID_NAMES.put( ID_AT_COUNTRY_NAME, "AT_COUNTRY_NAME" );
        OID_NAMES.put( ID_AT_LOCALITY_NAME, "AT_LOCALITY_NAME" );
        OID_NAMES.put( ID_AT_STATE_OF_PROVINCE_NAME, "AT_STATE_OF_PROVINCE_NAME" );
        OID_NAMES.put( ID_AT_STREET_ADRESS, "AT_STREET_ADRESS" );
        OID_NAMES.put( ID_AT_ORGANIZATION_NAME, "AT_ORGANIZATION_NAME" );
        OID_NAMES.put( ID_AT_ORGANIZATION_UNIT_NAME, "AT_ORGANIZATION_UNIT_NAME" );
        OID_NAMES.put( ID_SUBJECT_KEY_IDENTIFIER, "SUBJECT_KEY_IDENTIFIER" );
        OID_NAMES.put( ID_BASIC_CONSTRAINS, "BASIC_CONSTRAINS" );
        OID_NAMES.put( ID_CERTIFICATE_POLICIES, "CERTIFICATE_POLICIES" );
        OID_NAMES.put( ID_AUTHORITY_KEY_IDENTIFIER, "AUTHORITY_KEY_IDENTIFIER" );
        OID_NAMES.put( ID_PE_AUTHORITY_INFO_ACCESS, "PE_AUTHORITY_INFO_ACCESS" );
        OID_NAMES.put( ID_PE_BIOMETRIC_INFO, "PE_BIOMETRIC_INFO" );
        OID_NAMES.put( ID_PE_QC_STATEMENTS, "PE_QC_STATEMENTS" );
        OID_NAMES.put( ID_KEY_USAGE, "KEY_USAGE");
    }

    /**
     * Example for 1.2.3: the first two arcs give 1 * 40 + 2 = 42, written as the single byte 0x2A,
     * then 3 is written as 0x03, so the content is 2A 03.
     */
    static void encodeOid( String oid, MemoryStream out ) {
        // The dot is escaped because split takes a regular expression; any part that is not a
        // decimal integer makes parseInt throw NumberFormatException.
        String[] parts = oid.split( "\\." );
        int length = parts.length;
        int first = Integer.parseInt( parts[0] );
        // A one-arc string has no second arc to fold in, so its arc is written on its own rather
        // than multiplied by 40.
        if( length < 2 ) {
            encodeOidComponent( first, out );
            return;
        }
        // DER packs the first two arcs into one subidentifier as first * 40 + second.
        encodeOidComponent( first * 40 + Integer.parseInt( parts[1] ), out );

        // Remaining arcs are written one subidentifier each, in order.
        for( int i = 2; i < length; i++ ) {
            encodeOidComponent( Integer.parseInt( parts[i] ), out );
        }
    }

    /**
     * Writes value in base 128, most significant group first; five groups at shifts 28, 21, 14, 7
     * and 0 cover all 32 bits of an int. Example for 200: shift 7 gives 1 and shift 0 gives 72,
     * written as 0x81 0x48.
     */
    static void encodeOidComponent( int value, MemoryStream out ) {
        boolean leadingCharactersProcessed = false;
        for( int shift = 28; shift >= 0; shift -= 7 ) {
            int byteValue = (value >> shift) & 0x7F;
            // Leading zero groups are skipped, but once a non-zero group is written every later
            // group is kept, so 16384 gives 0x81 0x80 0x00; shift == 0 makes a value of 0 still
            // produce one 0x00 byte.
            if( leadingCharactersProcessed || byteValue != 0 || shift == 0 ) {
                if( !leadingCharactersProcessed ) {
                    leadingCharactersProcessed = true;
                }
                // Every byte except the last sets bit 0x80 to mark that another byte follows; the
                // final byte has it clear, ending the subidentifier.
                if( shift != 0 ) {
                    byteValue = byteValue | 0x80;
                }
                out.write( byteValue );
            }
        }
    }
}

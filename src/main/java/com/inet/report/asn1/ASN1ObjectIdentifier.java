/*
 * Holds dotted object identifier strings used in the package and turns a dotted identifier into
 * its DER content bytes. writeOid splits the string on dots and merges the first two arcs into one
 * number as 40 * first + second. It hands that number and each later arc to writeSegment, which
 * emits each number in base 128, most significant group first, with bit 0x80 set on every byte but
 * the last. Only the content octets are produced, so ASN1Writer.writeObjectIdentifier collects
 * them in a scratch stream to prefix their length. A static map pairs most of the constants with
 * readable labels.
 */
package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.util.HashMap;

/**
 * Represents an ASN1 ObjectIdentifier
 */
public class ASN1ObjectIdentifier {

    /**
     * Package-private constants are reachable from other classes in this package; the private ones
     * are used here only as keys of the label map.
     */
    static final String ID_DSA = "1.2.840.10040.4.1";

    static final String ID_DSA_WITH_SHA1 = "1.2.840.10040.4.3";

    static final String ID_RSAENCRYPTION = "1.2.840.113549.1.1.1";

    static final String ID_MD2RSA = "1.2.840.113549.1.1.2";

    static final String ID_MD5RSA = "1.2.840.113549.1.1.4";

    static final String ID_SHA1RSA = "1.2.840.113549.1.1.5";

    static final String SHA256WITHRSAENCRYPTION = "1.2.840.113549.1.1.11";

    static final String SHA384WITHRSAENCRYPTION = "1.2.840.113549.1.1.12";

    static final String SHA512WITHRSAENCRYPTION = "1.2.840.113549.1.1.13";

    static final String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";

    static final String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";

    static final String ID_CONTENT_TYPE = "1.2.840.113549.1.9.3";

    static final String ID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

    static final String ID_SIGNING_TIME = "1.2.840.113549.1.9.5";

    static final String ID_MD2 = "1.2.840.113549.2.2";

    static final String ID_MD5 = "1.2.840.113549.2.5";

    private static final String ID_PE_AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";

    private static final String ID_PE_BIOMETRIC_INFO = "1.3.6.1.5.5.7.1.2";

    private static final String ID_PE_QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";

    static final String ID_SHA1 = "1.3.14.3.2.26";

    static final String ID_AT_COMMON_NAME = "2.5.4.3";

    static final String ID_AT_SURNAME = "2.5.4.4";

    static final String ID_AT_SERIAL_NUMBER = "2.5.4.5";

    static final String ID_AT_COUNTRY_NAME = "2.5.4.6";

    static final String ID_AT_LOCALITY_NAME = "2.5.4.7";

    static final String ID_AT_STATE_OF_PROVINCE_NAME = "2.5.4.8";

    static final String ID_AT_STREET_ADRESS = "2.5.4.9";

    static final String ID_AT_ORGANIZATION_NAME = "2.5.4.10";

    static final String ID_AT_ORGANIZATION_UNIT_NAME = "2.5.4.11";

    static final String ID_AT_GIVENNAME = "2.5.4.42";

    private static final String ID_SUBJECT_KEY_IDENTIFIER = "2.5.29.14";

    private static final String ID_KEY_USAGE = "2.5.29.15";

    private static final String ID_BASIC_CONSTRAINS = "2.5.29.19";

    private static final String ID_CERTIFICATE_POLICIES = "2.5.29.32";

    private static final String ID_AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";

    static final String ID_SHA256 = "2.16.840.1.101.3.4.2.1";

    static final String ID_SHA384 = "2.16.840.1.101.3.4.2.2";

    static final String ID_SHA512 = "2.16.840.1.101.3.4.2.3";

    /**
     * Label for each registered identifier, keyed by its dotted string; filled once by the static
     * block below and not changed afterwards by the shown code.
     */
    private static HashMap<String, String> isoToDescription = new HashMap<String, String>();

    static {
        isoToDescription.put( ID_PKCS7_DATA, "PKCS7 DATA" );
        isoToDescription.put( ID_PKCS7_SIGNED_DATA, "PKCS7_SIGNED_DATA" );
        isoToDescription.put( ID_MD5, "MD5" );
        isoToDescription.put( ID_MD2, "MD2" );
        isoToDescription.put( ID_SHA1, "SHA1" );
        isoToDescription.put( ID_RSAENCRYPTION, "RSAENCRYPTION" );
        isoToDescription.put( ID_DSA, "DSA" );
        isoToDescription.put( ID_CONTENT_TYPE, "CONTENT_TYPE" );
        isoToDescription.put( ID_MESSAGE_DIGEST, "MESSAGE_DIGEST" );
        isoToDescription.put( ID_SIGNING_TIME, "SIGNING_TIME" );
        isoToDescription.put( ID_MD2RSA, "MD2RSA" );
        isoToDescription.put( ID_MD5RSA, "MD5RSA" );
        isoToDescription.put( ID_SHA1RSA, "SHA1RSA" );
        isoToDescription.put( ID_AT_COMMON_NAME, "AT_COMMON_NAME" );
        isoToDescription.put( ID_AT_SURNAME, "AT_SURNAME" );
        isoToDescription.put( ID_AT_SERIAL_NUMBER, "AT_SERIAL_NUMBER" );
        isoToDescription.put( ID_AT_COUNTRY_NAME, "AT_COUNTRY_NAME" );
        isoToDescription.put( ID_AT_LOCALITY_NAME, "AT_LOCALITY_NAME" );
        isoToDescription.put( ID_AT_STATE_OF_PROVINCE_NAME, "AT_STATE_OF_PROVINCE_NAME" );
        isoToDescription.put( ID_AT_STREET_ADRESS, "AT_STREET_ADRESS" );
        isoToDescription.put( ID_AT_ORGANIZATION_NAME, "AT_ORGANIZATION_NAME" );
        isoToDescription.put( ID_AT_ORGANIZATION_UNIT_NAME, "AT_ORGANIZATION_UNIT_NAME" );

        isoToDescription.put( ID_SUBJECT_KEY_IDENTIFIER, "SUBJECT_KEY_IDENTIFIER" );
        isoToDescription.put( ID_BASIC_CONSTRAINS, "BASIC_CONSTRAINS" );
        isoToDescription.put( ID_CERTIFICATE_POLICIES, "CERTIFICATE_POLICIES" );
        isoToDescription.put( ID_AUTHORITY_KEY_IDENTIFIER, "AUTHORITY_KEY_IDENTIFIER" );

        isoToDescription.put( ID_PE_AUTHORITY_INFO_ACCESS, "PE_AUTHORITY_INFO_ACCESS" );
        isoToDescription.put( ID_PE_BIOMETRIC_INFO, "PE_BIOMETRIC_INFO" );
        isoToDescription.put( ID_PE_QC_STATEMENTS, "PE_QC_STATEMENTS" );

        isoToDescription.put( ID_KEY_USAGE, "KEY_USAGE" );
    }

    /**
     * Writes an OID into the given stream
     */
    static void writeOid( String oid, MemoryStream output ) {
        // The regex escape is needed because split takes a pattern and a bare dot would match
        // every character. An empty or non-numeric arc makes Integer.parseInt throw
        // NumberFormatException, as does an arc above Integer.MAX_VALUE.
        String[] parts = oid.split( "\\." );
        int segmentLength = parts.length;
        int first = Integer.parseInt( parts[0] );
        // An identifier with a single arc is written as that number alone, with no merging.
        if( segmentLength < 2 ) {
            writeSegment( first, output );
        } else {
            int second = Integer.parseInt( parts[1] );
            // Example: "1.2.840" gives 40 * 1 + 2 = 42, written as the single byte 0x2A, and then
            // 840 = 6 * 128 + 72 becomes 0x86 0x48.
            int segment = 40 * first + second;
            writeSegment( segment, output ); // write first and second arg into single segment
            for( int i = 2; i < segmentLength; i++ ) { // write all remaining
                segment = Integer.parseInt( parts[i] );
                writeSegment( segment, output );
            }
        }
    }

    /**
     * Writes a single segment into the stream
     */
    static void writeSegment( int segment, MemoryStream concatenated ) {
        // Once the first non-zero group is written this stays true, so inner zero groups are kept:
        // 128 encodes as 0x81 0x00, not as 0x81 alone.
        boolean startWritten = false;
        // Shifts of 28, 21, 14, 7 and 0 give five 7-bit groups, 35 bits, enough to hold every bit
        // of a 32-bit int.
        for( int i = 28; i >= 0; i = i - 7 ) { // cut segment into 7-bit-junks starting with highst significant bit first
            int currentSegment = ( segment >> i ) & 0x7f; // 7 significant bits starting from right
            // For a segment of 0 every group is zero, so the i == 0 clause is what still emits the
            // single byte 0x00.
            if( startWritten || currentSegment != 0x00 || i == 0 ) { // skip leading empty junks, but always write the last one
                startWritten = true;
                if( i != 0 ) { // set bit7 to 1 for each byte except the last which keeps bit7 cleared
                    currentSegment = currentSegment | 0x80;
                }
                concatenated.write( currentSegment );
            }
        }
    }
}

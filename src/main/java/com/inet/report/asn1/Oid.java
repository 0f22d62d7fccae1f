package com.inet.report.asn1;

import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;

/**
 * Class for writing the Object Identifiers of a certificate into a binary file.
 */
public class Oid
{

    /**
     * Maps dotted OID strings to readable names; nothing in this class reads it, so entries only
     * matter to code looking names up here.
     */
    private static HashMap<String, String> oidNames = new HashMap<String, String>();

    /**
     * static initializer containing the names of the important Object Identifiers
     */
    static
    {
        oidNames.put("1.2.840.113549.1.7.1", "PKCS7 DATA");
        oidNames.put("1.2.840.113549.1.7.2", "PKCS7_SIGNED_DATA");
        oidNames.put("1.2.840.113549.2.5", "MD5");
        oidNames.put("1.2.840.113549.2.2", "MD2");
        // algorithm identifiers
        oidNames.put("1.3.14.3.2.26", "SHA1");
        oidNames.put("1.2.840.113549.1.1.1", "RSAENCRYPTION");
        oidNames.put("1.2.840.10040.4.1", "DSA");
        oidNames.put("1.2.840.113549.1.9.3", "CONTENT_TYPE");
        oidNames.put("1.2.840.113549.1.9.4", "MESSAGE_DIGEST");
        oidNames.put("1.2.840.113549.1.9.5", "SIGNING_TIME");
        // signature identifiers
        oidNames.put("1.2.840.113549.1.1.2", "MD2RSA");
        oidNames.put("1.2.840.113549.1.1.4", "MD5RSA");
        oidNames.put("1.2.840.113549.1.1.5", "SHA1RSA");
        // subject + issuer alternatives
        oidNames.put("2.5.4.3", "AT_COMMON_NAME");
        oidNames.put("2.5.4.4", "AT_SURNAME");
        oidNames.put("2.5.4.5", "AT_SERIAL_NUMBER");
        oidNames.put("2.5.4.6", "AT_COUNTRY_NAME");
        oidNames.put("2.5.4.7", "AT_LOCALITY_NAME");
        oidNames.put("2.5.4.8", "AT_STATE_OF_PROVINCE_NAME");
        oidNames.put("2.5.4.9", "AT_STREET_ADRESS");
        oidNames.put("2.5.4.10", "AT_ORGANIZATION_NAME");
        oidNames.put("2.5.4.11", "AT_ORGANIZATION_UNIT_NAME");
        // certificate extensions
        oidNames.put("2.5.29.14", "SUBJECT_KEY_IDENTIFIER");
        oidNames.put("2.5.29.19", "BASIC_CONSTRAINS");
        oidNames.put("2.5.29.32", "CERTIFICATE_POLICIES");
        oidNames.put("2.5.29.35", "AUTHORITY_KEY_IDENTIFIER");
        oidNames.put("1.3.6.1.5.5.7.1.1", "PE_AUTHORITY_INFO_ACCESS");
        oidNames.put("1.3.6.1.5.5.7.1.2", "PE_BIOMETRIC_INFO");
        oidNames.put("1.3.6.1.5.5.7.1.3", "PE_QC_STATEMENTS");
        oidNames.put("2.5.29.15", "KEY_USAGE");
    }

    /**
     * converts a formatted oid string into binary format and stores it into the specified stream
     *
     * @param oid formatted oid string
     * @param output stream the oid string should be added to
     */
    static void writeOid( String oid, MemoryStream output )
    {
        // Each node must be a decimal int; a non-numeric node throws NumberFormatException and a
        // value above Integer.MAX_VALUE cannot be written.
        String[] nodes = oid.split( "\\." );
        int nodeCount = nodes.length;
        int n0 = Integer.parseInt( nodes[0] );
        // A single-node OID has no second arc to fold in, so the first number is written alone.
        if ( nodeCount < 2 )
        {
            writeBase128( n0, output );
            return;
        }
        // The first two arcs share one subidentifier, first * 40 + second; for "1.2.840" that is 1
        // * 40 + 2 = 42.
        writeBase128( n0 * 40 + Integer.parseInt( nodes[1] ), output );

        for ( int i = 2; i < nodeCount; i++ )
        {
            writeBase128( Integer.parseInt( nodes[i] ), output );
        }

    }

    /**
     * stores values for a node of an oid into stream in binary format
     *
     * @param value the value of the number corresponding to a dot in an oid string
     * @param output stream the value should be added to
     */
    static void writeBase128( int value, MemoryStream output )
    {
        // omit leading zeros
        boolean writing = false;
        // Starts at bit 28 so all 32 bits fit in five 7-bit groups; a negative value sets the top
        // bits and yields five bytes.
        for ( int i = 28; i >= 0; i -= 7 )
        {
            // extract 7 bits
            int sept = (value >> i) & 127;
            // Leading zero groups are skipped, but the last group is always written, so a value of
            // 0 writes a single 0 byte.
            if ( writing || sept != 0 || i == 0 )
            {
                writing = true;
                if ( i != 0 )
                {
                    // Bit 8 marks every byte but the last as continued; 840 becomes 0x86 0x48.
                    sept |= 128;
                }
                output.write( sept );
            }
        }
    }
}

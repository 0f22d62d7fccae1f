package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.util.HashMap;

/**
 * This class contain constans OID/names from PKCS7 standard
 */
public class ObjectIdentifiers {
    private static HashMap names = new HashMap();

    static {
        names.put("1.2.840.113549.1.7.1", "PKCS7 DATA");
        names.put("1.2.840.113549.1.7.2", "PKCS7_SIGNED_DATA");
        names.put("1.2.840.113549.2.5", "MD5");
        names.put("1.2.840.113549.2.2", "MD2");
        names.put("1.3.14.3.2.26", "SHA1");
        names.put("1.2.840.113549.1.1.1", "RSAENCRYPTION");
        names.put("1.2.840.10040.4.1", "DSA");
        names.put("1.2.840.113549.1.9.3", "CONTENT_TYPE");
        names.put("1.2.840.113549.1.9.4", "MESSAGE_DIGEST");
        names.put("1.2.840.113549.1.9.5", "SIGNING_TIME");
        names.put("1.2.840.113549.1.1.2", "MD2RSA");
        names.put("1.2.840.113549.1.1.4", "MD5RSA");
        names.put("1.2.840.113549.1.1.5", "SHA1RSA");
        names.put("2.5.4.3", "AT_COMMON_NAME");
        names.put("2.5.4.4", "AT_SURNAME");
        names.put("2.5.4.5", "AT_SERIAL_NUMBER");
        names.put("2.5.4.6", "AT_COUNTRY_NAME");
        names.put("2.5.4.7", "AT_LOCALITY_NAME");
        names.put("2.5.4.8", "AT_STATE_OF_PROVINCE_NAME");
        names.put("2.5.4.9", "AT_STREET_ADRESS");
        names.put("2.5.4.10", "AT_ORGANIZATION_NAME");
        names.put("2.5.4.11", "AT_ORGANIZATION_UNIT_NAME");
        names.put("2.5.29.14", "SUBJECT_KEY_IDENTIFIER");
        names.put("2.5.29.19", "BASIC_CONSTRAINS");
        names.put("2.5.29.32", "CERTIFICATE_POLICIES");
        names.put("2.5.29.35", "AUTHORITY_KEY_IDENTIFIER");
        names.put("1.3.6.1.5.5.7.1.1", "PE_AUTHORITY_INFO_ACCESS");
        names.put("1.3.6.1.5.5.7.1.2", "PE_BIOMETRIC_INFO");
        names.put("1.3.6.1.5.5.7.1.3", "PE_QC_STATEMENTS");
        names.put("2.5.29.15", "KEY_USAGE");
    }

    /**
     * Fills buff with OID content
     *
     * @param oid java.lang.String
     * @param buff output buffer
     */
    static void encodeOid(String oid, MemoryStream buff) {
        String arr[] = oid.split("\\."); //oid elements divided by dots
        int count = arr.length;
        // The first two arcs are merged as 40*n0+n1, e.g. "1.2.840" gives 42 then 840.
        int n0 = Integer.parseInt(arr[0]);
        // A single-arc OID is encoded alone without the merge.
        if (count < 2) {
            //write only one element
            encodeOidArc(n0, buff);
            return;
        }
        int n1 = Integer.parseInt(arr[1]);
        encodeOidArc(n0 * 40 + n1, buff);
        //write others elements
        for (int i = 2; i < count; i++) {
            encodeOidArc(Integer.parseInt(arr[i]), buff);
        }
    }

    /**
     * Encodes one OID element into buff
     *
     * @param n int
     * @param buff output buffer
     */
    static void encodeOidArc(int n, MemoryStream buff) {
        boolean written = false;
        // Base-128 with high bit set on all but the last byte, leading zero groups skipped; e.g.
        // 840 gives 86 48. A value of 0 writes a single 0 byte.
        for (int i = 28; i >= 0; i -= 7) {
            int i1 = (n >> i) & 0x7f;
            if (written || i1 != 0 || i == 0) {
                if (!written) {
                    written = true;
                }
                if (i != 0) {
                    i1 |= 0x80;
                }
                buff.write(i1);
            }
        }
    }
}

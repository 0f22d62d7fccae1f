/*
 * Writes a PKCS#7 signed-data structure in DER form from the values given to the constructor,
 * using a DerWriter to append each child to a parent Asn1Object. encode builds an outer sequence
 * holding the content-type identifier and a tagged content sequence. That content sequence holds,
 * in order, the version, the set of digest algorithms, the inner content type, the certificates
 * and the set of signer infos. Algorithm identifiers and signer infos write themselves through
 * their own encode methods.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class SignedData {
    private int version = 1;
    private AlgorithmIdentifier[] attributes;
    private X509Certificate[] certificates;
    private SignerInfo[] signerInfos;

    // the digest algorithm identifier and the CRLs are accepted but not stored
    SignedData( int version, AlgorithmIdentifier[] attributes, AlgorithmIdentifier2 digestAlgutithmIdentifiers, X509Certificate[] certificates, X509CRL[] crls, SignerInfo[] signerInfos ) {
        this.version = version;
        this.attributes = attributes;
        this.certificates = certificates;
        this.signerInfos = signerInfos;
    }

    /**
     * Each child is appended to its parent in call order, and DER sequences are order-sensitive,
     * so reordering these calls changes the encoding. The method returns the outer sequence, which
     * is already attached to the given parent.
     */
    public Asn1Object encode( DerWriter writer, Asn1Object parent ) {
        Asn1Object signedData = writer.writeSequence( parent );
        // PKCS#7 signedData
        writer.writeObjectIdentifier( "1.2.840.113549.1.7.2", signedData );
        Asn1Object contentObject = writer.writeSequence( writer.writeTagged( 2, 0, signedData ) );
        writer.writeInteger( version, contentObject );
        // The attributes array fills the digest algorithm set. An empty array gives an empty set,
        // and a null array throws NullPointerException at the loop.
        Asn1Object digestService = writer.writeSet( contentObject );
        for( int i = 0; i < attributes.length; i++ ) {
            attributes[i].encode( writer, digestService );
        }
        // PKCS#7 data
        writer.writeObjectIdentifier( "1.2.840.113549.1.7.1", writer.writeSequence( contentObject ) );
        // The encoded bytes of every certificate are passed to Asn1Object.fromBytes together with
        // this one tagged object.
        Asn1Object certificateObjcet = writer.writeTagged( 2, 0, contentObject );
        for( int i = 0; i < certificates.length; i++ ) {
            X509Certificate c = certificates[i];
            // A certificate that fails to encode is logged and skipped, so the remaining
            // certificates and the signer infos are still written.
            try {
                Asn1Object.fromBytes( certificateObjcet, c.getEncoded() );
            } catch( Throwable ex ) {
                BaseUtils.error( "certificate can't be encoded: " + ex.getMessage() );
            }
        }
        // Each SignerInfo appends its own sequence to this set.
        Asn1Object set = writer.writeSet( contentObject );
        for( int i = 0; i < signerInfos.length; i++ ) {
            signerInfos[i].encode( writer, set );
        }
        return signedData;
    }

}

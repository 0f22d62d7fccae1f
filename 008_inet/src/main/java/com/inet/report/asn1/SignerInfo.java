/*
 * Holds one signer's identifier, digest and signature algorithms and signature bytes, and writes
 * them as a DER sequence into a parent that the caller supplies, such as the signer set built by
 * SignedData.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;

public class SignerInfo {

    private IssuerSerial signerIdentifier;
    private AlgorithmIdentifier digestAlgorithm;
    private AlgorithmIdentifier signatureAlgorithm;
    private byte[] signature;

    SignerInfo( int version, IssuerSerial signerIdentifier, AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier signatureAlgorithm, byte[] signature ) {
        // Any version other than 1 only produces a warning, and only when warnings are enabled.
        // The value is not stored, and encode always writes 1.
        if( version != 1 && BaseUtils.isWarning() ) {
            BaseUtils.warning( "pdf export: version of signer info <> 1" );
        }
        this.signerIdentifier = signerIdentifier;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;
    }

    public Asn1Object encode( DerWriter writer, Asn1Object parent ) {
        Asn1Object obj = writer.writeSequence( parent );
        writer.writeInteger( 1, obj ); // version
        // The fields follow the version in a fixed order. A null identifier or algorithm throws
        // NullPointerException here.
        signerIdentifier.encode( writer, obj );
        digestAlgorithm.encode( writer, obj );
        signatureAlgorithm.encode( writer, obj );
        writer.writeOctetString( signature, obj );
        return obj;
    }

}

/*
 * Holds one signer's entry of a PKCS#7 signature and writes it as an ASN.1 SEQUENCE. The sequence
 * holds a version INTEGER, the issuer and serial number, the digest algorithm, the digest
 * encryption algorithm and the encrypted digest as an OCTET STRING. Each child attaches itself
 * under that sequence.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;

public class SignerInfoImpl implements ASN1Composed {

    private IssuerAndSerialNumber issuerAndSerialNumber;

    private SecurityAlgorithm digestAlgorithm;

    private SecurityAlgorithm digestEncryptionAlgorithm;

    private byte[]      encryptedDigest;

    /**
     * The version argument is only checked to emit a warning and is not stored; the encoded
     * version is always 1.
     */
    SignerInfoImpl( int version, IssuerAndSerialNumber issuerAndSerialNumber, SecurityAlgorithm digestAlgorithm,
            SecurityAlgorithm digestEncryptionAlgorithm, byte[] encryptedDigest )
    {
        if( version != 1 && BaseUtils.isWarning() )
        {
            BaseUtils.warning( "pdf export: version of signer info <> 1" );
        }
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.digestAlgorithm = digestAlgorithm;
        this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
        this.encryptedDigest = encryptedDigest;
    }

    /**
     * create the needed ASN1 structure for a SignerInfo
     */
    @Override
    public ASN1Tag attachChildElements( ASN1Writer writer, ASN1Tag parent )
    {
        // Children are written in this fixed order, which sets their order in the encoded
        // sequence.
        ASN1Tag signerInfos = writer.writeSequence( parent );
        writer.writeInteger( 1, signerInfos );
        issuerAndSerialNumber.attachChildElements( writer, signerInfos );
        digestAlgorithm.attachChildElements( writer, signerInfos );
        digestEncryptionAlgorithm.attachChildElements( writer, signerInfos );
        writer.writeOctetString( encryptedDigest, signerInfos );
        return signerInfos;
    }
}

/*
 * Builds DER-encoded PKCS#7 bytes for a PDF signature. sign first wraps a zero-filled array of
 * keyLength/8 bytes in an OCTET STRING via encodeSignedContent and stores that encoding's length
 * on the SignatureCertificate. With signN false, that encoding is the result. With signN true and
 * an X.509 signing certificate, it gathers the digest OID, the issuer, the serial number and the
 * X.509 part of the chain into SignedData and SignerInfo objects. Those objects encode themselves
 * into one DerBuilder tree, and the tree's root is turned into the returned bytes.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;
import com.inet.report.certificate.SignatureCertificate;
import com.inet.shared.utils.MemoryStream;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Signer class for PKCS7 PDF Signing.
 */
public class Pkcs7Signer
{

    /**
     * @param signatureCertificate Signing information
     * @param signN true if certificate should also be signed, false if only some byte lengths should be returned
     * @return encoded PKCS7 information
     */
    public static byte[] sign( SignatureCertificate signatureCertificate, boolean signN )
    {
        // Stays null when signN is true but the signing certificate is not an X509Certificate.
        byte[] pkcs7 = null;

        // Example with a key length of 2048: 256 zero bytes, tag 0x04, long-form length 0x82 0x01
        // 0x00, so the recorded length is 260.
        byte[] pkcs7SignedContent = encodeSignedContent( signatureCertificate, null );
        signatureCertificate.setSignedContentLength( pkcs7SignedContent.length );

        if ( signN )
        {

            Certificate certN = signatureCertificate.getCertificate();
            String digestAlgo = signatureCertificate.getDigestAlgorithm();
            // Same size as the array encodeSignedContent creates, and left zero-filled, so the
            // SignerInfo's OCTET STRING has the same length.
            byte[] signature = new byte[signatureCertificate.getKeyLength() / 8];

            if ( certN instanceof X509Certificate )
            {
                // fetch params used creating signature
                X509Certificate x509Cert = (X509Certificate)certN;
                BigInteger serialNumber = x509Cert.getSerialNumber();
                X500Principal issuer = x509Cert.getIssuerX500Principal();
                String digestOid = null;
                // Matching is exact and case-sensitive, so "SHA-1" or "sha256" match none of these
                // branches.
                if ( "SHA1".equals( digestAlgo ) )
                {
                    digestOid = "1.3.14.3.2.26"; // SHA1
                }
                else if ( "MD5".equals( digestAlgo ) )
                {
                    digestOid = "1.2.840.113549.2.5"; // MD5
                }
                else if ( "SHA256".equals( digestAlgo ) )
                {
                    digestOid = "2.16.840.1.101.3.4.2.1"; // SHA256
                }

                AlgorithmIdentifier md5Algorithm = new AlgorithmIdentifier( digestOid, null );
                AlgorithmIdentifier[] algorithms = new AlgorithmIdentifier[] { md5Algorithm };
                // SignedData accepts this attribute but does not encode it; the content type it
                // writes is a fixed OID.
                Attribute contentType = new Attribute( "1.2.840.113549.1.9.3", null );
                Certificate[] chain = signatureCertificate.getCertificateChain();
                X509Certificate[] trustedChain = new X509Certificate[chain.length];
                int trustedNodes = 0;
                // Keeps only X509Certificate entries, in their original order, and logs each entry
                // that is skipped.
                for ( int i = 0; i < chain.length; i++ )
                {
                    if ( chain[i] instanceof X509Certificate )
                    {
                        trustedChain[trustedNodes++] = (X509Certificate)chain[i];
                    }
                    else
                    {
                        BaseUtils.error( "pdf signature error: certificate[" + i + "] is not a X509 certificate" );
                    }
                }
                // Example: a chain of 3 whose middle entry is not X.509 leaves trustedNodes at 2,
                // so the first two slots are copied into an exact-size array.
                if ( trustedNodes < chain.length )
                {
                    BaseUtils.warning( "certificate chain length: " + trustedNodes + " < " + chain.length );
                    X509Certificate[] newChain = new X509Certificate[trustedNodes];
                    for ( int i = 0; i < newChain.length; i++ )
                    {
                        newChain[i] = trustedChain[i];
                    }
                    trustedChain = newChain;
                }
                X509CRL[] crLs = null;
                int version = 1;

                // The issuer name is passed as its already-encoded DER bytes, which
                // IssuerAndSerial embeds unchanged as a child node.
                IssuerAndSerial idef = new IssuerAndSerial( issuer.getEncoded(), serialNumber );
                AlgorithmIdentifier ai = md5Algorithm;
                AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier( "1.2.840.113549.1.1.1", null );
                SignerInfo[] signerInfos =
                    new SignerInfo[] { new SignerInfo( version, idef, ai, encryptionAlgorithm, signature ) };

                SignedData sd =
                    new SignedData( version, algorithms, contentType, trustedChain, crLs, signerInfos );

                // The first node added becomes the builder's root, so with a null parent that root
                // is SignedData's outer sequence.
                DerBuilder builder = new DerBuilder();
                DerNode parent = null;

                sd.encode( builder, parent );
                // Encoding the root recursively encodes every child node and concatenates them
                // into the root's stream.
                MemoryStream ms = builder.toBytes();
                pkcs7 = ms.toByteArray();

            }

        }
        else
        {
            pkcs7 = pkcs7SignedContent;
        }
        return pkcs7;
    }

    /**
     * @param signatureCertificate Signing information
     * @param pkcs7Signature a signature stored in an array of bytes
     * @return encoded information
     */
    public static byte[] encodeSignedContent( SignatureCertificate signatureCertificate, byte[] pkcs7Signature )
    {
        // A null signature is replaced by zero bytes sized from the key length.
        if ( pkcs7Signature == null )
        {
            pkcs7Signature = new byte[signatureCertificate.getKeyLength() / 8];
        }
        DerBuilder contentBuilder = new DerBuilder();
        contentBuilder.addOctetString( pkcs7Signature, null );
        MemoryStream ms = contentBuilder.toBytes();
        return ms.toByteArray();
    }

}

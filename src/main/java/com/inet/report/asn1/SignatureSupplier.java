/*
 * Builds the DER-encoded placeholder signature that a PDF signature process reserves room for
 * before the real digest exists. getEncodedData wraps a byte array in an ASN.1 OCTET STRING, or a
 * zero-filled array of keyLength/8 bytes when none is given. getPreliminarySignedData always
 * encodes that zero buffer first and stores its length on the processor. It then returns either
 * that OCTET STRING alone, or, for a full signature, a PKCS7 structure written through an
 * ASN1Writer. That structure holds the digest algorithm, the signer's issuer and serial number,
 * the zero digest and the X.509 certificate chain.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;
import com.inet.report.certificate.PDFSignatureProcessor;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Supplier for creating preliminary PDF signature data
 */
public class SignatureSupplier {

    /**
     * Prepare signature for PDF
     *
     * @param pdfSignatureProcessor {@link PDFSignatureProcessor} the PDF signature.
     * @param createFullSignature   true, will need the following attributes from pdfSignatureProcessor to work: keyLength, digestAlgorithm, certificate, certificate chain.
     *                              false, only needs keyLength attribute to work.
     * @return {@link byte[]} DER encoded PDF signature data.
     */
    public static byte[] getPreliminarySignedData( PDFSignatureProcessor pdfSignatureProcessor,
                                                   boolean createFullSignature )
    {
        byte[] validSignature = null;
        // Runs before the branch, so the encoded length is recorded on the processor in both
        // modes; e.g. a 2048-bit key gives 256 zero bytes plus the OCTET STRING tag and length
        // header.
        byte[] encodedData = getEncodedData( pdfSignatureProcessor, null );
        pdfSignatureProcessor.setLengthOfEncriptedDigest( encodedData.length );
        if( createFullSignature )
        {
            Certificate cert = pdfSignatureProcessor.getCertificate();
            String digestalgorithm = pdfSignatureProcessor.getDigestAlgorithmName();
            // Zero-filled digest of the same keyLength/8 size as the buffer encoded above; it sits
            // in the signer info as the encrypted digest.
            byte[] digest = new byte[pdfSignatureProcessor.getKeyLength() / 8];
            // A certificate that is not X.509 skips this whole block, which leaves validSignature
            // null, so the method returns null.
            if( cert instanceof X509Certificate )
            {
                X509Certificate certificate = (X509Certificate)cert;

                IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber( certificate.getIssuerX500Principal().getEncoded(), certificate.getSerialNumber() );
                String oid = null;
                // Only SHA1, MD5 and SHA256 get a digest OID, and only in exactly this spelling
                // and case; any other name passes a null OID to SecurityAlgorithm.
                if( "SHA1".equals( digestalgorithm ) )
                {
                    oid = "1.3.14.3.2.26";
                }
                else if( "MD5".equals( digestalgorithm ) )
                {
                    oid = "1.2.840.113549.2.5";
                }
                else if( "SHA256".equals( digestalgorithm ) )
                {
                    oid = "2.16.840.1.101.3.4.2.1";
                }
                SecurityAlgorithm securityAlgorithm = new SecurityAlgorithm( oid, null );
                // The signature algorithm is fixed to the PKCS #1 RSA encryption identifier,
                // whatever digest is chosen.
                SecurityAlgorithm digestEncryptionAlgorithm = new SecurityAlgorithm( "1.2.840.113549.1.1.1", null );
                SignerInfoImpl flow = new SignerInfoImpl( 1, issuerAndSerialNumber, securityAlgorithm, digestEncryptionAlgorithm,
                    digest );
                SignerInfoImpl[] signerInfo = { flow };

                SecurityAlgorithm[] digestAlgorithms = { securityAlgorithm };

                ContentInfo contentInfo = new ContentInfo( "1.2.840.113549.1.9.3", null );

                Certificate[] lst = pdfSignatureProcessor.getCertificateChain();

                X509Certificate[] trustedChain = new X509Certificate[lst.length];
                int count = 0;
                // Copies X.509 entries to the front of trustedChain in order and logs an error for
                // each other entry, so count ends as the number of usable certificates.
                for( int i = 0; i < lst.length; i++ )
                {
                    if( lst[i] instanceof X509Certificate )
                        trustedChain[count++] = (X509Certificate)lst[i];
                    else
                        BaseUtils.error( "pdf signature error: certificate[" + i + "] is not a X509 certificate" );
                }
                // Trims the array so it holds no trailing nulls; e.g. a chain of three with a
                // non-X.509 entry at index 1 logs one error, then keeps the other two in their
                // original order.
                if( count < lst.length )
                {
                    BaseUtils.warning( "certificate chain length: " + count + " < " + lst.length );
                    X509Certificate[] newChain = new X509Certificate[count];
                    for( int i = 0; i < count; i++ )
                    {
                        newChain[i] = trustedChain[i];
                    }
                    trustedChain = newChain;
                }
                X509CRL[] crlLst = null;
                // No CRLs are included; version 1 and the single digest algorithm match the one
                // signer info.
                PKCS7 pkcs7 = new PKCS7( 1, digestAlgorithms, contentInfo, trustedChain, crlLst, signerInfo );
                ASN1Writer writer = new ASN1Writer();
                // A null parent makes the PKCS7 structure the outermost element of the writer's
                // stream.
                pkcs7.attachChildElements( writer, null );
                byte[] encodedSignature = writer.getStream().toByteArray();
                validSignature = encodedSignature;
            }
        }
        else
        {
            validSignature = encodedData;
        }
        return validSignature;
    }

    /**
     * fill content digest with data
     *
     * @param pdfSignatureProcessor
     * @param data
     * @return the DER encoded content digest
     */
    public static byte[] getEncodedData( PDFSignatureProcessor pdfSignatureProcessor, byte[] data )
    {
        // Null data means a placeholder of keyLength/8 zero bytes, e.g. 128 bytes for a 1024-bit
        // key.
        if( data == null )
        {
            data = new byte[pdfSignatureProcessor.getKeyLength() / 8];
        }
        ASN1Writer writer = new ASN1Writer();
        writer.writeOctetString( data, null );
        return writer.getStream().toByteArray();
    }
}

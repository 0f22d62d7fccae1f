package com.inet.report.certificate;

import com.inet.report.BaseUtils;
import com.inet.report.asn1.Pkcs7Signer;
import com.inet.shared.utils.MemoryStream;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * This class hold the information about the certificate.
 *
 */
public class SignatureCertificate {

    private final int keySize;

    private final PrivateKey privateKey;

    private final Certificate certificate;

    private final Certificate[] certificateChain;

    private final String algorithm;

    /**
     * Set only on copies made by withDigest. The instance built directly by CertificateInfo has
     * none, so update, sign and getDigestName need such a copy.
     */
    private transient Signature signature;

    private int signatureSize;

    SignatureCertificate( int keySize, PrivateKey key, Certificate certificate, Certificate[] certificateChain ) {
        this.keySize = keySize;
        this.privateKey = key;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        this.algorithm = key.getAlgorithm();
    }

    /**
     * The copy owns its own Signature, so separate signings do not share update state. Errors are
     * logged and null is returned.
     */
    SignatureCertificate withDigest( String digestName ) {
        SignatureCertificate c = new SignatureCertificate( keySize, privateKey, certificate, certificateChain );
        String fullName = buildAlgorithmName( digestName, algorithm );
        if( fullName == null ) {
            BaseUtils.error( "signing algorithm " + digestName + " is not supported" );
            return null;
        }
        try {
            c.signature = Signature.getInstance( fullName );
            c.signature.initSign( privateKey );
        } catch( NoSuchAlgorithmException  nsa ) {
            BaseUtils.error( "signing algorithm " + fullName + " is not supported" );
            return null;
        } catch( InvalidKeyException ike ) {
            BaseUtils.error( "invalid signing key used" );
            return null;
        }
        return c;
    }

    /**
     * Digest names must match exactly. For example SHA256 with RSA gives "SHA256withRSA". Any
     * other name yields null.
     */
    private static String buildAlgorithmName( String digestName, String keyAlgorithm ) {
        String fullName = null;

        if( "MD2".equals( digestName ) || "MD5".equals( digestName ) ) {
            fullName = digestName + "with" + keyAlgorithm;
        } else if( "SHA1".equals( digestName ) ) {
            fullName = "SHA1with" + keyAlgorithm;
        } else if( "SHA256".equals( digestName ) ) {
            fullName = "SHA256with" + keyAlgorithm;
        } else if( "SHA384".equals( digestName ) ) {
            fullName = "SHA384with" + keyAlgorithm;
        } else if( "SHA512".equals( digestName ) ) {
            fullName = "SHA512with" + keyAlgorithm;
        }
        return fullName;
    }

    /**
     * update the signature with all data from the current key.
     * 
     * @param data
     *            all data for the current key.
     */
    public void update( byte[] data ) {
        updateRange( data, 0, data.length );
    }

    /**
     * @param data
     *            data
     * @param start
     *            start
     * @param len
     *            the length
     */
    public void updateRange( byte[] data, int start, int len ) {
        // Failures are only logged, so the caller cannot tell that the data was not added.
        try {
            signature.update( data, start, len );
        } catch( Throwable t ) {
            BaseUtils.error( "signing failed : " + t.getMessage() );
        }
    }

    /**
     * @param hexEncode
     *            if true, the signature data is returned as hex string bytes.
     * @return the data for the signature.
     */
    public byte[] sign( boolean hexEncode ) {
        // The raw signature is wrapped by Pkcs7Signer before optional hex encoding. A
        // SignatureException is logged and null is returned.
        byte[] ret = null;
        try {
            ret = signature.sign();
            ret = Pkcs7Signer.encodeSignedContent( this, ret );
            if( hexEncode ) {
                MemoryStream ms = new MemoryStream();

                for( int i = 0; i < ret.length; i++ ) {
                    ms.writeByteAsHexString( ret[i] );
                }

                ret = ms.toByteArray();

                try {
                    ms.close();
                } catch( Throwable t ) {
                    //ignore it.
                }
            }
        } catch( SignatureException se ) {
            BaseUtils.error( "signing failed : " + se.getMessage() );
        }
        return ret;
    }

    /**
     * @return the key size in bits.
     */
    public int getKeyLength() {
        return this.keySize;
    }

    /**
     * Set the signature size.
     * 
     * @param length
     *            the signature length.
     */
    public void setSignatureSize( int length ) {
        this.signatureSize = length;
    }

    /**
     * @return the signature size.
     */
    public int getSignatureSize() {
        return signatureSize;
    }

    /**
     * @return the certificate.
     */
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return the certificate chain.
     */
    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    /**
     * @return the digest name.
     */
    public String getDigestName() {
        // Returns the text before "with", for example "SHA256" from "SHA256withRSA".
        String algorithmName = this.signature.getAlgorithm();
        int index = algorithmName.indexOf( "with" );
        return algorithmName.substring( 0, index );
    }

    /**
     * Encode the signature.
     * 
     * @param resetBeforeEncode
     *            if true, reset the signature data before encoding the signature
     * @return the signature data.
     */
    public byte[] encodeSignature( boolean resetBeforeEncode ) {
        return Pkcs7Signer.sign( this, resetBeforeEncode );
    }

}

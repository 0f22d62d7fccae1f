/*
 * Signs data with one private key. CertificateInfo creates a base signer that holds no Signature,
 * and withDigestAlgorithm returns a copy whose Signature is already initialized for signing with
 * the chosen digest and this key's algorithm. Callers feed bytes to that copy through update or
 * updateRange, then call sign for the encoded signature or encode for the signed-data structure;
 * SignatureEncoder builds both from this object. Failures in update and sign are logged through
 * BaseUtils.error rather than thrown.
 */
package com.inet.report.certificate;

import com.inet.report.BaseUtils;
import com.inet.report.asn1.SignatureEncoder;
import com.inet.shared.utils.MemoryStream;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * Object to get signatures for one private key and the algorithm/digest.
 */
public class CertificateSigner
{

    /*
     * bit length of the private key
     */
    private final int keyBitLength;

    private final PrivateKey privateKey;

    private final Certificate certificate;

    private final Certificate[] certificateChain;

    private final String keyAlgorithm;

    /*
     * the signature instance created for one digest algorithm
     */
    private transient Signature signature;

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private int signatureIndex;

    CertificateSigner( int bitLength, PrivateKey key, Certificate certificate, Certificate[] certificateChain )
    {
        this.keyBitLength = bitLength;
        privateKey = key;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        // When CertificateInfo builds the signer this is RSA or DSA, because it rejects other key
        // algorithms. It becomes the suffix of the signature algorithm name.
        this.keyAlgorithm = key.getAlgorithm();
    }

    CertificateSigner withDigestAlgorithm( String digestAlgorithm )
    {
        /*
         * build up the right signature algorithm name
         */
        CertificateSigner newSinger = new CertificateSigner( this.keyBitLength, this.privateKey, this.certificate, this.certificateChain );
        // Example: digest SHA256 with an RSA key gives SHA256withRSA. An unlisted or null digest
        // gives null, and the copy made above is dropped.
        String signatueAlgorithmName = buildSignatureAlgorithmName( digestAlgorithm, keyAlgorithm );
        if( signatueAlgorithmName == null )
        {
            BaseUtils.error( "signing algorithm " + digestAlgorithm + " is not supported" );
            return null;
        }
        try
        {
            // Each copy owns its own Signature, so signers returned by separate calls keep
            // independent signing state.
            newSinger.signature = Signature.getInstance( signatueAlgorithmName );
            newSinger.signature.initSign( privateKey );
            return newSinger;
        }
        catch( NoSuchAlgorithmException e )
        {
            BaseUtils.error( "signing algorithm " + signatueAlgorithmName + " is not supported" );
        }
        catch( InvalidKeyException e )
        {
            BaseUtils.error( "invalid signing key used" );
        }
        return null;
    }

    /**
     * Only the exact upper-case names MD2, MD5, SHA1, SHA256, SHA384 and SHA512 map to a name. Any
     * other value, such as SHA-256 or sha256, returns null.
     */
    private static String buildSignatureAlgorithmName( String digestAlgorithm, String keyAlgorithm )
    {
        String signatureAlgorithmName = null;
        if( "MD2".equals( digestAlgorithm ) || "MD5".equals( digestAlgorithm ) )
        {
            signatureAlgorithmName = digestAlgorithm + "with" + keyAlgorithm;
        }
        else if( "SHA1".equals( digestAlgorithm ) )
        {
            signatureAlgorithmName = "SHA1with" + keyAlgorithm;
        }
        else if( "SHA256".equals( digestAlgorithm ) )
        {
            signatureAlgorithmName = "SHA256with" + keyAlgorithm;
        }
        else if( "SHA384".equals( digestAlgorithm ) )
        {
            signatureAlgorithmName = "SHA384with" + keyAlgorithm;
        }
        else if( "SHA512".equals( digestAlgorithm ) )
        {
            signatureAlgorithmName = "SHA512with" + keyAlgorithm;
        }
        return signatureAlgorithmName;
    }

    public void update( byte[] b )
    {
        updateRange( b, 0, b.length );
    }

    public void updateRange( byte[] b, int off, int len )
    {
        try
        {
            // Needs a signer returned by withDigestAlgorithm. Exceptions here are only logged, so
            // the caller gets no signal that an update failed.
            signature.update( b, off, len );
        }
        catch( Throwable t )
        {
            BaseUtils.error( "signing failed : " + t.getMessage() );
        }
    }

    public byte[] sign( boolean hex )
    {
        byte[] value = null;
        try
        {
            // Under the JCA contract, sign resets the Signature to its initialized state, so later
            // updates start a new signature.
            value = signature.sign();
            value = SignatureEncoder.encodeSignature( this, value );

            // With hex set, each encoded byte goes through writeByteAsHexString and the stream's
            // bytes replace value. A failure while closing the stream is ignored.
            if( hex )
            {
                MemoryStream wbuffer = new MemoryStream();
                for( int i = 0; i < value.length; i++ )
                {
                    wbuffer.writeByteAsHexString( value[i] );
                }
                value = wbuffer.toByteArray();
                try
                {
                    wbuffer.close();
                }
                catch( Throwable t )
                {
                }
            }
        }
        catch( SignatureException e )
        {
            BaseUtils.error( "signing failed : " + e.getMessage() );
        }
        // Null if signature.sign threw a SignatureException.
        return value;
    }

    /*
     * getter and setter
     */

    public int getKeyBitLength()
    {
        return keyBitLength;
    }

    public void setSignatureIndex( int signatureIndex )
    {
        this.signatureIndex = signatureIndex;
    }

    public int getSignatureIndex()
    {
        return signatureIndex;
    }

    public Certificate getCertificate()
    {
        return certificate;
    }

    public Certificate[] getCertificateChain()
    {
        return certificateChain;
    }

    public String getDigestAlgorithm()
    {
        String signatureAlgorithmName = signature.getAlgorithm();
        // Example: SHA384withRSA yields SHA384. This needs the Signature set by
        // withDigestAlgorithm.
        return signatureAlgorithmName.substring( 0, signatureAlgorithmName.indexOf( "with" ) );
    }

    /**
     * Gets the asn1 signature for the previously provided data (by update calls) and returns this.
     *
     * @param asANSI flag if the ansi syntax will be encoded
     * @return a encoded ASN1 object
     */
    public byte[] encode( boolean asANSI )
    {
        return SignatureEncoder.encodeSignedData( this, asANSI );
    }
}

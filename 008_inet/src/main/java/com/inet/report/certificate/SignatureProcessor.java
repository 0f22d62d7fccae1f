package com.inet.report.certificate;

import com.inet.report.BaseUtils;
import com.inet.report.asn1.Pkcs7Signer;
import com.inet.report.util.PdfBuffer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * Processor for signature. Signature processor can be used to stream byte to a signature. After all bytes
 * send to the object and calculated, the object can encode the signature.
 */
public class SignatureProcessor
{

    /**
     * Instances built by the constructor have no Signature; only copies made by forDigest can
     * update and sign.
     */
    private final int                keySize;

    private final PrivateKey         privateKey;

    private final Certificate        certificate;

    private final Certificate[]      certificateChain;

    private final String             algorithm;

    private transient Signature      signature;

    private int                      signatureSize;

    SignatureProcessor( int keySize, PrivateKey privateKey, Certificate certificate, Certificate[] certificateChain )
    {
        this.keySize = keySize;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        this.algorithm = privateKey.getAlgorithm( );
    }

    /**
     * Get a new signature processor fo a given digest.
     * 
     * @param digestName the digest name.
     * @return the signature processor, or <code>null</code> on failure.
     */
    SignatureProcessor forDigest( String digestName )
    {
        // Each call returns a fresh copy with its own Signature, so one processor per document
        // keeps signing state separate.
        SignatureProcessor result = new SignatureProcessor( keySize, privateKey, certificate, certificateChain );
        // Unknown digest names give null here, and the method returns null.
        String sigName = buildAlgorithmName( digestName, algorithm );
        if( sigName == null )
        {
            BaseUtils.error( "signing algorithm " + digestName + " is not supported" );
            return null;
        }
        try
        {
            result.signature = Signature.getInstance( sigName );
            result.signature.initSign( privateKey );
        }
        catch( NoSuchAlgorithmException e )
        {
            BaseUtils.error( "signing algorithm " + sigName + " is not supported" );
            result = null;
        }
        catch( InvalidKeyException e )
        {
            BaseUtils.error( "invalid signing key used" );
            result = null;
        }
        return result;
    }

    /**
     * Build algorithm name for a given signature.
     * 
     * @param digestName the digest name.
     * @param algorithm the key algorithm.
     * @return the algorithm name.
     */
    private static String buildAlgorithmName( String digestName, String algorithm )
    {
        String sigName = null;
        if( "MD2".equals( digestName ) || "MD5".equals( digestName ) )
        {
            // Builds names such as "SHA256withRSA" from the digest and key algorithm.
            sigName = digestName + "with" + algorithm;
        }
        else if( "SHA1".equals( digestName ) )
        {
            sigName = "SHA1" + "with" + algorithm;
        }
        else if( "SHA256".equals( digestName ) )
        {
            sigName = "SHA256" + "with" + algorithm;
        }
        else if( "SHA384".equals( digestName ) )
        {
            sigName = "SHA384" + "with" + algorithm;
        }
        else if( "SHA512".equals( digestName ) )
        {
            sigName = "SHA512" + "with" + algorithm;
        }
        return sigName;
    }

    /**
     * Process update of the signature with raw signed data.
     * 
     * @param raw the recent portion read from the input stream.
     */
    public void update( byte[] raw )
    {
        update( raw, 0, raw.length );
    }

    /**
     * Process update of the signature with raw signed data.
     * 
     * @param raw the array of bytes.
     * @param start the start of the portion on the array of bytes.
     * @param end the number of bytes of the portion.
     */
    public void update( byte[] raw, int start, int end )
    {
        try
        {
            // The third argument is a length, not an end index; failures are logged and the data
            // is skipped.
            signature.update( raw, start, end );
        }
        catch( Throwable t )
        {
            BaseUtils.error( "signing failed : " + t.getMessage( ) );
        }
    }

    /**
     * Encode the existing signature to byte array.
     * 
     * @param hashed whether the encoded signature is passed through a {@link PdfBuffer}.
     * @return the encoded signature.
     */
    public byte[] sign( boolean hashed )
    {
        byte[] encoded = null;
        try
        {
            byte[] sig = signature.sign( );
            encoded = Pkcs7Signer.buildDigestInfo( this, sig );
            // When hashed, the encoded bytes are copied byte by byte through a PdfBuffer.
            if( hashed )
            {
                PdfBuffer acompressor = new PdfBuffer( );
                for( int i = 0; i < encoded.length; i++ )
                {
                    acompressor.writeByte( encoded[i] );
                }
                encoded = acompressor.toByteArray( );
                try
                {
                    acompressor.close( );
                }
                catch( Throwable t )
                {
                }
            }
        }
        catch( SignatureException e )
        {
            // On failure null is returned.
            BaseUtils.error( "signing failed : " + e.getMessage( ) );
        }
        return encoded;
    }

    /**
     * @return key size.
     */
    public int getKeySize( )
    {
        return keySize;
    }

    /**
     * Set preliminary signature size for given key size.
     * 
     * @param signatureSize the signature size.
     */
    public void setSignatureSize( int signatureSize )
    {
        this.signatureSize = signatureSize;
    }

    /**
     * @return signature size.
     */
    public int getSignatureSize( )
    {
        return signatureSize;
    }

    /**
     * @return certificate.
     */
    public Certificate getCertificate( )
    {
        return certificate;
    }

    /**
     * @return chain of certificates.
     */
    public Certificate[] getCertificateChain( )
    {
        return certificateChain;
    }

    /**
     * The name of the used digest.
     */
    public String getDigestAlgorithm( )
    {
        String sigName = signature.getAlgorithm( );
        int index = sigName.indexOf( "with" );
        // Returns the part before "with", e.g. "SHA256" for "SHA256withRSA"; requires a Signature
        // from forDigest.
        return sigName.substring( 0, index );
    }

    /**
     * Return an existing signature object.
     * 
     * @return byte array signature result.
     */
    public byte[] encode( boolean hashed )
    {
        return Pkcs7Signer.buildSignature( this, hashed );
    }

}

package com.inet.report.certificate;

import com.inet.report.BaseUtils;
import com.inet.report.asn1.SignatureSupplier;
import com.inet.report.util.MemoryStream;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * Signs the PDF Document and provides the signature hashes as byte[]
 * 
 */
public class PDFSignatureProcessor
{
    static final private String MD2_DIGEST_NAME="MD2";
    static final private String MD5_DIGEST_NAME="MD5";
    /** key length in bits */
    final private int keySize;
    /** Authorization key for report signing*/ 
    final private PrivateKey privateKey;
    /** certificate of the key to sign */
    final private Certificate certificate;
    /** Chain of certificates of the key to sign */
    final private Certificate[] certs;
    /** the name of encryption algorithm used*/
    final private String encryptionAlgorithmName;
    /** used to sign the pdf objects */
    private transient Signature signature;
    /** length of the encrypted digest */
    private int lengthOfEncriptedDigest;
    
    /**
     * creates the signature processor object
     * @param keySize
     * @param privateKey
     * @param certificate
     * @param certs
     */
    PDFSignatureProcessor(int keySize, PrivateKey privateKey, Certificate certificate, Certificate[] certs)
    {
        this.keySize = keySize;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certs = certs;
        // Taken from the key, e.g. "RSA" or "DSA", and used as the second half of the signature
        // algorithm name.
        encryptionAlgorithmName = privateKey.getAlgorithm();
    }

    /**
     * creates the signature processor object from given one except that the Signature algorithm is defined
     * @param digestAlgorithmName
     * @return signature processor
     */
    PDFSignatureProcessor createSignatureProcessor(String digestAlgorithmName)
    {
        // The copy starts without a Signature; only processors returned from here can sign, while
        // the instance built by CertificateInfo serves as the template.
        PDFSignatureProcessor processor = new PDFSignatureProcessor(keySize, 
                                                                privateKey, certificate, certs);
	        //Get Signature object
	        String signatureAlgorithmName = getSignatureAlgorithmName(digestAlgorithmName,
                                                                encryptionAlgorithmName);
	        if(signatureAlgorithmName == null)
	        {
	            BaseUtils.error("signing algorithm "+digestAlgorithmName+ " is not supported");
	            return null;
	        }
	        try
            {
                processor.signature = Signature.getInstance(signatureAlgorithmName);
                processor.signature.initSign(privateKey);
            }
            catch (NoSuchAlgorithmException e)
            {
                BaseUtils.error("signing algorithm "+signatureAlgorithmName+ " is not supported");
                // Returns null instead of throwing; callers must check the result.
                return null;
            }
            catch (InvalidKeyException e)
            {
                BaseUtils.error( "invalid signing key used");
                return null;
            }

        return processor;
    }
    
    /**
     * @param digestAlgorithmName
     * @param encryptionAlgorithmName
     * @return the algorithm name are based on the digest and encryption algorithm name
     */
    private static String getSignatureAlgorithmName(String digestAlgorithmName, 
                                                    String encryptionAlgorithmName)
    {
        String signatureAlgorithmName = null;
        
        // Matching is case-sensitive and only MD2, MD5, SHA1, SHA256, SHA384 and SHA512 are known;
        // anything else yields null.
        if(MD2_DIGEST_NAME.equals(digestAlgorithmName)
                        || MD5_DIGEST_NAME.equals(digestAlgorithmName))
        {
            signatureAlgorithmName = (digestAlgorithmName+"with"+encryptionAlgorithmName);
        }
        else if("SHA1".equals(digestAlgorithmName))
        {
            signatureAlgorithmName = ("SHA1with"+encryptionAlgorithmName);
        }
        else if("SHA256".equals(digestAlgorithmName))
        {
            signatureAlgorithmName = ("SHA256with"+encryptionAlgorithmName);
        }
        else if("SHA384".equals(digestAlgorithmName))
        {
            signatureAlgorithmName = ("SHA384with"+encryptionAlgorithmName);
        }
        else if("SHA512".equals(digestAlgorithmName))
        {
            signatureAlgorithmName = ("SHA512with"+encryptionAlgorithmName);
        }
    	
        return signatureAlgorithmName;
    }
    
    /**
     * updates digest for the data
     * @param data data to be signed
     */
    public void signData(byte[] data)
    {
        // Null data throws NullPointerException here.
        signData(data, 0, data.length);
    }
    
    /**
     * updates digest for part of the data
     * @param data data to be signed
     * @param off the offset of data to start update
     * @param len the length of data to start update
     */
    public void signData(byte[] data, int off, int len)
    {
        try
        {
            signature.update(data, off, len);
        }
        catch (Throwable e)
        {
            // Failures are logged and passed on to the caller.
            BaseUtils.error("signing failed : "+e.getMessage());
            throw new IllegalStateException("signing failed : "+e.getMessage(), e);
        }
    }
    
    /**
     * @param hexadecimal return of of hash represented as hexadecimal string 
     * @return 
     * <code> if hexadecimal is false the signature hash as byte[] else 
     * the hexadecimal string </code>
     */
    public byte[] getSigned(boolean hexadecimal)
    {
        byte[] signed = null;
        try{
            // sign() also resets the Signature, so the same processor can be fed new data
            // afterwards.
            signed = signature.sign();
            // The raw signature is replaced by the encoded form from SignatureSupplier.
            signed = SignatureSupplier.getEncodedData(this, signed);
            //if hash has to be converted to hexadecimal string
            if(hexadecimal)
            {
                MemoryStream ms = new MemoryStream();
                for (int i = 0; i < signed.length; i++)
                {
                    ms.writeByteAsHexString(signed[i]);
                }
                signed = ms.toByteArray();
                try {ms.close();} catch (Throwable ignore) {}
            }
        }
        catch (SignatureException e)
        {
            // Only logged; when sign() fails the method returns null.
            BaseUtils.error("signing failed : "+e.getMessage());
        }
        return signed;
    }
    
    /**
     * @return key size in bits
     */
    public int getKeyLength()
    {
        return keySize;
    }
    
    /**
     * Saves the length of the encrypted digest
     * @param lengthOfEncriptedDigest the length of encrypted digest
     */
    public void setLengthOfEncriptedDigest(int lengthOfEncriptedDigest)
    {
        // Only stored here; the value is supplied by the caller.
        this.lengthOfEncriptedDigest = lengthOfEncriptedDigest;
    }
    
    /**
     * @return the length of encrypted digest
     */
    public int getLengthOfEnctyptedDigest()
    {
        return lengthOfEncriptedDigest;
    }
    
    /**
     * @return the signing certificate
     */
    public Certificate getCertificate()
    {
       return certificate;
    }
    
    /**
     * @return chain of certificates
     */
    public Certificate[] getCertificateChain()
    {
        return certs;
    }
    
    /**
     * @return digest algorithm name
     */
    public String getDigestAlgorithmName()
    {
        String name = signature.getAlgorithm();
        // Takes the part before "with", e.g. "SHA256withRSA" gives "SHA256". Needs a processor
        // from createSignatureProcessor.
        name = name.substring(0, name.indexOf("with"));
        return name;
    }
    
    /**
     * @param signOnlyHash if true a preliminary signature is created without sign stream of EncryptedData to ContentInfo only sign its hash.
     * @return preliminary signature data
     */
    public byte[] getPreliminarySignedData(boolean signOnlyHash)
    {
        // Delegates entirely, passing this processor's key and certificates.
        return SignatureSupplier.getPreliminarySignedData(this, signOnlyHash);
    }
}

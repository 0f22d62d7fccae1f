package com.inet.report;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object class that holds the certificate and private key for the digital signature.
 */
public class SignatureKeyPair
{
    private PrivateKey privateKey;

    private Certificate certificate;

    private Certificate[] certificateChain;

    /**
     * The constructor for the private key and certificate
     * 
     * @param privateKey, the private key
     * @param certificate, the certificate information
     * @param certificateChain, the certificate chain
     */
    SignatureKeyPair( @Nonnull PrivateKey privateKey, @Nonnull Certificate certificate, @Nullable Certificate[] certificateChain )
    {
        // The constructor is package-private, so only code in this package creates pairs. Key and
        // certificate are required; the chain may be null.
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
    }

    /**
     * Get the private key
     * 
     * @return the private key
     */
    @Nonnull
    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    /**
     * Get the certificate.
     * 
     * @return the certificate.
     */
    @Nonnull
    public Certificate getCertificate()
    {
        return certificate;
    }

    /**
     * Get the certificate chain.
     * 
     * @return the certificate chain.
     */
    @Nullable
    public Certificate[] getCertificateChain()
    {
        // Returns the stored array, not a copy, so changes made by callers affect this pair.
        return certificateChain;
    }
}

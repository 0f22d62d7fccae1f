package com.inet.report;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The key and certificates read from a key store for signing a document.
 */
public class SignatureData {

    private final PrivateKey key;

    private final Certificate certificate;

    private final Certificate[] certificateChain;

    /**
     * Creates the signature data.
     *
     * @param key the private key to sign with
     * @param certificate the certificate of the key
     * @param certificateChain the certificate chain of the key, null if the key store has none
     */
    SignatureData( @Nonnull PrivateKey key, @Nonnull Certificate certificate, @Nullable Certificate[] certificateChain ) {
        this.key = key;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
    }

    /**
     * Returns the private key to sign with.
     *
     * @return the key
     */
    @Nonnull
    public PrivateKey getKey() {
        return key;
    }

    /**
     * Returns the certificate of the key.
     *
     * @return the certificate
     */
    @Nonnull
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the certificate chain of the key.
     *
     * @return the chain or null if the key store has none
     */
    @Nullable
    public Certificate[] getCertificateChain() {
        return certificateChain;
    }
}

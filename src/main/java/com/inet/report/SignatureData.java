package com.inet.report;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The data to sign a document, read from a key store: the private key, its certificate and the certificate chain.
 */
public class SignatureData {

    private final PrivateKey    key;

    private final Certificate   certificate;

    private final Certificate[] certificateChain;

    /**
     * Create the signature data.
     *
     * @param key the private key
     * @param certificate the certificate of the key
     * @param certificateChain the certificate chain of the key, can be null
     */
    public SignatureData( PrivateKey key, Certificate certificate, Certificate[] certificateChain ) {
        this.key = key;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
    }

    /**
     * @return the private key
     */
    public PrivateKey getKey() {
        return key;
    }

    /**
     * @return the certificate of the key
     */
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return the certificate chain of the key or null
     */
    public Certificate[] getCertificateChain() {
        return certificateChain;
    }
}

package com.inet.report;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The SigningCredentials contains a PrivateKey and a Certificate with a Certificate Chain.
 */
public class SigningCredentials {

    private PrivateKey privateKey;

    private Certificate certificate;

    private Certificate[] certificateChain;

    /**
     * The SigningCredentials contains a PrivateKey and a Certificate with a Certificate Chain.
     *
     * @param privateKey the not null private key
     * @param certificate the not null certificate
     * @param certificateChain the optional certificate chain of the certificate
     */
    SigningCredentials( @Nonnull PrivateKey privateKey, @Nonnull Certificate certificate,
            @Nullable Certificate[] certificateChain ) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        // The chain array is stored and returned as given, without a copy.
        this.certificateChain = certificateChain;
    }

    /**
     * @return the not null private key
     */
    public @Nonnull PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @return the not null certificate
     */
    public @Nonnull Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return the optional certificate chain of the certificate
     */
    public @Nullable Certificate[] getCertificateChain() {
        return certificateChain;
    }
}

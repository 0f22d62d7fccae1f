package com.inet.report;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores credentials for {@link SignatureField} when it needs to be signed.
 *
 */
public class SignatureCredentials {

    private PrivateKey privateKey;

    private Certificate certificate;
    private Certificate[] certificateChain;

    /**
     * Package-private. The chain array is stored as given and returned by the getter as the same
     * array, so changes to it are visible on both sides.
     */
    SignatureCredentials( @Nonnull PrivateKey privateKey, @Nonnull Certificate signingCertificate, @Nullable Certificate[] certificateChain ) {
        this.privateKey = privateKey;
        this.certificate = signingCertificate;
        this.certificateChain = certificateChain;
    }

    /**
     * @return key for signing
     */
    @Nonnull
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @return certificate for signing
     */
    @Nonnull
    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return certificate chain or <code>null</code>
     */
    @Nullable
    public Certificate[] getCertificateChain() {
        return certificateChain;
    }
}

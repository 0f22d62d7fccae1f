package com.inet.report.config.structure.model.validator.async;

import com.inet.lib.util.IOFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * This helper class reads X509 certificates and RSA private keys.
 */
public class SSLCertificateReader {

    /**
     * Each stream is consumed at most once; the parsed result is cached in the matching field.
     */
    private InputStream certificateStream;

    private InputStream privateKeyStream;

    private X509Certificate certificate;

    private RSAPrivateKey privateKey;

    /**
     * @param certificateStream Input stream of the DER certificate file. May be <code>null</code> if not needed.
     * @param privateKeyStream Input stream of the DER privateKey file. May be <code>null</code> if not needed.
     */
    public SSLCertificateReader(InputStream certificateStream, InputStream privateKeyStream) {
        this.certificateStream = certificateStream;
        this.privateKeyStream = privateKeyStream;
    }

    /**
     * Get the certificate.
     *
     * @return The certificate.
     * @throws GeneralSecurityException Can be thrown from {@link CertificateFactory#generateCertificate(InputStream)}
     * @throws IOException If no certificate stream was specified.
     */
    public synchronized X509Certificate getCertificate() throws IOException, GeneralSecurityException {
        if (certificate != null) {
            return certificate;
        }
        if (certificateStream == null) {
            throw new IOException("No certificate specified.");
        }
        // A non X.509 result would fail the cast with ClassCastException, not
        // GeneralSecurityException.
        Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(certificateStream);
        certificate = (X509Certificate)c;
        return certificate;
    }

    /**
     * Get the private key.
     *
     * @return The private key.
     * @throws GeneralSecurityException Can be thrown from {@link KeyFactory#generatePrivate(java.security.spec.KeySpec)}
     * @throws IOException If no private key stream was specified or it can't be read.
     */
    public synchronized RSAPrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
        if (privateKey != null) {
            return privateKey;
        }

        if (privateKeyStream == null) {
            throw new IOException("No private key specified.");
        }

        //we have to know the priate key blob
        byte[] der = readBytes(privateKeyStream);
        PKCS8EncodedKeySpec encKeySpec = new PKCS8EncodedKeySpec(der);

        privateKey = (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(encKeySpec);

        return privateKey;
    }

    /**
     * Read bytes from an input stream
     *
     * @param is The stream to read from.
     * @return byte[] with the data from the stream.
     * @throws IOException e.g. can be thrown from {@link IOFunctions#copyData(java.io.InputStream, java.io.OutputStream)} or {@link InputStream#close()}
     */
    private byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOFunctions.copyData(is, out);
        is.close();
        return out.toByteArray();
    }

}

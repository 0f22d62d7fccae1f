package com.inet.report.config.structure.model.validator.async;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * This helper class creates self signed SSL certificates.
 */
public class SSLSelfSignedCertificateGenerator {

    /**
     * Generates a self signed X.509 Certificate.
     * 
     * Privatekey And Certificate werden in die beiden übergebenen Streams
     * geschrieben.
     * 
     * @param privateKeyStream OutputStream to write the private key to.
     * @param certificateStream OutputStream to write the certifacte to.
     * @param commonName The commonName of the siged certifacte.
     * @param organisation The org of the siged certifacte.
     * @param city The locality of the siged certifacte.
     * @param country The 2 letter string of the country.
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public void createCertificateAndPrivateKey(OutputStream privateKeyStream, OutputStream certificateStream,
            String commonName, String organisation, String city, String country)
                    throws GeneralSecurityException, IOException {
        // The key pair is generated before the common name is checked, so a missing name still
        // costs a key generation.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");

        // Generate a 2048-bit RSA key pair
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        // Builds a distinguished name such as "CN=host, O=Org, L=City, C=DE"; empty optional parts
        // are left out and the country is upper-cased.
        StringBuilder dname = new StringBuilder("CN=");
        if (commonName == null || commonName.length() == 0) {
            throw new IllegalArgumentException("The hostname must be set.");
        }
        dname = dname.append(commonName);

        if (organisation != null && organisation.length() > 0) {
            dname = dname.append(", O=").append(organisation);
        }
        if (city != null && city.length() > 0) {
            dname = dname.append(", L=").append(city);
        }

        if (country != null && country.length() > 0) {
            dname = dname.append(", C=").append(country.toUpperCase());
        }

        try {
            // 3650 days gives roughly ten years of validity.
            X509Certificate certificate = generateCertificate(dname.toString(), keyPair, 3650, "SHA256withRSA");

            // vielleicht lieber privatekey wegschreiben bereis im structure/loader
            privateKeyStream.write(keyPair.getPrivate().getEncoded());
            privateKeyStream.flush();
            certificateStream.write(certificate.getEncoded());
            certificateStream.flush();
        } finally {
        	privateKeyStream.close();
        	certificateStream.close();
        }
    }

    /**
     * Create a self-signed X.509 Certificate
     *
     * @param dName the X.509 Distinguished Name, eg "CN=Test, L=London, C=GB"
     * @param pair the KeyPair
     * @param days how many days from now the Certificate is valid for
     * @param algorithm the signing algorithm, eg "SHA1withRSA"
     * @return Certifacte with certifacte type X.509
     * @throws GeneralSecurityException 
     * @throws IOException 
     */
    private X509Certificate generateCertificate(String dName, KeyPair pair, int days, String algorithm) throws GeneralSecurityException, IOException {

        final PrivateKey privkey = pair.getPrivate();
        X509CertInfo info = new X509CertInfo();
        Date from = new Date();
        // The long literal forces 64-bit arithmetic; 3650 days is 315,360,000,000 ms, which would
        // overflow int.
        Date to = new Date(from.getTime() + days * 86400000l);
        CertificateValidity interval = new CertificateValidity(from, to);
        // A random 64-bit positive serial, so repeated generations do not share serial numbers.
        BigInteger sn = new BigInteger(64, new SecureRandom());
        X500Name owner = null;
        try {
            owner = new X500Name(dName);
        } catch (IOException e) {
            String message = e.getMessage();
            // Name parsing errors mentioning an attribute value get a clearer message; other IO
            // errors propagate unchanged.
            if (message != null && message.contains("AVA")) {
                throw new IOException("Syntax error in provided names. Do not use special chars. (" +dName +")");
            }
            throw e;
        }

        info.setValidity(interval);
        info.setSerialNumber(new CertificateSerialNumber(sn));
        info.setSubject(owner);
        // Subject and issuer are the same name, which is what makes the certificate self-signed.
        info.setIssuer(owner);
        info.setKey(new CertificateX509Key(pair.getPublic()));
        info.setVersion(new CertificateVersion(CertificateVersion.V3));

        // Signing sets the algorithm id of the given signature algorithm into the info.
        return X509CertImpl.newSigned(info, privkey, algorithm);
    }
}

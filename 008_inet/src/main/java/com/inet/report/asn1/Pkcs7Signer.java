/*
 * Builds the PKCS#7 signature blob placed in a PDF, or a placeholder of matching size.
 * buildDigestInfo wraps a digest, or zero bytes as long as the key, in a DER OCTET STRING, and
 * that length is stored on the SignatureProcessor. In the init pass buildSignature assembles a
 * SignedData from the certificate's issuer and serial number, the digest algorithm OID, the X.509
 * certificate chain and a zero-filled signature value, and encodes it with a DerWriter.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;
import com.inet.report.certificate.SignatureProcessor;
import com.inet.report.util.PdfBuffer;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Implementation for pkcs7 signature as stream to place in the pdf file
 * as signature.
 */
public class Pkcs7Signer {
    /**
     * @param signatureProcessor
     * @param initProcess
     * @return the pfk7 signature or the sigesture placehoder
     */
    public static byte[] buildSignature(SignatureProcessor signatureProcessor, boolean initProcess) {
        byte[] out = null;
        // A 2048-bit key gives 256 zero bytes, encoded as one tag byte, three length bytes (0x82
        // 0x01 0x00) and the data, so 260 bytes are reported as the signature size.
        byte[] digest = buildDigestInfo(signatureProcessor, null);
        signatureProcessor.setSignatureSize(digest.length);
        if (initProcess) {
            Certificate certificate = signatureProcessor.getCertificate();
            String digestAlgor = signatureProcessor.getDigestAlgorithm();
            // A zero-filled slot as long as the key in bytes, put into the SignerInfo in place of
            // the signature value.
            byte[] digestInfo = new byte[signatureProcessor.getKeySize() / 8]; /*reserve bytes*/
            // A certificate that is not X.509 skips the whole build, so the method returns null.
            if (certificate instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate)certificate;
                BigInteger serialNumber = x509Cert.getSerialNumber();
                X500Principal issuer = x509Cert.getIssuerX500Principal();
                //TODO: support of multiple signers
                int signerCount = 1;

                String digestOid = null;
                // Only the exact names SHA1, MD5 and SHA256 are matched; any other name leaves
                // digestOid null.
                if ("SHA1".equals(digestAlgor)) {
                    digestOid = "1.3.14.3.2.26";
                } else if ("MD5".equals(digestAlgor)) {
                    digestOid = "1.2.840.113549.2.5";
                } else if ("SHA256".equals(digestAlgor)) {
                    digestOid = "2.16.840.1.101.3.4.2.1";
                }

                AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(digestOid,
                                                                       null);
                AlgorithmIdentifier[] digestAlgorithms = new AlgorithmIdentifier[] { digAlgId };
                AlgorithmIdentifier2 encapContentInfo = new AlgorithmIdentifier2("1.2.840.113549.1.9.3",
                                                                                 null);
                //put the certificates into the signature
                Certificate[] certificates = signatureProcessor.getCertificateChain();
                X509Certificate[] certChain = new X509Certificate[certificates.length];
                int count = 0;
                // Non-X.509 entries are logged and skipped, and the remaining certificates keep
                // their chain order.
                for (int i = 0; i < certificates.length; i++) {
                    if (certificates[i] instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate)certificates[i];
                        certChain[count++] = cert;
                    } else {
                        BaseUtils.error("pdf signature error: certificate[" + i + "] is not a X509 certificate");
                    }
                }
                // Shrinks the array to the X.509 certificates found, so certChain holds no empty
                // slots.
                if (count < certificates.length) {
                    BaseUtils.warning("certificate chain length: " + count + " < " + certificates.length);
                    certificates = new X509Certificate[count];
                    for (int i = 0; i < count; i++) {
                        certificates[i] = certChain[i];
                    }
                    certChain = (X509Certificate[])certificates;
                }
                //TODO: support of certificat revocation lists
                X509CRL[] crl = null;
                // The issuer's DER-encoded name is copied as is into the IssuerSerial.
                IssuerSerial issSerial = new IssuerSerial(issuer.getEncoded(),
                                                          serialNumber);
                
                AlgorithmIdentifier digAlgId1 = digAlgId;
                Object params = null;
                // ObjectIdentifiers lists this OID as RSAENCRYPTION.
                AlgorithmIdentifier digEncAlgId = new AlgorithmIdentifier("1.2.840.113549.1.1.1",
                                                                          params);
                SignerInfo signerInfo = new SignerInfo(signerCount,
                                                       issSerial,
                                                       digAlgId1,
                                                       digEncAlgId,
                                                       digestInfo);
                params = null;
                SignerInfo[] signerInfos = new SignerInfo[] { signerInfo };
                SignedData signedData = new SignedData(signerCount,
                                                       digestAlgorithms,
                                                       encapContentInfo,
                                                       certChain,
                                                       crl,
                                                       signerInfos);
                Asn1Object parent = null;
                DerWriter writer = new DerWriter();
                // With no parent, the first object created while encoding becomes the writer's
                // root, and getContent returns that root's encoding.
                signedData.encode(writer, parent);
                out = writer.getContent().toByteArray();
            }
        } else {
            // Outside the init pass the zero-filled digest stands in for the signature.
            out = digest;
        }
        return out;
    }

    /**
     * @param signatureProcessor
     * @param digest
     * @return digest info
     */
    public static byte[] buildDigestInfo(SignatureProcessor signatureProcessor, byte[] digest) {
        // A null digest is replaced by zero bytes as long as the key, giving the same size as a
        // real signature.
        if (digest == null) {
            digest = new byte[signatureProcessor.getKeySize() / 8];
        }
        DerWriter writer = new DerWriter();
        Asn1Object parent = null;
        writer.writeOctetString(digest, parent);
        PdfBuffer buff = writer.getContent();
        return buff.toByteArray();
    }
}

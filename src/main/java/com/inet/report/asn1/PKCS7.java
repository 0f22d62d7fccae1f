/*
 * Writes a signed-data message as nested ASN.1 tags. An outer sequence holds the signed-data
 * identifier and a context [0] wrapper. That wrapper holds a sequence of version, digest-algorithm
 * set, a content info with only the data identifier, a context [0] block of certificates and a
 * signer-info set. Each tag appends itself to its parent when created, so call order fixes element
 * order.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * 
 * The pkcs7 message
 *
 */
public class PKCS7 implements ASN1Composed {

	private int version = 1;

	private SecurityAlgorithm[] digestAlgorithms;

	private X509Certificate[] certificates;

	private SignerInfoImpl[] signerInfos;

	PKCS7(int version, SecurityAlgorithm[] digestAlgorithms,
			ContentInfo contentInfo, X509Certificate[] certificates,
			X509CRL[] crLs, SignerInfoImpl[] signerInfos) {
		this.version = version;
		this.digestAlgorithms = digestAlgorithms;
		this.certificates = certificates;
		this.signerInfos = signerInfos;
	}

	@Override
	public ASN1Tag attachChildElements(ASN1Writer writer, ASN1Tag parent) {
		ASN1Tag signedData = writer.writeSequence(parent);
		writer.writeObjectIdentifier(ASN1ObjectIdentifier.ID_PKCS7_SIGNED_DATA,
				signedData);
		ASN1Tag explicitTagSignedData = writer.writeExplicitTag(
				ASN1Tag.CONTENT_ID, 0, signedData);
		ASN1Tag signedDataSequence = writer.writeSequence(explicitTagSignedData);
		writer.writeInteger(version, signedDataSequence);

		ASN1Tag digestAlgos = writer.writeSet(signedDataSequence);
		// The digest, certificate and signer arrays must be non-null; a null array throws
		// NullPointerException at its loop.
		for (int i = 0; i < digestAlgorithms.length; i++) {
			digestAlgorithms[i].attachChildElements(writer, digestAlgos);
		}

		ASN1Tag contentInfoSequence = writer.writeSequence(signedDataSequence);
		writer.writeObjectIdentifier(ASN1ObjectIdentifier.ID_PKCS7_DATA, contentInfoSequence);

		ASN1Tag explicitCertificateTag = writer.writeExplicitTag(
				ASN1Tag.CONTENT_ID, 0, signedDataSequence);
		for (int i = 0; i < this.certificates.length; i++) {
			X509Certificate certificate = this.certificates[i];
			try {
				// Each certificate's getEncoded bytes are appended as a prepared child, so the [0]
				// block holds the certificates back to back.
				byte[] encodedCertificate = certificate.getEncoded();
				ASN1Tag.setCompositePrepared(explicitCertificateTag,
						encodedCertificate);
			} catch (Throwable e) {
				BaseUtils.error("certificate can't be encoded: " + e.getMessage()); //$NON-NLS-1$
			}
		}

		// signerinfos
		ASN1Tag signerInfosSet = writer.writeSet(signedDataSequence);
		for (int i = 0; i < signerInfos.length; i++) {
			SignerInfoImpl si = signerInfos[i];
			si.attachChildElements(writer, signerInfosSet);
		}

		return signedData;
	}

}

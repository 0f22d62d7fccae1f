package com.inet.report.asn1;

import com.inet.report.BaseUtils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * As specified in section 9.1 of the PKCS #7 standard. <br>
 * It is defined as follows: <br>
 * 
 *
 * <pre>
 * SignedData ::= SEQUENCE {
 *   version Version,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   contentInfo ContentInfo,
 *   certificates
 *     [0] IMPLICIT ExtendedCertificatesAndCertificates
 *           OPTIONAL,
 *   crls
 *     [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 * <p/>
 * <p/>
 * Values of type SignedData are signed using a process that involves DER. PKCS #7 does not allow for indefinite-length encoding. Further, DER must be used to represent any item whose
 * underlying type is a SET OF Values (type ANY with a tagged type whose underlying type is SET OF Values is considered to be SET OF Values for this purpose). These rules ensure that
 * there is exactly one way to represent such an item for signing purposes. <br>
 * The fields of type SignedData have the following meanings: <br>
 * 
 * <li>version is the syntax version number. It must be 1. <br>
 * <li>digestAlgorithms is a collection of digest algorithm identifiers. The collection may contain identifiers for any number of digest algorithms, including none, but should contain one
 * identifier for each signer's digest algorithm. The result digest algorithms may be used to ascertain whether any one of a range of signer's keys are in error. The collection may be empty if
 * there are no signers. It should not contain digest algorithms other than those of the signers, since this will cause (meaningless) computation of message digests that will be discarded by
 * the signers. <br>
 * <li>contentInfo is ContentInfo (see PKCS #7). This field may __NOT__ be absent.
 * <li> certificates is a collection of certificates.<br>
 * <li> crls is a collection of certificate revocation lists (CRLs).<br>
 * <li> signerInfos is a collection of per-signer information. The collection may have any number of elements, including zero. Only one element should be present for each signer, each with a
 * different issuer distinguished name and serial number.
 */
public class Asn1SignedData implements Asn1Encodable {

	private int							version			= 1;

	private Asn1AlgorithmIdentifier[]	digestAlgorithms;

	private X509Certificate[]			certificates;

	private Asn1SignerInfo[] signerInfos;

	Asn1SignedData(int version, Asn1AlgorithmIdentifier[] digestAlgorithms, Asn1Extension data, X509Certificate[] certificates, X509CRL[] crls,Asn1SignerInfo[] signerInfos) {
        this.version = version;
		this.digestAlgorithms = digestAlgorithms;
		this.certificates = certificates;
		this.signerInfos = signerInfos;
	}

	@Override
	public Asn1Element encode(Asn1Builder builder, Asn1Element parent) {
		// ContentInfo' ::= SEQUENCE {
		// contentType ContentType,
		// content
		// [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
		// }
		// ContentType ::= OBJECT IDENTIFIER
		Asn1Element element = builder.encodeSequence(parent);
		builder.encodeObjectIdentifier(Asn1Oid.ID_PKCS7_SIGNED_DATA, element);
		Asn1Element signed = builder.encodeSequence(builder.encodeTagged(2, 0, element));
		// Field order follows SignedData: version, digestAlgorithms, contentInfo, certificates,
		// signerInfos.
		builder.encodeInt(version, signed);
		Asn1Element set = builder.encodeSet(signed);
		// digestAlgorithms, certificates and signerInfos must not be null. An empty array still
		// writes an empty SET or [0].
		for (int i = 0; i < digestAlgorithms.length; i++) {
			digestAlgorithms[i].encode(builder, set);
		}
		// The inner contentInfo holds only the data OID and no content, so the signed content is
		// not embedded.
		builder.encodeObjectIdentifier(Asn1Oid.ID_PKCS7_DATA, builder.encodeSequence(signed));
		// Certificates go into an implicit [0] as their own DER bytes. With an empty array the
		// element is still written, as A0 00.
		Asn1Element certs = builder.encodeTagged(2, 0, signed);
		for (int i = 0; i < certificates.length; i++) {
			X509Certificate cert = certificates[i];
			try {
				// Only certificates that encode without error are added; a failure is passed to
				// BaseUtils.error.
				Asn1Element.fromBytes(certs, cert.getEncoded());
			} catch (Throwable e) {
				BaseUtils.error("certificate can't be encoded: " + e.getMessage());
			}
		}

		// No crls element is written before signerInfos.
		Asn1Element signers = builder.encodeSet(signed);
		for (int i = 0; i < signerInfos.length; i++) {
			signerInfos[i].encode(builder, signers);
		}
		return element;
	}
}

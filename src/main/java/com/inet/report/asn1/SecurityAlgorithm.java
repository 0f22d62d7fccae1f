/*
 * Encodes an algorithm as a sequence of its object identifier followed by a NULL parameter; only
 * the identifier passed to the constructor affects the output.
 */
package com.inet.report.asn1;

public class SecurityAlgorithm implements ASN1Composed {

	static final String SHA1RSA_OID = "1.2.840.113549.1.1.5";

	static final String RSA_OID = "1.2.840.113549.1.1.1";

	/** the object identifier of the Object that is represented by this algorithm */
	private String algorithmId;

	static final String SHA1_NAME = "SHA1";

	static final String SHA256_NAME = "SHA256";

	static final String MD5_NAME = "MD5";

	public static final String RSA_NAME = "RSA";

	public static final String DSA_NAME = "DSA";

	SecurityAlgorithm( String oid, Object arguments ) {
		algorithmId = oid;
	}

	@Override
	public ASN1Tag attachChildElements( ASN1Writer writer, ASN1Tag parent ) {
		ASN1Tag signMechanism = writer.writeSequence( parent );
		writer.writeObjectIdentifier( algorithmId, signMechanism );
		// writeNull emits tag 0x05 with length byte 0x00 and no content.
		writer.writeNull( signMechanism );
		return signMechanism;
	}

}

/*
 * Encodes an algorithm identifier as a SEQUENCE holding the stored dotted OID followed by a NULL
 * parameter, appended under the given parent.
 */
package com.inet.report.asn1;

public class Asn1AlgorithmIdentifier implements Asn1Encodable {

    static final String SHA1RSA_OID = "1.2.840.113549.1.1.5";

    static final String RSA_OID = "1.2.840.113549.1.1.1";
    
    private String algorithmOid;

    static final String SHA1_NAME = "SHA1";

    static final String SHA256_NAME = "SHA256";

    static final String MD5_NAME = "MD5";

	public static final String RSA_NAME = "RSA";

    
    /**
     * Only the first argument is kept and pad is ignored, so every instance encodes a NULL
     * parameter whatever is passed.
     */
    Asn1AlgorithmIdentifier( String algorithm, Object pad ) {
        this.algorithmOid = algorithm;
    }

    @Override
    public Asn1Element encode( Asn1Builder builder, Asn1Element parent ) {
        final Asn1Element element = builder.encodeSequence( parent );
        builder.encodeObjectIdentifier( algorithmOid, element );
        builder.encodeNull( element ); // use NULL as value
        return element;
    }
}

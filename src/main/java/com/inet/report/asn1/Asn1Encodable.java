package com.inet.report.asn1;

/**
 * A simple interface to encode an element into the ASN.1 format
 */
public interface Asn1Encodable {

    /**
     * Encode the element in ASN.1 format.
     * 
     * @param builder The builder which holds the encoded data
     * @param parent The parent element if any.
     * @return The created element.
     */
    Asn1Element encode(Asn1Builder builder, Asn1Element parent);
}

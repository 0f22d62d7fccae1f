/*
 * Encodes a SEQUENCE of the stored OID followed, when data is non-null, by an OCTET STRING of
 * data; with null data the sequence holds only the OID.
 */
package com.inet.report.asn1;

public class Asn1Extension implements Asn1Encodable {

    private String oid;

    private byte[] data;

    Asn1Extension(String oid, byte[] data) {
        this.oid = oid;
        this.data = data;
    }

    @Override
    public Asn1Element encode(Asn1Builder builder, Asn1Element parent) {
        Asn1Element sequenceElement = builder.encodeSequence(parent);
        builder.encodeObjectIdentifier(oid, sequenceElement);
        if (data != null) {
            builder.encodeOctets(data, sequenceElement);
        }
        return sequenceElement;
    }

}

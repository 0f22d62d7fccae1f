/*
 * Encodes an algorithm identifier as a DER SEQUENCE of the object identifier followed by NULL; the
 * params argument is ignored.
 */
package com.inet.report.asn1;

public class AlgorithmIdentifier {
    private String oid;

    AlgorithmIdentifier(String oid, Object params) {
        this.oid = oid;
        //TODO: add parameters handling
    }

    public Asn1Object encode(DerWriter writer, Asn1Object parent) {
        Asn1Object seq = writer.writeSequence(parent);
        writer.writeObjectIdentifier(oid, seq);
        writer.writeNull(seq);
        return seq;
    }
}

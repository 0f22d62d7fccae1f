/*
 * Encodes a SEQUENCE of an issuer name given as already-encoded bytes, inserted verbatim, and the
 * serial number as an INTEGER.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;

import java.math.BigInteger;

public class Asn1IssuerAndSerial implements Asn1Encodable {
    
    private byte[] issuerName;
    
    private BigInteger serialNumber;

    Asn1IssuerAndSerial(byte[] issuerName, BigInteger serialNumber) {
        this.issuerName = issuerName;
        this.serialNumber = serialNumber;
    }

    @Override
    public Asn1Element encode(Asn1Builder builder, Asn1Element parent) {
        Asn1Element sequenceElement = builder.encodeSequence(parent);
        
        if (issuerName != null) {
            Asn1Element.fromBytes(sequenceElement, issuerName);
        } else {
            // With no issuer name only an error is logged and encoding goes on, so the sequence
            // holds just the serial.
            BaseUtils.error("issure name is not defined");
        }
        builder.encodeInteger(serialNumber, sequenceElement);
        return sequenceElement;
    }

}

/*
 * Encodes a certificate's issuer and serial number as a DER SEQUENCE holding the pre-encoded
 * issuer name followed by the serial as an INTEGER.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;

import java.math.BigInteger;

public class IssuerSerial {
    private byte[] issuer;
    private BigInteger serialNumber;

    IssuerSerial(byte[] issuer, BigInteger serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    public Asn1Object encode(DerWriter writer, Asn1Object parent) {
        Asn1Object seq = writer.writeSequence(parent);
        if (issuer != null) {
            // A null issuer is only logged, and the sequence then holds just the serial.
            Asn1Object.fromBytes(seq, issuer);
        } else {
            BaseUtils.error("issure name is not defined");
        }
        writer.writeInteger(serialNumber, seq);
        return seq;
    }
}

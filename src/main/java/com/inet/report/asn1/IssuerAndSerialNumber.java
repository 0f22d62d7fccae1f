/*
 * Encodes an issuer name and a serial number as one sequence: the issuer bytes are appended
 * unchanged as a ready-made child, then the serial number follows as an INTEGER.
 */
package com.inet.report.asn1;

import com.inet.report.BaseUtils;

import java.math.BigInteger;

/**
 * The IssuerAndSerialNumber
 */
public class IssuerAndSerialNumber implements ASN1Composed {

    private byte[] issuerNameAsByteArray;

    private BigInteger serialNumber;

    IssuerAndSerialNumber( byte[] issuerNameAsByteArray, BigInteger serialNumber ) {
        this.issuerNameAsByteArray = issuerNameAsByteArray;
        this.serialNumber = serialNumber;
    }

    /**
     * attach the predefined ASN1Encoded Issuer name into this asn1 tree
     */
    @Override
    public ASN1Tag attachChildElements( ASN1Writer writer, ASN1Tag parent ) {
        ASN1Tag root = writer.writeSequence( parent );
        if( issuerNameAsByteArray != null ) {
            // The bytes are not parsed or wrapped, so they must already form one complete DER
            // element.
            ASN1Tag.setCompositePrepared( root, issuerNameAsByteArray );
        } else {
            BaseUtils.error( "issure name is not defined" );
        }
        writer.writeBigInteger( serialNumber, root );
        return root;
    }
}

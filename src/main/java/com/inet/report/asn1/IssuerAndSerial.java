package com.inet.report.asn1;

import com.inet.report.BaseUtils;

import java.math.BigInteger;

/**
 * Class for adding information to the certificate file.
 */
public class IssuerAndSerial
{

    private byte[] issuerName;

    private BigInteger serialNumber;

    /**
     * Constructor for the IssuerAndSerial class
     * 
     * @param issuerName name of the issuer of the certificate
     * @param serialNumber serial number of the certificate
     */
    IssuerAndSerial( byte[] issuerName, BigInteger serialNumber )
    {
        this.issuerName = issuerName;
        this.serialNumber = serialNumber;
    }

    /**
     * Method needed to encode a IssuerAndSerial Class.
     *
     * @param builder the builder creating the nodes
     * @param parent parent node of representation tree
     * @return new DerNode
     */
    public DerNode encode( DerBuilder builder, DerNode parent )
    {
        // Issuer and serial are written in this order inside one SEQUENCE.
        DerNode dn = builder.addSequence( parent );
        if ( issuerName != null )
        {
            // The issuer bytes must already be a full DER encoding, since they are copied without
            // tag or length.
            DerNode.withContent( dn, issuerName );
        }
        else
        {
            // When the issuer is missing, only an error is logged and the sequence holds just the
            // serial number.
            BaseUtils.error( "issure name is not defined" );
        }
        builder.addBigInteger( serialNumber, dn );
        return dn;
    }

}

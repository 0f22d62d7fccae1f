package com.inet.report.asn1;

import com.inet.report.BaseUtils;

/**
 * Class for creating a SignerInfo.
 */
public class SignerInfo
{
    private IssuerAndSerial issuer;

    private AlgorithmIdentifier digestAlgorithm;

    private AlgorithmIdentifier signatureAlgorithm;

    private byte[] signature;

    /**
     * Constructor for SignerInfo class.
     * 
     * @param version int value for version
     * @param issuer IssuerAndSerial object
     * @param ai AlgorithmIdentifier ai object
     * @param ai2 AlgorithmIdentifier ai2 object
     * @param signature byte array for signature
     */
    SignerInfo( int version, IssuerAndSerial issuer, AlgorithmIdentifier ai, AlgorithmIdentifier ai2,
        byte[] signature )
    {
        // The warning is given only when warnings are enabled; the version is not stored.
        if ( version != 1 && BaseUtils.isWarning() )
        {
            BaseUtils.warning( "pdf export: version of signer info <> 1" );
        }
        this.issuer = issuer;
        this.digestAlgorithm = ai;
        this.signatureAlgorithm = ai2;
        this.signature = signature;
    }

    /**
     * Method needed to encode a SignerInfo Class.
     *
     * @param dout DerBuilder.
     * @param parent parent node of representation tree
     * @return new DerNode
     */
    public DerNode encode( DerBuilder dout, DerNode parent )
    {
        DerNode dn = dout.addSequence( parent );
        // The version is always written as 1, whatever the constructor was given.
        dout.addInteger( 1, dn ); /* version */
        // The fields are written in this order: version, issuer and serial, digest algorithm,
        // signature algorithm, signature.
        issuer.encode( dout, dn );
        digestAlgorithm.encode( dout, dn );
        signatureAlgorithm.encode( dout, dn );
        dout.addOctetString( signature, dn );
        return dn;
    }
}

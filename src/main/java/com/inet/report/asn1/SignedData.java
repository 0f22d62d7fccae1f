package com.inet.report.asn1;

import com.inet.report.BaseUtils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Class for creating a SignedData object, which is an encoded pkcs7 representation.
 */
public class SignedData
{

    private int version = 1;

    private AlgorithmIdentifier[] digestAlgorithms;

    private java.security.cert.X509Certificate[] certificates;

    private SignerInfo[] signerInfos;

    /**
     * Constructor for SignedData class, needs several inputs to create SignedData class.
     *
     * @param version integer value for version number
     * @param digestAlgorithms AlgorithmIdentifier array with AlgorithmIdentifier objects
     * @param contentType Attirbute object with contentType identifier
     * @param certificates X509Certificates array.
     * @param crLs X509CRLs array.
     * @param signerInfos SignerInfo array with signerinfo objects
     */
    SignedData( int version, AlgorithmIdentifier[] digestAlgorithms, Attribute contentType,
        java.security.cert.X509Certificate[] certificates, X509CRL[] crLs,
        SignerInfo[] signerInfos )
    {
        this.version = version;
        this.digestAlgorithms = digestAlgorithms;
        this.certificates = certificates;
        this.signerInfos = signerInfos;
    }

    /**
     * Method needed to encode a SignedData Class.
     *
     * @param builder {@link DerBuilder}
     * @param parent parent node of representation tree
     * @return new DerNode
     */
    public DerNode encode( DerBuilder builder, DerNode parent )
    {
        int i;
        DerNode dn = builder.addSequence( parent );
        // The outer SEQUENCE names the content type and wraps the signed data in context tag [0].
        builder.addObjectIdentifier( "1.2.840.113549.1.7.2", dn );
        DerNode dn3 = builder.addTagged( 2, 0, dn );
        DerNode dn2 = builder.addSequence( dn3 );
        builder.addInteger( version, dn2 );
        DerNode dn4 = builder.addSet( dn2 );
        // Each digest algorithm goes into one SET; an empty array gives an empty SET.
        for ( i = 0; i < digestAlgorithms.length; i++ )
        {
            digestAlgorithms[i].encode( builder, dn4 );
        }
        DerNode dn5 = builder.addSequence( dn2 );
        // The inner content info names the data type with no content, so the signed data is held
        // elsewhere.
        builder.addObjectIdentifier( "1.2.840.113549.1.7.1", dn5 );

        // Certificates go into context tag [0] as their own DER encodings.
        DerNode dn6 = builder.addTagged( 2, 0, dn2 );
        for ( i = 0; i < certificates.length; i++ )
        {
            X509Certificate certificate = certificates[i];
            try
            {
                DerNode.withContent( dn6, certificate.getEncoded() );
            }
            catch ( Throwable th )
            {
                BaseUtils.error( "certificate can't be encoded: " + th.getMessage() );
            }
        }
        // Signer infos follow the certificates in a SET.
        DerNode dn8 = builder.addSet( dn2 );

        for ( i = 0; i < signerInfos.length; i++ )
        {
            signerInfos[i].encode( builder, dn8 );
        }
        return dn;
    }

}

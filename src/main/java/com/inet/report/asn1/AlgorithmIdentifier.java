package com.inet.report.asn1;

/**
 * Class for building a sequence with a value.
 */
public class AlgorithmIdentifier
{
    private String algorithmOid;

    /**
     * Constructor for AlgorithmIdentifier class.
     * 
     * @param algorithmOid string value to be added
     * @param params not used
     */
    AlgorithmIdentifier( String algorithmOid, Object params )
    {
        // params is ignored; the encoding always adds NULL parameters.
        this.algorithmOid = algorithmOid;
    }

    /**
     * Method for encoding an AlgorithmIdentifier Class.
     *
     * @param builder the builder creating the nodes
     * @param parent parent node of representation tree
     * @return new node with the added information
     */
    public DerNode encode( DerBuilder builder, DerNode parent )
    {
        DerNode node;
        node = builder.addSequence( parent );
        builder.addObjectIdentifier( algorithmOid, node );
        // The parameters are always written as NULL.
        builder.addNull( node );
        return node;
    }
}

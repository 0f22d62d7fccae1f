package com.inet.report.asn1;

/**
 * The ContentInfo, an object identifier with optional data
 */
public class ContentInfo implements ASN1Composed {

    private String oid;

    private byte[] data;

    /**
     * Creates a new ContentInfo.
     * 
     * @param oid the {@link ASN1ObjectIdentifier} of the content
     * @param data the content, can be null
     */
    ContentInfo( String oid, byte[] data ) {
        this.oid = oid;
        this.data = data;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ASN1Tag attachChildElements( ASN1Writer writer, ASN1Tag parent ) {
        // Encoded as SEQUENCE { OID, OCTET STRING }. The octet string is a direct child of the
        // sequence, and it is left out when data is null.
        ASN1Tag root = writer.writeSequence( parent );
        writer.writeObjectIdentifier( oid, root );
        if( data != null ) {
            ASN1Tag explicitTag = root;
            writer.writeOctetString( data, explicitTag );
        }
        return root;
    }
}

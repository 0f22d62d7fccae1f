package com.inet.report.asn1;

import com.inet.shared.utils.MemoryStream;

import java.util.Vector;

/**
 * DerNode class is used to structure the information that has to be added to a certificate file.
 */
public class DerNode
{

    /**
     * Indexed by the two-bit tag class, 0 to 3.
     */
    static final String[] classNames = new String[] { "UNIVERSAL", "APPLICATION", "CONTENT", "PRIVATE" };

    /**
     * Sized 100 so tag numbers up to 99 can be indexed; unnamed slots stay null.
     */
    private static String[] tagNames = new String[100];

    static
    {
        tagNames[0x01] = "BOOLEAN";
        tagNames[0x02] = "INTEGER";
        tagNames[0x03] = "BIT STRING";
        tagNames[0x04] = "OCTET STRING";
        tagNames[0x05] = "NULL";
        tagNames[0x06] = "OBJECT IDENTIFIER";
        tagNames[0x09] = "REAL";
        tagNames[0x0A] = "ENUMERATED";
        tagNames[0x0C] = "UTF8STRING";
        tagNames[0x10] = "SEQUENCE";
        tagNames[0x11] = "SET";
        tagNames[0x12] = "NUMERICAL STRING";
        tagNames[0x13] = "PRINTABLE STRING";
        tagNames[0x16] = "IA5 STRING";
        tagNames[0x1A] = "VISIBLE STRING";
        tagNames[0x17] = "UTC TIME";
    }

    /**
     * Order and length of these codes have meaning only to the code indexing them.
     */
    static final int[] tagCodes =
        new int[] { 0x0b,
            0x11, // SET
            0x11, // SET
            0x0D,
            0x13, // printable string
            0x13, // printable string
        };

    private int tagClass;

    private boolean constructed;

    private int tag;

    private MemoryStream output;

    private Vector<DerNode> children;

    private boolean encoded;

    /**
     * constructor of the class DerNode
     *
     * @param tagClass numeric value to determine class of node (0 to 3)
     *            <ul>
     *            <li>0 --> Universal</li>
     *            <li>1 --> Application</li>
     *            <li>2 --> Context</li>
     *            <li>3 --> Private</li>
     *            </ul>
     * @param constructed indicates whether the tag should be constructed or not
     * @param tag numeric value of the tag
     */
    DerNode( int tagClass, boolean constructed, int tag )
    {
        this.tagClass = tagClass;
        this.constructed = constructed;
        this.tag = tag;
    }

    /**
     * constructor of the class DerNode
     *
     * @param tagClass numeric value to determine class of node
     * @param constructed indicates whether the tag should be constructed or not
     * @param tag numeric value of the tag
     * @param parent DerNode representing the parent node
     */
    DerNode( int tagClass, boolean constructed, int tag, DerNode parent )
    {
        this( tagClass, constructed, tag );
        // Only nodes built through this constructor get an output stream; the parent-only
        // constructor relies on withContent to set one.
        this.output = new MemoryStream();
        // Only constructed nodes hold children, so addChild on a primitive parent throws
        // NullPointerException.
        if ( constructed )
        {
            children = new Vector<DerNode>();
        }

        if ( parent != null )
        {
            parent.addChild( this );
        }
    }

    /**
     * constructor of the class DerNode, used for nodes with already encoded content
     *
     * @param parent DerNode representing the parent node
     */
    DerNode( DerNode parent )
    {
        if ( parent != null )
        {
            parent.addChild( this );
        }
    }

    /**
     * Encodes once and caches: a primitive node writes only its tag here, and callers append
     * length and content to the returned stream afterwards.
     */
    MemoryStream encode()
    {
        if ( !encoded )
        {
            if ( constructed )
            {
                MemoryStream childStream = null;
                MemoryStream out;
                // Children are appended to the first child's stream in order, so that child's
                // output is extended by its siblings' bytes.
                for ( int i = 0; i < children.size(); i++ )
                {
                    out = children.elementAt( i ).encode();
                    if ( i == 0 )
                    {
                        childStream = out;
                    }
                    else
                    {
                        out.writeTo( childStream );
                    }
                }
                int t = tag;
                if ( tagClass != 0 )
                {
                    // The tag class goes in the top two bits of the identifier byte; tagClass 2
                    // with tag 0 gives 0x80, and with the constructed bit 0xA0.
                    t += tagClass << 6;
                }
                output.write( t | 0x20 );
                // A constructed node without children encodes as zero length with no content.
                int contentLength = childStream == null ? 0 : childStream.size();
                DerBuilder.writeLength( contentLength, output );
                if ( contentLength != 0 )
                {
                    childStream.writeTo( output );
                }
                // Children are released after encoding; any node added to this parent later is
                // never written.
                children = null;
            }
            else
            {
                output.write( tag );
            }
            encoded = true;
        }
        return output;
    }

    /**
     * Adds a child node to the actual node
     * 
     * @param child the node to add
     */
    private void addChild( DerNode child )
    {
        // Throws if this node was created as primitive, because children is then null.
        children.addElement( child );
    }

    /**
     * creates a child node with already encoded content
     * 
     * @param parent DerNode representing the parent node
     * @param content added information to node
     */
    static DerNode withContent( DerNode parent, byte[] content )
    {
        DerNode node = new DerNode( parent );
        MemoryStream ms = new MemoryStream( content.length );
        ms.write( content );
        node.output = ms;
        // Marking it encoded makes encode return the bytes as given, with no tag or length added.
        node.encoded = true;
        return node;
    }

}

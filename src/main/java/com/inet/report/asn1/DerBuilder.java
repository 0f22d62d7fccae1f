package com.inet.report.asn1;

import com.inet.shared.utils.MemoryStream;

import java.math.BigInteger;

/**
 * Class for encoding the certificate data that should be added to a certificate binary.
 */
public class DerBuilder
{

    /**
     * The first node created through this builder; toBytes encodes only that node's tree.
     */
    private DerNode root;

    /**
     * Constructor of DerBuilder class
     */
    DerBuilder()
    {
    }

    /**
     * Method writes integer value into certificate file.
     * 
     * @param value integer value to add
     * @param parent DerNode representing the parent node
     * @return new node with the added information
     */
    DerNode addInteger( int value, DerNode parent )
    {
        DerNode node = new DerNode( 0, false, 0x02, parent );
        setRoot( node );
        // Starts at the top byte and drops bytes that only repeat the sign, keeping the shortest
        // two's-complement form.
        int b = (value >>> 24) & 255;
        int i = 24 - 8;
        while ( i >= 0 && ((value >= 0 && b == 0) || (value < 0 && b == 0377)) )
        {
            b = (value >>> i) & 255;
            // Stops when dropping this byte would flip the sign bit; 128 needs 00 80 and -129
            // needs FF 7F.
            if ( (value >= 0 && (b & 0x80) != 0) || (value < 0 && (b & 0x80) == 0) )
            {
                break;
            }
            i -= 8;
        }
        // i now points at the most significant byte to keep; the content is i / 8 + 1 bytes long.
        i += 8;
        MemoryStream output = node.encode();
        writeLength( i / 8 + 1, output );
        while ( i >= 0 )
        {
            output.write( (value >> i) & 255 ); // most significant byte first
            i -= 8;
        }
        return node;
    }

    /**
     * Method writes BigInteger into certificate file.
     * 
     * @param value integer value to add
     * @param parent DerNode representing the parent node
     * @return new node with the added information
     */
    DerNode addBigInteger( BigInteger value, DerNode parent )
    {
        DerNode node = new DerNode( 0, false, 0x02, parent );
        setRoot( node );
        // toByteArray already gives minimal two's-complement bytes, so they are written as they
        // are.
        byte[] bi = value.toByteArray();
        MemoryStream output = node.encode();
        writeLength( bi.length, output );
        output.write( bi );
        return node;
    }

    /**
     * Method writes OctetString into certificate file.
     * 
     * @param value value to add
     * @param parent DerNode representing the parent node
     * @return new node with the added information
     */
    DerNode addOctetString( byte[] value, DerNode parent )
    {
        DerNode node = new DerNode( 0, false, 0x04, parent );
        setRoot( node );
        MemoryStream output = node.encode();
        writeLength( value.length, output );
        for ( int i = 0; i < value.length; i++ )
        {
            output.write( value[i] );
        }
        return node;
    }

    /**
     * Method writes ObjectIdentifier into certificate file.
     * 
     * @param oid string value to add(e.g. 1.2.840.113549.1.7.1=DATA or 2.5.29.15=KEY_USAGE)
     * @param parent DerNode representing the parent node
     * @return new node with the added information
     */
    DerNode addObjectIdentifier( String oid, DerNode parent )
    {
        DerNode node = new DerNode( 0, false, 0x06, parent );
        setRoot( node );
        MemoryStream out2 = new MemoryStream();
        Oid.writeOid( oid, out2 );
        MemoryStream output = node.encode();
        writeLength( out2.size(), output );
        out2.writeTo( output );
        return node;
    }

    /**
     * Method writes a NULL element into certificate file.
     * 
     * @param parent DerNode representing the parent node
     * @return new created DerNode
     */
    DerNode addNull( DerNode parent )
    {
        DerNode node = new DerNode( 0, false, 0x05, parent );
        setRoot( node );
        MemoryStream output = node.encode();
        // The NULL element has length zero and no content.
        output.write( 0 );
        return node;
    }

    DerNode addSequence( DerNode parent )
    {
        DerNode node = new DerNode( 0, true, 0x10, parent );
        setRoot( node );
        return node;
    }

    DerNode addSet( DerNode parent )
    {
        DerNode node = new DerNode( 0, true, 0x11, parent );
        setRoot( node );
        return node;
    }

    /**
     * Short form up to 127; longer lengths use 0x80 plus the count of following bytes, e.g. 300
     * becomes 0x82 0x01 0x2C.
     */
    static void writeLength( int length, MemoryStream output )
    {
        if ( length <= 127 )
        {
            output.write( length );
        }
        else
        {
            // A placeholder byte is written first and replaced once the number of length bytes is
            // known.
            int pos = output.size();
            output.write( 0 );
            boolean writing = false;
            for ( int i = 24; i >= 0; i -= 8 )
            {
                // extract 8 bits
                int value = (length >>> i) & 255;
                if ( writing || value != 0 )
                {
                    writing = true;
                    output.write( value );
                }
            }
            int bc = output.size();
            output.replaceByte( 128 | bc - pos - 1, pos );
        }
    }

    /**
     * This method creates a new constructed tagged node in the DerBuilder
     * 
     * @param x the tag class
     * @param y the tag number
     * @param parent DerNode representing the parent node
     * @return new created DerNode
     */
    DerNode addTagged( int x, int y, DerNode parent )
    {
        DerNode node = new DerNode( x, true, y, parent );
        setRoot( node );
        return node;
    }

    /**
     * This method returns a MemoryStream with data
     * 
     * @return MemoryStream with data
     */
    MemoryStream toBytes()
    {
        if ( root != null )
        {
            return root.encode();
        }
        return null;
    }

    /**
     * Only the first node created is kept, so the outermost node must be created before any other.
     */
    private void setRoot( DerNode node )
    {
        if ( root == null )
        {
            root = node;
        }

    }

}

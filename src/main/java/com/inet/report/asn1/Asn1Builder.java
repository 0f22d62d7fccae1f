package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.math.BigInteger;

/**
 * The builder to create an encoded ASN.1 list.
 */
public class Asn1Builder {

    private Asn1Element rootElement;

    Asn1Builder() {}

    /**
     * Create an integer element with at most 4 bytes, leading sign bytes are skipped.
     * 
     * @param value The value to encode
     * @param parent The parent element
     * @return The created ASN.1 element
     */
    Asn1Element encodeInt( int value, Asn1Element parent ) {
        final Asn1Element element = new Asn1Element( Asn1Element.UNIVERSAL_ID, false, Asn1Element.TYPE_NUMBER_OF_INTEGER, parent );
        // The first element created by this builder becomes the root, so the outermost element
        // must be created first.
        setRootIfAbsent( element );

        // Drops leading bytes that only repeat the sign: a top byte of 0x00 or 0xFF is dropped
        // only while the next byte's high bit matches the sign. Examples: 127 -> 7F, 128 -> 00 80,
        // -1 -> FF, 0 -> 00.
        int n = 3; // index of the highest byte
        int x = (value >>> (n * 8)) & 0xFF;
        while( true ) {
            n--;
            if( n < 0 || (value < 0 && x != 0xFF) || (value >= 0 && x != 0) ) {
                break;
            }
            int i = (value >>> (n * 8)) & 0xFF;
            if( (value < 0 && (i & 0x80) == 0) || (value >= 0 && (i & 0x80) != 0) ) {
                break;
            }
            x = i;
        }
        n++;

        // For a primitive element this first call writes the tag byte, so the length and value
        // follow it in the same buffer.
        MemoryStream out = element.getEncoded();
        writeLength( n + 1, out );

        for( int i = n; i >= 0; i-- ) {
            int b = (value >> (i * 8)) & 0xFF;
            out.write( b );
        }
        return element;
    }

    /**
     * Create an integer element with an unspecified number of bytes.
     * 
     * @param value The value to encode
     * @param parent The parent element
     * @return The created ASN.1 element
     */
    Asn1Element encodeInteger( BigInteger value, Asn1Element parent ) {
        final Asn1Element element = new Asn1Element( Asn1Element.UNIVERSAL_ID, false, Asn1Element.TYPE_NUMBER_OF_INTEGER, parent );
        setRootIfAbsent( element );

        // BigInteger.toByteArray already gives minimal two's complement big-endian bytes, at least
        // one. A null value throws NullPointerException here.
        final byte[] bytes = value.toByteArray();

        MemoryStream out = element.getEncoded();
        writeLength( bytes.length, out );

        out.write( bytes );

        return element;
    }

    /**
     * Create an element with an byte array.
     * 
     * @param bytes The octets to encode
     * @param parent The parent element
     * @return The created ASN.1 element
     */
    Asn1Element encodeOctets( byte[] bytes, Asn1Element parent ) {
        final Asn1Element element = new Asn1Element( Asn1Element.UNIVERSAL_ID, false, Asn1Element.TYPE_NUMBER_OF_OCTET_STRING, parent );
        setRootIfAbsent( element );
        MemoryStream out = element.getEncoded();
        writeLength( bytes.length, out );
        for( int i = 0; i < bytes.length; i++ ) {
            out.write( bytes[i] );
        }
        return element;
    }

    /**
     * Encode an Object identifier. This is a special dot-separated type.
     * 
     * @param oid The dot-separated OID
     * @param parent The parent element
     * @return The created ASN.1 element.
     */
    Asn1Element encodeObjectIdentifier( String oid, Asn1Element parent ) {
        final Asn1Element element = new Asn1Element( Asn1Element.UNIVERSAL_ID, false, Asn1Element.TYPE_NUMBER_OF_OBJECT_IDENTIFIER, parent );
        setRootIfAbsent( element );
        MemoryStream value = new MemoryStream();
        Asn1Oid.encodeOid( oid, value );
        MemoryStream out = element.getEncoded();
        writeLength( value.size(), out );
        value.writeTo( out );
        return element;
    }

    /**
     * Create an NULL element. No other params are allowed for this element.
     * 
     * @param parent The parent element
     * @return The created ASN.1 element.
     */
    Asn1Element encodeNull( Asn1Element parent ) {
        final Asn1Element element = new Asn1Element( Asn1Element.UNIVERSAL_ID, false, Asn1Element.TYPE_NUMBER_OF_NULL, parent );
        setRootIfAbsent( element );
        // NULL has no value, so only length 0 follows the tag.
        element.getEncoded().write( 0 );
        return element;
    }

    /**
     * Create an sequence element. this can store additional elements as children.
     * 
     * @param parent The parent element
     * @return The created ASN.1 element.
     */
    Asn1Element encodeSequence( Asn1Element parent ) {
        final Asn1Element element = new Asn1Element( Asn1Element.UNIVERSAL_ID, true, Asn1Element.TYPE_NUMBER_OF_SEQUENCE, parent );
        setRootIfAbsent( element );
        return element;
    }

    /**
     * Create an set element. this can store additional elements as children.
     * 
     * @param parent The parent element
     * @return The created ASN.1 element.
     */
    Asn1Element encodeSet( Asn1Element parent ) {
        final Asn1Element element = new Asn1Element( Asn1Element.UNIVERSAL_ID, true, Asn1Element.TYPE_NUMBER_OF_SET, parent );
        setRootIfAbsent( element );
        return element;
    }

    /**
     * Write a length in short form, or in long form for lengths above 127.
     * 
     * @param length The length to write
     * @param out The output
     */
    static void writeLength( int length, MemoryStream out ) {
        // Lengths up to 127 take one byte. Longer ones write a placeholder byte, then the length
        // big-endian without leading zero bytes, then replace the placeholder with 0x80 plus their
        // count; e.g. 300 becomes 0x82 0x01 0x2C.
        if( length <= 127 ) {
            out.write( length );
        } else {
            int pos = out.size();
            out.write( 0 ); // dummy value
            int i = 4;
            boolean zeroReached = false;
            while( i > 0 ) {
                i--;
                int l = (length >>> (i * 8)) & 0xFF;
                if( l != 0 || zeroReached ) {
                    zeroReached = true;
                    out.write( l );
                }
            }
            int len = out.size() - pos - 1;
            out.replaceByte( 0x80 | len, pos );
        }
    }

    /**
     * Create an element like an sequence, but with an special tag.
     * 
     * @param tagClass The tag class
     * @param tagNumber The tag
     * @param parent The parent element
     * @return The created ASN.1 element.
     */
    Asn1Element encodeTagged( int tagClass, int tagNumber, Asn1Element parent ) {
        // The tag class is merged into the tag byte only in getEncoded; class 2 with tag 0 becomes
        // [0], written as 0xA0.
        final Asn1Element element = new Asn1Element( tagClass, true, tagNumber, parent );
        setRootIfAbsent( element );
        return element;
    }

    /**
     * @return the encoded root element, null if there is none.
     */
    MemoryStream getEncodedRoot() {
        // Encodes the whole tree under the root. Elements created after the root with a null
        // parent are not part of it.
        if( rootElement != null ) {
            return rootElement.getEncoded();
        }
        return null;
    }

    private void setRootIfAbsent( Asn1Element element ) {
        if( rootElement == null ) {
            rootElement = element;
        }
    }
}

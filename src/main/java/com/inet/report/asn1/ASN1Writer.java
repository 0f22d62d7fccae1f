package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.math.BigInteger;

/**
 * This Class is a stream based writer that offers functions to puts several Java Objects into a asn1 stream.
 */
public class ASN1Writer {

    /**
     * The first tag created by any write method becomes the root. getStream serializes only that
     * tree, so a tag created without a parent after it is not part of the output.
     */
    private ASN1Tag root;

    /**
     * Creates a new Writer.
     */
    ASN1Writer() {
        // empty
    }

    /**
     * Writes an integer in the form integer ::= 0x02 length value Key points: - 1st bit is the sign bit. So if the 1st
     * Bit of the first written byte does not match the sign, one more leading byte is added. Otherwise the value could
     * be interpreted with the wrong sign. - At least one byte is written - To save memory leading bytes that only
     * repeat the sign are skiped
     * 
     * @param i the value
     * @return the new ASN1Tag that represents the value
     */
    ASN1Tag writeInteger( int i, ASN1Tag parent ) {
        ASN1Tag valueTag = new ASN1Tag( ASN1Tag.UNIVERSAL_ID, false, ASN1Tag.TYPE_NUMBER_OF_INTEGER, parent );
        setRootIfNeccesary( valueTag );
        // we skip leading bytes that only repeat the sign
        // this is ok for the rfc, but we must check the sign bit of the next byte
        int offset = 24;
        // Starts from the top byte and drops leading bytes that only repeat the sign. A byte is
        // dropped only if the next byte's top bit still carries the same sign.
        int tmp = ( i >>> offset ) & 0xFF;
        while( true ) {
            offset -= 8;
            if( offset < 0 ) {
                break;
            }
            if( i >= 0 && tmp != 0x00 ) {
                break;
            }
            if( i < 0 && tmp != 0xFF ) {
                break;
            }
            int next = ( i >>> offset ) & 0xFF;
            // For 128 (00 00 00 80) the scan stops before 0x80, because its set top bit would read
            // as negative. The output is 02 02 00 80.
            if( i >= 0 && ( next & 0x80 ) != 0x00 ) {
                break;
            }
            if( i < 0 && ( next & 0x80 ) == 0x00 ) {
                break;
            }
            tmp = next;
        }
        // offset now points at the first byte to keep. For -1 it ends at 0, so a single byte 0xFF
        // is written. For 0 the output is the single byte 0x00.
        offset += 8;

        MemoryStream bs = valueTag.getContentStream();
        // The content length is the number of kept bytes, from 1 to 4.
        writeLengthValue( offset / 8 + 1, bs );
        while( true ) {
            if( offset < 0 ) {
                break;
            }
            // This uses a signed shift; only the low 8 bits are written, so the fill bits do not
            // matter.
            tmp = ( i >> offset ) & 0xFF;
            bs.write( tmp );
            offset -= 8;
        }
        return valueTag;
    }

    /**
     * Writes a BigInteger to the stream. Except for detecting the proper size the big integer has the same behavior
     * like an normal Integer
     * 
     * @param i the BigInteger
     * @return the new ASN1Tag that represents the value
     */
    ASN1Tag writeBigInteger( BigInteger i, ASN1Tag parent ) {
        ASN1Tag valueTag = new ASN1Tag( ASN1Tag.UNIVERSAL_ID, false, ASN1Tag.TYPE_NUMBER_OF_INTEGER, parent );
        setRootIfNeccesary( valueTag );
        // toByteArray already gives the minimal two's-complement form with a sign byte where
        // needed. A null value throws.
        byte[] bs = i.toByteArray();
        MemoryStream os = valueTag.getContentStream();
        writeLengthValue( bs.length, os );
        os.write( bs );
        return valueTag;
    }

    /**
     * Writes an OctetString in form ::= OCTETSTRING = 0x04 length value.
     * 
     * @param value the byte array value
     * @return the new ASN1Tag that represents the value
     */
    ASN1Tag writeOctetString( byte[] value, ASN1Tag parent ) {
        ASN1Tag valueTag = new ASN1Tag( ASN1Tag.UNIVERSAL_ID, false, ASN1Tag.TYPE_NUMBER_OF_OCTET_STRING, parent );
        setRootIfNeccesary( valueTag );

        MemoryStream os = valueTag.getContentStream();
        // A null array throws. An empty array gives the bytes 04 00.
        writeLengthValue( value.length, os );
        for( int i = 0; i < value.length; i++ ) {
            os.write( value[i] );
        }
        return valueTag;
    }

    /**
     * Writes an ObjectIdentifier in form ::= 0x06 + length + octetString
     * 
     * @param objectIdentifier The String representation of the ObjectIdentifier to write
     * @return the new ASN1Tag that represents the value
     */
    ASN1Tag writeObjectIdentifier( String objectIdentifier, ASN1Tag parent ) {
        ASN1Tag valueTag = new ASN1Tag( ASN1Tag.UNIVERSAL_ID, false, ASN1Tag.TYPE_NUMBER_OF_OBJECT_IDENTIFIER, parent );
        setRootIfNeccesary( valueTag );
        // The OID is encoded into a scratch stream first, because its byte length must be written
        // before its content.
        MemoryStream os = new MemoryStream();
        ASN1ObjectIdentifier.writeOid( objectIdentifier, os );
        MemoryStream contentStream = valueTag.getContentStream();
        writeLengthValue( os.size(), contentStream );
        os.writeTo( contentStream );
        return valueTag;
    }

    /**
     * Writes a Null Object to the stream.
     * 
     * @return the new ASN1Tag that represents the value
     */
    ASN1Tag writeNull( ASN1Tag parent ) {
        ASN1Tag valueTag = new ASN1Tag( ASN1Tag.UNIVERSAL_ID, false, ASN1Tag.TYPE_NUMBER_OF_NULL, parent );
        setRootIfNeccesary( valueTag );
        MemoryStream os = valueTag.getContentStream();
        // The single byte written is the zero length, so NULL encodes as 05 00.
        os.write( 0 ); // no content
        return valueTag;
    }

    /**
     * Creates a new Sequence Object and add it into this object.
     * 
     * @return the new sequence tag
     */
    ASN1Tag writeSequence( ASN1Tag parent ) {
        ASN1Tag t = new ASN1Tag( ASN1Tag.UNIVERSAL_ID, true, ASN1Tag.TYPE_NUMBER_OF_SEQUENCE, parent );
        setRootIfNeccesary( t );
        return t;
    }

    /**
     * Creates a new Set Object and add it into this object.
     * 
     * @return the new set tag
     */
    ASN1Tag writeSet( ASN1Tag parent ) {
        ASN1Tag t = new ASN1Tag( ASN1Tag.UNIVERSAL_ID, true, ASN1Tag.TYPE_NUMBER_OF_SET, parent );
        setRootIfNeccesary( t );
        return t;
    }

    /**
     * A length of the value is written to the stream. A length is written in form length ::= short | long. short form
     * ::= 0xmm (mm<128). long form ::= (0x80 | count of length bytes) + length bytes without leading zeros.
     * 
     * @param length the length of the value
     * @param os the stream to write to
     */
    static void writeLengthValue( int length, MemoryStream os ) {
        // Up to 127 the length is one byte. Longer lengths use the long form: 300 becomes 0x82
        // 0x01 0x2C.
        if( length <= 0x7f ) {
            os.write( length );
        } else {
            int pos = os.size();
            // This is a placeholder for the count byte. It is patched once the number of length
            // bytes is known.
            os.write( 0 );
            int shift = 24;
            boolean startWritten = false;
            while( true ) {
                int tmp = ( length >>> shift ) & 0xFF;
                if( tmp != 0 || startWritten ) {
                    startWritten = true;
                    os.write( tmp );
                }
                shift -= 8;
                if( shift < 0 ) {
                    break;
                }
            }
            // Counts the bytes written after the placeholder and stores 0x80 | count in its place.
            os.replaceByte( 0x80 | ( os.size() - pos - 1 ), pos );
        }
    }

    /**
     * Writes an explicit tag.
     * 
     * @param classId the classid of the explicit tag
     * @param typenumber the typenumber of the tag
     * @return the new ASN1Tag that represents the value
     */
    ASN1Tag writeExplicitTag( int classId, int typenumber, ASN1Tag parent ) {
        // The tag is composite, so its children are wrapped in the given class and number. This is
        // how the [0] wrappers in PKCS7 are built.
        ASN1Tag t = new ASN1Tag( classId, true, typenumber, parent );
        setRootIfNeccesary( t );
        return t;
    }

    /**
     * Get the stream of this Writer.
     * 
     * @return the stream of this Writer
     */
    MemoryStream getStream() {
        // Returns null if nothing has been written yet. Calling this serializes the whole tree
        // once, freezing it.
        if( root != null ) {
            return root.getContentStream();
        }
        return null;
    }

    /**
     * Sets the root on the first entry.
     * 
     * @param t the entry to set
     */
    private void setRootIfNeccesary( ASN1Tag t ) {
        if( root == null ) {
            root = t;
        }
    }

}

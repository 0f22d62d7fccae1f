/*
 * Models one node of a DER tree that is assembled by attaching children to parents and serialized
 * bottom-up. A constructed node collects its children when they are created. A primitive node
 * keeps tag, length and value in one stream, which the builder fills after getEncoded has written
 * the tag byte. fromBytes splices in bytes that are already a complete encoding.
 */
package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.util.Vector;

public class Asn1Element {

    static final int TYPE_NUMBER_OF_EMPTY = 0;

    static final int TYPE_NUMBER_OF_BOOLEAN = 1;

    static final int TYPE_NUMBER_OF_INTEGER = 2;

    static final int TYPE_NUMBER_OF_BIT_STRING = 3;

    static final int TYPE_NUMBER_OF_OCTET_STRING = 4;

    static final int TYPE_NUMBER_OF_NULL = 5;

    static final int TYPE_NUMBER_OF_OBJECT_IDENTIFIER = 6;

    static final int TYPE_NUMBER_OF_REAL = 9;

    static final int TYPE_NUMBER_OF_ENUMERATED = 10;

    static final int TYPE_NUMBER_OF_UTF8STRING = 12;

    static final int TYPE_NUMBER_OF_SEQUENCE = 16;

    static final int TYPE_NUMBER_OF_SET = 17;

    static final int TYPE_NUMBER_OF_NUMERICAL_STRING = 18;

    static final int TYPE_NUMBER_OF_PRINTABLE_STRING = 19;

    static final int TYPE_NUMBER_OF_IA5_STRING = 22;

    static final int TYPE_NUMBER_OF_UTC_TIME = 23;

    static final int TYPE_NUMBER_OF_VISIBLE_STRING = 26;

    /**
     * Indexed by the tag class values below, 0 to 3.
     */
    static final String[] TAG_CLASS_NAMES = new String[] { "UNIVERSAL", "APPLICATION", "CONTENT", "PRIVATE" };

    static final int UNIVERSAL_ID = 0x00;

    static final int APPLICATION_ID = 0x01;

    static final int CONTENT_ID = 0x02;

    static final int PRIVATE_ID = 0x03;

    private static String[] TYPE_NAMES = new String[100];

    static {
        TYPE_NAMES[TYPE_NUMBER_OF_BOOLEAN] = "BOOLEAN";
        TYPE_NAMES[TYPE_NUMBER_OF_INTEGER] = "INTEGER";
        TYPE_NAMES[TYPE_NUMBER_OF_BIT_STRING] = "BIT STRING";
        TYPE_NAMES[TYPE_NUMBER_OF_OCTET_STRING] = "OCTET STRING";
        TYPE_NAMES[TYPE_NUMBER_OF_NULL] = "NULL";
        TYPE_NAMES[TYPE_NUMBER_OF_OBJECT_IDENTIFIER] = "OBJECT IDENTIFIER";
        TYPE_NAMES[TYPE_NUMBER_OF_REAL] = "REAL";
        TYPE_NAMES[TYPE_NUMBER_OF_ENUMERATED] = "ENUMERATED";
        TYPE_NAMES[TYPE_NUMBER_OF_UTF8STRING] = "UTF8STRING";
        TYPE_NAMES[TYPE_NUMBER_OF_SEQUENCE] = "SEQUENCE";
        TYPE_NAMES[TYPE_NUMBER_OF_SET] = "SET";
        TYPE_NAMES[TYPE_NUMBER_OF_NUMERICAL_STRING] = "NUMERICAL STRING";
        TYPE_NAMES[TYPE_NUMBER_OF_PRINTABLE_STRING] = "PRINTABLE STRING";
        TYPE_NAMES[TYPE_NUMBER_OF_IA5_STRING] = "IA5 STRING";
        TYPE_NAMES[TYPE_NUMBER_OF_VISIBLE_STRING] = "VISIBLE STRING";
        TYPE_NAMES[TYPE_NUMBER_OF_UTC_TIME] = "UTC TIME";
    }

    static final int[] FIELD_LENGTHS = new int[] { 11, 17, 17, 13, 19, 19 };

    private int tagClass;

    private boolean constructed;

    private int tagNumber;

    private MemoryStream content;

    private Vector<Asn1Element> children;

    private boolean encoded;

    Asn1Element( int tagClass, boolean constructed, int tagNumber ) {
        this.tagClass = tagClass;
        this.constructed = constructed;
        this.tagNumber = tagNumber;
    }

    /**
     * The parent must be constructed and not yet encoded, because addChild appends to its child
     * list, which is null for primitives and after encoding.
     */
    Asn1Element( int tagClass, boolean constructed, int tagNumber, Asn1Element parent ) {
        this( tagClass, constructed, tagNumber );
        this.content = new MemoryStream();
        if( constructed ) {
            children = new Vector<>();
        }
        if( parent != null ) {
            parent.addChild( this );
        }
    }

    /**
     * Special constructor used by fromBytes(...) which create an element with the given byte array
     * 
     * @param parent The parent element, may be null
     */
    Asn1Element( Asn1Element parent ) {
        // Tag fields stay zero and content stays null here; fromBytes sets content and marks the
        // element encoded, so these tag fields are never written.
        if( parent != null ) {
            parent.addChild( this );
        }
    }

    /**
     * The encoded flag means tag bytes are written, and the tag class is folded into tagNumber,
     * only once; later calls return the same stream.
     */
    MemoryStream getEncoded() {
        if( !encoded ) {
            if( constructed ) {
                MemoryStream out = null;
                for( int i = 0; i < children.size(); i++ ) {
                    MemoryStream next = children.elementAt( i ).getEncoded();
                    // The first child's stream becomes the accumulator and each later child is
                    // appended to it, so afterwards that child's stream holds all children's
                    // bytes.
                    if( i == 0 ) {
                        out = next;
                    } else {
                        next.writeTo( out );
                    }
                }
                // Tag class goes into the top two bits of the identifier and 0x20 marks it
                // constructed; class 2 with tag 0 gives 0x80 | 0x20 = 0xA0.
                if( tagClass != UNIVERSAL_ID ) {
                    tagNumber += tagClass << 6;
                }
                content.write( tagNumber | 0x20 );
                int size = out == null ? 0 : out.size();
                Asn1Builder.writeLength( size, content );
                if( size != 0 ) {
                    out.writeTo( content );
                }
                // With the list dropped, any later addChild on this node throws
                // NullPointerException.
                children = null;
            } else {
                // Primitive: only the identifier is written here, so the builder calls getEncoded
                // first and then writes length and value into the returned stream.
                content.write( tagNumber );
            }
            encoded = true;
        }
        return content;
    }

    private void addChild( Asn1Element child ) {
        children.addElement( child );
    }

    /**
     * The bytes must already be a full tag-length-value encoding; they are copied into a new
     * stream marked encoded, so the parent embeds them unchanged.
     */
    static Asn1Element fromBytes( Asn1Element parent, byte[] bytes ) {
        Asn1Element newElement = new Asn1Element( parent );

        final MemoryStream bw = new MemoryStream( bytes.length );
        bw.write( bytes );

        newElement.content = bw;

        newElement.encoded = true; // always encoded

        return newElement;
    }
}

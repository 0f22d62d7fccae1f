package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.util.Vector;

/**
 * Superclass for all ASN1 Tags
 */
public class ASN1Tag {

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------- static --------------------------------------------------
    // ///////////////////////////////////////////////////////////////////////////////////////

    /** buildin type, empty value */
    static final int TYPE_NUMBER_OF_EMPTY = 0;

    /** buildin type, boolean value */
    static final int TYPE_NUMBER_OF_BOOLEAN = 1;

    /** buildin type, integer value */
    static final int TYPE_NUMBER_OF_INTEGER = 2;

    /** buildin type, bit field, including unused bits value */
    static final int TYPE_NUMBER_OF_BIT_STRING = 3;

    /** buildin type, byte array value */
    static final int TYPE_NUMBER_OF_OCTET_STRING = 4;

    /** buildin type, null value */
    static final int TYPE_NUMBER_OF_NULL = 5;

    /** buildin type, oid string value */
    static final int TYPE_NUMBER_OF_OBJECT_IDENTIFIER = 6;

    /** buildin type, float value */
    static final int TYPE_NUMBER_OF_REAL = 9;

    /** buildin type, integer value */
    static final int TYPE_NUMBER_OF_ENUMERATED = 10;

    /** buildin type, utf8 encoded string */
    static final int TYPE_NUMBER_OF_UTF8STRING = 12;

    /** buildin type, sequence of child values */
    static final int TYPE_NUMBER_OF_SEQUENCE = 16;

    /** buildin type, set of child values */
    static final int TYPE_NUMBER_OF_SET = 17;

    /** buildin type, string representing numbers */
    static final int TYPE_NUMBER_OF_NUMERICAL_STRING = 18;

    /** buildin type, printable String(A-Z and 0-9) */
    static final int TYPE_NUMBER_OF_PRINTABLE_STRING = 19;

    /** buildin type, ASCII string value */
    static final int TYPE_NUMBER_OF_IA5_STRING = 22; // 0x16

    /** buildin type, UTC time string */
    static final int TYPE_NUMBER_OF_UTC_TIME = 23;

    /**
     * buildin type, visible String(0x20-0x7E printable ASCII)
     */
    static final int TYPE_NUMBER_OF_VISIBLE_STRING = 26;

    /** names of the tag classes */
    static final String[] TAG_CLASS = {
        "UNIVERSAL",
        "APPLICATION",
        "CONTENT",
        "PRIVATE" };

    /**
     * Universal tag class
     */
    static final int UNIVERSAL_ID = 0;

    /**
     * Application tag class
     */
    static final int APPLICATION_ID = 1;

    /**
     * Content specific tag class
     */
    static final int CONTENT_ID = 2;

    /**
     * Private tag class
     */
    static final int PRIVATE_ID = 3;

    /** buildin types descriptions */
    private static String[] typeNumbersDescription;

    static {
        // Indexed by universal tag number. Slots without a name, including 0, stay null, and a tag
        // number of 100 or more is outside the array.
        typeNumbersDescription = new String[100];
        typeNumbersDescription[TYPE_NUMBER_OF_BOOLEAN] = "BOOLEAN";
        typeNumbersDescription[TYPE_NUMBER_OF_INTEGER] = "INTEGER";
        typeNumbersDescription[TYPE_NUMBER_OF_BIT_STRING] = "BIT STRING";
        typeNumbersDescription[TYPE_NUMBER_OF_OCTET_STRING] = "OCTET STRING";
        typeNumbersDescription[TYPE_NUMBER_OF_NULL] = "NULL";
        typeNumbersDescription[TYPE_NUMBER_OF_OBJECT_IDENTIFIER] = "OBJECT IDENTIFIER";
        typeNumbersDescription[TYPE_NUMBER_OF_REAL] = "REAL";
        typeNumbersDescription[TYPE_NUMBER_OF_ENUMERATED] = "ENUMERATED";
        typeNumbersDescription[TYPE_NUMBER_OF_UTF8STRING] = "UTF8STRING";
        typeNumbersDescription[TYPE_NUMBER_OF_SEQUENCE] = "SEQUENCE";
        typeNumbersDescription[TYPE_NUMBER_OF_SET] = "SET";
        typeNumbersDescription[TYPE_NUMBER_OF_NUMERICAL_STRING] = "NUMERICAL STRING";
        typeNumbersDescription[TYPE_NUMBER_OF_PRINTABLE_STRING] = "PRINTABLE STRING";
        typeNumbersDescription[TYPE_NUMBER_OF_IA5_STRING] = "IA5 STRING";
        typeNumbersDescription[TYPE_NUMBER_OF_VISIBLE_STRING] = "VISIBLE STRING";
        typeNumbersDescription[TYPE_NUMBER_OF_UTC_TIME] = "UTC TIME";

    }

    /**
     * Defines different formats of the UTC time representaions in the ASN1 DER encoding
     */
    static final int[] LENGTH_OF_UTC_TIME_FORMATS = {
        11,
        17,
        17,
        13,
        19,
        19 };

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------- members -------------------------------------------------
    // ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * tag-class (UNIVERSAL,APPLICATION,CONTENT,PRIVATE)
     */
    private int tagClass;

    /** true, if the Object is an composition of other tags */
    private boolean composite;

    /** the tag number */
    private int tagNumber;

    /** the Memory to write the data of this tag */
    private MemoryStream contentStream;

    /** the childs for write this tag */
    private Vector<ASN1Tag> childs;

    /** true, if the data are prepared. No further changes the content */
    private boolean prepared;

    /**
     * Creates a new TLV(Type Length Value) Object.
     * 
     * @param tagClass the tag-class, (UNIVERSAL, APPLICATION,PRIVATE, CONTEXT_SPECIFIC)
     * @param composite true, if the Object is an composition of other tags
     * @param type the Type of this Objet
     */
    ASN1Tag( int tagClass, boolean composite, int type ) {
        // This constructor allocates no content stream or child list. Only the four-argument
        // constructor and setCompositePrepared supply them.
        this.tagClass = tagClass;
        this.composite = composite;
        this.tagNumber = type;
    }



    /**
     * Creates a new TLV(Type Length Value) Object.
     * 
     * @param tagClass the tag-class, (UNIVERSAL, APPLICATION,PRIVATE, CONTEXT_SPECIFIC)
     * @param composite true, if the Object is an composition of other tags
     * @param type the Type of this Objet
     * @param parent the parent Tag (optional)
     */
    ASN1Tag( int tagClass, boolean composite, int type, ASN1Tag parent ) {
        this( tagClass, composite, type );
        // The stream first holds the header and content written for a primitive tag. A composite
        // tag fills it only when its children are serialized.
        this.contentStream = new MemoryStream();
        // Only composite tags get a child list. Passing a primitive tag as a parent makes addChild
        // fail because childs is null.
        if( composite ) {
            this.childs = new Vector<ASN1Tag>();
        }
        // A child is registered at creation time, so the encoded order of children is the order in
        // which they were created.
        if( parent != null ) {
            parent.addChild( this );
        }
    }

    /**
     * For internal or derived objects
     * 
     * @param parent the parent tag
     */
    ASN1Tag( ASN1Tag parent ) {
        // Tags built this way have no stream until one is assigned, as setCompositePrepared does
        // right after construction.
        if( parent != null ) {
            parent.addChild( this );
        }
    }




    /**
     * Returns the content as a MemoryStream.
     * 
     * @return the content
     */
    MemoryStream getContentStream() {
        // Serialization runs once; later calls return the same stream. Children must all be
        // attached before the first call, because afterwards the child list is dropped.
        if( !prepared ) {
            if( composite ) {
                MemoryStream valueBlock = null;
                for( int i = 0; i < childs.size(); i++ ) {
                    ASN1Tag currentPart = childs.elementAt( i );
                    MemoryStream newValueBlock = currentPart.getContentStream();
                    if( i == 0 ) {
                        // The first child's own stream is reused as the buffer, and later children
                        // are appended to it. After this, that child's stream holds the whole
                        // value block, so it must not be read again on its own.
                        valueBlock = newValueBlock;
                    } else {
                        newValueBlock.writeTo( valueBlock );
                    }
                }

                // Puts the class into bits 7-6 of the identifier byte, for example context class 2
                // with number 0 gives 0x80, then 0xA0 with the constructed bit. The change to
                // tagNumber happens only once because prepared blocks a second run. Only
                // single-byte tag numbers below 31 fit this layout.
                if( tagClass != UNIVERSAL_ID ) {
                    tagNumber = tagNumber + ( tagClass << 6 );
                }
                this.contentStream.write( tagNumber | 0x20 ); // set the constructed bit 0x20
                // A composite tag with no children is encoded as its tag followed by length 0.
                int valueBlockSize = valueBlock == null ? 0 : valueBlock.size();
                ASN1Writer.writeLengthValue( valueBlockSize, this.contentStream );
                if( valueBlockSize != 0 ) {
                    valueBlock.writeTo( this.contentStream ); // content
                }
                // Dropping the child list means no child can be added after serialization.
                childs = null; // clean up ... content is transfered into valueBlock now
            } else {
                // A primitive tag writes only its identifier here. The writer methods append the
                // length and the value to this same stream afterwards.
                this.contentStream.write( tagNumber );
            }
            prepared = true;
        }
        return contentStream;
    }

    /**
     * Attaches a child for this tag.
     * 
     * @param e the element add to childs collection
     */
    private void addChild( ASN1Tag e ) {
        childs.addElement( e );
    }

    /**
     * Creates a new ASN1Tag that has the given byte[] as content. The given byte[] must be a full ASN1
     * structure.
     * 
     * @param parent the parent
     * @param data the raw asn1 data
     * @return the new Tag
     */
    static ASN1Tag setCompositePrepared( ASN1Tag parent, byte[] data ) {
        // The bytes are copied into a fresh stream and marked prepared, so they are emitted
        // verbatim as an already complete TLV. The data must therefore be valid DER on its own.
        ASN1Tag composite = new ASN1Tag( parent );
        MemoryStream toAttach = new MemoryStream( data.length );
        toAttach.write( data );
        composite.contentStream = toAttach;
        composite.prepared = true;
        return composite;
    }

}

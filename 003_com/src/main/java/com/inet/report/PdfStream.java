/*
 * Holds one PDF object while a document is written: its reference bytes, its byte buffer, an
 * optional list of children and an optional user data array. The constructor prepares the
 * reference and, for object numbers other than 0, the object start; an object numbered 0 is direct
 * and its bytes are meant to be placed inline. Children are added while content is produced.
 * finish then turns them into either a stream body made of concatenated content blocks or an array
 * of references to child objects, depending on the object type. Outline entries are written
 * separately by writeOutlineItem, which reads its title, target page and top offset from user
 * data.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.BinaryWriter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class PdfStream implements Serializable {

    private static final long serialVersionUID = -3183878315089768116L;

    /**
     * This is the writer that created this object.
     */
    PdfFormatContext writer;

    /**
     * The object number as of PDF spec.
     */
    int objectNumber;

    /**
     * The stream is of some special object type
     */
    int objectType;

    /**
     * The 'indirect object' reference
     */
    byte[] objectHeader;

    /**
     * The parent object
     */
    PdfStream parent;

    /**
     * Additional data needed to finish this object
     */
    Object userData;

    /**
     * Child objects or content blocks of this object
     */
    ObjectList children;

    /**
     * The buffer for this stream
     */
    BinaryWriter buffer;

    /**
     * Index of the stored page data, or -1 if the buffer is used
     */
    int cachedIndex = -1;

    /**
     * Whether the contents were already written
     */
    private boolean flushed = false;

    /**
     * Whether this entry is already closed
     */
    boolean closed = false;

    private boolean locked = false;

    /**
     * Constructor for a single page stream
     * @param writer PdfFormatContext
     * @param objNumber
     * @param type
     * @param parent
     * @param useIndirection
     * @param userDataSize
     */
    PdfStream( PdfFormatContext writer, int objNumber, int type, PdfStream parent, boolean useIndirection,
            int userDataSize ) {
        this.writer = writer;
        this.objectNumber = objNumber;
        objectType = type;
        // Only objects built with useIndirection get a child list up front; addElement and
        // addUnique create one on demand.
        if( useIndirection ) {
            this.children = new ObjectList();
        }

        // make the reference bytes and the object header
        buffer = new BinaryWriter();
        // The buffer is used briefly to build the reference bytes (object number followed by the
        // separator); these are copied to objectHeader before the buffer is cleared for the
        // object's own content.
        buffer.writeInt( this.objectNumber );
        buffer.write( PdfConstants.REF_SEPARATOR );
        objectHeader = buffer.toByteArray();
        buffer.setLength( 0 );
        // Object number 0 marks a direct object, which gets no object start; PDF/A mode uses the
        // start variant with a newline.
        if( this.objectNumber != 0 ) {
            buffer.writeInt( this.objectNumber );
            if( writer.isPdfAMode() ) {
                buffer.write( PdfConstants.OBJ_START_NL );
            } else {
                buffer.write( PdfConstants.OBJ_START );
            }
        }

        this.parent = parent;
        // The user data array exists only when userDataSize is positive; setUserData and
        // getUserData need an index below that size.
        if( userDataSize > 0 ) {
            userData = new Object[userDataSize];
        }
    }

    /**
     * Clears content and children but keeps objectHeader and the flushed and closed flags.
     */
    void reset() {
        if( this.children != null ) {
            this.children.clear();
        }
        if( buffer != null ) {
            buffer.reset();
        }
    }

    /**
     * Type 5 becomes a stream; type 10 becomes a reference array without closing the dictionary,
     * while 23 and 0x90 close it; any other type writes nothing here.
     */
    void finish() {
        switch( objectType ) {
            case 5: {
                writeStream();
                break;
            }
            case 10: {
                writeChildren( false );
                break;
            }
            case 23: {
                writeChildren( true );
                break;
            }
            case 0x90: {
                writeChildren( true );
                break;
            }
        }
    }

    /**
     * Writes the contents of the stream object. Generally this will be a
     * simple data stream. Closes the stream.
     */
    private void writeStream() {
        // The flushed flag makes the body get written once; later calls return at once.
        if( flushed ) {
            return;
        }
        flushed = true;

        // Children here are content blocks, copied in order into one buffer; a null block is
        // skipped and only logged in debug mode.
        if( this.children != null && this.children.size() > 0 ) {
            BinaryWriter data = new BinaryWriter();
            for( int i = 0; i < this.children.size(); i++ ) {
                PdfFormatContext.ContentBlock block = (PdfFormatContext.ContentBlock) this.children.elementAt( i );
                if( block != null ) {
                    block.copyTo( data );
                } else if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "pdf export:: pdf object null: objNum=" + this.objectNumber + "  element id = "
                            + i );
                }
            }
            // When encryption is on, the raw concatenated data goes to encodeStream, which writes
            // it into the buffer.
            if( writer.isEncrypted() ) {
                writer.encodeStream( buffer, data, this.objectNumber, 0, true );
                data = null;
            } else {
                // With compression on, the data is compressed into the writer's shared content
                // buffer and the length written is the compressed size; otherwise the length is
                // the raw size.
                if( writer.isSaveStateEnabled() ) {
                    buffer.write( PdfConstants.FLATE_STREAM_DICT_START );
                    writer.compressAndWrite( data );
                    data = writer.getContentBuffer();
                    buffer.writeInt( data.size() );
                } else {
                    buffer.write( PdfConstants.LENGTH_DICT_START );
                    buffer.writeInt( data.size() );
                }
                buffer.write( PdfConstants.STREAM_START_SPACED );
                data.writeTo( buffer );
                data = null;
                // The shared content buffer is reset after its bytes are copied, so the next
                // stream starts from an empty buffer.
                writer.getContentBuffer().reset();
                buffer.write( PdfConstants.STREAM_END_DUP );
            }
        } else {
            // With no children, a type 5 object gets an empty stream from the writer and any other
            // type gets writePageEnd; both then end the object.
            if( objectType == 5 ) {
                writer.writeEmptyStream( buffer, objectNumber, 0 );
            } else {
                PdfFormatContext.writePageEnd( buffer );
            }
            buffer.write( PdfConstants.ENDOBJ );
        }
        // Dropping the children frees the blocks; the flushed flag keeps them from being written
        // twice.
        this.children = null;
    }

    /*
     * Writes the children as an array of references.
     */
    private void writeChildren( boolean closeDict ) {
        if( flushed ) {
            return;
        }
        flushed = true;
        if( this.children != null && this.children.size() > 0 ) {
            buffer.write( '[' );
            for( int i = 0; i < this.children.size(); i++ ) {
                PdfStream stream = (PdfStream) this.children.elementAt( i );
                buffer.write( stream.objectHeader );
            }
            buffer.write( ']' );
        } else {
            PdfFormatContext.writePageEnd( buffer );
        }
        if( closeDict ) {
            buffer.write( PdfConstants.DICT_END );
        }
        buffer.write( PdfConstants.ENDOBJ );
        this.children = null;
    }

    /**
     * Copies the stored or buffered bytes of this object to the given writer.
     * @return the number of bytes
     */
    int copyTo( BinaryWriter data ) {
        int size;
        byte[] bytes;
        // A cachedIndex other than -1 means the bytes live in the writer's stored page data, so
        // those are copied; otherwise the buffer's backing array is copied, limited to size, the
        // number of bytes written.
        if( cachedIndex != -1 ) {
            bytes = writer.getStoredPageData( cachedIndex );
            size = bytes.length;
        } else {
            bytes = buffer.getBuffer();
            size = buffer.size();
        }
        if( bytes != null ) {
            data.write( bytes, 0, size );
        }
        return size;
    }

    void addElement( Object object ) {
        if( this.children == null ) {
            this.children = new ObjectList();
        }
        this.children.addElement( object );
    }

    /**
     * Adds the object only if indexOf does not already find it in the list, so duplicates are
     * ignored; the first call creates the list.
     */
    void addUnique( Object object ) {
        if( this.children == null ) {
            this.children = new ObjectList();
        } else {
            // do not add an object that is present already
            if( children.indexOf( object ) != -1 ) {
                return;
            }
        }
        this.children.addElement( object );
    }

    /**
     * Only shrinks: a list that is absent or already no longer than size is left as it is.
     */
    void truncateChildren( int size ) {
        if( this.children != null && this.children.size() > size ) {
            this.children.setSize( size );
        }
    }

    /**
     * Returns null when there is no child list; otherwise the index must be within the list.
     */
    Object elementAt( int idx ) {
        if( this.children == null ) {
            return null;
        } else {
            return this.children.elementAt( idx );
        }
    }

    void setUserData( int idx, Object data ) {
        ( (Object[]) userData )[idx] = data;
    }

    /**
     * @return user data stored at idx.
     */
    public Object getUserData( int idx ) {
        return ( (Object[]) userData )[idx];
    }

    void write( byte[] data ) {
        buffer.write( data );
    }

    void writeByte( byte b ) {
        buffer.write( b );
    }

    void writeInt( int i ) {
        buffer.writeInt( i );
    }

    /**
     * Replaces the whole buffer, object start included, with the object number, an empty array and
     * the end of the object.
     */
    void writeFree() {
        buffer.setLength( 0 );
        buffer.writeInt( objectNumber );
        buffer.write( PdfConstants.EMPTY_ARRAY );
        buffer.write( PdfConstants.ENDOBJ );
    }

    /**
     * @return true if modifications to this stream can be done. 
     */
    boolean isUnlocked() {
        return !locked;
    }

    /**
     * User data slot 3 holds the title, slot 1 the target page stream and slot 2 the top as an
     * Integer, so the array needs at least four entries when a parent exists. An item with no
     * parent gets only First and Last.
     */
    void writeOutlineItem( PdfStream prev, PdfStream next ) {
        if( parent != null ) {
            buffer.write( BaseUtils.getBytes( " /Title " ) );
            byte[] name = null;
            String title = (String) getUserData( 3 );
            // the title is written as UTF-16BE with a byte order mark
            boolean writeUTF16BE = true;
            if( writeUTF16BE ) {
                try {
                    name = title.getBytes( "UTF-16BE" );
                    BinaryWriter tmp = new BinaryWriter();
                    // The bytes FE FF form the UTF-16BE byte order mark.
                    tmp.write( 0xFE );
                    tmp.write( 0xFF );
                    for( int i = 0; i < name.length; i++ ) {
                        byte b = name[i];
                        // Special characters "(",")" and "\" must be escaped
                        if( b == '(' || b == ')' || b == '\\' ) {
                            tmp.write( '\\' );
                        }
                        tmp.write( b );
                    }
                    name = tmp.toByteArray();
                } catch( UnsupportedEncodingException e ) {
                    // If UTF-16BE is not supported, the title falls back to BaseUtils.getBytes and
                    // is written without escaping.
                    writeUTF16BE = false;
                }
            }
            if( !writeUTF16BE ) {
                name = BaseUtils.getBytes( title );
            }
            writer.writeProcessedString( name, buffer, objectNumber, 0 );

            buffer.write( BaseUtils.getBytes( " /Parent " ) );
            buffer.write( parent.objectHeader );

            if( prev != null ) {
                buffer.write( BaseUtils.getBytes( " /Prev " ) );
                buffer.write( prev.objectHeader );
            }
            if( next != null ) {
                buffer.write( BaseUtils.getBytes( " /Next " ) );
                buffer.write( next.objectHeader );
            }

            // The data for the destination
            PdfStream page = (PdfStream) getUserData( 1 );
            int top = ( (Integer) getUserData( 2 ) ).intValue();

            // The destination is /XYZ with left 0, the stored top and zoom 0 on the target page.
            buffer.write( BaseUtils.getBytes( " /Dest [" ) );
            buffer.write( page.objectHeader );
            buffer.write( BaseUtils.getBytes( " /XYZ 0 " ) );
            buffer.writeInt( top );
            buffer.write( BaseUtils.getBytes( " 0]\n" ) );

        }
        // First and Last point to the first and last child; if either is null or has no reference,
        // only an info message is logged and that key is left out.
        if( this.children != null && this.children.size() > 0 ) {
            PdfStream child;
            child = (PdfStream) this.children.elementAt( 0 );
            PdfStream lastChild = (PdfStream) this.children.elementAt( this.children.size() - 1 );

            if( child != null && child.objectHeader != null ) {
                //Add a First tag
                buffer.write( BaseUtils.getBytes( " /First " ) );
                buffer.write( child.objectHeader );
            } else {
                BaseUtils.info( "PDF Export first elem=" + child + " obj ID=" + new String( objectHeader ) );
            }

            if( lastChild != null && lastChild.objectHeader != null ) {
                //Add a Last tag
                buffer.write( BaseUtils.getBytes( " /Last " ) );
                buffer.write( lastChild.objectHeader );
            } else {
                BaseUtils.info( "PDF Export last elem=" + lastChild + " obj ID=" + new String( objectHeader ) );
            }
        }
        // The dictionary and object are closed here and closed is set; the flushed flag is not
        // used on this path.
        buffer.write( PdfConstants.DICT_END_ENDOBJ );
        closed = true;
    }

    /**
     * Appends the other object's children to this list; this object must already have a list
     * whenever the other one has children.
     */
    void addChildren( PdfStream other ) {
        if( other.children != null ) {
            this.children.addAll( other.children );
        }
    }

    /**
     * Builds a new list with the other object's children first, then this object's; if the other
     * object has none, nothing changes.
     */
    void prependChildren( PdfStream other ) {
        if( other.children != null && other.children.size() > 0 ) {
            ObjectList newChildren = new ObjectList();
            newChildren.addAll( other.children );
            if( children != null && children.size() != 0 ) {
                newChildren.addAll( children );
            }
            children = newChildren;
        }
    }

    /**
     * Gets number of child elements.
     * @return child elements.
     */
    int childCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Indicates if this object will be dumped as direct object.
     * @return dumped as direct object.
     */
    boolean isDirectObject() {
        // Object number 0 is how direct objects are marked, matching the constructor, which writes
        // no object start for them.
        return objectNumber == 0;
    }
}

package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.PdfBuffer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * The representational class of a pdf object.
 * 
 */
public class PdfObject implements Serializable {

    PdfObject parent;
    /** The number alias of this object to point to it. */
    int objNum;

    int type;

    /**
     * The object reference the string representation of this object for quick
     * access to building the references in pdf sections.
     */
    byte[] reference;

    /** The data holder of linked object. */
    ObjectList elements;

    /** The object data array store */
    Object extra;

    /**
     * Data storage of the object content.
     */
    PdfBuffer buffer;

    /** Big data index to external data source. */
    int dataIndex = -1;

    /** State to determine if this object is finished to not change it afterwards. */
    private boolean finished = false;

    /** State to determine if this object is already printed. */
    boolean written = false;

    /** State to determine if this object is cancelled. */
    private boolean cancelled = false;

    PdfDocument writer;

    /**
     * Create a new pdf object with the set number and type to position in the
     * xref table.
     * 
     * @param writer the pdf-document
     * @param objNum - the numerical identification of this object in the xref
     *            table.
     * @param type - the mapping to dictionary keywords
     * @param parent the parent
     * @param withElements indicates if this object links to another objects or
     *            not
     * @param objectsSize the number of internal objects that is stored in
     *            this.extra
     */
    PdfObject( PdfDocument writer, int objNum, int type, PdfObject parent, boolean withElements, int objectsSize ) {
        // The object reference bytes are built once here and copied into every parent array or
        // outline that points to this object.
        this.writer = writer;
        this.objNum = objNum;
        this.type = type;
        if( withElements ) {
            elements = new ObjectList();
        }
        buffer = new PdfBuffer();
        buffer.writeInt( this.objNum );
        buffer.write( PdfConstants.refSuffix );
        reference = buffer.getBytes();
        // The buffer is reused: after the reference is captured it is cleared and starts the
        // object header. Object number 0 means the object is not numbered yet, so no header is
        // written.
        buffer.setLength( 0 );
        if( this.objNum != 0 ) {
            buffer.writeInt( this.objNum );
            buffer.write( PdfConstants.objStart );
        }
        this.parent = parent;
        if( objectsSize > 0 ) {
            extra = new Object[objectsSize];
        }
    }

    /**
     * Clears the elements and the buffer to free memory.
     */
    void reset() {
        if( elements != null ) {
            elements.clear();
        }
        if( buffer != null ) {
            buffer.clear();
        }
    }

    /**
     * Finish this object.
     */
    void finish() {
        // Only types 5, 10, 23 and 144 have a finishing step; for any other type this does
        // nothing.
        switch( type ) {
            case 5:
                finishStream();
                break;
            case 10:
                finishArray( false );
                break;
            case 23:
                finishArray( true );
                break;
            case 144:
                finishArray( true );
                break;
        }
    }

    /**
     * Finish a stream object.
     */
    private void finishStream() {
        // The finished flag keeps the closing bytes from being appended twice.
        if( finished ) {
            return;
        }
        finished = true;
        // Each element is serialized into a separate buffer first, so the stream /Length is known
        // before the data is written.
        if( elements != null && elements.size() > 0 ) {
            PdfBuffer lengthBuffer = new PdfBuffer();
            for( int i = 0; i < elements.size(); i++ ) {
                PdfDocument.PDFElement el = (PdfDocument.PDFElement)elements.elementAt( i );
                if( el != null )
                    el.writeTo( lengthBuffer );
                else {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( (Object)( "pdf export:: pdf object null: objNum=" + objNum + "  element id = " + i ) );
                    }
                }
            }
            // Add length and data
            if( writer.isEncrypted() ) {
                writer.writeEncryptedStream( buffer, lengthBuffer, objNum, 0, true );
            } else {
                if( writer.isCompressed() ) {
                    buffer.write( PdfConstants.flateLengthStart );
                    writer.compress( lengthBuffer );
                    lengthBuffer = writer.getCompressedBuffer();
                    buffer.writeInt( lengthBuffer.getLength() );
                }else {
                    buffer.write( PdfConstants.lengthDictStart );
                    buffer.writeInt( lengthBuffer.getLength() );
                }
                buffer.write( PdfConstants.streamOpen );
                lengthBuffer.writeTo( buffer );
                lengthBuffer = null;
                // The shared compressed buffer is cleared so the next stream does not reuse its
                // data.
                writer.getCompressedBuffer().clear();
                buffer.write( PdfConstants.endStreamEndAlt );
            }
        } else {
            if( type == 5 ) {
                writer.writeEmptyStream( buffer, objNum, 0 );
            } else {
                PdfDocument.writeEmptyObject( buffer );
            }
            buffer.write( PdfConstants.endObj );
        }
        // The elements are dropped after finishing, so further element calls create a new list.
        elements = null;
    }

    /**
     * Finishes an array object.
     * 
     * @param dict if true, the object is closed as a dictionary
     */
    private void finishArray( boolean dict ) {
        if( finished ) {
            return;
        }
        finished = true;
        if( elements != null && elements.size() > 0 ) {
            buffer.write( '[' );
            for( int i = 0; i < elements.size(); i++ ) {
                PdfObject obj = (PdfObject)elements.elementAt( i );
                // Every element must be a PdfObject; any other type throws ClassCastException.
                buffer.write( obj.reference );
            }
            buffer.write( ']' );
        } else {
            PdfDocument.writeEmptyObject( buffer );
        }
        if( dict ) {
            buffer.write( PdfConstants.dictClose );
        }
        buffer.write( PdfConstants.endObj );
        elements = null;
    }

    /**
     * Writes the content of this object to the stream.
     * 
     * @param os - the stream to write to
     * @return The number of written bytes for xref.
     */
    int writeContent( PdfBuffer os ) {
        int align = 0;
        byte[] data;
        int size;
        // Data from the external source replaces the buffer content when dataIndex is set.
        if( dataIndex != -1 ) {
            data = writer.getData( dataIndex );
            size = data.length;
        } else {
            data = buffer.getData();
            size = buffer.getLength();
        }
        if( data != null ) {
            os.write( data, 0, size );
        }
        // align is always 0.
        return size + align;
    }

    /**
     * Adds an element to this Pdfobject.
     * 
     * @param element Object (e.g. PdfObject or PDFAnnot)
     */
    void addElement( Object element ) {
        if( elements == null ) {
            elements = new ObjectList();
        }
        elements.addElement( element );
    }

    /**
     * Adds the element when it isn't already added.
     * 
     * @param element PdfObject
     */
    void addElementUnique( Object element ) {
        if( elements == null ) {
            elements = new ObjectList();
        } else if( elements.indexOf( element ) != -1 ) {
            return;
        }
        elements.addElement( element );
    }

    /**
     * Removes the last element from this Pdfobject
     * 
     * @param element the last element is only removed if there are more elements than this
     */
    void removeLastElement( int element ) {
        // The element parameter is a size threshold, not an element: the last entry is removed
        // only when the size is greater than it.
        if( elements == null ) {
            return;
        }
        if( elements.size() > element ) {
            elements.setSize( elements.size() - 1 );
        }
    }

    /**
     * Gets the specified element from this Pdfobject.
     * 
     * @param index the number of the element which we want
     */
    Object getElement( int index ) {
        if( elements == null ) {
            return null;
        }
        return elements.elementAt( index );
    }

    /**
     * This method sets values to extra array
     * 
     * @param index in extra array
     * @param value as composite object e.g. FontDescription
     */
    void setExtra( int index, Object value ) {
        ( (Object[])extra )[index] = value;
    }

    /**
     * This method returns values from extra array
     * 
     * @param index in extra array
     */
    Object getExtra( int index ) {
        return ( (Object[])extra )[index];
    }

    /**
     * Writes array to buffer.
     * 
     * @param b the bytearray to be written to the stream.
     */
    void writeBytes( byte[] b ) {
        buffer.write( b );
    }

    /**
     * Writes byte to buffer.
     * 
     * @param b the byte to be written to the stream.
     */
    void writeByte( byte b ) {
        buffer.write( (int)b );
    }

    /**
     * Writes number (int) to buffer.
     * 
     * @param i the int to be written to the stream.
     */
    void writeNumber( int i ) {
        buffer.writeInt( i );
    }

    /**
     * Write xref entry to buffer.
     */
    void writeXrefEntry() {
        // This replaces the whole buffer content.
        buffer.setLength( 0 );
        buffer.writeInt( objNum );
        buffer.write( PdfConstants.emptyArray );
        buffer.write( PdfConstants.endObj );
    }

    /**
     * Returns the cancelled state
     * 
     * @return boolean
     */
    boolean isActive() {
        return !cancelled;
    }

    /**
     * Writes bookmark dictionary to buffer.
     * 
     * @param previous bookmark (previous sibling) or null
     * @param next bookmark (next sibling) or null
     */
    void writeOutline( PdfObject previous, PdfObject next ) {
        if( parent != null ) {
            // /Title (XXX)
            buffer.write( BaseUtils.getBytes( " /Title " ) );
            // The title is written as UTF-16BE with the byte-order mark 0xFE 0xFF in front; the
            // default encoding is the fallback, which is only reached if UTF-16BE is unsupported.
            byte[] utf16 = null;
            boolean asUtf16 = true;
            String str = (String)getExtra( 3 );
            if( asUtf16 ) {
                try {
                    utf16 = str.getBytes( "UTF-16BE" );
                    byte[] b2 = new byte[2 + utf16.length];
                    b2[0] = (byte)-2;
                    b2[1] = (byte)-1;
                    System.arraycopy( utf16, 0, b2, 2, utf16.length );
                    utf16 = b2;
                } catch( UnsupportedEncodingException ee ) {
                    asUtf16 = false;
                }
            }
            if( !asUtf16 ) {
                utf16 = BaseUtils.getBytes( str );
            }
            writer.writeString( utf16, buffer, this, 0 );
            // /Parent n2 0 R
            buffer.write( BaseUtils.getBytes( " /Parent " ) );
            buffer.write( parent.reference );
            if( previous != null ) {
                // /Prev o1 0 R
                buffer.write( BaseUtils.getBytes( " /Prev " ) );
                buffer.write( previous.reference );
            }
            if( next != null ) {
                // /Next x2 0 R
                buffer.write( BaseUtils.getBytes( " /Next " ) );
                buffer.write( next.reference );
            }
            // /Dest [page /XYZ 0 top 0]
            PdfObject pdfObject = (PdfObject)getExtra( 1 );
            int top = ( (Integer)getExtra( 2 ) ).intValue();
            buffer.write( BaseUtils.getBytes( " /Dest [" ) );
            buffer.write( pdfObject.reference );
            buffer.write( BaseUtils.getBytes( " /XYZ 0 " ) );
            buffer.writeInt( top );
            buffer.write( BaseUtils.getBytes( " 0]\n" ) );
        }
        if( elements != null && elements.size() > 0 ) {
            PdfObject first = (PdfObject)elements.elementAt( 0 );
            PdfObject last = (PdfObject)elements.elementAt( elements.size() - 1 );
            if( first != null && first.reference != null ) {
                buffer.write( BaseUtils.getBytes( " /First " ) );
                buffer.write( first.reference );
            } else {
                BaseUtils.error( (Object)( "PDF Export first elem=" + first + " obj ID=" + new String( reference ) ) );
            }
            if( last != null && last.reference != null ) {
                buffer.write( BaseUtils.getBytes( " /Last " ) );
                buffer.write( last.reference );
            } else {
                BaseUtils.error( (Object)( "PDF Export last elem=" + last + " obj ID=" + new String( reference ) ) );
            }
        }
        buffer.write( PdfConstants.dictEndObj );
        written = true;
    }

    /**
     * @param param the object whose elements are added to this object.
     */
    void addAllElements( PdfObject param ) {
        if( param.elements != null ) {
            // Throws if this object has no elements list yet.
            elements.addAll( param.elements );
        }
    }

    /**
     * Prepend the PdfObjects from the given pdfObject to the child elements of
     * this object.
     * 
     * @param source any PdfObject with elements.
     */
    void prependChildren( PdfObject source ) {
        // Nothing changes when the source is empty; otherwise the source elements come first and
        // the existing ones follow.
        if( source.elements != null && source.elements.size() > 0 ) {
            ObjectList objs = new ObjectList();
            objs.addAll( source.elements );
            if( elements != null && elements.size() != 0 ) {
                objs.addAll( elements );
            }
            elements = objs;
        }
    }

    /**
     * Return the number of enclosed child elements.
     */
    int getElementCount() {
        return elements == null ? 0 : elements.size();
    }

    /**
     * Return true if the object is unnumbered yet.
     */
    boolean isUnnumbered() {
        return objNum == 0;
    }
}

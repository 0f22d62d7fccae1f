package com.inet.report.renderer.pdf.model;

import com.inet.report.config.font.FontUtils;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * class that handles all xref writing
 *
 */
public class XRefTable {

    private MemoryStream xrefStream;

    private int index;

    private PDFContext context;

    private class ObjectEntry {
        private int objectNum;

        private int length;

        private int position;
    }

    private List<ObjectEntry> objects;

    public XRefTable( PDFContext context ) {
        xrefStream = new MemoryStream();
        // Running byte offset of the next object, which starts right after the file header bytes.
        index = Constants.HEADER.length + Constants.HEADER_BIN.length;
        objects = new ArrayList<ObjectEntry>( 20 );
        this.context = context;
    }

    /**
     * creates an xref entry for a special object, like info dictionry
     *
     * @param length the length of the object
     */
    public void addSpecialObject( int length ) {
        // Records where this object starts, then advances by its length. Special objects must
        // therefore be added in the order they are written.
        xrefStream.write( FontUtils.getBytes( Constants.XREF_FORMAT.get().format( index ) ) );
        xrefStream.write( Constants.XREF_REF );
        index += length;
    }

    /**
     * adds an object to the list of object which will be written at the end (usually contet objects
     * and annotations)
     *
     * @param length the length of the object
     * @param objectNum the objectnum of the object
     */
    public void addContentObject( int length, int objectNum ) {
        if( objects == null ) {
            throw new IllegalStateException( "The Content-objects have alreday been written!" );
        }
        ObjectEntry oe = new ObjectEntry();
        oe.length = length;
        oe.objectNum = objectNum;

        objects.add( oe );
    }

    /**
     * write the table to the stream
     *
     * @param stream the target stream
     */
    public void write( MemoryStream stream ) {
        stream.write( Constants.XREF_BEG );
        // Object 0 is the head entry, so the count is the highest id plus one.
        stream.writeIntAsString( context.getObjectFactory().getIdCounter().get() + 1 );
        stream.write( Constants.XREF_OBJ0 );
        xrefStream.writeTo( stream );
        // The table can be written only once.
        xrefStream = null;
    }

    /**
     * sort the object and add xref entries for them
     */
    public void writeContentObjects() {
        if( objects == null ) {
            throw new IllegalStateException( "The Content-objects have alreday been written!" );
        }
        // Offsets are assigned in the order the objects were added, which must be the order in
        // which they follow in the file.
        for( ObjectEntry oe : objects ) {
            oe.position = index;
            index += oe.length;
        }

        // The entries are then sorted by object number, because an xref section lists objects by
        // consecutive number.
        Collections.sort( objects, new Comparator<ObjectEntry>() {
            @Override
            public int compare( ObjectEntry o1, ObjectEntry o2 ) {
                return o1.objectNum - o2.objectNum;
            }
        } );

        for( ObjectEntry oe : objects ) {
            xrefStream.write( FontUtils.getBytes( Constants.XREF_FORMAT.get().format( oe.position ) ) );
            xrefStream.write( Constants.XREF_REF );
        }
        // Marks the content objects as written. A further add or writeContentObjects call throws.
        objects = null;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }
}

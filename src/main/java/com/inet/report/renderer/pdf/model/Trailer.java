/*
 * Writes the PDF trailer dictionary and the end of the file from values handed in at construction:
 * the object count, references to the optional info and encryption objects and to the required
 * catalog, the optional document ID, and the xref index written before the end marker. write only
 * reads this state and the live id counter, so it adds nothing to the object graph.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.config.font.FontUtils;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * class that handles all trailer writing
 *
 */
public class Trailer {

    private PDFObject info;

    private PDFEncryption encryption;

    /**
     * Emitted as a decimal number after the dictionary is closed; the caller supplies it
     * unchanged.
     */
    private int xRefIndex;

    private byte[] docID;

    private PDFContext context;

    private final PDFCatalog catalog;

    /**
     * Creates a new trailer object
     */
    public Trailer( PDFContext context, @Nullable PDFObject info, @Nullable PDFEncryption encryption, @Nonnull PDFCatalog catalog, int xRefIndex, byte[] docid ) {
        this.context = context;
        this.info = info;
        this.encryption = encryption;
        this.catalog = catalog;
        this.xRefIndex = xRefIndex;
        this.docID = docid;
    }

    /**
     * write the trailer to the stream
     *
     * @param stream the target stream
     */
    public void write( MemoryStream stream ) {
        stream.write( Constants.TRAILER );
        stream.write( Constants.SIZE );
        // Same count as the xref header written by XRefTable.write, the id counter plus one, so a
        // counter at 12 gives a size of 13 and both sections agree.
        stream.writeIntAsString( context.getObjectFactory().getIdCounter().get() + 1 );
        stream.write( ' ' );
        if (info != null) {
            stream.write( Constants.TRAILER_INFO );
            stream.write( info.getObjectID() );
        }

        stream.write( Constants.TRAILER_ROOT );
        stream.write( catalog.getObjectID() );
        if (encryption != null) {
            stream.write( Constants.TRAILER_ENCRYPT );
            stream.write( encryption.getObjectID() );
        }
        // The same ID bytes fill both entries of the two-element array, each written as a hex
        // string.
        if (docID != null) {
            stream.write( Constants.TRAILER_DOCID );
            stream.write( FontUtils.getBytes( "[<" ) );
            stream.writeBytesAsHexString( docID );
            stream.write( FontUtils.getBytes( ">\n<" ) );
            stream.writeBytesAsHexString( docID );
            stream.write( FontUtils.getBytes( ">] " ) );
        }
        stream.write( Constants.TRAILER_ROOT_END );
        stream.writeIntAsString( xRefIndex );
        stream.write( Constants.TRAILER_END );
    }
}

package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that is used for writing the "trailer" PDF-section.
 */
public class Trailer {

    /**
     * The reference of the root catalog.
     */
    private final ObjectId rootRef;

    /**
     * The info dictionary.
     */
    private PdfObject infoRef;

    /**
     * The data object in which all content is stored.
     */
    private ObjectRef dataRef;

    /**
     * The number written at the end of the trailer.
     */
    private int size;

    /**
     * The file identifier, written twice into the ID array.
     */
    private byte[] fileId;
    private PdfDocument document;

    /**
     * Creates a trailer data object with the given properties.
     *
     * @param document the document this trailer belongs to.
     * @param infoRef the reference of the info dict.
     * @param dataRef the reference of the content object.
     * @param rootRef the reference of the root catalog.
     * @param size the number written at the end of the trailer.
     * @param fileId the file identifier of the document.
     */
    public Trailer( PdfDocument document,
                    @Nullable PdfObject infoRef,
                    @Nullable ObjectRef dataRef,
                    @Nonnull ObjectId rootRef,
                    int size,
                    byte[] fileId )
    {
        this.document = document;
        this.infoRef = infoRef;
        this.dataRef = dataRef;
        this.rootRef = rootRef;
        this.size = size;
        this.fileId = fileId;
    }

    /**
     * Write this trailer.
     *
     * @param stream the MemoryStream to write this object to.
     */
    public void writeTrailer( MemoryStream stream )
    {
        stream.write( PdfConstants.TRAILER_START );
        stream.write( PdfConstants.SIZE_KEY );
        // Size is the object count plus one, which covers object 0; the size field is written
        // later, after the trailer close.
        stream.writeIntAsString( this.document.getObjectTable().getObjectCounter().get() + 1 );
        stream.write( ' ' );
        if( this.infoRef != null )
        {
            stream.write( PdfConstants.INFO_KEY );
            // infoRef and dataRef are optional; the root reference is always written.
            stream.write( this.infoRef.getReferenceBytes() );
        }
        stream.write( PdfConstants.ROOT_KEY );
        stream.write( this.rootRef.getReferenceBytes() );
        if( this.dataRef != null )
        {
            stream.write( PdfConstants.DATA_KEY );
            stream.write( this.dataRef.getReferenceBytes() );
        }
        if( this.fileId != null )
        {
            stream.write( PdfConstants.ID_KEY );
            // The same identifier is written as both elements of the ID array, in hex.
            stream.write( FontUtils.getBytes( "[<" ) );
            stream.writeBytesAsHexString( this.fileId );
            stream.write( FontUtils.getBytes( ">\n<" ) );
            stream.writeBytesAsHexString( this.fileId );
            stream.write( FontUtils.getBytes( ">] " ) );
        }
        stream.write( PdfConstants.TRAILER_CLOSE );
        stream.writeIntAsString( this.size );
        stream.write( PdfConstants.TRAILER_END );
    }
}

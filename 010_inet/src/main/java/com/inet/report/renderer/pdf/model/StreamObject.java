package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.model.font.FontObject;
import com.inet.report.renderer.pdf.writers.DeflateCompressor;
import com.inet.shared.utils.MemoryStream;

/**
 * A special kind of object with stream content.
 *
 */
public abstract class StreamObject extends PdfObject {

    /**
     * Constructs a new StreamObject belonging to the given PdfDocument.
     * @param document the document this object belongs to
     * @param kind the kind of the stream dictionary
     */
    protected StreamObject( PdfDocument document, ObjectKind kind )
    {
        super( document, kind );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeObject( MemoryStream stream )
    {
        assert ( getDocument() != null ) : "Stream muss immer indirekt sein!";

        stream.write( PdfConstants.DICT_START ); // Start the stream dictionary
        byte[] data = getData();

        // Compress data
        if( isCompressed() )
        {
            // The filter entry must be in the dictionary, and Length must be taken after
            // compression.
            stream.write( PdfConstants.COMPRESSION_FILTER );
            data = DeflateCompressor.compress( data );
        }

        // Encrypt data if necessary
        if( getDocument().getEncryption() != null && getObjectNumber() != 0 )
        {
            // Each object's data is encrypted with a key derived from its object number and
            // generation 0; object number 0 is skipped.
            getDocument().getEncryption().setObjectKey( getObjectNumber(), 0 );
            data = getDocument().getEncryption().encrypt( data ).toByteArray();
        }

        // Write data
        stream.write( PdfConstants.LENGTH_KEY );
        // Length is taken after compression and encryption, since it describes the bytes actually
        // written.
        stream.writeIntAsString( data.length );

        if( this instanceof FontObject && ( (FontObject)this ).isType1() )
        {
            stream.write( " /Subtype/CIDFontType0C".getBytes() );
        }

        stream.write( '\n' );

        // Allow additional dictionary entries to be added by subclasses
        writeExtraDict( stream );

        // End dictionary and stream
        stream.write( PdfConstants.DICT_END );
        stream.write( PdfConstants.STREAM_START );
        // An empty stream gets placeholder content rather than no bytes at all.
        if( data.length == 0 )
        {
            stream.write( PdfConstants.EMPTY_STREAM_CONTENT );
        }
        else
        {
            stream.write( data );
        }
        stream.write( PdfConstants.STREAM_END );
    }

    /**
     * Returns true, if the stream (if any after this call) is to be compressed.
     * @return true, if the stream (if any after this call) is to be compressed, else false.
     */
    protected boolean isCompressed()
    {
        return getDocument().getSettings().isCompressed();
    }

    /**
     * Gets the raw data (a document component) as bytes. The data may be compressed before written to
     * the stream.
     * @return raw data
     */
    protected abstract byte[] getData();

    /**
     * Writes additional entries into the stream dictionary
     * @param stream the stream dictionary
     */
    protected void writeExtraDict( MemoryStream stream )
    {
    }

}

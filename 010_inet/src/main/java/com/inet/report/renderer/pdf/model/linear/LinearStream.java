package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.StreamObject;
import com.inet.report.renderer.pdf.writers.BitOutputStream;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Hint stream holding the page offset table and the shared objects hint table.
 *
 */
public class LinearStream extends StreamObject {

    private byte[] data;

    private int hintLength;

    /**
     * @param document the parent document
     */
    public LinearStream( PdfDocument document ) {
        // Indirect object, so it is written as a numbered object with its own offset in the file.
        super( document, PdfObject.ObjectKind.INDIRECT );
    }

    /**
     * Build the hint tables.
     *
     * @param pages sizes and layout of all pages
     * @param offsets file offsets of the objects
     * @param shared objects used on several pages
     */
    public void build( List<PageSection> pages, OffsetTable offsets, Collection<PdfObject> shared ) {
        // Indices must be assigned on every page before HintStream is built, because its bit
        // widths come from the collected shared indices.
        SharedHint sharedHint = new SharedHint( offsets, pages.get( 0 ), shared );
        for( PageSection half : pages ) {
            half.assignIndices( sharedHint );
        }
        HintStream hintStream =
            new HintStream( pages, offsets.getOffset( pages.get( 0 ).getPage() ) );

        MemoryStream memoryStream = new MemoryStream();
        BitOutputStream stream = new BitOutputStream( memoryStream );
        try {
            hintStream.writeTables( stream );
            stream.flush();
            // Taken after the flush, so it counts exactly the page offset table bytes; /S reports
            // this as where the shared objects table begins.
            hintLength = memoryStream.size();

            sharedHint.write( stream );
            stream.flush();
        } catch( IOException e ) {
            // Wrapped as unchecked because build declares no IOException.
            throw new RuntimeException( e );
        }

        data = memoryStream.toByteArray();
    }

    /**
     * Apart from the properties defined by the superclass, the page hint table length is stored.
     */
    @Override
    protected void writeExtraDict( MemoryStream stream ) {
        super.writeExtraDict( stream );
        // Hint table length
        stream.writeASCII( "/S " + hintLength + "\n" );
    }

    @Override
    protected byte[] getData() {
        return data;
    }
}

package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfStreamObject;
import com.inet.report.renderer.pdf.writers.BitWriter;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * The hint stream with the page offset hint table and the shared object hint table.
 */
public class LinearFirstPageSection extends PdfStreamObject {

    private byte[] data;

    private int sharedHintOffset;


    /**
     * @param document the source
     */
    public LinearFirstPageSection( PdfDocument document ) {
        super( document, PdfAnnotationKind.ObjectType.INDIRECT );
    }


    /**
     * Build the section.
     *
     * @param pages the wrapped page objects
     * @param allOffsets the offset map
     * @param sharedObjects shared objects among the pages
     */
    public void build( List<LinearPage> pages, LinearOffsetTable allOffsets, Collection<PdfAnnotationKind> sharedObjects ) {

        // Built before assignSharedIds because each page's indices come from this hint. The first
        // page must already be partitioned, since its private and shared objects are read here.
        SharedObjectHint sharedObjectHint = new SharedObjectHint( allOffsets, pages.get( 0 ), sharedObjects );

        // assign the shared object indices of each page

        for( LinearPage page : pages ) {
            // Every page must have been partitioned first; assignSharedIds reads its
            // sharedObjects.
            page.assignSharedIds( sharedObjectHint );
        }

        // write out the hint table and shared object hint table

        HintTableWriter hintTableWriter = new HintTableWriter( pages, allOffsets.getOffset( pages.get( 0 ).getSource() ) );

        MemoryStream ms = new MemoryStream();

        BitWriter writer = new BitWriter( ms );
        try {
            hintTableWriter.write( writer );
            writer.flush();

            // Byte position where the shared object hint table begins inside the stream data,
            // taken after the page table has been flushed into ms.
            sharedHintOffset = ms.size();

            sharedObjectHint.write( writer );
            writer.flush();
        } catch( IOException e ) {
            // Wrapped unchecked because build declares no IOException.
            throw new RuntimeException( e );
        }

        data = ms.toByteArray();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBody( MemoryStream stream ) {
        super.writeBody( stream );
        // /S gives readers the offset of the shared object hint table within the stream data.
        stream.writeASCII( "/S " + sharedHintOffset + "\n" );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData() {
        return data;
    }

}

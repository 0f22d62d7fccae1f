package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStream;
import com.inet.report.renderer.pdf.writers.PdfStreamWriter;
import com.inet.report.util.MemoryStream;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Binary data section required for a linearized document.
 * <p>
 * It contains two sub-sections, the page hint table and the shared object hint
 * table.
 */
public class LinearizedPageData extends PdfStream {

    /**
     * Null until buildData has run.
     */
    private byte[] data;
    private int firstPageSize;

    /**
     * Create a new LinearizedPageData.
     *
     * @param document
     *            the owning document.
     */
    public LinearizedPageData( PdfDocument document ) {
        super( document, PdfObject.WriteMode.INDIRECT );
    }

    /**
     * Generate data from a set of pages.
     *
     * @param pages
     *            the pages of the document.
     * @param offsetTable
     *            the offset table of the document.
     * @param privateObjects
     *            further objects listed in the shared object hint table.
     */
    public void buildData( List<PageEntry> pages, OffsetTable offsetTable, Collection<PdfObject> privateObjects ) {
        // pages must not be empty; element 0 is taken as the first page.
        PageEntry firstPage = pages.get( 0 );
        SharedObjectHints sharedObjectHints = new SharedObjectHints( offsetTable, firstPage, privateObjects );

        // Must run before the PageHintTable is built, because that table sizes its bit fields from
        // each page's shared indices.
        for( PageEntry page : pages ) {
            page.collectSharedPageIndices( sharedObjectHints );
        }

        PageHintTable pageHintTable = new PageHintTable( pages, offsetTable.getObjectOffset( firstPage.getPage() ) );

        MemoryStream dataStream = new MemoryStream();
        PdfStreamWriter writer = new PdfStreamWriter( dataStream );
        try {
            pageHintTable.write( writer );
            // Flushed before measuring so that bits still buffered for the page hint table count
            // toward its size.
            writer.flush();
            // Byte length of the page hint table alone. It is written as /S, which is where the
            // shared object hint table starts inside this stream.
            firstPageSize = dataStream.size();
            sharedObjectHints.write( writer );
            writer.flush();
        } catch( IOException e ) {
            // IOException is wrapped unchecked because buildData declares none.
            throw new RuntimeException( e );
        }
        data = dataStream.toByteArray();
    }

    @Override
    protected void writeStreamDictionaryEntries( MemoryStream stream ) {
        super.writeStreamDictionaryEntries( stream );
        stream.writeASCII( "/S " + firstPageSize + "\n" );
    }

    @Override
    protected byte[] getData() {
        return data;
    }
}

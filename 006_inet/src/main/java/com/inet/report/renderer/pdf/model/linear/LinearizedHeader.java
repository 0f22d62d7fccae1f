package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfContentObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * The "Linearization Parameters Dictionary"
 */
public class LinearizedHeader extends PdfContentObject {

    /**
     * All values stay 0 until their setters run; writeHeader writes whatever is set at that
     * moment.
     */
    private int fileLength;

    private int hintOffset;

    private int hintLength;

    private int firstPageObjectId;

    private int endOfFirstPage;

    private int pageCount;

    private int trailerOffset;


    /**
     * @param document the source
     */
    public LinearizedHeader( PdfDocument document ) {
        super( document, PdfAnnotationKind.ObjectType.INDIRECT );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeHeader( MemoryStream stream ) {
        // /L is the file length, /H the hint stream offset and length, /O the first page object
        // number, /E the end of the first page, /N the page count and /T the offset of the main
        // cross-reference table.
        stream.writeASCII( "/Linearized 1.0\n" );

        stream.writeASCII( "/L " );
        PdfStringWriter.writeXrefOffset( stream, fileLength );
        stream.write( '\n' );

        stream.writeASCII( "/H [ " );
        PdfStringWriter.writeXrefOffset( stream, hintOffset );
        stream.write( ' ' );
        PdfStringWriter.writeXrefOffset( stream, hintLength );
        // /H holds exactly two numbers here: no offset and length of an overflow hint stream are
        // written.
        stream.write( ']' );
        stream.write( '\n' );

        stream.writeASCII( "/O " );
        PdfStringWriter.writeXrefOffset( stream, firstPageObjectId );
        stream.write( '\n' );

        stream.writeASCII( "/E " );
        PdfStringWriter.writeXrefOffset( stream, endOfFirstPage );
        stream.write( '\n' );

        stream.writeASCII( "/N " );
        PdfStringWriter.writeXrefOffset( stream, pageCount );
        stream.write( '\n' );

        stream.writeASCII( "/T " );
        PdfStringWriter.writeXrefOffset( stream, trailerOffset );
        stream.write( '\n' );
    }


    /**
     * @param fileLength the length of the file
     */
    public void setFileLength( int fileLength ) {
        this.fileLength = fileLength;
    }


    /**
     * @param trailerOffset the offset of the trailer
     */
    public void setTrailerOffset( int trailerOffset ) {
        this.trailerOffset = trailerOffset;
    }


    /**
     * @param endOfFirstPage the end of the first page
     */
    public void setEndOfFirstPage( int endOfFirstPage ) {
        this.endOfFirstPage = endOfFirstPage;
    }


    /**
     * @param id the object ID of the first page
     */
    public void setFirstPageObjectId( int id ) {
        this.firstPageObjectId = id;
    }


    /**
     * @param pageCount the number of pages
     */
    public void setPageCount( int pageCount ) {
        this.pageCount = pageCount;
    }


    /**
     * @param i the length of the hint stream
     */
    public void setHintLength( int i ) {
        this.hintLength = i;
    }


    /**
     * @param i the offset of the hint stream
     */
    public void setHintOffset( int i ) {
        this.hintOffset = i;
    }

}

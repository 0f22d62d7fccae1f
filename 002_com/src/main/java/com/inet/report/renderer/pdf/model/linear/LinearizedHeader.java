/*
 * Produces the linearization parameter dictionary of a linearized PDF as an indirect stream
 * object. Seven integer fields start at zero and are filled through setters. They are read only
 * when writeDictionaryEntries emits them as the /Linearized, /L, /H, /O, /E, /N and /T entries, so
 * a value set after the object has been written does not reach that output.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStreamObject;
import com.inet.report.renderer.pdf.writers.PdfNumberWriter;
import com.inet.report.util.MemoryStream;

/**
 * This is the header object for linearized pdf file.
 * <p>
 * It must be the first object in the file.
 */
public class LinearizedHeader extends PdfStreamObject {

    /**
     * Each field maps to one dictionary key: fileLength to /L, hintOffset and hintLength to the /H
     * pair, firstObjectNumber to /O, endOfFirstPage to /E, pageCount to /N and mainXrefOffset to
     * /T.
     */
    private int fileLength;
    private int hintOffset;
    private int hintLength;
    private int firstObjectNumber;
    private int endOfFirstPage;
    private int pageCount;
    private int mainXrefOffset;

    /**
     * Create a new LinearizedHeader
     * <p>
     * You must set the file length, all offsets and the page count before
     * inserting it into a PDF file.
     *
     * @param document
     *            the owning document.
     */
    public LinearizedHeader( PdfDocument document ) {
        super( document, PdfObject.WriteMode.INDIRECT );
    }

    @Override
    protected void writeDictionaryEntries( MemoryStream stream ) {
        // Each entry ends with a newline, so the dictionary body holds one key per line.
        stream.writeASCII( "/Linearized 1.0\n" );

        stream.writeASCII( "/L " );
        PdfNumberWriter.writeInt( stream, fileLength );
        stream.write( '\n' );

        // The hint offset and length form a two-element array; with offset 1200 and length 340
        // this emits "/H [ 1200 340]".
        stream.writeASCII( "/H [ " );
        PdfNumberWriter.writeInt( stream, hintOffset );
        stream.write( ' ' );
        PdfNumberWriter.writeInt( stream, hintLength );
        stream.write( ']' );
        stream.write( '\n' );

        stream.writeASCII( "/O " );
        PdfNumberWriter.writeInt( stream, firstObjectNumber );
        stream.write( '\n' );

        stream.writeASCII( "/E " );
        PdfNumberWriter.writeInt( stream, endOfFirstPage );
        stream.write( '\n' );

        stream.writeASCII( "/N " );
        PdfNumberWriter.writeInt( stream, pageCount );
        stream.write( '\n' );

        stream.writeASCII( "/T " );
        PdfNumberWriter.writeInt( stream, mainXrefOffset );
        stream.write( '\n' );
    }

    public void setFileLength( int fileLength ) {
        this.fileLength = fileLength;
    }

    public void setMainXrefOffset( int mainXrefOffset ) {
        this.mainXrefOffset = mainXrefOffset;
    }

    public void setEndOfFirstPage( int endOfFirstPage ) {
        this.endOfFirstPage = endOfFirstPage;
    }

    public void setFirstObjectNumber( int firstObjectNumber ) {
        this.firstObjectNumber = firstObjectNumber;
    }

    public void setPageCount( int pageCount ) {
        this.pageCount = pageCount;
    }

    public void setHintLength( int hintLength ) {
        this.hintLength = hintLength;
    }

    public void setHintOffset( int hintOffset ) {
        this.hintOffset = hintOffset;
    }
}

/*
 * Holds the linearization parameter dictionary of a PDF: setters store the file length, hint
 * stream position and size, first page object, end offset, page count and main xref offset, and
 * writeContent prints them as the /L, /H, /O, /E, /N and /T entries. Any value whose setter has
 * not run is printed as 0, so every setter must be called before the object is written.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.DictionaryObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * Linearization parameter dictionary.
 * Contains a header and pointers into the file.
 *
 */
public class LinearHeader extends DictionaryObject {

    private int fileLength;

    private int hintOffset;

    private int hintLength;

    private int firstPageObject;

    private int endOffset;

    private int pageCount;

    private int mainXrefOffset;

    /**
     * @param document the PDF document
     */
    public LinearHeader( PdfDocument document ) {
        super( document, PdfObject.ObjectKind.INDIRECT );
    }

    /**
     * Writes the linearization parameters.
     */
    @Override
    protected void writeContent( MemoryStream out ) {
        out.writeASCII( "/Linearized 1.0\n" );
        out.writeASCII( "/L " );
        PdfValueWriter.writePaddedInt( out, fileLength );
        out.write( '\n' );
        // The /H array takes the hint stream offset and then its length; the closing bracket
        // follows the padded length directly.
        out.writeASCII( "/H [ " );
        PdfValueWriter.writePaddedInt( out, hintOffset );
        out.write( ' ' );
        PdfValueWriter.writePaddedInt( out, hintLength );
        out.write( ']' );
        out.write( '\n' );
        out.writeASCII( "/O " );
        // By the PDF linearization rules /O is the object number of the first page's page object,
        // /E the offset where the first page ends and /T the position of the main cross-reference
        // table.
        PdfValueWriter.writePaddedInt( out, firstPageObject );
        out.write( '\n' );
        out.writeASCII( "/E " );
        PdfValueWriter.writePaddedInt( out, endOffset );
        out.write( '\n' );
        out.writeASCII( "/N " );
        PdfValueWriter.writePaddedInt( out, pageCount );
        out.write( '\n' );
        out.writeASCII( "/T " );
        PdfValueWriter.writePaddedInt( out, mainXrefOffset );
        out.write( '\n' );
    }

    public void setFileLength( int fileLength ) {
        this.fileLength = fileLength;
    }

    public void setMainXrefOffset( int mainXrefOffset ) {
        this.mainXrefOffset = mainXrefOffset;
    }

    public void setEndOffset( int endOffset ) {
        this.endOffset = endOffset;
    }

    public void setFirstPageObject( int firstPageObject ) {
        this.firstPageObject = firstPageObject;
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

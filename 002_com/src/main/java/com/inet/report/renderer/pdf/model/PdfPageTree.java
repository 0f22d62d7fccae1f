package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;
import com.inet.report.util.TwipsConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Root Tree for a PDF.<br>
 * Holds all pages <br/>
 * refers to: <br/>
 * <ul>
 * <li>The PdfDocument</li>
 * <li>The PdfPage's</li>
 * </ul>
 * 
 */
public class PdfPageTree extends PdfStreamObject {
    // the root (page-tree) object stream

    /**
     * list of pages.
     */
    private List<PdfPage> elements;

    /**
     * the width of the page defined in twips.
     */
    private int pageWidth;

    /**
     * the height of the page defined in twips.
     */
    private int pageHeight;

    /**
     * @param document
     */
    protected PdfPageTree( PdfDocument document, int pageWidth, int pageHeight ) {
        super( document, WriteMode.INDIRECT_FOOT );
        this.elements = new ArrayList<PdfPage>( 1 );
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /**
     * add a PdfPage to the Tree
     * 
     * @param newPage the new Page to add
     */
    public void addPage( PdfPage newPage ) {
        // Page numbers start at 1 and follow insertion order, so pages must be added in final
        // order.
        newPage.setPageNumber( elements.size() + 1 );
        elements.add( newPage );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#writeBody(com.inet.report.util.MemoryStream)
     */
    @Override
    protected final void writeBody(MemoryStream out) {
        out.write( PdfConstants.pagesTypeBytes );
        // The Count value is the number of direct kids, which matches the number of references
        // written below.
        out.writeIntAsString( elements.size() );
        out.write( PdfConstants.kidsKeyBytes );
        for( PdfPage page : elements ) {
            out.write( page.getReferenceBytes() );
        }
        out.write( ']' ); // end of KIDS
        // The shared MediaBox is written only when pages do not carry their own. One point is 20
        // twips, so a width of 12240 twips is written as 612 points.
        if( !getDocument().getSettings().isMediaBoxPerPage() ) {
            out.write( PdfConstants.mediaBoxBytes );
            out.writeFloatAsString( (float)TwipsConverter.toPointsFromTwips( pageWidth ) );
            out.write( ' ' );
            out.writeFloatAsString( (float)TwipsConverter.toPointsFromTwips( pageHeight ) );
            out.write( ']' );
        }
    }

    /**
     * @return Returns the pageWidth.
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * @return Returns the pageHeight.
     */
    public int getPageHeight() {
        return pageHeight;
    }
}

/*
 * Holds the page tree node of the document. addPage numbers each page from 1 and stores its
 * reference bytes. writeContent emits the page count and the kids array of those references,
 * followed by one shared media box unless the options ask for a box on each page. The shared size
 * comes from the image data given to the constructor, and pages compare their own size against it
 * through sizeChanged.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.data.PdfImageData;
import com.inet.report.util.UnitConverter;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class PdfPageTree extends DictionaryObject {

    /**
     * Each entry holds the serialized reference bytes of one page, in page order.
     */
    private List<byte[]> elements = new ArrayList<byte[]>( 1 );

    private int width;

    private int height;

    private final PdfImageData image;

    protected PdfPageTree( PdfDocument document, PdfImageData image ) {
        super( document, ObjectKind.INDIRECT_FOOT );
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public void addPage( PdfPage p ) {
        // Page indexes are 1-based: the first page added gets 1.
        p.setPageIndex( elements.size() + 1 );
        elements.add( p.getReference() );
    }

    @Override
    protected final void writeContent( MemoryStream stream ) {
        stream.write( PdfConstants.PAGE_COUNT );
        stream.writeIntAsString( elements.size() );
        stream.write( PdfConstants.KIDS );
        for( byte[] element : elements ) {
            stream.write( element );
        }
        stream.write( ']' );

        if( !getDocument().getOptions().isMediaBoxPerPage() ) {
            stream.write( PdfConstants.MEDIA_BOX );
            stream.writeFloatAsString( (float)UnitConverter.toPoints( width ) );
            stream.write( ' ' );
            stream.writeFloatAsString( (float)UnitConverter.toPoints( height ) );
            stream.write( ']' );
        }

    }

    public int getWidth() {
        // These read the image's current size, while the width and height fields hold the size
        // captured at construction, which sizeChanged and the media box use.
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    boolean sizeChanged( int w, int h ) {
        return w != width || h != height;
    }

    /**
     * pageNumber is a 0-based list position, unlike the 1-based index from addPage, and it must
     * already exist or set throws.
     */
    public void setPage( int pageNumber, PdfPage page ) {
        elements.set( pageNumber, page.getReference() );
    }
}

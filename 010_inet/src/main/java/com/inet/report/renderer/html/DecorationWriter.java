package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.DocStyle;
import com.inet.shared.utils.MemoryStream;

/**
 * Encapsulates writing of HTML code for the edge bars, like shadows, at the right and bottom edge of an element.
 */
public class DecorationWriter
{
    
    private CssStyleWriter styles;
    
    /**
     * All bars are written with the style cache and positioned div of this CssStyleWriter.
     */
    DecorationWriter( CssStyleWriter styles )
    {
        this.styles = styles;
    }
    
    /**
     * Writes the HTML code for the edge bars.
     * 
     * @param style The DocStyle defined on section
     * @param left The left position in twips
     * @param top The top position in twips
     * @param width The width in twips
     * @param height The height in twips
     * @param edges which edges are drawn
     * @param stream The MemoryStream containing the HTML string
     */
    void writeEdges( DocStyle style, int left, int top, int width, int height, int edges, MemoryStream stream )
    {
        // 75 twips is 5 pixels at 15 twips per pixel.
        int borderWidth = 75; // in twips, 5 pixels
        int borderEdge = style.getShadowColor();
        // Edge values other than 5, 6 and 7 write nothing.
        switch( edges )
        {
            case 5:
                // right edge, below the top corner
                writeBar( stream, borderEdge, left + width, top + borderWidth, borderWidth, height - borderWidth );
                break;
            case 6:
                // right edge
                writeBar( stream, borderEdge, left + width, top, borderWidth, height );
                break;
            case 7:
                // right and bottom edge
                writeBar( stream, borderEdge, left + width, top, borderWidth, height );
                // The bottom bar starts one bar width to the right, which leaves the corner for
                // the right bar.
                writeBar( stream, borderEdge, left + borderWidth, top + height, width, borderWidth );
                break;
        }
    }
    
    private void writeBar( MemoryStream stream, int color, int left, int top, int width, int height )
    {
        int rotation = 0;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        String extraStyle = "";
        String link = null;
        boolean fixRotation = false;
        ImageSizeSource size = new ImageSizeSource( width, height, rotation, clipX, clipY, clipWidth, clipHeight, fixRotation );
        int x = left;
        int y = top;
        PositionSource position = new PositionSource( x, y, size );
        String positionKey = styles.getStyleCache().getPositionKey( position );
        String sizeKey = styles.getStyleCache().getSizeKey( size );
        // The high bits are set on top of the shadow color before it becomes the style of the bar.
        DocStyle docStyle = new DocStyle( 0x7f000000 | color );
        String styleKey = styles.getStyleCache().getStyleKey( docStyle );
        styles.startPositionedDiv( positionKey, sizeKey, styleKey, extraStyle, stream, link );
        // This closes the two divs opened by startPositionedDiv; the bar has no content.
        stream.writeASCII( "</div></div>" );
        HtmlDocumentWriter.newLine( stream );
    }
}

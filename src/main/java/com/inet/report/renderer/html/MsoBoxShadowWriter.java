package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.util.MemoryStream;

/**
 * This class will output the shadow info as plain HTML boxes.
 */
public class MsoBoxShadowWriter {

    /**
     * All three shadow constants share the same value; changing one moves the shadow edge relative
     * to the others, and case 7 uses both shift and width.
     */
    private static final int WIDTH_OF_SHADOW = 75;
    private static final int SHIFT_OF_SHADOW_VERT = 75;
    private static final int SHIFT_OF_SHADOW_HOR = 75;

    private HtmlStyledLayout layout;

    /**
     * Creates an instance of the shadow Writer.
     * 
     * @param layout the layout where the shadow and shadow styles should be appended
     */
    MsoBoxShadowWriter( HtmlStyledLayout layout ) {
        this.layout = layout;
    }

    /**
     * draws the shadow
     * 
     * @param adornment the shadow/ border settings
     * @param x x screen location
     * @param y y screen location
     * @param width width of element
     * @param height height of element
     * @param shadowType the shadow value
     * @param temp the output
     */
    void drawEmulatedShadow( Adornment adornment, int x, int y, int width, int height, int shadowType,
            MemoryStream temp ) {
        // The shadow takes its base color from the border color; writeShadowBox makes it
        // semi-transparent.
        int shadowColor = adornment.getBorderColor();
        switch( shadowType ) {
            // The bottom shadow case draws below the element (y + height), shifted right and
            // shortened by SHIFT_OF_SHADOW_HOR so it does not start at the left corner.
            // With width 300 it is 225 wide.
            case 5: // bottom shadow
                writeShadowBox( temp, shadowColor, x + SHIFT_OF_SHADOW_HOR, y + height, width
                        - SHIFT_OF_SHADOW_HOR, WIDTH_OF_SHADOW );
                break;
            case 6: // right shadow
                writeShadowBox( temp, shadowColor, x + width, y, WIDTH_OF_SHADOW, height );
                break;
            // The right strip covers the full height, and the bottom strip starts shifted right by
            // SHIFT_OF_SHADOW_HOR and spans width, so it extends WIDTH_OF_SHADOW past the right
            // edge and reaches under the right strip's corner.
            case 7: // right and bottom shadow
                writeShadowBox( temp, shadowColor, x + width, y, WIDTH_OF_SHADOW, height );
                writeShadowBox( temp, shadowColor, x + SHIFT_OF_SHADOW_HOR, y + height, width, WIDTH_OF_SHADOW );
                break;
            // Any other shadow type draws nothing.
            default:
                break;
        }
    }

    /**
     * This function writes a box/rectangle with a given color/style and location/size.
     * @param temp the output
     * @param shadowColor the border color. The box uses a semi-transparent variant of it.
     * @param x horizontal startpoint
     * @param y vertical startpoint
     * @param shadowWidth width of the rectangle
     * @param shadowHeight height of the rectangle
     */
    private void writeShadowBox( MemoryStream temp, int shadowColor, int x, int y, int shadowWidth, int shadowHeight ) {
        String selectorPos = null;
        String selectorSize = null;
        String sstatic = "";
        ElementSize elemSize = new ElementSize( shadowWidth, shadowHeight, 0, 0, 0, 0, 0, false );
        ElPosition pos = new ElPosition( x, y, elemSize );
        selectorPos = layout.getStyleCollector().getSelector( pos );
        selectorSize = layout.getStyleCollector().getSelector( elemSize );

        // ORing with 0x7f000000 sets the top byte to 0x7f, about half alpha, as long as the top
        // byte of shadowColor is zero; set bits in shadowColor's top byte survive the OR.
        Adornment adornment = new Adornment( 0x7f000000 | shadowColor );
        String selectorBorderStyle = layout.getStyleCollector().getAdornmentStyleID( adornment );

        // Opens two nested divs, which the next write closes; the two closing tags must match the
        // number of divs this call opens.
        layout.writeStartingDivsWithLocationAndSize( selectorPos, selectorSize, selectorBorderStyle, sstatic, temp,
                null );
        temp.writeASCII( "</div></div>" );
        HtmlDocumentWriter.makeNewLine( temp );
    }

}

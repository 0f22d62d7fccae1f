package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;

/**
 * Tracks the current page color and writes fill-color and shading operators on
 * the page stream.
 */
class ColorWriter {

    /**
     * Output stream for PostScript output
     */
    private MemoryStream stream;

    /**
     * Current color during rendering
     */
    private Color color = java.awt.Color.black;

    /**
     * Create writer for fill color operators.
     *
     * @param stream
     *            output stream
     */
    ColorWriter( MemoryStream stream )
    {
        this.stream = stream;
    }

    /**
     * Blends the colors at the beginning and the end of a quadrilateral.
     * 
     * @param startColor start color.
     * @param endColor end color.
     */
    void blendColor( float[] startColor, float[] endColor )
    {
        // Averages channel by channel: (1,0,0) and (0,0,1) give (0.5,0,0.5). Inputs in the 0 to 1
        // range keep the result inside the range the float Color constructor accepts.
        float red = (startColor[0] + endColor[0]) / 2f;
        float green = (startColor[1] + endColor[1]) / 2f;
        float blue = (startColor[2] + endColor[2]) / 2f;
        setColor( new Color( red, green, blue ) );
    }

    /**
     * Writes an axial shading pattern between two colors.
     * 
     * @param fillColor1 start color.
     * @param fillColor2 end color.
     * @param x1 x coordinate of the start point
     * @param y1 y coordinate of the start point
     * @param x2 x coordinate of the end point
     * @param y2 y coordinate of the end point
     * @param state the render state.
     * @param dup whether the colors of dark and light part are the same; not evaluated here.
     */
    protected static void writeShading( float[] fillColor1, float[] fillColor2, double x1, double y1, double x2, double y2,
                                        RenderState state, boolean dup )
    {
        if( state == null )
        {
            return;
        }
        // Only Level 3 output gets the axial shading; for lower levels nothing is written and the
        // current fill stays as it was.
        if( state.getLevel() >= 3 )
        {
            // The pattern goes to the image stream of the state, not to the page stream of this
            // writer.
            MemoryStream res = state.getImageStream();
            res.writeString( "<< /PatternType 2\n" );
            res.writeString( "   /Shading\n" );
            res.writeString( "   << /ShadingType 2\n" );
            res.writeString( "      /ColorSpace /DeviceRGB\n" );
            res.writeString( "      /Coords [" + x1 + " " + y1 + " " + x2 + " " + y2 + "]" + "\n" );
            res.writeString( "      /Function\n" );
            res.writeString( "      << /FunctionType 2\n" );
            res.writeString( "         /Domain [0 1]\n" );
            res.writeString( "         /Range [0 1 0 1 0 1]\n" );
            res.writeString( "         /C0 [" + fillColor1[0] + " " + fillColor1[1] + " " + fillColor1[2] + "]" + "\n" );
            res.writeString( "         /C1 [" + fillColor2[0] + " " + fillColor2[1] + " " + fillColor2[2] + "]" + "\n" );
            res.writeString( "         /N 1\n" );
            res.writeString( "      >>\n" );
            res.writeString( "      /Extend [true true]\n" );
            res.writeString( "   >>\n" );
            res.writeString( ">>\n" );
            res.writeString( "matrix makepattern setpattern\n" );
        }
    }

    /**
     * Sets the current color in the rendering.
     * 
     * @param col new current color.
     */
    void setColor( Color col )
    {
        // store current color with swapped red and blue channels
        if( col != null && col.getAlpha() != 0 )
        {
            // Swaps red and blue so the value matches the layout writeRgb reads, with red in the
            // low byte. Pure red (255,0,0) becomes 0x0000FF. The alpha is kept in the top byte of
            // the stored color.
            int cc = (col.getBlue() & 0xff) << 16 | (col.getGreen() & 0xff) << 8 | col.getRed() & 0xff;
            col = new Color( cc | (col.getAlpha() & 0xff) << 24, true );
        }
        color = col;

        // write fill color to stream
        int background = -1;
        if( col != null && col.getAlpha() != 0 )
        {
            // getRGB puts the alpha in the top byte; inverted, it is the alpha writeFillColor reads, and
            // colors that are not opaque are blended onto the background.
            int colorCC = col.getRGB() ^ 0xFF000000;
            writeFillColor( stream, background, colorCC );
        }
    }

    /**
     * @return the current rendering color.
     */
    protected Color getColor()
    {
        return color;
    }

    /**
     * Writes the given color as fill color, blending it onto the background if it is not opaque.
     * 
     * @param stream the output stream
     * @param background the background color to blend onto
     * @param color the color to write
     */
    final static void writeFillColor( MemoryStream stream, int background, int color ) {
        // Colors that are not fully opaque are blended onto the background first, because the rg
        // operator has no alpha.
        if( ColorUtils.getAlpha( color ) != 255 ) {
            // blend
            color = ColorUtils.getOpaqueColor( background, color );
        }
        writeRgb( stream, color );
    }


    /**
     * Reads red from the low byte, green from bits 8 to 15 and blue from bits 16 to 23, and
     * ignores the top byte. Each channel is scaled to the 0 to 1 range that rg expects.
     */
    final static void writeRgb( MemoryStream stream, int color )
    {
        // write DeviceRGB like
        PostScriptOperators.writeTriplet( stream, ( (color) & 0xff) / 255., ( (color >> 8) & 0xff) / 255., ( (color >> 16) & 0xff)
                / 255., " rg " );
    }

    static final byte blendChannel( int src, double alpha )
    {
        src = src & 255;
        // Moves the channel toward 255 by alpha: src 100 with alpha 0.5 gives 100 + 77.5,
        // truncated to 177. The byte cast keeps the low 8 bits, so results above 127 come back as
        // negative bytes.
        return (byte)(int)(src + ((255 - src) * alpha));
    }

}

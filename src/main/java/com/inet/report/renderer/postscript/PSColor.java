package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Color;

/**
 *  Helper class for color painting in PS code.
 */
class PSColor {

    /**
     * Starts as black; may be set to null or to a transparent color, which are stored but not
     * written.
     */
    private Color currentColor;

    private MemoryStream chartImage;
    
    PSColor( MemoryStream chartImage ) {
        this.currentColor = Color.BLACK;
        this.chartImage = chartImage;
    }
    
    void writeMixColor( float[] colorA, float[] colorB ) {
        float r, g, b;
        // Plain average of the RGB parts; alpha is ignored.
        r = (colorA[0] + colorB[0]) / 2F;
        g = (colorA[1] + colorB[1]) / 2F;
        b = (colorA[2] + colorB[2]) / 2F;
        
        setColor( new Color( r, g, b ) );
    }
    
    /**
     * Set the color and write it to the stream if it is not transparent.
     * 
     * @param newColor new color to use or <code>null</code>
     */
    void setColor( Color newColor ) {
        if( newColor != null && newColor.getAlpha() != 0 ) {
            // swap red and blue, the stream expects the red value in the lowest byte
            int c = ((newColor.getBlue() & 0xFF) << 16) | ((newColor.getGreen() & 0xFF) << 8) | (newColor.getRed() & 0xFF);
            newColor = new Color( c | (newColor.getAlpha() & 0xFF) << 24, true );
        }

        this.currentColor = newColor;
        int rgb = -1;
        if( newColor != null && newColor.getAlpha() != 0 ) {
            // Only opaque or semi transparent colors reach the stream; since "rg" has no alpha, a
            // semi transparent color is mixed with the background first (writeMixedColor reads the
            // alpha inverted).
            rgb = newColor.getRGB() ^ 0xFF000000;
            writeMixedColor( chartImage, -1, rgb );
        }
    }

    protected Color getCurrentColor() {
        return currentColor;
    }

    //#### Shaded Color ############################################################
    
    /**
     * Change the painting color to a gradient between two colors for level 3 PS code. For level 1 or 2 nothing is 
     * written. The coordinates have their origin in the lower left corner, x-axis to the right and 
     * y-axis up.
     * 
     * @param color0 the first color
     * @param color1 the second color
     * @param x0 the start x position for the first color
     * @param y0 the start y position for the first color
     * @param x1 the end x position for the second color
     * @param y1 the end y position for the second color
     * @param doc the document to convert
     * @param extand not evaluated, the gradient is always extended beyond the start and end point
     */
    protected static void setShadingPattern( float[] color0, float[] color1, double x0, double y0, double x1, double y1, PSDocumentWriter doc, boolean extand ) {
        if( doc == null ) {
            return;
        }
        // Shading patterns need PostScript level 3; on lower levels the current color stays as it
        // is.
        if( doc.getPSLevel() >= 3 ) {
            MemoryStream s = doc.getImageStream();
            s.writeString( "<< /PatternType 2\n" );
            s.writeString( "   /Shading\n" );
            s.writeString( "   << /ShadingType 2\n" );
            s.writeString( "      /ColorSpace /DeviceRGB\n" );
            // The axis of the gradient runs from (x0,y0) to (x1,y1), in the page coordinates
            // described above.
            s.writeString( "      /Coords ["+x0+" "+y0+" "+x1+" "+y1+"]" + "\n" );
            s.writeString( "      /Function\n" );
            s.writeString( "      << /FunctionType 2\n" );
            s.writeString( "         /Domain [0 1]\n" );
            s.writeString( "         /Range [0 1 0 1 0 1]\n" );
            s.writeString( "         /C0 [" + color0[0] + " " + color0[1] + " " + color0[2] + "]" + "\n" );
            s.writeString( "         /C1 [" + color1[0] + " " + color1[1] + " " + color1[2] + "]" + "\n" );
            s.writeString( "         /N 1\n" ); // linear
            s.writeString( "      >>\n" );
            // Always extended, whatever the extand flag says.
            s.writeString( "      /Extend [true true]\n" );
            s.writeString( "   >>\n" );
            s.writeString( ">>\n" );
            s.writeString( "matrix makepattern setpattern\n" );
        }
    }

    //#### Static methods ############################################################
    
    /**
     * Writes the color to the stream. A color that is not opaque is mixed with the background first.
     *  
     * @param stream the stream to write into.
     * @param background the rgb color value of the background
     * @param color the rgb color value to mix
     */
    static final void writeMixedColor( MemoryStream stream, int background, int color ) {
        int mixedColor = color;
        // Only a fully opaque color is written unchanged; any other alpha is blended with the
        // background first.
        if( ColorUtils.getAlpha( color ) != 255 ) {
            mixedColor = ColorUtils.getOpaqueColor( background, color );
        }
        writeColorToStream( stream, mixedColor );
    }

    /**
     * Writes the color to the given stream as PS rg command.
     * 
     * @param stream the stream to write into.
     * @param rgb the color value with the red value in the lowest byte
     */
    static final void writeColorToStream( MemoryStream stream, int rgb ) {
        // Bytes are read with red lowest, then green, then blue, each scaled into the range 0 to
        // 1.
        PSUtils.writeTrible( stream, (rgb & 0xff) / 255.0, ((rgb >> 8) & 0xff) / 255.0, ((rgb >> 16) & 0xff) / 255.0, " rg " );
    }

    /**
     * Gets a color value with a specified amount of transparency (the transparency is denoted by the weight value, for
     * 0 no transparency) nearly all lines should be drawn with color value.
     * 
     * @param color the color
     * @param weight the amount of transparency
     * @return the semi transparent color intensity
     */
    static final byte getTransparentColorDigit( int color, double weight ) {
        // Only the lowest byte is used; for example c = 100 with weight 0.5 gives 177, since the
        // cast drops the fraction.
        int c = (color & 0xFF);
        // Values over 127 overflow the signed byte and come out negative; callers must read it as
        // unsigned.
        return (byte)(c + (255 - c) * weight);
    }
    
}

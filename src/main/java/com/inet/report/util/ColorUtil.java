package com.inet.report.util;

import com.inet.report.RDC;

import java.awt.Color;

/**
 * Utility functions for colors.
 * 
 */
public class ColorUtil
{
    /**
     * Get the blue part of the int-represented color.
     * 
     * @param color to get int from.
     * @return blue part.
     */
    public static int getBlue( int color )
    {
        // The lowest byte holds blue; red and green sit in the two bytes above it.
        return color & 0xFF;
    }

    /**
     * Get the red part of the int-represented color.
     * 
     * @param color to get int from.
     * @return red part.
     */
    public static int getRed( int color )
    {
        return ( color & 0xFF0000 ) >> 16;
    }

    /**
     * Get the green part of the int-represented color.
     * 
     * @param color to get int from.
     * @return green part.
     */
    public static int getGreen( int color )
    {
        return ( color & 0xFF00 ) >> 8;
    }

    /**
     * Get the transparency value of the int-representated color
     * 
     * @param color to get transparency factor
     * @return transparency
     */
    public static int getTransparency( int color )
    {
        // The top byte is read as transparency, not alpha. The shift extends the sign, so the
        // result is 255 minus that byte. For example, 0xFF gives -1, then ~ gives 0; 0x00 gives ~0
        // = -1, and adding 256 gives 255.
        int transparency = ~( color >> 24 );
        if( transparency < 0 )
        {
            transparency = 256 + transparency;
        }
        return transparency;
    }

    /**
     * Blend the two colors to merge them soft together.
     * 
     * @param one the first color as bottom layer
     * @param two the second color als layer of top
     * @return the mixed result of the transparency, or <code>null</code> if the second color is null or fully transparent
     */
    public static Color blendColors( final Color one, Color two )
    {
        Color oneC = one;
        // A missing bottom layer is treated as opaque white.
        if( oneC == null )
        {
            oneC = new Color( 255, 255, 255 );
        }

        // A null or fully transparent top layer gives null, not the bottom color, so callers must
        // handle null.
        if( two != null && two.getAlpha() != 0 )
        {
            // Each channel is bottom*(1-a) + top*a, and each term is truncated separately. For
            // example, with alpha 255 the result is exactly the top color's RGB. The result is
            // always opaque.
            final float relAlpha = ( two.getAlpha() / ( 255f ) );
            int blendedRed = ( int )( oneC.getRed() * ( 1f - relAlpha ) )
                    + ( int )( two.getRed() * relAlpha );
            int blendedGreen = ( int )( oneC.getGreen() * ( 1f - relAlpha ) )
                    + ( int )( two.getGreen() * relAlpha );
            int blendedBlue = ( int )( oneC.getBlue() * ( 1f - relAlpha ) )
                    + ( int )( two.getBlue() * relAlpha );
            return new Color( blendedRed, blendedGreen, blendedBlue );
        }
        return null;
    }

    /**
     * Blend the two colors to merge them soft together and return the color code.
     * 
     * @param one the bottom color as color code
     * @param two the top color as color code
     * @return the color code
     * @see #blendColors(Color,Color)
     */
    public static int blendCcColors( int one, int two )
    {
        return RDC.toCcColor( blendColors( RDC.toJavaColor( one ), RDC.toJavaColor( two ) ) );
    }

    /**
     * Create a half transparent color
     * 
     * @param one the color code
     * @return the half transparent color one
     */
    public static int toHalfTransparentCcColor( int one )
    {
        return RDC.toCcColor( new Color( getBlue( one ), getGreen( one ), getRed( one ), 127 ) );
    }
}

/*
 * Static helpers that turn numbers, colors and transforms into the unit-suffixed strings used for
 * ODF properties. Most formatting goes through roundToThousandths, so values appear with at most
 * three decimals. Colors keep red in the low byte and an inverted alpha in the top byte.
 */
package com.inet.report.renderer.opendocument;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * ODF versions of properties
 */
public final class OdfFormat
{

    public static String quoteString( String string )
    {
        boolean needToQuote = false;

        // Walks from the end so a doubled apostrophe never shifts the indices still to visit; an
        // apostrophe falls through to set needToQuote, as do a dot and a space, so it's becomes
        // 'it''s' and a b becomes 'a b'.
        for( int i = string.length() -1; i >= 0 ; --i ) 
        { 
            switch( string.charAt( i ) ) 
            { 
                case '\'': 
                    string = string.substring( 0, i ) + '\'' + string.substring( i ); 
                case '.': 
                case ' ': 
                    needToQuote = true; 
                default: 
            } 
        }

        if( needToQuote )
        {
            string = '\'' + string + '\'';
        }
        
        return string; 
    }
    
    public static String matrixString( AffineTransform cm )
    {
        StringBuilder sb = new StringBuilder();
        double[] p = new double[6];
        cm.getMatrix( p );
        // The first four getMatrix entries are the scale and shear factors and are only rounded;
        // entries four and five are the translation, passed through cmToTwips, so a translation of
        // 567 prints as 15.0cm.
        for( int i = 0; i < p.length; i++ )
        {
            double a = p[i];
            if( i < 4 )
            {
                sb.append( roundedString( a ) );
            }
            else
            {
                if( a != 0 )
                {
                    a = cmToTwips( a );
                }
                sb.append( cmString( a ) );
            }
            if( i < p.length - 1 )
            {
                sb.append( " " );
            }
        }
        return "matrix(" + sb.toString() + ")";
    }

    public static double roundToThousandths( double d )
    {
        // Math.rint rounds to the nearest integer, ties to the even one; 2.71828 becomes 2718.28,
        // then 2718, then 2.718.
        d *= 1000;
        d = Math.rint( d );
        return d / 1000;
    }

    public static String intString( int value )
    {
        return String.valueOf( value );
    }

    public static String roundedString( double value )
    {
        return String.valueOf( roundToThousandths( value ) );
    }

    public static String floatString( float value )
    {
        return roundedString( value );
    }

    public static String cmString( double value )
    {
        // 1000thcm
        return roundedString( value ) + "cm";
    }

    public static String floatCmString( float value )
    {
        return cmString( value );
    }

    public static String twipsToCmString( float value )
    {
        return roundFloat( floatTwipsToCm( value ) ) + "cm";
    }
    
    public static String cmFromTwipsString( double n )
    {
        n = cmToTwips( n );
        n = roundToThousandths( n );
        return n + "cm";
    }
    
    public static String floatCmFromTwips( float n )
    {
        return cmFromTwipsString( n );
    }
    
    public static float roundFloat( float d )
    {
        // 1000thcm
        d = (float)roundToThousandths( d );
        return d;
    }

    /**
     * The int cast truncates toward zero after rounding, so 1.2345 gives 1234.
     */
    public static String thousandthsInt( double value )
    {
        // 1000thpt
        return String.valueOf( (int)roundToThousandths( value * 1000 ) );
    }

    public static String toPointsString( float value )
    {
        // Whole values drop the decimal part: 12.0 gives 12pt, while 10.5 gives 10.5pt.
        if( value == (int)value )
        {
            return (int)value + "pt";
        }
        return value + "pt";
    }
    
    public static String intPercentString( int percent )
    {
        return String.valueOf( percent ) + "%";
    }
    public static String floatPercentString( float percent )
    {
        return String.valueOf( percent ) + "%";
    }

    public static String hexColorString( int rgb )
    {
        // Red comes from the low byte and is written first, so the string is # followed by red,
        // green and blue as two hex digits each; bits above 24 are ignored.
        int r = rgb & 0xff;
        int g = (rgb & 0xff00) >> 8;
        int b = (rgb & 0xff0000) >> 16;
        MemoryStream ms = new MemoryStream( 7 );
        ms.writeByte( '#' );
        ms.writeByteAsHexString( r );
        ms.writeByteAsHexString( g );
        ms.writeByteAsHexString( b );
        return ms.toString();
    }
    
    /**
     * Returns the color of an AWT Color instance as int with red in the lowest byte.
     * 
     * @param c The color to transform
     * @return the color value with red, green and blue from the lowest byte upwards
     */
    public static int colorToRgb( Color c )
    {
        int b = c.getBlue();
        int g = c.getGreen();
        int r = c.getRed();
        return r + ( g << 8 ) + ( b << 16 );
    }
    
    public static float alphaFraction(int oldColor)
    {
        // The top byte is stored inverted: 0 gives 1 (opaque), 0xFF gives 0 (transparent) and 0x80
        // gives 127/255; the mask drops the sign bits of the shift.
        return (((~(oldColor >> 24)) & 0xff) / 255f);
    }

    public static int blendColors(int oldColor, int newColor){

        // -1 has every bit set, so its top byte is 0xFF, which alphaFraction reads as fully
        // transparent; the other color is returned unchanged.
        if (newColor == -1) { // fully transparent
            return oldColor;
        }
    
        if (oldColor == -1) { // fully transparent
            return newColor;
        }
    
        float oldA = alphaFraction(oldColor);
        float newA = alphaFraction(newColor);
        // Composites newColor over oldColor: each channel is the opacity-weighted sum divided by
        // resultA, so an opaque new color (newA 1) comes back unchanged with a top byte of 0.
        float resultA = newA + oldA * (1 - newA);
    
        int a = Math.round( 255 * (1 - resultA) );
    
        int r = Math.round(((newColor & 0xff) * newA + (oldColor & 0xff) * oldA * (1 - newA)) / resultA);
        int g = Math.round((((newColor & 0xff00)>>8) * newA + ((oldColor & 0xff00)>>8) * oldA * (1 - newA)) / resultA);
        int b = Math.round((((newColor & 0xff0000)>>16) * newA + ((oldColor & 0xff0000)>>16) * oldA * (1 - newA)) / resultA);
    
        return r + (g<<8) + (b<<16) + (a<<24);
    }
    
    public static double twipsToCm( double twips )
    {
        // Convert twips to cm
        return twips / 567.0;
    }
    
    public static float floatTwipsToCm( float twips )
    {
        return (float)twipsToCm( twips );
    }
    
    /**
     * Multiplies by 15/567, so 567 gives 15 and 37.8 gives 1.
     */
    public static double cmToTwips( double cm )
    {
        // 15 twips per unit, 567 twips per cm
        return cm * 15.0 / 567.0;
    }
    
    public static double pixelsToTwips( double pixels )
    {
        // Multiplies by 0.75, so 20 gives 15.
        return  pixels * 15 / 20;
    }

    public static float floatPixelsToTwips( float pixels )
    {
        return (float)pixelsToTwips( pixels );
    }
    
    public static String floatToCmString( float twips )
    {
        return roundFloat( floatTwipsToCm( twips ) ) + "cm";
    }

	public static float twipsToFifteenths( float twips )
	{
		return twips / 15;
	}
}

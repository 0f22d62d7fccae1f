package com.inet.report.renderer.od;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.geom.AffineTransform;

public final class ValueFormatter
{

    /**
     * Doubles single quotes in the name and surrounds it with single quotes if it contains a quote, a space or a dot.
     * 
     * @param name the name
     * @return the quoted name, or the name itself if no quoting is needed
     */
    public static String quoteName( String name )
    {
        // Quotes are doubled in result while scanning from the end, so the indices before i in
        // result still match name.
        String result = name;
        boolean needQuote = false;
        for( int i = name.length() - 1; i >= 0; i-- )
        {
            char c = name.charAt( i );
            switch( c )
            {
                case '.':
                case ' ':
                    needQuote = true;
                    break;
                case '\'':
                    // Inserting before position i doubles the quote, for example it's becomes
                    // 'it''s'.
                    result = result.substring( 0, i ) + '\'' + result.substring( i );
                    needQuote = true;
                    break;
            }
        }
        if( needQuote )
        {
            return "'" + result + "'";
        }
        return result;
    }

    /**
     * Creates a matrix string
     * 
     * @param transform the transformation
     * @return the string
     */
    public static String toMatrixString( AffineTransform transform )
    {
        StringBuilder matrix = new StringBuilder();

        double[] values = new double[6];
        transform.getMatrix( values );
        for( int i = 0; i < values.length; i++ )
        {
            double value = values[i];
            // The first four matrix values are scale and shear factors without unit. Elements 4
            // and 5 are translations in units, written in cm.
            if( i < 4 )
            {
                matrix.append( formatDouble( value ) );
            }
            else
            {
                // the translation is converted to cm
                if( value != 0 )
                {
                    value = unitsToCm( value );
                }
                matrix.append( formatCm( value ) );
            }
            if( i < values.length - 1 )
            {
                matrix.append( " " );
            }
        }
        return "matrix(" + matrix.toString() + ")";
    }

    /**
     * Round a value to three digits
     * 
     * @param value the value
     * @return the rounded value
     */
    public static double roundToThousandth( double value )
    {
        // Uses half-even rounding, so 0.0025 becomes 0.002 rather than 0.003.
        return Math.rint( value * 1000d ) / 1000d;
    }

    /**
     * Converts the given integer value to a string.
     * 
     * @param value integer value to convert
     * @return string representation of the integer value
     */
    public static String getValue( int value )
    {
        return String.valueOf( value );
    }

    /**
     * Converts the given double to a readable String.
     * 
     * @param d double to convert 
     * @return string representation of the double value
     */
    public static String formatDouble( double d )
    {
        return String.valueOf( roundToThousandth( d ) );
    }

    /**
     * Converts the given float to a readable String.
     * 
     * @param f float to convert
     * @return string representation of the float value
     */
    public static String formatFloat( float f )
    {
        return formatDouble( f );
    }

    /**
     * Formats a value that is already in cm.
     * 
     * @param value in <code>cm</code>
     * @return a cm value
     */
    public static String formatCm( double value )
    {
        return formatDouble( value ) + "cm";
    }

    /**
     * Formats a value that is already in cm.
     * 
     * @param value in <code>cm</code>
     * @return a cm value
     */
    public static String formatCmFloat( float value )
    {
        return formatCm( value );
    }

    /**
     * Converts the value twips to s readable value in cm. 1440 twips are a inch (2.54 cm).
     * 
     * @param value in twips (1cm <=> 567 twips)
     * @return a cm value
     */
    public static String twipsToCmString( float value )
    {
        return roundToThousandthFloat( twipsToCmFloat( value ) ) + "cm";
    }

    /**
     * Converts the value units to a readable value in cm.
     *
     * @param value in units (15 units per twip)
     * @return a cm value
     */
    public static String formatTwipsCm( double value )
    {
        return roundToThousandth( unitsToCm( value ) ) + "cm";
    }

    /**
     * Converts the value units to a readable value in cm.
     * 
     * @param value in units (15 units per twip)
     * @return a cm value
     */
    public static String formatTwipsCmFloat( float value )
    {
        return formatTwipsCm( value );
    }

    /**
     * Rounds a float to three digits.
     * 
     * @param value to be rounded
     * @return result of the rounding
     */
    public static float roundToThousandthFloat( float value )
    {
        return (float)roundToThousandth( value );
    }

    /**
     * Multiplies the value by 1000, rounds it and returns the integer part as string.
     * 
     * @param percent in percent (without % sign)
     * @return the value in thousandths
     */
    public static String formatThousandths( double percent )
    {
        // The percent is multiplied by 1000 twice before rounding and truncating, so 0.5 becomes
        // "500000".
        return String.valueOf( (int)roundToThousandth( percent * 1000d ) );
    }

    /**
     * Converts the point value to a readable point string.
     * 
     * @param pt in points (1/72 inch)
     * @return point value as readable string
     */
    public static String toPoints( float pt )
    {
        // A whole-number point value is written without a fraction, for example 12.0f becomes
        // "12pt" and 12.5f stays "12.5pt".
        if( pt == (int)pt )
        {
            // returning plain integers instead of 12.0pt
            return (int)pt + "pt";
        }
        return pt + "pt";
    }

    /**
     * Appends the <code>'%'</code> character to the given percent value.
     * 
     * @param percent the percent value
     * @return percent value with <code>'%'</code> character
     */
    public static String formatPercent( int percent )
    {
        return new StringBuilder().append( String.valueOf( percent ) + '%' ).toString();
    }

    /**
     * Appends the <code>'%'</code> character to the given percent value.
     * 
     * @param percent the percent value
     * @return percent value with <code>'%'</code> character
     */
    public static String formatPercentFloat( float percent )
    {
        return new StringBuilder().append( String.valueOf( percent ) + '%' ).toString();
    }

    /**
     * Converts the given integer to a hexadecimal string
     * representing an color value.
     * 
     * @param color value of the format <code>R + (G &lt;&lt; 8) + (B &lt;&lt; 16)</code>
     * @return an hex color in format <code>#RRGGBB</code>
     */
    public static String toHexColor( int color )
    {
        // The color is in BGR layout with red in the low byte, the reverse of
        // java.awt.Color.getRGB.
        int r = color & 0xFF;
        int g = ( color & 0xFF00 ) >> 8;
        int b = ( color & 0xFF0000 ) >> 16;
        MemoryStream result = new MemoryStream( 7 );
        result.writeByte( '#' );
        result.writeByteAsHexString( r );
        result.writeByteAsHexString( g );
        result.writeByteAsHexString( b );
        return new String( result.toByteArray(), 0 );
    }

    /**
     * Converts the given color to an integer, the blue component
     * will be put into bits 17 to 24 (B^16), then the green component
     * into bits 9 to 16 (G^8) and the red component will occupy the
     * remaining bits 1 to 8.
     * 
     * @param color color object to convert
     * @return the integer value representing the color
     */
    public static int toRgbInt( Color color )
    {
        int b = color.getBlue();
        int g = color.getGreen() << 8;
        int r = color.getRed();
        // Alpha is dropped, so the result always has zero in the top byte.
        return r + g + ( b << 16 );
    }

    /**
     * Extracts the alpha value from a given color.
     * 
     * @param color int color value
     * @return an alpha value of the color
     */
    public static float alphaOf( int color )
    {
        // The top byte is stored inverted, so 0 there means fully opaque (1.0) and 255 means fully
        // transparent (0.0).
        return ( ( ~( color >> 24 ) ) & 255 ) / 255f;
    }

    /**
     * Blends the color over the background color.
     * 
     * @param backgroundColor the color behind the color
     * @param currentColor the color to convert
     * @return the linear interpolation of the colors
     */
    public static int getOpaqueColor( int backgroundColor, int currentColor )
    {
        // -1 marks a transparent color; if both are -1 the result is -1.
        if( currentColor == -1 || backgroundColor == -1 ) // color or background color is transparent
        {
            if( currentColor == -1 )
            {
                return backgroundColor;
            }
            return currentColor;
        }

        float colorAlpha = alphaOf( currentColor );
        float backColorAlpha = alphaOf( backgroundColor );

        // Standard over blending: with a color alpha of 0.5 over an opaque background, outAlpha is
        // 0.5 + 1 * 0.5 = 1.
        float outAlpha = colorAlpha + backColorAlpha * ( 1 - colorAlpha );
        // Alpha is stored back inverted, matching alphaOf.
        int a = Math.round( ( 1 - outAlpha ) * 255 );
        // If both alphas are 0, outAlpha is 0 and every channel is divided by zero.
        int b = Math.round( ( ( ( currentColor ) & 0xFF ) * colorAlpha + ( ( backgroundColor ) & 0xFF ) * backColorAlpha * ( 1 - colorAlpha ) )
            / outAlpha );
        int g = Math.round( ( ( ( ( currentColor ) & 0xFF00 ) >> 8 ) * colorAlpha + ( ( ( backgroundColor ) & 0xFF00 ) >> 8 ) * backColorAlpha
            * ( 1 - colorAlpha ) )
            / outAlpha );
        int r = Math.round( ( ( ( ( currentColor ) & 0xFF0000 ) >> 16 ) * colorAlpha + ( ( ( backgroundColor ) & 0xFF0000 ) >> 16 ) * backColorAlpha
            * ( 1 - colorAlpha ) )
            / outAlpha );
        // The red and blue channels end up swapped compared to the input layout.
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Converts the value twips to s readable value in cm. 1440 twips are a inch (2.54 cm).
     * 
     * @param value in twips (1cm <=> 567 twips)
     * @return a cm value
     * @see #unitsToCm(double)
     */
    public static double twipsToCm( double value )
    {
        return value / 567d;
    }
    /**
     * Converts the value twips to s readable value of cm. 1440 twips are a inch (2.54 cm).
     *
     * @param value in twips (1cm <=> 567 twips)
     * @return a cm value
     * @see #twipsToCm(double)
     */
    public static float twipsToCmFloat( float value )
    {
        return (float)twipsToCm( value );
    }

    /**
     * Converts the value units to cm, with 15 units per twip and 567 twips per cm.
     * 
     * @param value in units
     * @return a cm value
     * @see #twipsToCm
     */
    public static double unitsToCm( double value )
    {
        // 15 units per twip and 567 twips per cm, so 567 units are 15 cm and 37.8 units are 1 cm.
        return value * 15d / 567d;
    }

    /**
     * Multiplies the value by 15 and divides it by 20.
     * 
     * @param value the value to convert
     * @return the converted value
     * @see #twipsToCm
     */
    public static double unitsToCmAlt( double value )
    {
        // Multiplies by 15 and divides by 20, so 20 units become 15.
        return value * 15d / 20d;
    }

    /**
     * Multiplies the value by 15 and divides it by 20.
     *
     * @param value the value to convert
     * @return the converted value
     * @see #twipsToCm
     */
    public static float unitsToCmFloat( float value )
    {
        return (float)unitsToCmAlt( value );
    }

    /**
     * Converts the value twips to s readable value in cm. 1440 twips are a inch (2.54 cm).
     * 
     * @param value in twips (1cm <=> 567 twips)
     * @return a cm value
     */
    public static String formatTwipsCmValue( float value )
    {
        return roundToThousandthFloat( twipsToCmFloat( value ) ) + "cm";
    }

    /**
     * Divides the value by 15.
     * 
     * @param value the value to convert
     * @return the value divided by 15
     */
    public static float twipsToUnits( float value )
    {
        return value / 15f;
    }
}

package com.inet.report.renderer.opendocument;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Centralizes and unifies string conversion of values. Converts the values to unified formats as long as this does not
 * mean loss of accuracy for the corresponding value. To maintain the correctness of the values, it can be limited
 * depending on the context to reduce the number of decimal places, avoid scientific values and avoid superfluous
 * formatting.
 */
public final class CssValues {

    /**
     * Quotes a font family name if needed
     * 
     * @param fontfaceFamily the name of the font family
     */
    public static String quoteIfNeeded( String fontfaceFamily ) {
        boolean quote = false;
        // Scanning backwards lets a quote be doubled by inserting at i without shifting characters
        // not yet visited.
        for( int i = fontfaceFamily.length() - 1; i >= 0; i-- ) {
            switch( fontfaceFamily.charAt( i ) ) {
                case ' ':
                case '.':
                    quote = true;
                    break;
                case '\'':
                    // escape quotes by doubling them
                    fontfaceFamily = fontfaceFamily.substring( 0, i ) + '\'' + fontfaceFamily.substring( i );
                    quote = true;
                    break;
                default:
            }
        }
        if( quote ) {
            fontfaceFamily = '\'' + fontfaceFamily + '\'';
        }
        return fontfaceFamily;
    }

    /**
     * Converts a transformation matrix to a standard string representation.
     * 
     * @param t The transform to be converted.
     * @return A string with at most 3 digits after the decimal point.
     */
    public static String toMatrixString( AffineTransform t ) {
        StringBuilder sb = new StringBuilder();
        double[] m = new double[6];
        t.getMatrix( m );
        for( int i = 0; i < m.length; i++ ) {
            double val = m[i];
            // Entries 4 and 5 of the matrix are the translation; only these are converted to cm,
            // while scale and shear stay unitless.
            if( i >= 4 ) {
                // only the translation is converted to cm, not scale / shear
                if( val != 0 ) {
                    val = convertUnits( val );
                }
                sb.append( formatCm( val ) );
            } else {
                sb.append( formatDouble( val ) );
            }
            if( i < m.length - 1 ) {
                sb.append( " " );
            }
        }
        return "matrix(" + sb.toString() + ")";
    }

    /**
     * Rounds the fractional part of a number to 3 digits after the decimal point.
     * 
     * @param value The number to be rounded.
     * @return The rounded number.
     */
    public static double roundMillis( double value ) {
        // Math.rint rounds halves to the even neighbour, so 0.0025 becomes 0.002 while 0.0035
        // becomes 0.004.
        value = Math.rint( value * 1000.0 ) / 1000.0;
        return value;
    }

    /**
     * A simpler int to string conversion.
     * 
     * @param i The integer value.
     * @return The number as a string.
     */
    public static String intToString( int i ) {
        return String.valueOf( i );
    }

    /**
     * Formats a double value to have at most 3 digits after the decimal point.
     * 
     * @param value The value to be formatted.
     * @return The formatted value.
     */
    public static String formatDouble( double value ) {
        return String.valueOf( roundMillis( value ) );
    }

    /**
     * Formats a {@link Float} value to have at most 3 digits after the decimal point.
     * 
     * @param value The value to be formatted.
     * @return The formatted value.
     */
    public static String formatFloat( float value ) {
        return formatDouble( value );
    }

    /**
     * Formats a value to a string with 'cm' as unit.<br>
     * Accuracy will be limited, to the third decimal place.
     * 
     * @param value The length in cm.
     * @return The formatted length.
     */
    public static String formatCm( double value ) {
        return formatDouble( value ) + "cm";
    }

    /**
     * Formats a length value to use 'cm' as unit.<br>
     * Accuracy will be limited, to the third decimal place.
     * 
     * @param value The length in cm.
     * @return The formatted length.
     */
    public static String formatCmValue( float value ) {
        return formatCm( value );
    }

    /**
     * Formats a value to a string with at most 3 digits after the decimal point and 'cm' as unit.
     * 
     * @param value The length value to be formatted. Unit is Twip, 567 twip per cm.
     * @return The formatted value.
     */
    public static String formatTwipsCm( float value ) {
        return roundFloat( twipsToCmFloat( value ) ) + "cm";
    }

    /**
     * Formats a value to a string with at most 3 digits after the decimal point and 'cm' as unit.
     * 
     * @param value The length value to be formatted.
     * @return A string representation of the length value, with unit.
     */
    public static String formatCmFromUnits( double value ) {
        double length = convertUnits( value );
        // convert into cm 
        return roundMillis( length ) + "cm";
    }

    /**
     * Formats a value to a string with at most 3 digits after the decimal point and 'cm' as unit.
     * 
     * @param value The length value to be formatted.
     * @return The formatted value.
     */
    public static String formatCmUnits( float value ) {
        return formatCmFromUnits( value );
    }

    /**
     * Rounds the fractional part of a float to 3 digits after the decimal point.
     * 
     * @param value The number to be rounded.
     * @return The rounded number.
     */
    public static float roundFloat( float value ) {
        return (float)roundMillis( value );
    }

    /**
     * Converts a number to a string representing the value multiplied by 1000.
     * 
     * @param value The number to be converted.
     * @return A string representation of the value multiplied by 1000.
     */
    public static String toThousandths( double value ) {
        value = value * 1000;
        value = roundMillis( value );
        // The cast truncates toward zero; rounding first means 0.1234 gives "123".
        return String.valueOf( (int)value );
    }

    /**
     * Returns a string representation with 'pt' as unit.
     * 
     * @param value The length value.
     * @return A string representation of the length value, with unit 'pt'.
     */
    public static String formatPoints( float value ) {
        // Whole values are written without a fraction, so 12.0 gives "12pt" and 12.5 gives
        // "12.5pt".
        if( value == (int)value ) {
            return ( (int)value ) + "pt";
        }
        return value + "pt";
    }

    /**
     * Converts a number into a percent value representation.
     * 
     * @param value The number to be converted.
     * @return A string representing the percent value.
     */
    public static String formatPercent( int value ) {
        return String.valueOf( value ) + '%';
    }

    /**
     * Converts a floating point value into a percent string.
     * 
     * @param value the float value
     * @return The formatted value.
     */
    public static String formatPercentFloat( float value ) {
        return String.valueOf( value ) + '%';
    }

    /**
     * Formats a color value to hex.
     * 
     * @param color The color value as int.
     * @return A string representing the value as hex color.
     */
    public static String colorToHex( int color ) {
        // The color int holds red in the low byte; the hex output therefore writes b, g, r in
        // order to get the usual #RRGGBB, so red 0x0000ff gives "#ff0000".
        int b = color & 0xff;
        int g = ( color & 0xff00 ) >> 8;
        int r = ( color & 0xff0000 ) >> 16;
        MemoryStream out = new MemoryStream( 7 );
        out.writeByte( '#' );
        out.writeByteAsHexString( b );
        out.writeByteAsHexString( g );
        out.writeByteAsHexString( r );
        return out.toString();
    }

    /**
     * converts the color to an integer with red in the lowest byte, then green and blue.
     *
     * @param color the color
     * @return the value as integer
     */
    public static int colorToRgbInt( Color color ) {
        int b = ( color.getBlue() << 16 );
        int g = ( color.getGreen() << 8 );
        int r = color.getRed();
        return r + g + b;
    }

    /**
     * Returns the opacity stored in the color as float (0 - 1).
     * 
     * @param color The color to be converted.
     * @return The opacity of the color.
     */
    public static float alphaOf( int color ) {
        // The top byte is stored inverted: 0 means fully opaque and 0xff fully transparent, so
        // 0x00rrggbb yields 1.0 alpha.
        return ( ~( color >> 24 ) & 0xff ) / 255f;
    }

    /**
     * This blends two colors according to their alpha values.
     * 
     * @param bg The background color.
     * @param fg The foreground color.
     * @return The resulting color.
     */
    public static int blendArgb( int bg, int fg ) {
        // 0xffffffff is a fully transparent white and acts as no color, so the other color is
        // returned unchanged.
        if( fg == 0xffffffff ) {
            return bg;
        }
        if( bg == 0xffffffff ) {
            return fg;
        }
        float bgAlpha = alphaOf( bg );
        float fgAlpha = alphaOf( fg );
        // Standard over-compositing: with fg alpha 0.5 and bg alpha 1, outAlpha is 1 and each
        // channel is the average of both.
        float outAlpha = fgAlpha + bgAlpha * ( 1f - fgAlpha );
        // The result alpha is inverted back to the stored form, where 0 means opaque.
        int a = Math.round( ( 1f - outAlpha ) * 0xff );
        int r = Math.round( ( ( fg & 0xff ) * fgAlpha + ( bg & 0xff ) * bgAlpha * ( 1f - fgAlpha ) ) / outAlpha );
        int g = Math.round( ( ( ( fg & 0xff00 ) >> 8 ) * fgAlpha + ( ( bg & 0xff00 ) >> 8 ) * bgAlpha * ( 1f - fgAlpha ) ) / outAlpha );
        int b = Math.round( ( ( ( fg & 0xff0000 ) >> 16 ) * fgAlpha + ( ( bg & 0xff0000 ) >> 16 ) * bgAlpha * ( 1f - fgAlpha ) ) / outAlpha );
        return r + ( g << 8 ) + ( b << 16 ) + ( a << 24 );
    }

    /**
     * Converts twip value to cm values.
     * 
     * @param value The twip value.
     * @return The cm value.
     */
    public static double twipsToCm( double value ) {
        // 567 twips == 1 cm
        value = value * 1 / 567d;
        return value;
    }

    /**
     * Converts twip value to cm values.<br>
     * see {@link CssValues#twipsToCm(double)}
     * 
     * @param value The twip value.
     * @return The cm value.
     */
    public static float twipsToCmFloat( float value ) {
        return (float)twipsToCm( value );
    }

    /**
     * Converts a value of 15 twips per unit into cm.
     * 
     * @param value The value to be converted.
     * @return The value in cm.
     */
    public static double convertUnits( double value ) {
        // 1 pixel == 15 twips
        value = value * 15 / 567d;
        return value;
    }

    /**
     * Converts a twentieth of a point value by the factor 15 / 20.
     * 
     * @param value same as 'Width' property of a 'PageMargin' in 'BodyProperties' of Word document
     * @return The converted value.
     */
    public static double convertTwentieths( double value ) {
        // For example, 20 twentieths give 15.
        value = ( value * 15 ) / 20;
        return value;
    }

    /**
     * Converts a twentieth of a point value by the factor 15 / 20. <br>
     * see {@link CssValues#convertTwentieths(double)}
     * 
     * @param value same as 'Width' property of a PageMargin in BodyProperties of Word document
     * @return The converted value.
     */
    public static float convertTwentiethsFloat( float value ) {
        return (float)convertTwentieths( value );
    }

    /**
     * Format a twips size as cm for the viewer.
     * 
     * @param inTwips value in twips
     * @return the parameter value as string in cm
     */
    public static String formatCmRounded( float inTwips ) {
        return roundFloat( twipsToCmFloat( inTwips ) ) + "cm";
    }

    /**
     * Divides a twips value by 15 twips per unit.
     * 
     * @param value The value to be converted.
     * @return The value divided by 15.
     */
    public static float toFifteenths( float value ) {
        return value / 15f;
    }

}

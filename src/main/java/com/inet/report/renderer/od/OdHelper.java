package com.inet.report.renderer.od;

import com.inet.report.util.MemoryStream;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Static helper methods.
 */
public final class OdHelper {

    /**
     * Calculates the sum of a part of an int array.
     *
     * @param values
     *            the array
     * @param begin
     *            inclusive index
     * @param end
     *            exclusive index
     * @return the sum
     */
    public static int calculateSum( int[] values, int begin, int end ) {
        // A null or empty array gives 0 without touching the indices; otherwise begin and end must
        // lie within the array or the loop throws.
        int result = 0;
        if( values != null && values.length != 0 ) {
            int length = end;
            int i = begin;
            for( ; i < length; i++ ) {
                result += values[i];
            }
        }
        return result;
    }

    /**
     * Adds apostrophes if needed, using them for all search characters...
     *
     * @param value
     * @return value enclosed by apostrophes
     */
    public static String addApostrophe( String value ) {
        char character;
        boolean apostropheNeeded = false;
        // Walking backwards lets an apostrophe be doubled by inserting one before it, without the
        // inserted character shifting the indices still to be visited.
        for( int i = value.length() - 1; i >= 0; i-- ) {
            character = value.charAt( i );
            switch( character ) {
                case ' ':
                case '.':
                    apostropheNeeded = true;
                    break;
                case '\'':
                    // A quote inside the value is escaped by doubling it, so "it's" becomes
                    // "'it''s'" once the whole value is enclosed.
                    value = value.substring( 0, i ) + '\'' + value.substring( i );
                    apostropheNeeded = true;
                    break;
                default:
                    break;
            }
        }
        // Only values containing a space, dot or apostrophe are enclosed; an empty string comes
        // back unchanged.
        if( apostropheNeeded ) {
            value = "'" + value + "'";
        }
        return value;
    }

    /**
     * Converts an AffineTransform into string representation which is specified in the Open Office SDK.
     *
     * @param transform
     *            the transformation
     * @return AffineTransform as string
     */
    public static String getTransformationAsString( AffineTransform transform ) {
        StringBuilder transformationString = new StringBuilder();
        double[] matrix = new double[6];
        transform.getMatrix( matrix );
        for( int index = 0; index < matrix.length; index++ ) {
            double value = matrix[index];
            // The first four matrix entries are scale and shear factors and stay unitless; the
            // last two are translations and are written in centimeters.
            if( index < 4 ) {
                transformationString.append( getRoundedValue( value ) );
            } else {
                // A zero translation skips the conversion and is written as "0.0cm".
                if( value != 0 ) {
                    value = getPixelInCm( value );
                }
                transformationString.append( getSizeAsString( value ) );
            }
            if( index < matrix.length - 1 ) {
                transformationString.append( ' ' );
            }
        }
        return "matrix(" + transformationString.toString() + ")";
    }

    /**
     * roundValue
     *
     * @param d
     * @return d with three decimals
     */
    public static double roundValue( double d ) {
        // Math.rint rounds half to even, so 1.0005 can become 1.0 rather than 1.001, and binary
        // representation can shift such ties either way.
        return Math.rint( d * 1000 ) / 1000; // rounds to three decimals
    }

    /**
     * @param number
     * @return number.toString()
     */
    public static String getValue( int number ) {
        return String.valueOf( number );
    }

    /**
     * Returns a value as string with rounded value of max. 3 floating point decimals.
     *
     * @param value
     *            a double value
     * @return the rounded value
     */
    public static String getRoundedValue( double value ) {
        return String.valueOf( roundValue( value ) );
    }

    /**
     * Returns a value as string with rounded value of max. 3 floating point decimals.
     * <P>
     * This implies that for a float value not more then 7 decimals are written.
     *
     * @param value
     *            a float value
     * @return the rounded value
     */
    public static String getRoundedValue( float value ) {
        return getRoundedValue( (double)value );
    }

    /**
     * @param value
     *            a double value
     * @return the value as string
     */
    public static String getValue( double value ) {
        return String.valueOf( value );
    }

    /**
     * @param value
     *            a float value
     * @return the value as string
     */
    public static String getValue( float value ) {
        return getRoundedValue( value );
    }

    /**
     * @param value
     * @return [value]'cm'
     */
    public static String getSizeAsString( double value ) {
        return getRoundedValue( value ) + OdConstants.METRIC_UNIT;
    }

    /**
     * @param value
     * @return [value]'cm'
     */
    public static String getSizeAsString( float value ) {
        return getSizeAsString( (double)value );
    }

    /**
     * @param twips
     *            value in twips
     * @return value in centimeters as string
     */
    public static String getTwipsSizeAsCmString( float twips ) {
        float value = getTwipsInCm( twips );
        // Written through the float overload of roundValue, so the string shows float precision,
        // e.g. 567 twips gives "1.0cm".
        return roundValue( value ) + OdConstants.METRIC_UNIT;
    }

    /**
     * @param sizeInPixel
     * @return sizeInPixel(cm)
     */
    public static String getPixelSizeAsCmString( double sizeInPixel ) {
        double value = getPixelInCm( sizeInPixel );
        return getSizeAsString( value );
    }

    /**
     * @param sizeInPixel
     * @return sizeInPixel(cm)
     */
    public static String getPixelSizeAsCmString( float sizeInPixel ) {
        return getPixelSizeAsCmString( (double)sizeInPixel );
    }

    /**
     * Returns a value with rounded value of max. 3 decimals.
     * <P>
     * This implies that not more then 7 decimals are written.
     *
     * @param value
     *            a float value
     * @return the rounded value
     */
    public static float roundValue( float value ) {
        return (float)roundValue( (double)value );
    }

    /**
     * @param cm
     * @return [cm * 1000] as string
     */
    public static String getCmIn1000Cm( double cm ) {
        // The cast truncates after rounding to three decimals, so 1.2345 cm gives 1234.5, which
        // truncates to 1234.
        int hundredthPoints = (int)roundValue( cm * 1000 );
        return String.valueOf( hundredthPoints );
    }

    /**
     * @param size
     * @return size'pt'
     */
    public static String getFontSizeAsString( float size ) {
        // Whole sizes drop the fraction, so 10.0F gives "10pt" while 10.5F gives "10.5pt".
        if( size == (int)size ) {
            return (int)size + OdConstants.POINT_UNIT;
        }
        return size + OdConstants.POINT_UNIT;
    }

    /**
     * @param value
     *            %
     * @return percent value as string
     */
    public static String getPercentAsString( int value ) {
        return String.valueOf( value ) + OdConstants.PERCENT_UNIT;
    }

    /**
     * @param value
     * @return percent value as string
     */
    public static String getPercentAsString( float value ) {
        return String.valueOf( value ) + OdConstants.PERCENT_UNIT;
    }

    /**
     * @param color
     * @return #rrggbb color
     */
    public static String getColorAsString( int color ) {
        // The int is read in BGR order: red in the low byte, blue in bits 16 to 23, which matches
        // convertColorToBgr.
        int r = color & 0xff;
        int g = ( color & 0xff00 ) >> 8;
        int b = ( color & 0xff0000 ) >> 16;
        MemoryStream stream = new MemoryStream( 7 );
        stream.writeByte( '#' );
        stream.writeByteAsHexString( r );
        stream.writeByteAsHexString( g );
        stream.writeByteAsHexString( b );
        // The stream holds exactly seven ASCII bytes: '#' followed by three two-digit hex pairs.
        return new String( stream.toByteArray(), 0 );
    }

    /**
     * @param color
     * @return the color as int with BGR color-model
     */
    public static int convertColorToBgr( Color color ) {
        int b = color.getBlue();
        int g = color.getGreen();
        int r = color.getRed();
        // The result packs red into the low byte and blue into the high color byte; alpha is
        // dropped. The extra unary plus has no effect.
        return r + ( g << 8 ) + +( b << 16 );
    }

    /**
     * @param argb
     * @return Alpha as a float between 0 (=full transparency) and 1 (=opaque)
     */
    public static float getAlpha( int argb ) {
        // The top byte stores transparency, so it is inverted: 0x00 gives alpha 1.0 (opaque) and
        // 0xff gives 0.0.
        int inverse = 0xff & ( ~( argb >> 24 ) );
        return inverse / 255.0F;
    }

    /**
     * Simulate the overlay of two colors, for example a background color and a foreground color (with an alpha color
     * value represented by a transparency > 1)
     *
     * @param backgroundCol
     *            The background color as ARGB (integer)
     * @param foregroundCol
     *            The foreground color as ARGB (integer)
     * @return The result color as ARGB (integer)
     */
    public static int getOpaqueColor( int backgroundCol, int foregroundCol ) {
        int r;
        int g;
        int b;
        int alpha;
        // A value of -1 has all bits set, so it reads as fully transparent white, and the other
        // color is returned unchanged.
        if( foregroundCol == -1 ) {
            return backgroundCol;
        }
        if( backgroundCol == -1 ) {
            return foregroundCol;
        }
        float alpha1 = getAlpha( backgroundCol );
        float alpha2 = getAlpha( foregroundCol );
        // Standard "over" compositing: with both alphas at 0.5, the combined alpha is 0.5 + 0.5 *
        // 0.5 = 0.75.
        float transparency = alpha2 + alpha1 * ( 1 - alpha2 );
        // The stored top byte is transparency again, so combined alpha 0.75 is stored as
        // round(0.25 * 255) = 64.
        alpha = Math.round( ( 1 - transparency ) * 255 );
        int bR = backgroundCol & 0xff;
        int bG = ( backgroundCol & 0xff00 ) >> 8;
        int bB = ( backgroundCol & 0xff0000 ) >> 16;
        int fR = foregroundCol & 0xff;
        int fG = ( foregroundCol & 0xff00 ) >> 8;
        int fB = ( foregroundCol & 0xff0000 ) >> 16;
        // Each channel is weighted by its share of the combined alpha. If both inputs are fully
        // transparent, transparency is 0 and the division yields NaN, which Math.round turns into
        // 0.
        r = Math.round( ( fR * alpha2 + bR * alpha1 * ( 1 - alpha2 ) ) / transparency );
        g = Math.round( ( fG * alpha2 + bG * alpha1 * ( 1 - alpha2 ) ) / transparency );
        b = Math.round( ( fB * alpha2 + bB * alpha1 * ( 1 - alpha2 ) ) / transparency );
        return r + ( g << 8 ) + ( b << 16 ) + ( alpha << 24 );
    }

    /**
     * @param twips
     *            value to convert
     * @return value in centimeters
     */
    public static double getTwipsInCm( double twips ) {
        // 567 twips per centimeter (1440 per inch divided by 2.54).
        return twips / 567;
    }

    /**
     * @param twips
     *            value to convert
     * @return value in centimeters
     */
    public static float getTwipsInCm( float twips ) {
        return (float)getTwipsInCm( (double)twips );
    }

    /**
     * @param sizeInPixel
     * @return sizeInPixel(cm)
     */
    public static double getPixelInCm( double sizeInPixel ) {
        // One pixel is taken as 15 twips, so 37.8 pixels equal 1 cm.
        return sizeInPixel * 15 / 567;
    }

    /**
     * @param sizeInPixel
     * @return sizeInPixel(cm)
     */
    public static float getPixelInCm( float sizeInPixel ) {
        return (float)getPixelInCm( (double)sizeInPixel );
    }

    /**
     * @param sizeInCm
     * @return sizeInCm(pixel)
     */
    public static double getCmInPixel( double sizeInCm ) {
        return sizeInCm * 567 / 15;
    }

    /**
     * @param sizeInCm
     * @return sizeInCm(pixel)
     */
    public static float getCmInPixel( float sizeInCm ) {
        return (float)getCmInPixel( (double)sizeInCm );
    }

    /**
     * @param cm
     *            value to convert
     * @return value in twips
     */
    public static int getCmInTwips( double cm ) {
        // Adding 0.5 before the cast rounds half up for non-negative values; negative values
        // truncate toward zero instead.
        return (int)( cm * 567 + 0.5 );
    }

    /**
     * @param cm
     *            value to convert
     * @return value in twips
     */
    public static int getCmInTwips( float cm ) {
        return getCmInTwips( (double)cm );
    }

    /**
     * @param points
     *            value to convert
     * @return value in centimeters
     */
    public static double getPointsInCm( double points ) {
        return points * 2.54 / 72;
    }

    /**
     * @param points
     * @return points in screen pixel (assumes 20 twips = 1 pt)
     */
    public static double getPointsInPixel( double points ) {
        // 15 twips per pixel and 20 twips per point, so 20 pt equals 15 pixels.
        return points * 15 / 20;
    }

    /**
     * @param points
     *            value to convert
     * @return value in screen pixel (assumes 20 twips = 1 pt)
     */
    public static float getPointsInPixel( float points ) {
        return (float)getPointsInPixel( (double)points );
    }

    /**
     * @param points
     *            value to convert
     * @return value in centimeters
     */
    public static float getPointsInCm( float points ) {
        return (float)getPointsInCm( (double)points );
    }

    /**
     * @param twips
     *            value to convert
     * @return value in centimeters as string
     */
    public static String getTwipsInCmAsString( float twips ) {
        float value = getTwipsInCm( twips );
        return roundValue( value ) + OdConstants.METRIC_UNIT;
    }

    /**
     * @param twips
     *            value to convert
     * @return twips converted to pixel
     */
    public static float getTwipsInPixel( float twips ) {
        return twips / 15;
    }

    /**
     * @param pixel
     * @return pixel in twips
     */
    public static int getPixelInTwips( double pixel ) {
        // This truncates without rounding, unlike getCmInTwips.
        return (int)( pixel * 15 );
    }

    /**
     * @param pixel
     * @return pixel in twips
     */
    public static int getPixelInTwips( float pixel ) {
        return getPixelInTwips( (double)pixel );
    }
}

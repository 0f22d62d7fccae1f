package com.inet.lib.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import com.inet.shared.utils.MemoryStream;

/**
 * Basic Color utils
 */
public class ColorUtils {

    /**
     * Built on the first call and then shared by all callers.
     */
    private static TexturePaint    defaultCheckerPaint = null;

    /**
     * Colors in this list are never added to the user palette.
     */
    private static final Color[]   defaultPalette      = { Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray, Color.green, Color.lightGray,
        Color.magenta, Color.orange, Color.pink, Color.red, Color.white, Color.yellow, new Color( 200, 70, 100 ) };

    /**
     * Holds up to 14 user colors. Unused slots stay null until filled.
     */
    private static Color[] userPalette        = new Color[14];
    /**
     * Next slot to overwrite once the user palette is full. It wraps to 0 after the last slot.
     */
    private static int     userColorIndex     = 0;

    /**
     * Returns the luminosity of the specified color in the scale 0-255.
     *
     * @param   color   a color.
     *
     * @return  the luminosity of the specified color.
     */
    public static int getLumiosity( Color color ) {
        return (int)(0.2999 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue());
    }

    /**
     * Returns the Color distance. This is the vector distance in the R,G,B room.
     *
     * @param   c1   color 1.
     * @param   c2   color 2.
     *
     * @return  the distance value of the two colors
     */
    public static int getColorDistance( Color c1, Color c2 ) {
        int red = c1.getRed() - c2.getRed();
        int green = c1.getGreen() - c2.getGreen();
        int blue = c1.getBlue() - c2.getBlue();

        // Euclidean distance over 0-255 channels, ignoring alpha. Black to white gives the
        // maximum, (int)sqrt(3*255*255) = 441.
        return (int)Math.sqrt( red * red + blue * blue + green * green );
    }

    /**
     * Adds a transparency to a color.
     *
     * @param   c the color to change the alpha value.
     * @param   alpha new alpha value
     * @return  a new color with the given alpha.
     */
    public static Color addTransparency( Color c, int alpha ) {
        // alpha must be 0-255, because Color rejects other values with an
        // IllegalArgumentException. The alpha of c is dropped.
        return new Color( c.getRed(), c.getGreen(), c.getBlue(), alpha );
    }

    /**
     * Inverts the color.
     *
     * @param   c the color to invers.
     * @return  a new color with all values invers (like in a color negative)
     */
    public static Color getInvertedColor( Color c ) {
        // Alpha is kept and only RGB is mirrored, e.g. (10, 200, 255) becomes (245, 55, 0).
        return new Color( 255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha() );
    }

    /**
     * Returns a TexturePaint with dark gray checkes onto gray.
     *
     * @param visibleRect rectangle area of the image to be returned.
     * @return the texture
     */
    public static TexturePaint getDefaultCheckesPaint( Rectangle visibleRect ) {
        // The paint from the first call is cached with that call's rectangle. Later calls return
        // it regardless of visibleRect.
        if( defaultCheckerPaint == null ) {
            defaultCheckerPaint = getCheckesPaint( visibleRect, Color.DARK_GRAY, Color.GRAY );
        }
        return defaultCheckerPaint;
    }

    /**
     * Returns a TexturePaint with checkes of the two given colors.
     *
     * @param visibleRect rectangle area of the image to be returned.
     * @param background color of the first checkes.
     * @param color color of the other checkes
     * @return the texture
     */
    public static TexturePaint getCheckesPaint( Rectangle visibleRect, Color background, Color color ) {
        // A 20x20 tile of four 10x10 squares, with background at top-left and bottom-right and
        // color on the other two.
        BufferedImage        checkerImage = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB );
        Graphics2D           g            = checkerImage.createGraphics();
        g.setColor( background );
        g.fillRect( 0, 0, 10, 10 );
        g.fillRect( 10, 10, 10, 10 );
        g.setColor( color );
        g.fillRect( 0, 10, 10, 10 );
        g.fillRect( 10, 0, 10, 10 );
        return new TexturePaint( checkerImage, visibleRect );
    }

    /**
     * Returns a TexturePaint with diagonal stripes of the given color on the background.
     *
     * @param visibleRect rectangle area of the image to be returned.
     * @param background background color.
     * @param color color of the shading
     * @return the texture
     */
    public static TexturePaint getStripesPaint( Rectangle visibleRect, Color background, Color color ) {
        BufferedImage        checkerImage = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB );
        Graphics2D           g            = checkerImage.createGraphics();
        g.setColor( background );
        g.fillRect( 0, 0, 20, 20 );
        g.setColor( color );
        // The corner triangle and the band along the opposite edges meet when the tile repeats,
        // forming continuous diagonal stripes.
        Polygon p = new Polygon( new int[] { 0, 10, 0 }, new int[] { 0, 0, 10 }, 3 );
        g.fillPolygon( p );
        p = new Polygon( new int[] { 20, 20, 10, 0 }, new int[] { 0, 10, 20, 20 }, 4 );
        g.fillPolygon( p );
        return new TexturePaint( checkerImage, visibleRect );
    }

    /**
     * Returns a default palette of colors.
     * @return a default palette of colors.
     */
    public static Color[] getDefaultPalette() {
        // Returns the shared array itself, so writing into it changes the palette for every
        // caller.
        return defaultPalette;
    }

    /**
     * Returns a list of all user used colors.
     * Not all list items may have a color. But the list can have up to 14 colors.
     *
     * @return the user palette
     */
    public static Color[] getUserPalette() {
        // Returns the shared array, which may contain null slots.
        return userPalette;
    }

    /**
     * Add a new user color.
     * If such a color was already selected the list is not modifed.
     *
     * @param newColor the new color to add.
     */
    public static void addUserColor( Color newColor ) {
        // Null and fully transparent colors are never stored.
        if( newColor == null || newColor.getAlpha() == 0 ) {
            return;
        }
        for( int i = 0; i < defaultPalette.length; i++ ) {
            if( newColor.equals( defaultPalette[i] ) ) {
                return;
            }
        }
        for( int i = 0; i < userPalette.length; i++ ) {
            if( newColor.equals( userPalette[i] ) ) {
                return;
            }
        }
        // Empty slots are filled first. userColorIndex advances only once all 14 slots are taken,
        // then replaces entries round-robin from slot 0.
        for( int i = 0; i < userPalette.length; i++ ) {
            if( userPalette[i] == null ) {
                userPalette[i] = newColor;
                return;
            }
        }
        userPalette[userColorIndex] = newColor;
        if( ++userColorIndex == userPalette.length ) {
            userColorIndex = 0;
        }
    }

    /**
     * Returns the alpha value for the given ccColor.
     * Note: The ccColor stores the alpha bits inverted.
     *
     * @param colorVal The ccColor
     * @return the alpha value 255 for opaque, 0 for transparent
     */
    public static int getAlpha( int colorVal ) {
        // The arithmetic shift sign-extends the top byte to -128..127. Inverting it and adding
        // 0x100 to negatives yields 0-255. A top byte of 0x00 gives 255 (opaque) and 0xFF gives 0.
        int val = colorVal >> 24;
        val = ~val;
        if( val < 0 ) {
            val = 0x100 + val;
        }
        return val;
    }

    /**
     * Creates a integer representation of a color value.
     * Note: This is not the same format like the RGBA format but faster and 100% invertable.
     *
     * @param color instance of the color to convert.
     * @return the converted ccColor
     */
    public static int toCcColor( Color color ) {
        if( color == null ) {
            // -1 has an inverted alpha of 0, so toJavaColor turns it back into null.
            return -1;
        }
        int val = color.getRGB();
        // Inverts alpha and swaps red and blue, so red sits in the low byte as getRed expects. The
        // + terms bind before | but fill separate bytes, so the result equals OR-ing them. An
        // opaque color gets a top byte of 0.
        return (~val & 0xff000000) | ((val & 0x000000ff) << 16) + (val & 0x0000ff00) + ((val & 0x00ff0000) >> 16);
    }

    /**
     * Creates a shadow color for the given color.
     *
     * @param color instance of the color.
     * @return a semi-transparent version.
     */
    public static int getShadowColor( int color ) {
        // Alpha 127 is about half transparent. The RGB channels are kept.
        return toCcColor( new Color( getRed( color ), getGreen( color ), getBlue( color ), 127 ) );
    }

    /**
     * Fast Color method,
     *
     * @param color instance of the color.
     * @return the red value
     */
    public static int getRed( int color ) {
        return color & 0xFF;
    }
    /**
     * Fast Color method,
     *
     * @param color instance of the color.
     * @return the blue value
     */
    public static int getBlue( int color ) {
        return (color & 0xFF0000) >> 16;
    }
    /**
     * Fast Color method,
     *
     * @param color instance of the color.
     * @return the green value
     */
    public static int getGreen( int color ) {
        return (color & 0x00FF00) >> 8;
    }

    /**
     * Creates a Color instance of the ccColor value.
     * Note: This is not the same format like the RGBA format but faster and 100% invertable.
     *
     * @param colorVal the ccColor
     * @return the converted Color
     */
    public static Color toJavaColor( int colorVal ) {
        // A fully transparent value maps to null, the inverse of toCcColor(null).
        if( getAlpha( colorVal ) == 0 ) {
            return null;
        }
        // Undoes toCcColor by inverting alpha back and swapping red and blue into ARGB order.
        return new Color( (~colorVal & 0xff000000) | ((colorVal & 0x000000ff) << 16) | (colorVal & 0x0000ff00) | ((colorVal & 0x00ff0000) >> 16), true );
    }

    /**
     * Returns a opaque version of a semi transparent color on the given background.
     *
     * @param backColor the background color.
     * @param fileForeColor the semi transparent color.
     * @return the opaque representation of the given color on the background.
     */
    public static Color getOpaqueColor( Color backColor, Color fileForeColor ) {
        if( backColor == null ) {
            // A missing background counts as white.
            backColor = new Color( 255, 255, 255 );
        }
        if( fileForeColor == null || fileForeColor.getAlpha() == 0 ) {
            return null;
        }
        // Each channel is back*(1-alpha) + fore*alpha, with both parts truncated separately.
        float alpha = fileForeColor.getAlpha() / 255f;
        return new Color( (int)(backColor.getRed() * (1f - alpha)) + (int)(fileForeColor.getRed() * alpha),
                (int)(backColor.getGreen() * (1f - alpha)) + (int)(fileForeColor.getGreen() * alpha),
                (int)(backColor.getBlue() * (1f - alpha)) + (int)(fileForeColor.getBlue() * alpha) );
    }

    /**
     * Returns a opaque version of a semi transparent color on the given background.
     *
     * @param backColor the background color (as ccColor).
     * @param fileForeColor the semi transparent color.(as ccColor).
     * @return the opaque representation of the given color on the background (as ccColor).
     */
    public static int getOpaqueColor( int backColor, int fileForeColor ) {
        // Transparent inputs become null. A null result converts to -1, which is transparent
        // again.
        return toCcColor( getOpaqueColor( toJavaColor( backColor ), toJavaColor( fileForeColor ) ) );
    }

    /**
     * Returns a opaque version of a semi transparent paint on the given background.
     *
     * @param backColor the background color.
     * @param p the semi transparent paint.
     * @return the opaque representation of the given paint on the background.
     */
    public static Paint getOpaquePaint( Color backColor, Paint p ) {
        // Paints without partial transparency are returned unchanged.
        switch( p.getTransparency() ) {
            case Transparency.OPAQUE:
            case Transparency.BITMASK:
                return p;
        }
        if( p instanceof Color ) {
            return getOpaqueColor( backColor, (Color)p );
        }
        if( p instanceof GradientPaint ) {
            GradientPaint gp     = (GradientPaint)p;
            Color         color1 = getOpaqueColor( backColor, gp.getColor1() );
            if( color1 == null ) {
                color1 = Color.WHITE;
            }
            Color color2 = getOpaqueColor( backColor, gp.getColor2() );
            if( color2 == null ) {
                color2 = Color.WHITE;
            }
            return new GradientPaint( gp.getPoint1(), color1, gp.getPoint2(), color2 );
        }
        return p;
    }

    /**
     * Kick off the alpha of a 32Bit color to get the pure RGB part of it.
     *
     * @param argbColorVal the ARGB color value
     * @return the RGB color value
     */
    public static int getRgbColorVal( int argbColorVal ) {
        return (argbColorVal & 0x00FFFFFF);
    }

    /**
     * Sets a minimum level of transparence for a color.
     * If the color is already more transparent, the color value is not changed.
     *
     * @param colorVal the color value (as ccColor) to check and modify
     * @param minTransparence the maximum alpha as fraction between 0 (transparent) and 1 (opaque)
     * @return the original color value or the color value with the reduced alpha.
     */
    public static int setMinTransparenceLevel( int colorVal, float minTransparence ) {
        int alpha    = getAlpha( colorVal );
        // The fraction is truncated, so 0.5 gives 127.
        int minAlpha = (int)(minTransparence * 255);
        if( minAlpha < alpha ) {
            // Alpha is stored inverted, so the new top byte is ~minAlpha, and & clears the old one
            // before |. For example, 0.5 gives top byte 0x80, which getAlpha reads back as 127.
            colorVal = colorVal & (0x00FFFFFF) | (~minAlpha << 24);
        }
        return colorVal;
    }

    /**
     * Converts a ccColor (alpha inverted, blue, green, red) to a HTML color "#rrggbb"; a color that is not opaque gets the
     * alpha as fourth byte "#rrggbbaa".
     *
     * @param colorVal the ccColor
     * @return the HTML color
     */
    public static String convertAbgrToHtmlColor( int colorVal ) {
        int alpha = getAlpha( colorVal );
        int rgb = (getRed( colorVal ) << 16) | (getGreen( colorVal ) << 8) | getBlue( colorVal );
        String html = String.format( "#%06x", Integer.valueOf( rgb ) );
        if( alpha != 255 ) {
            html += String.format( "%02x", Integer.valueOf( alpha ) );
        }
        return html;
    }

    /**
     * Converts a HTML color "#rrggbb", "#rgb" or "#rrggbbaa" to a ccColor.
     *
     * @param htmlColor the HTML color, the '#' is optional
     * @return the ccColor
     * @throws NumberFormatException if the value is not a hex color
     */
    public static int convertHtmlColorToAbgr( String htmlColor ) {
        String hex = htmlColor.trim();
        if( hex.startsWith( "#" ) ) {
            hex = hex.substring( 1 );
        }
        if( hex.length() == 3 ) {
            hex = "" + hex.charAt( 0 ) + hex.charAt( 0 ) + hex.charAt( 1 ) + hex.charAt( 1 ) + hex.charAt( 2 ) + hex.charAt( 2 );
        }
        int alpha = 255;
        if( hex.length() == 8 ) {
            alpha = Integer.parseInt( hex.substring( 6 ), 16 );
            hex = hex.substring( 0, 6 );
        }
        if( hex.length() != 6 ) {
            throw new NumberFormatException( "No HTML color: " + htmlColor );
        }
        int rgb = Integer.parseInt( hex, 16 );
        return toCcColor( new Color( (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha ) );
    }

    /**
     * Writes a ccColor as HTML color, see {@link #convertAbgrToHtmlColor(int)}.
     *
     * @param out the target
     * @param colorVal the ccColor
     */
    public static void appendHtmlColor( MemoryStream out, int colorVal ) {
        out.writeASCII( convertAbgrToHtmlColor( colorVal ) );
    }

}

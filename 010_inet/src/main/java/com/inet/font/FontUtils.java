package com.inet.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.Hashtable;

/**
 * Some Font Utilities.
 */
public class FontUtils
{

    private static FontEnvironment environment;

    /**
     * converts a free font family name to a generic font family name
     * 
     * @param family family
     * @return the generic font family name
     */
    public static String toGenericFamily( String family )
    {
        String result = mapToGenericFamily( family );
        if( result == null )
        {
            // Default font
            result = "SANSSERIF";
        }
        return result;
    }

    /**
     * converts a free font family name to a generic font family name
     * 
     * @param family family
     * @return the generic font family name or null if no mapping is known
     */
    public static String mapToGenericFamily( String family )
    {
        String fam = family.toLowerCase();
        // The "sansserif" and "sans serif" checks must run before the "serif" check, because
        // "serif" is a substring of both.
        if( fam.indexOf( "sansserif" ) != -1 || fam.indexOf( "sans serif" ) != -1 )
            return "SANSSERIF";
        if( fam.indexOf( "serif" ) != -1 )
            return "SERIF";
        if( fam.indexOf( "monospaced" ) != -1 )
            return "MONOSPACED";

        // mappings of known font names
        if( fam.indexOf( "browallia" ) != -1 )
            return "SANSSERIF";
        if( fam.indexOf( "cordia" ) != -1 )
            return "MONOSPACED";
        if( fam.indexOf( "angsana" ) != -1 )
            return "SERIF";
        if( fam.indexOf( "gulim" ) != -1 )
            return "SANSSERIF";
        if( fam.indexOf( "batang" ) != -1 )
            return "SERIF";
        if( fam.indexOf( "gothic" ) != -1 )
            return "SANSSERIF";
        if( fam.indexOf( "mincho" ) != -1 )
            return "SERIF";
        // This name must match exactly, unlike the substring checks around it, so longer names
        // that contain it are not mapped here.
        if( fam.equals( "david" ) )
            return "SERIF";
        if( fam.indexOf( "simsun" ) != -1 )
            return "SERIF";
        if( fam.indexOf( "mingliu" ) != -1 )
            return "SERIF";

        if( fam.indexOf( "arial" ) != -1 )
            return "SANSSERIF";
        if( fam.indexOf( "times" ) != -1 )
            return "SERIF";
        if( fam.indexOf( "courier" ) != -1 )
            return "MONOSPACED";
        if( fam.equals( "helvetica" ) )
            return "SANSSERIF";
        if( fam.equals( "verdana" ) )
            return "SANSSERIF";

        // map the java font names
        if( fam.equals( "dialog" ) )
            return "SANSSERIF";
        if( fam.equals( "dialoginput" ) )
            return "MONOSPACED";
        // The input is lowercased first, so every check here ignores case. A null family throws a
        // NullPointerException.
        if( fam.indexOf( "comic" ) != -1 )
            return "SANSSERIF";
        return null;
    }

    /**
     * create a java Font using text attributes
     * 
     * @param gfontName font
     * @param style style
     * @param height height
     * @return a java Font using text attributes usualy a Logical font or a found native java font.
     */
    public static final Font createFont( String gfontName, int style, int height )
    {
        // Only the bold and italic bits are kept. Any other style bits are dropped.
        int fontStyle = style & 0x03;
        Hashtable<Attribute, Object> map = new Hashtable<Attribute, Object>();
        // The height is given in fifteenths of a point. Example: 180 becomes a size of 12.0.
        map.put( TextAttribute.SIZE, new Float( height / 15.0 ) );
        map.put( TextAttribute.FAMILY, gfontName );
        if( (fontStyle & Font.BOLD) > 0 )
        {
            map.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if( (fontStyle & Font.ITALIC) > 0 )
        {
            // Italic is requested as oblique posture.
            map.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        Font result = new Font( map );
        return result;
    }

    /**
     * Get a code for a font name.
     * 
     * @param fontName name
     * @return code
     */
    public static int getFontCode( String fontName )
    {
        if( fontName.equalsIgnoreCase( "Arial" ) )
            return 1;
        if( fontName.equalsIgnoreCase( "Calibri" ) )
            return 2;
        if( fontName.equalsIgnoreCase( "Times New Roman" ) )
            return 1;
        if( fontName.equalsIgnoreCase( "Courier New" ) )
            return 1;
        // Unlike the other checks, this prefix test is case-sensitive.
        if( fontName.startsWith( "Arial Unicode" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Browallia" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Cordia" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Angsana New" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Gulim" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Batang" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "MS Gothic" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Mincho" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Simsun" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Mingliu" ) )
            return 5;
        if( fontName.equalsIgnoreCase( "Verdana" ) )
            return 5;

        // Names not listed here get code 10.
        return 10;
    }

    /**
     * convert a String to a byte array
     * 
     * @param s string to convert
     * @return byte array
     */
    public static byte[] getBytes( String s )
    {
        byte[] result = new byte[s.length()];
        for( int i = 0; i < s.length(); i++ )
        {
            result[i] = (byte)s.charAt( i );
        }
        return result;
    }

    /**
     * Get the current font environment {@link FontProvider} use to check the applications capabilities.
     * 
     * @return current font environment or a default implementation.
     */
    public static FontEnvironment getEnvironment()
    {
        if( environment == null )
        {
            // The default environment scans system fonts and reports an empty font path. It is
            // created lazily and without synchronization.
            environment = new FontEnvironment()
            {

                @Override
                public String getFontPath()
                {
                    return "";
                }

                @Override
                public boolean isSystemFontAvailable()
                {
                    return true;
                }
            };
        }
        return environment;
    }

    /**
     * Set a Font environment {@link FontProvider} use to check the applications capabilities.
     * 
     * @param env Font environment.
     */
    public static void setEnvironment( FontEnvironment env )
    {
        // Passing null restores the default on the next getEnvironment() call.
        environment = env;
    }

    /**
     * Check if a given char is a supported character.
     * 
     * @param c checked char.
     * @return true if char is an supported character.
     */
    public static boolean isSupportedChar( char c )
    {
        // The first range matches the EUDC private-use range. The third range stops before 0x8DFF,
        // while the EUDC scan includes it.
        if( c >= 0xE000 && c <= 0xF8FF )
        {
            // Private use area
            return true;
        }
        else if( c >= 0x0F0000 && c <= 0x10FFFF )
        {
            // Supplementary private use planes 15 and 16
            return true;
        }
        else if( c >= 0x8140 && c < 0x8dff )
        {
            //CP950 chars to be included
            return true;
        }
        return false;
    }

    /**
     * Font environment.
     */
    public static abstract class FontEnvironment
    {
        /**
         * Report if the font environment was changed.
         * 
         * @param source source of the event
         */
        public void refreshFontManager( Object source )
        {
            // Events from an environment that is no longer the current one are ignored.
            if( FontUtils.getEnvironment() == this )
            {
                FontManager.fireRefresh( source );
            }
        }

        /**
         * Notify that a font has changed.
         * 
         * @param source source of the event
         */
        public void notifyFontChanged( Object source )
        {
            if( FontUtils.getEnvironment() == this )
            {
                FontProvider provider = FontProvider.getInstance();
                // Calling getAvailableFonts() here loads the list when it is missing, so it is
                // never null at this point. stateChanged then drops the list and fires the
                // provider's change event.
                if( provider.getAvailableFonts() != null )
                {
                    provider.stateChanged( null );
                }
            }
        }

        /**
         * get the path to the font directory at the current environment. This denote the place where installed fonts can
         * be found.
         * 
         * @return the font path of the current environment.
         */
        public abstract String getFontPath();

        /**
         * Check if the system font environment is available and fonts from the system can be listed.
         * 
         * @return true if the local font environment should be scanned for fonts.
         */
        public abstract boolean isSystemFontAvailable();
    }

    /**
     * Check a font with a test string.
     * 
     * @param font font to check
     * @return false if a char of the test string can't be displayed, otherwise true if the test string has no width
     */
    public static boolean isFontUsable( Font font )
    {
        // The font is derived at 18 points, so the check does not depend on the size of the font
        // passed in.
        Font f = font.deriveFont( 18.0f );
        String s = "Test";

        for( int i = 0; i < s.length(); i++ )
        {
            if( !f.canDisplay( s.charAt( i ) ) )
            {
                return false;
            }
        }

        BufferedImage image = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB );
        Graphics2D g2d = image.createGraphics();
        g2d.setFont( f );
        FontMetrics metrics = g2d.getFontMetrics();
        return metrics.stringWidth( s ) <= 0;
    }
}

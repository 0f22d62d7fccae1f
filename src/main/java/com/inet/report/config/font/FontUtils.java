package com.inet.report.config.font;

import com.inet.report.BaseUtils;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Common utils for Fonts
 */
public class FontUtils
{

    /**
     * A lower number means a more preferred font; 4 to 6 rank charset-specific fonts; 10 means no
     * rank.
     */
    public static final int FONT_RANK_HIGHEST = 1;

    public static final int FONT_RANK_HIGH = 2;

    public static final int FONT_RANK_LOW = 3;

    public static final int FONT_RANK_CHAR_SET_FIRST = 4;

    public static final int FONT_RANK_CHAR_SET_SECOND = 5;

    public static final int FONT_RANK_CHAR_SET_THIRD = 6;

    public static final int FONT_RANK_NOT_APPLICABLE = 10;

    /**
     * Never returns null; unknown names map to "SANSSERIF".
     */
    public static String getFontMapping( String fontName )
    {
        String fontFamilyType = findFontFamilyType( fontName );
        if( fontFamilyType == null )
        {
            fontFamilyType = "SANSSERIF";
        }
        return fontFamilyType;
    }

    /**
     * Order matters: "sansserif" contains "serif", so it must be tested first. Most tests match
     * substrings, a few exact names. Returns null when nothing matches; fontName must not be null.
     */
    public static String findFontFamilyType( String fontName )
    {
        String fn = fontName.toLowerCase();
        if( fn.indexOf( "sansserif" ) != -1 || fn.indexOf( "sans serif" ) != -1 )
        {
            return "SANSSERIF";
        }
        else if( fn.indexOf( "serif" ) != -1 )
        {
            return "SERIF";
        }
        else if( fn.indexOf( "monospaced" ) != -1 )
        {
            return "MONOSPACED";
        }
        else if( fn.indexOf( "browallia" ) != -1 )
        {
            return "SANSSERIF";
        }
        else if( fn.indexOf( "cordia" ) != -1 )
        {
            return "MONOSPACED";
        }
        else if( fn.indexOf( "angsana" ) != -1 )
        {
            return "SERIF";
        }
        else if( fn.indexOf( "gulim" ) != -1 )
        {
            return "SANSSERIF";
        }
        else if( fn.indexOf( "batang" ) != -1 )
        {
            return "SERIF";
        }
        else if( fn.indexOf( "gothic" ) != -1 )
        {
            return "SANSSERIF";
        }
        else if( fn.indexOf( "mincho" ) != -1 )
        {
            return "SERIF";
        }
        else if( fn.equals( "david" ) )
        {
            return "SERIF";
        }
        else if( fn.indexOf( "simsun" ) != -1 )
        {
            return "SERIF";
        }
        else if( fn.indexOf( "mingliu" ) != -1 )
        {
            return "SERIF";
        }
        else if( fn.indexOf( "arial" ) != -1 )
        {
            return "SANSSERIF";
        }
        else if( fn.indexOf( "times" ) != -1 )
        {
            return "SERIF";
        }
        else if( fn.indexOf( "courier" ) != -1 )
        {
            return "MONOSPACED";
        }
        else if( fn.equals( "helvetica" ) )
        {
            return "SANSSERIF";
        }
        else if( fn.equals( "verdana" ) )
        {
            return "SANSSERIF";
        }
        else if( fn.equals( "dialog" ) )
        {
            return "SANSSERIF";
        }
        else if( fn.equals( "dialoginput" ) )
        {
            return "MONOSPACED";
        }
        // comic fonts are not really monospaced, so they are mapped to sans serif.
        else if( fn.indexOf( "comic" ) != -1 )
        {
            return "SANSSERIF";
        }
        return null;
    }

    /**
     * Get a font with a specify Size, Style and name. The style have the same behaviour like the java logical fonts
     * description.
     *
     * @param fontName
     *            the font name, must not be null
     * @param style
     *            (0,1,2)
     * @param size
     *            font size
     * @return the font
     */
    public static final Font getFloatingFont( String fontName, int style, int size )
    {
        // Keeps bit 0 (bold) and bit 1 (italic); higher bits are ignored.
        style = style & 3;
        Hashtable<TextAttribute, Object> attrib = new Hashtable<TextAttribute, Object>();

        // Size is divided by 15 as a double, e.g. 150 gives 10.0 and 16 gives about 1.07.
        attrib.put( TextAttribute.SIZE, new Float( size / 15.0 ) );
        attrib.put( TextAttribute.FAMILY, fontName );
        if( ( style & 1 ) > 0 )
        {
            attrib.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if( ( style & 2 ) > 0 )
        {
            attrib.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        return new Font( attrib );
    }

    /**
     * Arial Unicode is matched by a case-sensitive prefix; all others by whole name ignoring case.
     * Unknown names get FONT_RANK_NOT_APPLICABLE.
     */
    public static int getFontRank( String sName )
    {
        if( sName.equalsIgnoreCase( "Arial" ) )
        {
            return FONT_RANK_HIGHEST;
        }
        else if( sName.equalsIgnoreCase( "Times New Roman" ) )
        {
            return FONT_RANK_HIGHEST;
        }
        else if( sName.equalsIgnoreCase( "Courier New" ) )
        {
            return FONT_RANK_HIGHEST;
        }
        else if( sName.startsWith( "Arial Unicode" ) )
        {
            return FONT_RANK_HIGHEST;
        }
        else if( sName.equalsIgnoreCase( "Browallia" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "Cordia" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "Angsana New" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "Gulim" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "Batang" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "MS Gothic" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "Mincho" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "Simsun" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "Mingliu" ) )
        {
            return FONT_RANK_CHAR_SET_SECOND;
        }
        else if( sName.equalsIgnoreCase( "Verdana" ) )
        {
            return FONT_RANK_LOW;
        }
        return FONT_RANK_NOT_APPLICABLE;
    }

    /**
     * Look if the font is proportional or not
     *
     * @param fontFamilyName
     *            name the font name
     * @return true if the font is a non proportional
     */
    public static boolean isNotProportional( String fontFamilyName )
    {
        // Only these exact lowercase names count; other fonts count as proportional.
        String name = fontFamilyName.toLowerCase();
        if( name.equals( "courier new" ) )
        {
            return true;
        }
        // Now list the CJK fonts which we know are not proportional.
        if( name.equals( "ms gothic" ) )
        {
            return true;
        }
        if( name.equals( "ms mincho" ) )
        {
            return true;
        }
        if( name.equals( "simsun" ) )
        {
            return true;
        }
        if( name.equals( "mingliu" ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Convert a latin text to a byte array by taking the lower byte of each character.
     *
     * @param text the text to convert
     * @return a normal latin bytearray
     */
    public static byte[] getBytes( String text )
    {
        byte[] b = new byte[text.length()];
        for( int k = 0; k < text.length(); ++k )
        {
            b[k] = (byte)text.charAt( k );
        }
        return b;
    }

    private static FontSettings settings;

    /**
     * Created lazily with native fonts on and an empty font path. After setSettings(null), the
     * next call creates this default again.
     */
    public static FontSettings getSettings()
    {
        if( settings == null )
        {
            settings = new FontSettings()
            {

                @Override
                public boolean isUseNativeFonts()
                {
                    return true;
                }

                @Override
                public String getFontPath()
                {
                    return "";
                }
            };
        }
        return settings;
    }

    public static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        try
        {
            // Tries the JDK-internal Xerces factory first; any failure falls back to the standard
            // JAXP lookup.
            return (DocumentBuilderFactory)Class.forName( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl" )
                    .newInstance();
        }
        catch( Exception e )
        {
            BaseUtils.info( "DocumentBuilderFactory: " + e.getMessage() );
            return DocumentBuilderFactory.newInstance();
        }
    }

    public static void setSettings( FontSettings settings )
    {
        FontUtils.settings = settings;
    }

    public static abstract class FontSettings
    {

        /**
         * Should be called if the value of isUseNativeFonts has changed. If these are the current settings, the
         * available fonts of the FontProvider are recreated.
         */
        public void useNativeFontsChanged( Object source )
        {
            // Calls on settings objects that are not current are ignored.
            if( FontUtils.getSettings() == this )
            {
                FontProvider fontProvider = FontProvider.getInstance();
                if( fontProvider.getAvailableFonts() != null )
                {
                    // Drops the cached list and notifies the provider's listeners.
                    fontProvider.stateChanged( null );
                }
            }
        }

        /**
         * Should be called if the font path was changed. If these are the current settings, the font pool is
         * notified so the fonts can be reloaded.
         */
        public void fontPathChanged( Object source )
        {
            if( FontUtils.getSettings() == this )
            {
                FontPool.fontPathChanged( source );
            }
        }

        /**
         * @return true if we should get all installed fonts form the os and not just the java ones.
         */
        public abstract boolean isUseNativeFonts();

        /**
         * Returns a folder with additional fonts.
         * 
         * @return the font path
         */
        public abstract String getFontPath();

    }

    /**
     * check if a char is in a private use / end-user defined character range
     *
     * @param c the character to check
     * @return true if the character is in such a range
     */
    public static boolean isEudcChar( char c )
    {
        // Private use area U+E000 to U+F8FF.
        if( c >= 0xE000 && c <= 0xF8FF )
        {// BMP
            return true;
        }
        if( c >= 0xF0000 && c <= 0x10ffff )
        {// supplementary private use areas A and B
            return true;
        }
        return false;
    }

}

package com.inet.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Service class which collects some helpers in the context of font processing / analysis
 * 
 * 
 */
public class FontUtils
{

    /**
     * Get the family class name of a font family, SANSSERIF if none is found.
     * 
     * @param family family of the font.
     * @return family class name.
     */
    public static String normalizeFamilyClass( String family )
    {
        String type = classifyFamily( family );
        if( type == null )
            type = FontFamilyClasses.familyClassNames[1];
        return type;
    }

    /**
     * Get the family class name of a font family.
     * SERIF or MONOSPACED if not sure it is SANSSERIF.
     * 
     * @param family family of the font.
     * @return family class name.
     */
    public static String classifyFamily( String family )
    {
        String lName = family.toLowerCase();
        // "sans serif" must be checked before "serif", since every sans serif name also contains
        // "serif".
        if( lName.indexOf( "sansserif" ) != -1 || lName.indexOf( "sans serif" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[1];
        }
        if( lName.indexOf( "serif" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[0];
        }
        if( lName.indexOf( "monospaced" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[2];
        }
        if( lName.indexOf( "browallia" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[1];
        }
        if( lName.indexOf( "cordia" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[2];
        }
        if( lName.indexOf( "angsana" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[0];
        }
        if( lName.indexOf( "gulim" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[1];
        }
        if( lName.indexOf( "batang" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[0];
        }
        if( lName.indexOf( "gothic" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[1];
        }
        if( lName.indexOf( "mincho" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[0];
        }
        if( lName.equals( "david" ) )
        {
            return FontFamilyClasses.familyClassNames[0];
        }
        if( lName.indexOf( "simsun" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[0];
        }
        if( lName.indexOf( "mingliu" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[0];
        }

        if( lName.indexOf( "arial" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[1];
        }
        if( lName.indexOf( "times" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[0];
        }
        if( lName.indexOf( "courier" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[2];
        }
        if( lName.equals( "helvetica" ) )
        {
            return FontFamilyClasses.familyClassNames[1];
        }
        if( lName.equals( "verdana" ) )
        {
            return FontFamilyClasses.familyClassNames[1];
        }

        if( lName.equals( "dialog" ) )
        {
            return FontFamilyClasses.familyClassNames[1];
        }
        if( lName.equals( "dialoginput" ) )
        {
            return FontFamilyClasses.familyClassNames[2];
        }

        if( lName.indexOf( "comic" ) != -1 )
        {
            return FontFamilyClasses.familyClassNames[1];
        }
        // Unknown names default to SANSSERIF, so classifyFamily never returns null and the null
        // check in normalizeFamilyClass never triggers.
        return FontFamilyClasses.familyClassNames[1];
    }

    private static FontPlatformHooks platformHooks;

    public static final Font createFont( String defaultFamily, int style, int size )
    {
        // Masking keeps only the bold and italic bits, so any other style bits are dropped.
        style &= 3; // we support only plain, bold and italic
        Hashtable<TextAttribute, Object> attributs = new Hashtable<>();
        // The requested size is divided by 15, so a size of 150 becomes a 10 point font.
        attributs.put( TextAttribute.SIZE, new Float( size / 15d ) );
        attributs.put( TextAttribute.FAMILY, defaultFamily );
        if( ( style & Font.BOLD ) > 0 )
            attributs.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        if( ( style & Font.ITALIC ) > 0 )
            attributs.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        return new Font( attributs );
    }

    /**
     * Get the sort priority of a font name. Lower values are preferred.
     */
    public static int getPreferenceRank( String name )
    {
        if( name.equalsIgnoreCase( "Arial" ) ) return 1;
        if( name.equalsIgnoreCase( "Calibri" ) ) return 2;
        if( name.equalsIgnoreCase( "Times New Roman" ) ) return 1;
        if( name.equalsIgnoreCase( "Courier New" ) ) return 1;
        // This is case sensitive, unlike the other checks, and matches any name starting with
        // "Arial Unicode".
        if( name.startsWith( "Arial Unicode" ) ) return 5;
        if( name.equalsIgnoreCase( "Browallia" ) ) return 5;
        if( name.equalsIgnoreCase( "Cordia" ) ) return 5;
        if( name.equalsIgnoreCase( "Angsana New" ) ) return 5;
        if( name.equalsIgnoreCase( "Gulim" ) ) return 5;
        if( name.equalsIgnoreCase( "Batang" ) ) return 5;
        if( name.equalsIgnoreCase( "MS Gothic" ) ) return 5;
        if( name.equalsIgnoreCase( "Mincho" ) ) return 5;

        if( name.equalsIgnoreCase( "Simsun" ) ) return 5;
        if( name.equalsIgnoreCase( "Mingliu" ) ) return 5;
        if( name.equalsIgnoreCase( "Verdana" ) ) return 5;

        return 10;
    }

    /**
     * String byte conversion without UTF8 translation.
     */
    public static byte[] getBytes( String string )
    {
        byte b[] = new byte[string.length()];

        for( int i = 0; i < string.length(); i++ )
        {
            // Each char keeps only its low 8 bits, so characters above 0xFF are truncated rather
            // than encoded.
            b[i] = (byte)string.charAt( i );
        }
        return b;
    }

    /**
     * Returns platform specific hooks.
     * 
     * @return platform hooks.
     */
    public static FontPlatformHooks getPlatformHooks()
    {

        if( platformHooks == null )
        {
            // The default hooks use system fonts with an empty font path. The lazy creation is not
            // synchronized.
            platformHooks = new FontPlatformHooks()
            {

                @Override
                public String getFontPath()
                {
                    return "";
                }

                @Override
                public boolean usesSystemFonts()
                {
                    return true;
                }
            };
        }
        return platformHooks;
    }

    /**
     * Set platform specific hooks.
     * 
     * @param platformHooks the platformHooks to set
     */
    public static void setPlatformHooks( FontPlatformHooks platformHooks )
    {
        FontUtils.platformHooks = platformHooks;
    }

    /**
     * Check if the character is a private use code point or is from a CJK range 
     * @param ch - character to check 
     * @return if the character is in Private Use Area Range
     */
    public static boolean isPrivateOrCjk( char ch )
    {
        // A char never exceeds 0xFFFF, so the second check is always true and only the private use
        // range and the 0x8140 to 0x8DFE range return true; 0x8DFF itself is excluded.
        if( ch < 0xE000 || ch > 0xF8FF )
        {
            // UTF-16 private use area
            if( ch < 0xF0000 || ch > 0x10FFFF )
            {
                // UTF-16 plane15 and 16
                if( ch < 0x000008140 || ch >= 0x000008DFF )
                {
                    // CJK in Eudc private use area
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Platform specific hooks.
     * 
     */
    public static abstract class FontPlatformHooks
    {
        /**
         * Get path to font files.
         * 
         * @return font path
         */
        public abstract String getFontPath();

        /**
         * A notification about font changes.
         */
        public void notifyFontChange( Object source )
        {
            // Only the currently installed hooks forward notifications; a replaced hooks instance
            // is ignored.
            if( FontUtils.getPlatformHooks() == this )
            {
                FontManager.notifyListeners( source );
            }
        }

        /**
         * A notification about update of available fontProvider
         */
        public void refreshFontProvider( Object source )
        {
            if( FontUtils.getPlatformHooks() == this )
            {
                FontProvider instance = FontProvider.getInstance();
                // This forces the list to load if it is not cached, so stateChanged then always
                // finds a cache to drop and fires the event.
                if( instance.getAvailableFonts() != null )
                {
                    instance.stateChanged( null );
                }
            }
        }

        /**
         * Check if this plattform uses the system fonts.
         * 
         * @return true if this plattform uses the system fonts.
         */
        public abstract boolean usesSystemFonts();
    }

    /**
     * Checks a font by rendering a fixed test string to a BufferedImage.
     * 
     * @param font the font to check.
     * @return <code>false</code> if a character of the test string can not be displayed, otherwise <code>true</code>
     *         if the rendered test string has no positive width.
     */
    public static boolean isRenderable( Font font )
    {
        Font tt = font.deriveFont( 18f );
        String testString = "Test";
        for( int i = 0; i < testString.length(); i++ )
        {
            if( !tt.canDisplay( testString.charAt( i ) ) )
            {
                return false;
            }
        }
        BufferedImage bufferedImage = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = bufferedImage.createGraphics();
        g.setFont( tt );
        FontMetrics fontMetrics = g.getFontMetrics();

        int iW = fontMetrics.stringWidth( testString );
        // Returns true only for a zero or negative rendered width; any displayable font with a
        // visible width returns false.
        if( iW <= 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Get the index of the family class of a font family.
     * 
     * @param familyNames the family name
     * @return 0 for SERIF, 1 for SANSSERIF and 2 for MONOSPACED
     */
    public static int getFamilyClassIndex( String familyNames )
    {
        // classifyFamily never returns null, so the switch cannot throw on a null string here.
        switch( classifyFamily( familyNames ) )
        {
            case "SERIF":
                return 0;
            case "MONOSPACED":
                return 2;
            case "SANSSERIF":
            default:
                return 1;
        }
    }

}

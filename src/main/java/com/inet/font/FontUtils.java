package com.inet.font;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.concurrent.ForkJoinPool;

/**
 * Utilities for fonts
 */
public class FontUtils {

    /**
     * Main
     */
    public static final int FONT_RANK_HIGH = 1;

    /**
     * Desktop
     */
    public static final int FONT_RANK_NORMAL = 2;

    /**
     * Lost
     */
    public static final int FONT_RANK_SPECIAL = 5;

    /**
     * Others
     */
    public static final int FONT_RANK_LOW = 7;

    /**
     * Unknown
     */
    public static final int FONT_RANK_UNKNOWN = 10;

    /**
     * Get the font family that should be used
     *
     * @param fontFaceName the font face name
     * @return the font family name
     */
    public static String getFontMapping( String fontFaceName ) {
        // Returns the same name as findFontFamilyType; the null check only matters if that method
        // is changed to return null for unknown names.
        String fontFamily = findFontFamilyType( fontFaceName );
        if (fontFamily == null) {
            fontFamily = "SANSSERIF";
        }
        return fontFamily;
    }

    /**
     * Find the font family. If it is unknown, return "SANSSERIF"
     */
    public static String findFontFamilyType( String fontFaceName ) {
        // Matching is case-insensitive from here on; a null name throws a NullPointerException.
        fontFaceName = fontFaceName.toLowerCase();
        // determine the font family
        if( fontFaceName.indexOf( "sansserif" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontFaceName.indexOf( "sans serif" ) != -1 ) {
            return "SANSSERIF";
        }
        // Must stay after the two sans serif checks, because "serif" is a substring of "sansserif"
        // and "sans serif".
        if( fontFaceName.indexOf( "serif" ) != -1 ) {
            return "SERIF";
        }
        if( fontFaceName.indexOf( "monospaced" ) != -1 ) {
            return "MONOSPACED";
        }

        if( fontFaceName.indexOf( "browallia" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontFaceName.indexOf( "cordia" ) != -1 ) {
            return "MONOSPACED";
        }
        if( fontFaceName.indexOf( "angsana" ) != -1 ) {
            return "SERIF";
        }

        if( fontFaceName.indexOf( "gulim" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontFaceName.indexOf( "batang" ) != -1 ) {
            return "SERIF";
        }
        if( fontFaceName.indexOf( "gothic" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontFaceName.indexOf( "mincho" ) != -1 ) {
            return "SERIF";
        }
        // Exact match, not substring, so only the bare name "david" counts as serif.
        if( fontFaceName.equals( "david" ) ) {
            return "SERIF";
        }
        if( fontFaceName.indexOf( "simsun" ) != -1 ) {
            return "SERIF";
        }
        if( fontFaceName.indexOf( "mingliu" ) != -1 ) {
            return "SERIF";
        }


        if( fontFaceName.indexOf( "arial" ) != -1 ) {
            return "SANSSERIF";
        }
        // Substring match, so "Times New Roman" and any other name containing "times" map to
        // serif.
        if( fontFaceName.indexOf( "times" ) != -1 ) {
            return "SERIF";
        }
        if( fontFaceName.indexOf( "courier" ) != -1 ) {
            return "MONOSPACED";
        }
        if( fontFaceName.equals( "helvetica" ) ) {
            return "SANSSERIF";
        }
        if( fontFaceName.equals( "verdana" ) ) {
            return "SANSSERIF";
        }
        if( fontFaceName.equals( "dialog" ) ) {
            return "SANSSERIF";
        }
        if( fontFaceName.equals( "dialoginput" ) ) {
            return "MONOSPACED";
        }
        if( fontFaceName.indexOf( "comic" ) != -1 ) {
            return "SANSSERIF";
        }

        // Any name not matched above, including an empty one, falls back to sans serif.
        return "SANSSERIF";
    }

    /**
     * Get a font that do not has to have the size of font layout units.
     * 
     * @param fontFaceName the font name
     * @param ccFontStyle the style
     * @param fontSize in twips
     * @return the new font instance
     */
    public static final Font getFloatingFont( String fontFaceName, int ccFontStyle, int fontSize ) {
        // Only bit 1 (bold) and bit 2 (italic) are kept; other style bits are dropped.
        ccFontStyle &= 3;

        Hashtable<TextAttribute, Object> hashtFont = new Hashtable<>();

        // Twips to points: 20 twips per point would give 12pt for 240, but the divisor here is 15,
        // so 240 twips becomes 16.0; callers must expect this scale.
        hashtFont.put( TextAttribute.SIZE, new Float( fontSize / 15.0 ) );
        hashtFont.put( TextAttribute.FAMILY, fontFaceName );
        if ((ccFontStyle & 1) > 0) {
            hashtFont.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if ((ccFontStyle & 2) > 0) {
            // Italic is set as an oblique posture, not by choosing a separate italic face.
            hashtFont.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        return new Font( hashtFont );
    }

    /**
     * Get the rank of a font name (lower number should signal better rank.)
     * 
     * @param fontFamilyName the font family name
     * @return the rank
     */
    public static int getFontRank( String fontFamilyName ) {
        // Lower numbers rank better; the checks are ordered, and the first match wins.
        if( fontFamilyName.equalsIgnoreCase( "Arial" ) ) {
            return FONT_RANK_HIGH;
        }
        if( fontFamilyName.equalsIgnoreCase( "Calibri" ) ) {
            return FONT_RANK_NORMAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Times New Roman" ) ) {
            return FONT_RANK_HIGH;
        }
        if( fontFamilyName.equalsIgnoreCase( "Courier New" ) ) {
            return FONT_RANK_HIGH;
        }

        // Unlike the other checks, this one is case-sensitive and a prefix match.
        if( fontFamilyName.startsWith( "Arial Unicode" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Browallia" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Cordia" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Angsana New" ) ) {
            return FONT_RANK_SPECIAL;
        }

        if( fontFamilyName.equalsIgnoreCase( "Gulim" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Batang" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "MS Gothic" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Mincho" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Simsun" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Mingliu" ) ) {
            return FONT_RANK_SPECIAL;
        }
        if( fontFamilyName.equalsIgnoreCase( "Verdana" ) ) {
            return FONT_RANK_SPECIAL;
        }

        // Every name not listed, including an empty one, gets the worst rank.
        return FONT_RANK_UNKNOWN;
    }

    /**
     * Get if the font is not proportional, which means that every character has an equal width. Such a font can be
     * handled much more efficiently.
     * 
     * @param fontFamilyName never null 
     * @return true for not proportional font
     */
    public static boolean isNotProportional( String fontFamilyName ) {
        // Only these exact lowercase names count as fixed width; any other name, even a monospaced
        // one, is treated as proportional.
        fontFamilyName = fontFamilyName.toLowerCase();
        if (fontFamilyName.equals( "courier new" )) {
            return true;
        }
        if (fontFamilyName.equals( "ms gothic" )) {
            return true;
        }
        if (fontFamilyName.equals( "ms mincho" )) {
            return true;
        }
        if (fontFamilyName.equals( "simsun" )) {
            return true;
        }
        if (fontFamilyName.equals( "mingliu" )) {
            return true;
        }
        return false;
    }

    /**
     * Transfer the chars (16-bit) of the string into 8-bit values
     * 
     * @param string convert the characters to bytes
     * @return the lower 8 bits of each char
     */
    public static byte[] getBytes( String string ) {
        // The high byte of each char is lost, so 0x4E2D becomes 0x2D.
        byte[] bytes = new byte[string.length()];
        for (int i = 0; i < string.length(); i++) {
            bytes[i] = (byte)string.charAt( i );
        }
        return bytes;
    }

    private static FontSettings settings;

    /**
     * Get the font settings object.
     *
     * @return never null
     */
    public static FontSettings getSettings() {
        // Lazily creates a default that uses native fonts with an empty font path; not
        // synchronized, so concurrent first calls may each create an instance.
        if (settings == null) {
            // set a default settings object, to avoid NPEs
            settings = new FontSettings() {

                @Override
                public String getFontPath() {
                    return "";
                }

                @Override
                public boolean isUseNativeFonts() {
                    return true;
                }
            };
        }
        return settings;
    }

    /**
     * Set the font settings.
     *
     * @param settings never null
     */
    public static void setSettings( FontSettings settings ) {
        // A null here is replaced by the default on the next getSettings call.
        FontUtils.settings = settings;
    }

    /**
     * Test if char value is EUDC
     *
     * @param c the char
     * @return true if char is EUDC
     */
    public static boolean isEudcChar( char c ) {
        // user defined
        if (c >= 0xE000 && c <= 0xF8FF) {
            return true;
        }

        // other defined ranges
        if (c >= 0xF0000 && c <= 0x10FFFF) {
            // A char is at most 0xFFFF, so this supplementary range can never match.
            return true;
        }
        return false;
    }

    public static abstract class FontSettings {

        /**
         * Call this if the font path has changed
         */
        public void fontPathChanged( Object eventsource ) {
            // Events from a settings object that is no longer installed are ignored.
            if (FontUtils.getSettings() == this) {
                FontPool.fireChangeEvent( eventsource );
                refreshFontProvider();
            }
        }

        /**
         * Call this if the useNativeFonts option has changed
         */
        public void useNativeFontsChanged( Object eventsource ) {
            if (FontUtils.getSettings() == this) {
                refreshFontProvider();
            }
        }

        private void refreshFontProvider() {
            // The refresh runs asynchronously on the common pool, so callers return before the
            // fonts have been rescanned.
            ForkJoinPool.commonPool().execute( () -> {
                AccessController.doPrivileged( (PrivilegedAction<Void>)() -> {
                    FontProvider provider = FontProvider.getInstance();
                    // refresh the font provider
                    provider.stateChanged( null );
                    // Forces the font list to be rebuilt immediately after the reset.
                    provider.getAvailableFonts();
                    return null; // nothing to return
                } );
            } );
        }

        /**
         * @return the font path set by the users.
         */
        public abstract String getFontPath();

        /**
         * @return true to use the native fonts
         */
        public abstract boolean isUseNativeFonts();
    }

    /**
     * Check if a font is problematic
     *
     * @param font the font to check
     * @return true if the font is problematic
     */
    public static boolean isProblematicFont( Font font ) {
        // A fixed size of 18 keeps the width test independent of the caller's size.
        font = font.deriveFont( 18f );
        String test = "Test";
        for (int i = 0; i < test.length(); i++) {
            if (!font.canDisplay( test.charAt( i ) )) {
                // A font that cannot display the sample text is reported as not problematic.
                return false;
            }
        }
        Graphics2D g = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB ).createGraphics();
        g.setFont( font );
        // A displayable font that still measures a zero or negative width counts as problematic.
        return g.getFontMetrics().stringWidth( test ) <= 0;
    }

    /**
     * Get the font family id.
     * @param faceName the font face name
     * @return the font family id: 0 for serif, 1 for sans serif, 2 for monospaced
     */
    public static int getFontFamilyTypeID( String faceName ) {
        // findFontFamilyType never returns null, so the switch cannot throw on a null value.
        switch (findFontFamilyType( faceName )) {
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

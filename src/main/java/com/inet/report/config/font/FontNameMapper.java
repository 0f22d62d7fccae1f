package com.inet.report.config.font;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

/**
 * Maps font names to generic font families and ranks.
 */
public class FontNameMapper {
    /**
     * Smaller values rank higher. FONT_RANG_NOT_APPLICABLE is returned for unknown names.
     */
    public static final int FONT_RANG_HIGHEST = 1;
    public static final int FONT_RANG_HIGH = 2;
    public static final int FONT_RANG_LOW = 3;

    public static final int FONT_RANG_CHAR_SET_FIRST = 4;
    public static final int FONT_RANG_CHAR_SET_SECOND = 5;
    public static final int FONT_RANG_CHAR_SET_THIRD = 6;

    public static final int FONT_RANG_NOT_APPLICABLE = 10;

    /**
     * @param fontName the font name
     * @return the name of the generic family, "SANSSERIF" if not known
     */
    public static String getGenericFamily( String fontName ) {
        // Unknown names fall back to "SANSSERIF", so the result is never null.
        String family = classifyFontFamily( fontName );
        if( family == null ) {
            family = "SANSSERIF";
        }

        return family;
    }

    /**
     * Classifies the font name into a generic family.
     * 
     * @param fontName the font name
     * @return the generic family or null if not known
     */
    public static String classifyFontFamily( String fontName ) {
        // A null name throws NullPointerException. Matching is on the lower-cased name, mostly by
        // substring, and the first rule that hits wins.
        String lowerCaseFontName = fontName.toLowerCase();
        // rules
        if( ( lowerCaseFontName.indexOf( "sansserif" ) != -1 ) || ( lowerCaseFontName.indexOf( "sans serif" ) != -1 ) ) {
            return "SANSSERIF";
        }

        if( lowerCaseFontName.indexOf( "serif" ) != -1 ) {
            return "SERIF";
        }

        if( lowerCaseFontName.indexOf( "monospaced" ) != -1 ) {
            return "MONOSPACED";
        }

        // known names
        if( lowerCaseFontName.indexOf( "browallia" ) != -1 ) {
            return "SANSSERIF";
        }

        if( lowerCaseFontName.indexOf( "cordia" ) != -1 ) {
            return "MONOSPACED";
        }

        if( lowerCaseFontName.indexOf( "angsana" ) != -1 ) {
            return "SERIF";
        }

        if( lowerCaseFontName.indexOf( "gulim" ) != -1 ) {
            return "SANSSERIF";
        }

        if( lowerCaseFontName.indexOf( "batang" ) != -1 ) {
            return "SERIF";
        }

        if( lowerCaseFontName.indexOf( "gothic" ) != -1 ) {
            return "SANSSERIF";
        }
        if( lowerCaseFontName.indexOf( "mincho" ) != -1 ) {
            return "SERIF";
        }

        // Exact match only, unlike the substring tests around it.
        if( lowerCaseFontName.equals( "david" ) ) {
            return "SERIF";
        }

        if( lowerCaseFontName.indexOf( "simsun" ) != -1 ) {
            return "SERIF";
        }

        if( lowerCaseFontName.indexOf( "mingliu" ) != -1 ) {
            return "SERIF";
        }

        // we know that Arial is sans serif, even if not detected
        if( lowerCaseFontName.indexOf( "arial" ) != -1 ) {
            return "SANSSERIF";
        }

        // we know that Times is serif, even if not detected
        if( lowerCaseFontName.indexOf( "times" ) != -1 ) {
            return "SERIF";
        }

        if( lowerCaseFontName.indexOf( "courier" ) != -1 ) {
            return "MONOSPACED";
        }

        // These four need the whole name to match, ignoring case.
        if( lowerCaseFontName.equals( "helvetica" ) ) {
            return "SANSSERIF";
        }
        if( lowerCaseFontName.equals( "verdana" ) ) {
            return "SANSSERIF";
        }
        if( lowerCaseFontName.equals( "dialog" ) ) {
            return "SANSSERIF";
        }
        if( lowerCaseFontName.equals( "dialoginput" ) ) {
            return "MONOSPACED";
        }
        if( lowerCaseFontName.indexOf( "comic" ) != -1 ) {
            return "SANSSERIF";
        }

        return null;
    }

    /**
     * Creates a font from text attributes.
     * 
     * @param family the font family
     * @param style the style
     * @param fontSize the font size, divided by 15 for the point size
     * @return the font
     */
    public static final Font createFontFor( String family, int style, int fontSize ) {
        // Only the bold and italic bits are used.
        style = style & 0x0003;
        Hashtable atts = new Hashtable();
        // The size is given in fifteenths of a point, e.g. 180 gives 12.0 points.
        atts.put( TextAttribute.SIZE, new Float( fontSize / 15.0 ) );
        atts.put( TextAttribute.FAMILY, family );
        if( ( style & Font.BOLD ) > 0 ) {
            atts.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }

        if( ( style & Font.ITALIC ) > 0 ) {
            // Italic is requested as an oblique posture.
            atts.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }

        return new Font( atts );
    }

    /**
     * @param name the font name
     * @return the rank of the font
     */
    public static int getFontRange( String name ) {
        // Compared ignoring case, except the "Arial Unicode" prefix test, which is case-sensitive
        // and matches e.g. "Arial Unicode MS".
        if( name.equalsIgnoreCase( "Arial" ) ) {
            return FONT_RANG_HIGHEST;
        } else if( name.equalsIgnoreCase( "Times New Roman" ) ) {
            return FONT_RANG_HIGHEST;
        } else if( name.equalsIgnoreCase( "Courier New" ) ) {
            return FONT_RANG_HIGHEST;
        } else if( name.startsWith( "Arial Unicode" ) ) {
            return FONT_RANG_HIGHEST;
        } else if( name.equalsIgnoreCase( "Browallia" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "Cordia" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "Angsana New" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "Gulim" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "Batang" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "MS Gothic" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "Mincho" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "Simsun" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "Mingliu" ) ) {
            return FONT_RANG_CHAR_SET_SECOND;
        } else if( name.equalsIgnoreCase( "Verdana" ) ) {
            return FONT_RANG_LOW;
        }

        return FONT_RANG_NOT_APPLICABLE;
    }

    /**
     * @param fontName the font name
     * @return true if the font is a known fixed width font
     */
    public static boolean isFixedWidthFont( String fontName ) {
        // Only these exact names, ignoring case, are known; "Courier" alone returns false.
        fontName = fontName.toLowerCase();
        if( fontName.equals( "courier new" ) ) {
            return true;
        }

        if( fontName.equals( "ms gothic" ) ) {
            return true;
        }

        if( fontName.equals( "ms mincho" ) ) {
            return true;
        }

        if( fontName.equals( "simsun" ) ) {
            return true;
        }

        if( fontName.equals( "mingliu" ) ) {
            return true;
        }

        return false;
    }
}

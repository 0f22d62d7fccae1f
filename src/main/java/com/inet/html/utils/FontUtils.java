package com.inet.html.utils;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

/**
 * Class for handling fonts
 */
public class FontUtils {

    private static ArrayList<Font> unicodeFonts = new ArrayList<Font>();
    static {
        Font f = new Font( "DejaVu Sans", Font.PLAIN, 1 );
        if( !f.getFamily().equals( "Dialog" ) ) {
            unicodeFonts.add( f );
        }
        f = new Font( "Serif.plain", Font.PLAIN, 1 );
        if( !f.getFamily().equals( "Dialog" ) ) {
            unicodeFonts.add( f );
        }
        f = new Font( "MS Gothic Sans", Font.PLAIN, 1 );
        if( !f.getFamily().equals( "Dialog" ) ) {
            unicodeFonts.add( f );
        }
        f = new Font( "Arial Unicode MS", Font.PLAIN, 1 );
        if( !f.getFamily().equals( "Dialog" ) ) {
            unicodeFonts.add( f );
        }
    }

    /**
     * Searches for a font which can display all characters of the specific
     * string.
     * 
     * @param string for which a font is to be searched.
     * @return Font if a font was detected otherwise null
     */
    public static Font getFontFor( String string ) {

        // find Unicode fonts ...
        if( unicodeFonts.size() > 0 ) {
            for( Font f : unicodeFonts ) {
                if( f.canDisplayUpTo( string ) < 0 ) {
                    return f;
                }
            }
        }

        // ... and if they cant render the glyphs search all fonts.
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

        if( fonts != null ) {
            for( int i = fonts.length - 1; i >= 0; i-- ) {
                Font testFont = fonts[i];
                if( testFont.canDisplayUpTo( string ) < 0 ) {
                    unicodeFonts.add( testFont ); // remember the font so it is tried first next time
                    return testFont;
                }
            }
        }
        return null;
    }
}

package com.inet.report.renderer.html;

import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.report.renderer.doc.BaseFontProvider;
import com.inet.report.renderer.doc.Features;

import java.awt.Font;

/**
 * Font provider for the Html renderer.
 */
public class HtmlFontProvider extends BaseFontProvider
{

    private boolean enabled;

    public HtmlFontProvider( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * do not clip
     */
    @Override
    public boolean supportsClipping()
    {
        return false;
    }

    /**
     * Gets the advance for the given glyph type.
     * 
     * @param glyph the glyph type.
     * @param bold true if bold, adds an extra advance of 75.
     * @return the advance
     * @see BaseFontProvider#getGlyphAdvance(int,boolean)
     */
    @Override
    public int getGlyphAdvance( int glyph, boolean bold )
    {
        int width = 0;
        // Glyphs 1, 3 and 4 advance 15, glyph 2 advances 45, and any other glyph advances 0.
        switch( glyph )
        {
            case 1:
            case 3:
            case 4:
            {
                width = 15;
                break;
            }
            case 2:
            {
                width = 45;
                break;
            }
            default:
                width = 0;
                break;
        }
        // Bold adds 75 to any glyph. For example, glyph 2 bold gives 45+75 = 120, and an unknown
        // glyph bold gives 75.
        return width + ( bold ? 75 : 0 );
    }

    /**
     * @return <code>true</code> if images are supported.
     * @see BaseFontProvider#supportsImages()
     */
    @Override
    public boolean supportsImages()
    {
        // This follows the flag, which setEnabled can change after construction.
        return this.enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    @Override
    public Features.Layout getFeatures()
    {
        return Features.Layout.Pixel;
    }

    @Override
    public boolean supportsBookmarks()
    {
        return false;
    }

    @Override
    public boolean supportsGroups()
    {
        return false;
    }

    /**
     * Creates a font using the Java transformation to create the font.
     * 
     * @param fontFamily the font family request
     * @param style the style of the font
     * @param height the height of the font in twips.
     * @param script the script, not used
     * @return a font object
     */
    @Override
    public FontLayout createFont( String fontFamily, int style, int height, String script )
    {
        // resolveFamily returns null for a name that is not generic, and the requested name is
        // then kept. A generic name such as "serif" becomes the alias picked at class load.
        String resolved = FontFamilies.resolveFamily( fontFamily );
        fontFamily = resolved != null ? resolved : fontFamily;
        // Not supporting script with the internal font, so just ignore it.
        final Font font = new Font( fontFamily, style, UnitConversion.twipsToPixels( height ) );

        // The font family name is passed separately from the font.
        return new JavaFontLayout( font, fontFamily, height );
    }
}

/*
 * Describes one font entry of the style table, built from a FontContext. It writes that entry as a
 * font element with size, ARGB color, name and underline, strike, italic and bold flags. The
 * generic names Monospaced, Serif and SansSerif are replaced through a static map that the
 * configuration callback refills. Names with no entry in that map pass through unchanged. Fonts
 * are matched by FontContext equality and carry the 1-based id assigned by StyleTable.
 */
package com.inet.report.renderer.xlsx;

import com.inet.config.ConfigValues;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.FontContext;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.config.ConfigKey;
import com.inet.report.renderer.rtf.RtfColorTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * XLSX Font
 */
class XlsxFont
{

    private static final Map<String, String> fontMapping = new ConcurrentHashMap<>();

    private static final ConfigValues fontMappingConfig = new ConfigValues( new ConfigKey[] { ConfigKey.FONTMAPPING_XLS_MONOSPACED,
        ConfigKey.FONTMAPPING_XLS_SERIF, ConfigKey.FONTMAPPING_XLS_SANSSERIF } )
        {

            @Override
            protected void changed()
            {
                // All three entries are rewritten on each change, so the map follows the current
                // configuration values.
                fontMapping.put( "Monospaced", get( ConfigKey.FONTMAPPING_XLS_MONOSPACED ) );
                fontMapping.put( "Serif", get( ConfigKey.FONTMAPPING_XLS_SERIF ) );
                fontMapping.put( "SansSerif", get( ConfigKey.FONTMAPPING_XLS_SANSSERIF ) );
            }
        };

    private int index = 0;

    private FontContext fontInfo;

    private String fontName = "Calibri"; //$NON-NLS-1$

    private int fontSize = 11;

    private int color = -1;

    private boolean bold;

    private boolean italic;

    private boolean underline;

    private boolean strike;

    XlsxFont( FontContext fontInfo )
    {
        this.fontInfo = fontInfo;
        FontLayout font = fontInfo.getFontLayout();

        this.fontName = font.getName();
        // The mapping is applied before the blank check, so a blank name, whether given or mapped,
        // falls back to Calibri.
        fontName = resolveFontName( fontName );

        if( fontName == null || fontName.trim().length() == 0 )
        {
            this.fontName = "Calibri"; //$NON-NLS-1$
        }

        // The color is taken as opaque RGB. Style bit 1 sets bold and bit 2 sets italic, and the
        // size comes in points from the font layout.
        color = RtfColorTable.toOpaqueRgb( fontInfo.getColor() );
        int style = fontInfo.getCcStyle();
        bold = (style & 1) != 0;
        italic = (style & 2) != 0;
        fontSize = font.getSizePoints();
        underline = fontInfo.isUnderline();
        strike = fontInfo.isStrikethrough();
    }

    /**
     * Compares this font with a styled font key to determine if they are identical.
     *
     * @param key
     *            styled font for comparison
     * @return true if they are identical otherwise false
     */
    public final boolean matches( FontContext key )
    {
        // A match needs full FontContext equality, so keys that differ only in color or
        // underline give separate fonts. A null key or null stored key never matches.
        if( this.fontInfo != null && key != null )
        {
            return this.fontInfo.equals( key );
        }
        return false;
    }

    /**
     * @param index
     *            the index to set
     */
    public void setIndex( int index )
    {
        // Negative indices are ignored, keeping the previous id.
        if( index < 0 )
        {
            return;
        }
        this.index = index;
    }

    /**
     * @return the index
     */
    public int getIndex()
    {
        return index;
    }

    static String resolveFontName( String name )
    {
        // Example: with a configured mapping, "Serif" returns the mapped name, while a name
        // without an entry is returned as given.
        String fontName = fontMapping.get( name );
        if( fontName == null )
        {
            fontName = name;
        }
        return fontName;
    }

    void writeFont( SheetXmlWriter writer ) throws ReportException
    {
        writer.writeStartElement( "font" ); //$NON-NLS-1$
        writer.writeEmptyElement( "sz" ); //$NON-NLS-1$
        writer.writeAttribute( "val", String.valueOf( fontSize ) ); //$NON-NLS-1$
        writer.writeEmptyElement( "color" ); //$NON-NLS-1$
        // The color attribute is the alpha byte in hex followed by the low 24 bits of the color in
        // hex.
        int a = ColorUtils.getAlpha( color );
        int c = color &= 0x00ffffff;
        String astr = XlsxDrawingStyles.byteToHex( a );
        String cs = XlsxDrawingStyles.colorToHex( c );
        writer.writeAttribute( "rgb", astr + cs );
        writer.writeEmptyElement( "name" ); //$NON-NLS-1$
        writer.writeAttribute( "val", fontName ); //$NON-NLS-1$
        // Style flags are written as empty u, strike, i and b elements, each only when that flag
        // is set.
        if( underline )
        {
            writer.writeEmptyElement( "u" ); //$NON-NLS-1$
        }
        if( strike )
        {
            writer.writeEmptyElement( "strike" ); //$NON-NLS-1$
        }
        if( italic )
        {
            writer.writeEmptyElement( "i" ); //$NON-NLS-1$
        }
        if( bold )
        {
            writer.writeEmptyElement( "b" ); //$NON-NLS-1$
        }
        writer.writeEndElement();
    }
}

/*
 * Supplies font metrics for a fixed set of Asian CID fonts. The font is chosen by matching the
 * name against a built-in table, and the configured encoding is the fallback when the name is
 * unknown. Ascent, descent and cap height come from per-thousand values in that table, scaled to
 * the point size. Character widths are not taken from the table but from a separate AWT font built
 * from the encoding font name. The encoding lookup is cached in a static field, so the
 * configuration is read at most once per class load.
 */
package com.inet.report.layout;

import com.inet.report.BaseUtils;
import com.inet.report.ReportConfig;
import com.inet.report.pool.FontPool;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Metrics of the Asian CID fonts for Japanese, Korean, Simplified Chinese, and Traditional Chinese.
 */
final public class AsianCidFont extends FontMetricsBase
{
    /**
     * FONT_NAMES, ASCENTS, DESCENTS and CAP_HEIGHTS are parallel arrays indexed by fontNumber;
     * each metric is in thousandths of the font size.
     */
    private static final String[] FONT_NAMES = { "Ryumin-Light", "GothicBBB-Medium", "ChinGo-Medium", "MHei-Medium", "STSongStd-Light-Acro",
            "MSungStd-Light-Acro", "HYSMyeongJoStd-Medium-Acro" };
    private static final int[] ASCENTS = { 723, 752, 752, 752, 880, 880, 880 };
    private static final int[] DESCENTS = { -241, -271, -221, -221, -120, -120, -120 };
    private static final int[] CAP_HEIGHTS = { 709, 737, 737, 737, 880, 880, 880 };
    /**
     * ENCODING_NAMES and CODE_PAGES are read only to build log messages, indexed by the resolved
     * encoding index.
     */
    private static final String[] ENCODING_NAMES = { " Japan Encoding", "", "", "", " Simplified Chinese Encoding", " Traditional Chinese Encoding", " Korean Encoding",
            " Thai Encoding" };
    private static final String[] CODE_PAGES = { "Cp932", "Cp932", "Cp936", "Cp936", "Cp936", "Cp950", "Cp949", "Cp874" };

    /**
     * Cached result of resolveEncoding; -1 means the configuration has not been read yet,
     * afterwards it holds a FONT_NAMES index.
     */
    private static int s_lastEncoding = -1;
    private final String fontName;
    private byte[] cmapBytes;
    private FontMetrics encodingFont;
    private final int ascent;
    private final int capHeight;
    private final int descent;
    private int fontNumber;

    /**
     * determineCIDFont must run before the metric lines because it sets fontNumber. With "Ryumin
     * Light" at size 12, the name becomes "Ryumin-Light" (index 0) and ascent is (723*12+500)/1000
     * = 9, rounded to the nearest unit.
     */
    public AsianCidFont( String fontName, String encodingFontName, int style, int size )
    {
        super( fontName, style, size );
        this.fontName = fontName.replace( ' ', '-' );
        determineCIDFont();
        ascent = (ASCENTS[fontNumber] * size + 500) / 1000;
        capHeight = (CAP_HEIGHTS[fontNumber] * size + 500) / 1000;
        descent = (DESCENTS[fontNumber] * size + 500) / 1000;
        encodingFont = FontPool.getFontMetrics2( FontPool.createFont( encodingFontName, Font.PLAIN, size ) );
    }

    @Override
    public int measureChar( char c )
    {
        return encodingFont.charWidth( c );
    }

    @Override
    public int getAscent()
    {
        return ascent;
    }

    @Override
    public int getDescent()
    {
        return descent;
    }

    @Override
    public int getLeading()
    {
        // the cap height is used as leading
        return capHeight;
    }

    /**
     * Scans FONT_NAMES for an exact match; on no match it takes the encoding index, and if that
     * still equals the array length it falls back to index 0.
     */
    private final void determineCIDFont()
    {
        int ndx = 0;
        while( ndx < FONT_NAMES.length && !this.fontName.equals( FONT_NAMES[ndx] ) )
        {
            ndx++;
        }
        if( ndx == FONT_NAMES.length )
        {
            // unknown font name, use the configured encoding
            ndx = resolveEncoding();
            if( ndx == FONT_NAMES.length )
            {
                ndx = 0;
            }
        }
        fontNumber = ndx;
        cmapBytes = BaseUtils.getBytes( FONT_NAMES[ndx] );
    }

    /**
     * Reads "PdfAsianFontEncoding" once: 932 maps to 0, 936 to 4, 949 and 1361 to 6, 950 to 5. A
     * missing value, a non-integer or any other number yields 0, with a warning or error logged.
     */
    private final static int resolveEncoding()
    {
        if( s_lastEncoding != -1 )
        {
            return s_lastEncoding;
        }
        String pdfAsianFontEncoding = ReportConfig.settings.get( "PdfAsianFontEncoding" );
        if( pdfAsianFontEncoding == null )
        {
            BaseUtils.warning( "PdfAsianFontEncoding has not been set in the Sample Reporting configuration;" + ENCODING_NAMES[0] + " will be used as a default");
            s_lastEncoding = 0;
            return s_lastEncoding;
        }
        int pdfAsianFontEncoding_ = 0;
        try
        {
            pdfAsianFontEncoding_ = Integer.parseInt( pdfAsianFontEncoding );
        }
        catch( Throwable t )
        {
            BaseUtils.error( "cannot parse property " + pdfAsianFontEncoding + " as integer." + ENCODING_NAMES[0] + " will be used as a default" );
            s_lastEncoding = 0;
            return s_lastEncoding;
        }
        switch( pdfAsianFontEncoding_ )
        {
        case 932:
            s_lastEncoding = 0;
            break;
        case 936:
            s_lastEncoding = 4;
            break;
        case 949:
        case 1361:
            s_lastEncoding = 6;
            break;
        case 950:
            s_lastEncoding = 5;
            break;
        default:
            s_lastEncoding = 0;
            BaseUtils.warning( "PdfAsianFontEncoding " + pdfAsianFontEncoding_ + " not supported - default (" + CODE_PAGES[s_lastEncoding] + ") will be used");
            break;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Encoding for asia not embedded fonts:" + ENCODING_NAMES[s_lastEncoding] );
        }
        return s_lastEncoding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int measureWord( String word )
    {
        return 0;
    }
}

/*
 * Supplies metrics for a PDF CJK font. The constructor matches the name, with spaces turned into
 * hyphens, against a fixed list of PDF CJK font names. If the name is not listed, it falls back to
 * an index derived from the configured Asian font encoding. That index scales ascent, descent and
 * leading from per-thousand tables, while character widths come from AWT metrics of the separately
 * named native font. The encoding lookup result is cached in a static field shared by all
 * instances.
 */
package com.inet.report.layout;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.Utils;
import com.inet.report.config.font.FontPool;
import com.inet.config.ConfigKey;

import java.awt.FontMetrics;

/**
 * FontLayout for PDF CJK Font.
 *
 */

public final class PdfCjkFontLayout extends FontLayout {

    /* CJK metrics tables are not used */
    private static final boolean USE_CJKMETRICS = false;

    /**
     * Positions in this array are the font index also used for the ascent, descent and cap height
     * tables, so all four must keep the same order.
     */
    private static final String[] SARR_FONTNAME = {
            "Ryumin-Light", "GothicBBB-Medium", // jp
            "ChinGo-Medium", "MHei-Medium", //cns
            "STSongStd-Light-Acro", // gb
            "MSungStd-Light-Acro", // Tchinese for windows - encoding: cp950
            "HYSMyeongJoStd-Medium-Acro" // Korean
    };

    /**
     * Values are in thousandths of the font size; the constructor scales them with rounding.
     */
    private static final int[] ARR_ASCENT = {
            723, 752, 752, 752, 880, 880, 880
    };

    private static final int[] ARR_DESCENT = {
            -241, -271, -221, -221, -120, -120, -120
    };

    private static final int[] ARR_CAPHEIGHT = {
            709, 737, 737, 737, 880, 880, 880
    };

    private static final String[] ASIA_ENCODING = {
            " Japan Encoding", "", // not supported
            "", "", // not supported
            " Simplified Chinese Encoding", " Traditional Chinese Encoding", " Korean Encoding", " Thai Encoding" };

    private static final String[] CODEPAGES = { "Cp932", "Cp932", "Cp936", "Cp936", "Cp936", "Cp950", // mapping to zh_TW
            "Cp949", "Cp874" };

    /**
     * -1 means the encoding has not been looked up yet.
     */
    private static int asiaCodeId = -1;

    /**
     * default value JAPAN
     */
    private static final int DEFAULT_ASIA_CODE_ID = 0;

    /** Always 0 for this layout. */
    @Override
    public final int stringWidthSpecial( String str )
    {
        // ignore
        return 0;
    }

    private final int                  ascent, descent, leading;
    private int                        cjkFontId;
    private final String               cjkName;
    private FontMetrics                fmetrics;
    private IntList                    metricsTable;
    /** PDF name of the font as bytes */
    private byte[]                     pdfNameBytes;

    public PdfCjkFontLayout( String cjkName, String nativeName, int style, int size )
    {
        super( cjkName, style, size );
        this.cjkName = cjkName.replace( ' ', '-' );

        setCjkFontId();

        // Adding 500 before dividing rounds the scaled value; for size 200, ascent is
        // (723*200+500)/1000 = 145, and descent is (-241*200+500)/1000 = -47 because division
        // truncates toward zero.
        ascent = ( ARR_ASCENT[cjkFontId]*size + 500 ) / 1000;
        // The leading is taken from the cap height table, not from a leading value.
        leading = ( ARR_CAPHEIGHT[cjkFontId]*size + 500 ) / 1000;
        descent = ( ARR_DESCENT[cjkFontId]*size + 500 ) / 1000;
        fmetrics = FontPool.getFontMetrics( FontPool.getFont( nativeName, 0, size ) );
    }

    @Override
    public final int charWidth( char ch )
    {
        return fmetrics.charWidth( ch );
    }

    @Override
    public final int getAscent()
    {
        return ascent;
    }

    @Override
    public final int getDescent()
    {
        return descent;
    }

    @Override
    public final int getLeading()
    {
        return leading;
    }

    private final void setCjkFontId()
    {
        // look for device font name from list
        int i = 0;
        // The loop stops at the first exact match, or at the array length when no name matches.
        for( ; i<SARR_FONTNAME.length && !cjkName.equals( SARR_FONTNAME[i] ); ++i )
        {
        }
        if( i == SARR_FONTNAME.length )
        {
            // not found in list:
            // it can be build in font (1 byte per char) - use default for now
            // or unknown deviceName => return preset default
            i = getCJKIdxProp();
            if( i == SARR_FONTNAME.length )
                i = 0; //use default for unknown name
        }
        cjkFontId = i;
        // The bytes come from the canonical list entry, not from the requested name.
        pdfNameBytes = BaseUtils.getBytes( SARR_FONTNAME[cjkFontId] );
    }

    private final static int getCJKIdxProp()
    {
        if( asiaCodeId != -1 )
            return asiaCodeId;

        int i = DEFAULT_ASIA_CODE_ID;
        // The property is expected to hold a decimal Windows code page number such as 932.
        String encoding = Utils.PROPERTIES.get( ConfigKey.PDF_ASIAN_FONT_ENCODING.getKey() );
        if( encoding == null )
        {
            BaseUtils
                .info( "PdfAsianFontEncoding has not been set in the i-net Clear Reports configuration;" + ASIA_ENCODING[i]
                    + " will be used as a default" );
        }
        else
        {
            try
            {
                int codePage = Integer.parseInt( encoding );
                // Code page 932 selects index 0, 936 selects 4, 949 and 1361 select 6, and 950
                // selects 5; any other number keeps the default index 0.
                switch( codePage )
                {
                    case 932 :
                        i = 0;
                        break;
                    case 936 :
                        i = 4;
                        break;
                    case 949 :
                    case 1361 :
                        i = 6;
                        break;
                    case 950 :
                        i = 5;
                        break;
                    default :
                        BaseUtils.info( "PdfAsianFontEncoding " + codePage + " not supported - default ("
                            + CODEPAGES[i] + ") will be used" );
                }
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Encoding for asia not embedded fonts:" + ASIA_ENCODING[i] );
                }
            }
            catch( Throwable t )
            {
                // A value that does not parse keeps the default index 0, which is still cached
                // below.
                BaseUtils.error( "cannot parse property " + encoding + " as integer." + ASIA_ENCODING[i]
                    + " will be used as a default" );
            }
        }
        // asiaCodeId is set only here, so every later call returns this index without reading the
        // property again.
        asiaCodeId = i;
        return i;
    }

}

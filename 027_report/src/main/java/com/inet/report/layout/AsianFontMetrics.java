/*
 * Supplies metrics for Asian fonts that are not embedded: ascent, descent and cap height come from
 * per-font tables in thousandths of the size, while character widths come from AWT metrics of a
 * pooled font loaded from the given file. The constructor turns the family name into a table key,
 * and selectFont picks the row by exact name or else by a configured code page that is read once
 * per class. The vertical metrics are then scaled and rounded once.
 */
package com.inet.report.layout;

import java.awt.Font;
import java.awt.FontMetrics;

import com.inet.report.ReportViewerSupport;
import com.inet.report.pool.FontMetricsPool;

/**
 * Font metrics of the Asian fonts that are not embedded.
 */
public final class AsianFontMetrics extends FontDescriptor {

    /**
     * These names and the three metric tables below share their row order and are indexed by
     * fontIndex.
     */
    private static final String[] fontNames = { "Ryumin-Light", "GothicBBB-Medium", "ChinGo-Medium", "MHei-Medium",
            "STSongStd-Light-Acro", "MSungStd-Light-Acro", "HYSMyeongJoStd-Medium-Acro" };

    private static final int[] ascentTable = { 723, 752, 752, 752, 880, 880, 880 };

    private static final int[] descentTable = { -241, -271, -221, -221, -120, -120, -120 };

    private static final int[] capHeightTable = { 709, 737, 737, 737, 880, 880, 880 };

    /**
     * Indexed by cachedEncoding; readEncodingIndex only ever produces rows 0, 4, 5 and 6.
     */
    private static final String[] encodingNames = { " Japan Encoding", "", "", "", " Simplified Chinese Encoding",
            " Traditional Chinese Encoding", " Korean Encoding", " Thai Encoding" };

    private static final String[] codePages = { "Cp932", "Cp932", "Cp936", "Cp936", "Cp936", "Cp950", "Cp949", "Cp874" };

    /**
     * -1 until the property is first read; the row found then, fallbacks included, serves every
     * later instance.
     */
    private static int cachedEncoding = -1;

    private final int ascent;

    private final int descent;

    private final int capHeight;

    private final String fontName;

    private int fontIndex;

    private FontMetrics fontMetrics;

    public AsianFontMetrics( String family, String fileName, int weight, int size ) {
        super( family, weight, size );

        // the font names in the table use '-' instead of spaces
        fontName = family.replace( ' ', '-' );
        selectFont();
        // Rounds per-thousand units to the size: at size 12, row 0 gives (723*12+500)/1000 = 9,
        // while the descent truncates toward zero, (-241*12+500)/1000 = -2, so getDescent is
        // negative.
        ascent = ( ascentTable[ fontIndex ] * size + 500 ) / 1000;
        capHeight = ( capHeightTable[ fontIndex ] * size + 500 ) / 1000;
        descent = ( descentTable[ fontIndex ] * size + 500 ) / 1000;

        // Always plain style, whatever the weight.
        fontMetrics = FontMetricsPool.getFontMetrics2( FontMetricsPool.getFont( fileName, Font.PLAIN, size ) );
    }

    @Override
    public final int charWidth( char c ) {
        return fontMetrics.charWidth( c );
    }

    @Override
    public final int getAscent( ) {

        return ascent;
    }

    @Override
    public final int getDescent( ) {
        return descent;
    }

    /**
     *  gets - <b>capHeight</b>
     */
    @Override
    public final int getLeading( ) {
        return capHeight;
    }

    private final void selectFont( ) {
        int index = 0;
        // Exact, case-sensitive match on the dash-joined name; the index ends at fontNames.length
        // when none matches.
        for( ; index < fontNames.length && !fontName.equals( fontNames[ index ] ); index++ ) {
        }
        if( index == fontNames.length ) {
            index = readEncodingIndex();
            if( index == fontNames.length ) {
                index = 0;
            }
        }

        fontIndex = index;
        ReportViewerSupport.stringToBytes( fontNames[ fontIndex ] );
    }

    private static final int readEncodingIndex( ) {
        if( cachedEncoding != -1 ) {
            return cachedEncoding;
        }
        String encoding;
        if( ( ( encoding = ReportViewerSupport.properties.getProperty( "PdfAsianFontEncoding" ) ) ) == null ) {
            ReportViewerSupport.logMessage( "PdfAsianFontEncoding has not been set in crystalclear.properties;"
                    + encodingNames[ 0 ] + " will be used as a default" );
            return ( cachedEncoding = 0 );
        }
        int cp;
        try {
            // A parse failure also caches row 0, so the warning appears only on the first lookup.
            cp = Integer.parseInt( encoding );
        } catch( Throwable th ) {
            ReportViewerSupport.logWarning( "cannot parse property " + encoding + " as integer." + encodingNames[ 0 ]
                    + " will be used as a default" );
            return ( cachedEncoding = 0 );
        }
        // Code page 936 gives row 4, and 1361 shares row 6 with 949; any other number gives row 0.
        switch( cp ) {
            case 932:
                cachedEncoding = 0; // Japan
                break;
            case 936:
                cachedEncoding = 4; // Simplified Chinese
                break;
            case 950:
                cachedEncoding = 5; // Traditional Chinese
                break;
            case 949:
            case 1361:
                cachedEncoding = 6; // Korean
                break;
            default:
                cachedEncoding = 0;
                ReportViewerSupport.logMessage( "PdfAsianFontEncoding " + cp + " not supported - default ("
                        + codePages[ cachedEncoding ] + ") will be used" );
                break;
        }
        if( ReportViewerSupport.isDetailEnabled() ) {
            ReportViewerSupport.logDebug( "Encoding for asia not embedded fonts:" + encodingNames[ cachedEncoding ] );
        }
        return cachedEncoding;
    }

    /**
     * Determines the width of a complex string for display in this font.
     */
    @Override
    public final int measureComplex( String text ) {
        return 0;
    }

}

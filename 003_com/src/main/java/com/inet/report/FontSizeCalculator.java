package com.inet.report;

import com.inet.report.layout.CMapEncoder;
import com.inet.report.layout.LayoutFont;

import java.util.ArrayList;
import java.util.List;

/**
 * The class calculates a scaled font size so that the text of an element fits into the width and height of the
 * element. For the calculations the logical SansSerif font with the font size {@link #DEFAULT_FONT_SIZE_TWIPS} and
 * plain font style is used.
 */
public class FontSizeCalculator {

    static final boolean TEST_ALL_LOGICAL_FONTS = true;
    private static final int ITERATION_STEP_TWIPS = 2;
    /**
     * Sizes are in twips, 20 per point, as the pt conversion below uses. 240 twips is 12 pt.
     */
    private static int DEFAULT_FONT_SIZE_TWIPS = 240;
    private LayoutFont primaryFont;
    private int maxFontSize;
    private double scaleFactor = 1;
    private static final float FONT_CORRECTION = 0f;
    private static final int FONT_CORRECTION2_TWIPS = 8;
    private static String defaultFontName = "SansSerif";
    private static int defaultFontStyle = 0; // plain

    private int targetWidth, targetHeight;
    private CMapEncoder fontFactory;
    private int startFontSize;
    private int minFontSize;
    private LayoutFont measureFont;

    /**
     * Constructor for a scaled font size calculator.
     *
     * @param context the context that provides the font
     * @param ele the element for that the requested font size be calculated
     * @param minimumFontSizeTwips minimum font size (in Twips)
     * @throws ReportException if the font could not be created
     */
    public FontSizeCalculator( PdfFormatContext context, Element ele, int minimumFontSizeTwips ) throws ReportException {
        // Runs the size checks before the font is fetched. The font is requested at the default
        // size, and other sizes are derived by scaling with size / DEFAULT_FONT_SIZE_TWIPS.
        this( ele.getWidth(), ele.getHeight(), minimumFontSizeTwips );
        String text = getElementText( ele );
        primaryFont = context.getFont( defaultFontName, defaultFontStyle, DEFAULT_FONT_SIZE_TWIPS, text );
    }

    /**
     * Constructor for a scaled font size calculator.
     *
     * @param width the width of the target area
     * @param height the height of the target area
     * @param minimumFontSizeTwips minimum font size (in Twips)
     */
    FontSizeCalculator( int width, int height, int minimumFontSizeTwips ) {
        // Only zero is rejected for width and height. Negative values are accepted.
        if( minimumFontSizeTwips < 0 ) {
            throw new IllegalArgumentException( "min size of the scaled font must be nonnegative" );
        }
        if( width == 0 ) {
            throw new IllegalArgumentException( "element width 0 is not allowed" );
        }
        if( height == 0 ) {
            throw new IllegalArgumentException( "element height 0 is not allowed" );

        }

        this.targetWidth = width;
        this.targetHeight = height;
        this.minFontSize = minimumFontSizeTwips;
        this.fontFactory = new CMapEncoder( defaultFontName, defaultFontStyle, 1 );
        this.startFontSize = DEFAULT_FONT_SIZE_TWIPS;
    }

    /**
     * Computes font size using for each paragraph of the text element in a report. The total number of all lines in the
     * text is determined. Element height is considered to be available for the text. The scale procedure linearly uses
     * both text width and common height (for all lines).
     */
    int computeTextFontSize( Element ele ) throws IllegalArgumentException {
        if( ele.getType() != 35 ) { // text element
            throw new IllegalArgumentException( "Scaled font size can be calculated for Text element only" );
        }

        // Each paragraph with parts becomes one string of its concatenated parts. Paragraphs
        // without parts are skipped but still count in the line number passed to initLineScale.
        List siglines = new ArrayList();
        Text text = (Text)ele;
        int parCount = text.paragraphs.length;
        for( int iPar = 0; iPar < parCount; iPar++ ) {
            AbstractFontElement[] afes = text.paragraphs[iPar].parts;
            if( afes.length <= 0 ) {
                continue;
            }
            String line = afes[0].text;
            for( int i = 1; i < afes.length; i++ ) {
                line += afes[i].text;
            }
            siglines.add( line );
        }

        if( siglines.size() == 0 ) {
            if( BaseUtils.isWarn() ) {

                BaseUtils.warning( "font scale failed: text not found" );
            }
            return DEFAULT_FONT_SIZE_TWIPS;
        }

        // Starts with the scale that gives each paragraph an equal share of the height, then
        // lowers it so the widest character fits the width. This also sets maxFontSize.
        initLineScale( text.paragraphs.length );
        fitScaleToWidth( siglines );

        // first check
        if( minFontSize > 0 ) {
            float measuredHeight = measureTotalHeight( siglines, minFontSize );
            if( measuredHeight > targetHeight ) {
                throw new IllegalArgumentException(
                        "The element is too small to contain the signature description: minimal height with the same width is "
                                + measuredHeight + " twips" );
            }
        }

        // Grows in 10-twip steps while the next size still stays below the height. Example: with
        // minimum 100 and the height first reached at 160, the result is 150.
        int iStep = 10;
        int size = minFontSize;
        while( measureTotalHeight( siglines, size + iStep ) < targetHeight ) {
            size += iStep;
            // The width-derived cap can stop the search before the height limit does.
            if( size > maxFontSize ) {
                if( BaseUtils.isWarn() ) {

                    BaseUtils.warning( "calculated font size > max font size" );
                }
                size = maxFontSize;
                break;
            }
        }

        return size;
    }

    /**
     * Computes font size using for each paragraph of the text element in a report. The total number of all lines in the
     * text is determined. Element height is considered to be available for the text. The scale procedure linearly uses
     * both text width and common height (for all lines).
     */
    int computeFontSizeFast( Element ele ) throws IllegalArgumentException {

        // Same search as computeTextFontSize but without the type check and the maxFontSize cap.
        // The measure font comes from the first part of the first paragraph that has parts. A
        // non-Text element fails on the cast.
        List siglines = new ArrayList();
        Text text = (Text)ele;
        int parCount = text.paragraphs.length;
        for( int iPar = 0; iPar < parCount; iPar++ ) {
            AbstractFontElement[] afes = text.paragraphs[iPar].parts;
            if( afes.length <= 0 ) {
                continue;
            }
            String line = afes[0].text;
            for( int i = 1; i < afes.length; i++ ) {
                line += afes[i].text;
            }
            siglines.add( line );
            if( measureFont == null ) {
                measureFont = afes[0].getLayoutContext().getLayoutFont();
            }
        }

        if( siglines.size() == 0 ) {
            if( BaseUtils.isWarn() ) {
                BaseUtils.warning( "font scale failed: text not found" );
            }
            return DEFAULT_FONT_SIZE_TWIPS;
        }

        initHeightScale( text.paragraphs.length );
        clampScaleToWidth( siglines );

        // first check
        if( minFontSize > 0 ) {
            float measuredHeight = measureTotalHeight( siglines, minFontSize );
            if( measuredHeight > targetHeight ) {
                throw new IllegalArgumentException(
                        "The element is too small to contain the signature description: minimal height with the same width is "
                                + measuredHeight + " twips" );
            }
        }

        int iStep = 10;
        int size = minFontSize;
        while( measureTotalHeight( siglines, size + iStep ) < targetHeight ) {
            size += iStep;
        }

        return size;
    }

    private void initLineScale( int linesCount ) {
        // Integer division: 1000 twips over 3 lines gives 333 per line.
        int lineHeight = targetHeight / linesCount;
        if( primaryFont == null ) {
            primaryFont = fontFactory.getSubset( DEFAULT_FONT_SIZE_TWIPS );
        }
        // Maps the default size to the size that fills one line: 333 / 300 gives about 1.11.
        scaleFactor = 1.0 * lineHeight / (float)getLineHeight( primaryFont );
    }

    private void fitScaleToWidth( List<String> siglines ) {
        int maxWidth = 0;
        for( int iLine = 0; iLine < siglines.size(); iLine++ ) {
            String str = siglines.get( iLine );
            for( int iCh = 0; iCh < str.length(); iCh++ ) {
                char charAt = str.charAt( iCh );
                // Compares single character widths, not line widths, so maxWidth is the widest
                // character seen so far.
                int width = primaryFont.charWidth( charAt );
                if( maxWidth < width ) {
                    maxWidth = width;
                }
            }
            // Integer division: 2000 / 150 gives 13, not 13.33. If every character seen so far has
            // width 0, this throws ArithmeticException.
            double quotient = targetWidth / maxWidth;
            scaleFactor = Math.min( scaleFactor, quotient );

            // Recomputed after each line from the running minimum, so it ends at the default size
            // times the smallest scale.
            maxFontSize = (int)(DEFAULT_FONT_SIZE_TWIPS * scaleFactor);
        }
    }

    private void initHeightScale( int linesCount ) {
        int lineHeight = targetHeight / linesCount;
        if( measureFont == null ) {
            measureFont = fontFactory.getSubset( DEFAULT_FONT_SIZE_TWIPS );
        }
        scaleFactor = lineHeight / (float)getLineHeight( measureFont );
    }

    private void clampScaleToWidth( List<String> siglines ) {
        int maxWidth = 0;
        for( int iLine = 0; iLine < siglines.size(); iLine++ ) {
            String str = siglines.get( iLine );
            for( int iCh = 0; iCh < str.length(); iCh++ ) {
                char ch = str.charAt( iCh );
                // Widths are scaled before comparison, so maxWidth is the widest scaled character.
                int width = (int)(scaleFactor * measureFont.charWidth( ch ));
                if( maxWidth < width ) {
                    maxWidth = width;
                }
            }

            if( maxWidth > targetWidth ) {
                // shrink the scale so that the widest line fits the element width
                scaleFactor = scaleFactor * targetWidth / maxWidth;
            }
        }
    }

    /**
     * The function computes the maximal font size (commonly same as initial font size but may be slightly decrease) so
     * that a text can be put completely into the target element.
     *
     * @param text a text or signature description
     * @return font size to represent the text in the element without undisplayed characters
     * @throws IllegalArgumentException if the element is too small for the text
     */
    int computeFontSizeForString( String text ) throws IllegalArgumentException {
        // Null or empty text is not an error: the method warns and returns the default size.
        if( text == null || text.length() == 0 ) {
            if( BaseUtils.isWarn() ) {
                BaseUtils.warning( "font scale failed: text not found" );
            }
            return DEFAULT_FONT_SIZE_TWIPS;
        }

        List<String> sigLines = new ArrayList<String>();
        sigLines.add( text );
        if( measureFont == null ) {
            measureFont = fontFactory.getSubset( DEFAULT_FONT_SIZE_TWIPS );
        }
        clampScaleToWidth( sigLines );

        // A ratio within 0.0001 of 1 means all text fits, so startFontSize is returned unchanged.
        float widthRatio = measureFillRatio( startFontSize, text );
        if( Math.abs( 1 - widthRatio ) < 0.0001 ) {
            // the whole text fits with the start font size
            return startFontSize;
        }

        // If even the minimum size leaves text over, the search is not attempted.
        if( Math.abs( 1 - measureFillRatio( minFontSize, text ) ) >= 0.0001 ) {
            // the text does not fit even with the least font size
            throw new IllegalArgumentException( "font size scaling failed: least size " + (minFontSize / 20.0)
                    + "pt is not sufficient; please expand your text element" );

        }

        // The lower bound scales with the width ratio and the upper bound with its square root,
        // since area grows with the square of size. Example: ratio 0.25 and start 240 give 60 and
        // 120.
        int optFontSize = (int)(widthRatio * startFontSize); // a line width will approximately comprise the total text
        int squarRtFontSize = (int)(Math.sqrt( widthRatio ) * startFontSize); // the total area of the occupied
        // rectangles will fill the whole element area
        // from here on optFontSize is the lower and squarRtFontSize the upper bound of the search
        if( optFontSize < minFontSize ) {
            if( squarRtFontSize < minFontSize ) {
                throw new IllegalArgumentException( "font size scaling failed: font size " + optFontSize
                        + " lays below the lowest possible level " + 0.0
                        + "pt; please expand your text element" );
            }
            optFontSize = minFontSize;
        } else if( Math.abs( 1 - measureFillRatio( optFontSize, text ) ) >= 0.0001 ) {
            squarRtFontSize = optFontSize;
            optFontSize = minFontSize;
        }

        // If the upper bound already fits, the search moves to the range between it and the start
        // size.
        if( Math.abs( 1 - measureFillRatio( squarRtFontSize, text ) ) < 0.0001 ) {
            optFontSize = squarRtFontSize;
            squarRtFontSize = startFontSize;
        }

        // step down from the upper bound until the text fits, but not below the lower bound
        int size = squarRtFontSize;
        // Steps of 2 twips (0.1 pt). The do-while always steps once, so the upper bound itself is
        // never returned.
        do {
            size -= ITERATION_STEP_TWIPS;
        } while( size > optFontSize && !(Math.abs( 1 - measureFillRatio( size, text ) ) < 0.0001) );

        // The last step can overshoot below the lower bound, so the result is clamped to it.
        if( size < optFontSize ) {
            size = optFontSize;
        }

        return size;
    }

    private int getLineHeight( LayoutFont font ) {
        return font.getAscent() + font.getDescent() + font.getLeading();
    }

    /**
     * Returns the ratio of the text width that fits into the target element for the given font size.
     *
     * @param fontSize the font size
     * @param str text to calculate
     * @return width ratio for the given font size
     */
    private float measureFillRatio( int fontSize, String str ) {
        // using precomputed font factory
        LayoutFont measureFont = fontFactory.getSubset( fontSize );

        // Simulates wrapping character by character. The continue below skips nText++, so a
        // character that did not fit is retried at the start of the new line.
        int lineHeight = getLineHeight( measureFont );
        int currWidth = 0;

        int nLines = 0;
        int nSpareWidth = 0;
        int nNextWidth = 0;
        int hUsed = 0;
        int nText = 0;
        while( nText < str.length() ) {
            char ch = str.charAt( nText );
            int nForcasted = measureFont.charWidth( ch );

            if( currWidth + nForcasted <= targetWidth ) {
                currWidth += nForcasted;
            } else {
                nSpareWidth += currWidth;
                nLines++; // line wrapping
                int nMargin = targetWidth - currWidth;
                currWidth = 0; // next line from start of the target area
                // Allows a break only while the started line plus one more still fit. Example:
                // with height 1000 and line 300, breaks happen at hUsed 0 and 300 but not at 600.
                if( hUsed + 2 * lineHeight <= targetHeight ) {
                    hUsed += lineHeight;
                    continue; // do not fill, further measurement only
                } else { // break calculation
                    nSpareWidth += nMargin;
                    // add total width of the text remainder
                    nNextWidth = nForcasted;
                    for( int i = nText + 1; i < str.length(); i++ ) {
                        ch = str.charAt( i );
                        nForcasted = measureFont.charWidth( ch );
                        nNextWidth += nForcasted;
                    }
                    // Placed width plus the last margin, over that plus the remaining width.
                    // Example: 1500 + 200 over 1700 + 300 gives 0.85.
                    return nSpareWidth * 1f / (nSpareWidth + nNextWidth);
                }
            }
            nText++;
        }
        nSpareWidth += currWidth;

        return nSpareWidth * 1f / (nSpareWidth + nNextWidth);
    }

    /**
     * Returns the total height of the signature with the given font size.
     *
     * @param siglines signature description
     * @param fontSizeTwips the font size (in Twips)
     * @return the total height of the signature
     */
    int measureTotalHeight( List<String> siglines, int fontSizeTwips ) {
        // Scales the primary font's metrics, measured at 240 twips: a size of 120 gives factor
        // 0.5.
        double fFactor = 1.0 * fontSizeTwips / DEFAULT_FONT_SIZE_TWIPS;
        // The line height is truncated once, then multiplied per line.
        int lineHeight = (int)(fFactor * getLineHeight( primaryFont ));
        int totalHeight = 0;
        for( String str: siglines ) {
            int lines = countWrappedLines( str, primaryFont, fFactor );
            totalHeight += lines * lineHeight;
        }
        return totalHeight;
    }

    int countWrappedLines( String str, LayoutFont font, double fFactor ) {
        int currWidth = 0;
        int lineCount = 0;
        for( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            // Widths are widened by 4/3 before fitting. Example: width 30 at factor 0.5 gives 20.
            int nForecast = (int)(fFactor * font.charWidth( ch ) * 4.0/3.0);
            if( currWidth + nForecast <= targetWidth ) {
                currWidth += nForecast;
            } else {
                // The character that overflows opens the new line with its own width.
                lineCount++;
                currWidth = nForecast;
            }
        }

        // The last partial line counts, and an empty string gives 0 lines.
        if( currWidth > 0 ) {
            lineCount++;
        }
        return lineCount;
    }

    /**
     * Non-Text elements give an empty string. The result is passed to getFont together with the
     * font name.
     */
    private String getElementText( Element ele ) {
        StringBuilder strBuf = new StringBuilder();
        if( ele instanceof Text ) {
            Text text = (Text)ele;
            for( int iPar = 0; iPar < text.paragraphs.length; iPar++ ) {
                Paragraph par = text.paragraphs[iPar];
                for( int iAfes = 0; iAfes < par.parts.length; iAfes++ ) {
                    strBuf.append( par.parts[iAfes].text );
                }
            }
        }
        return strBuf.toString();
    }
}

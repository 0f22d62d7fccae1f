package com.inet.report;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.CMapBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates font size for text element that fits to element's rectangle.
 */
public class ElementSizeCalculator {

    /**
     * Minimum acceptable scaled font size
     */
    private int minFontSize;

    /**
     * Maximum element width
     */
    private int maxWidth;

    /**
     * Maximum element height
     */
    private int maxHeight;

    /**
     * Maximum acceptable scaled font size
     */
    private int maxFontSize;

    /**
     * Reference size at which the font is loaded. A size s scales all metrics by s/240, e.g. 120
     * gives a factor of 0.5.
     */
    private static int defaultFontSize = 240;

    private static int fontStyle = 0;
    private static String fontName = "SansSerif";

    private double scale = 1;

    private CMapBuilder fontLoader;

    private AbstractFontLayout font;

    /**
     * Creates calculator for the text element.
     *
     * @param engine the engine that loads the font
     * @param element text element
     * @param minFontSize minimum acceptable scaled font size
     * @throws ReportException if font could not be loaded
     */
    public ElementSizeCalculator( AbstractReportEngine<?> engine, Element element, int minFontSize ) throws ReportException {
        this( element.getWidth(), element.getHeight(), minFontSize );
        String text = extractText( element );
        font = engine.getFontLayout( fontName, fontStyle, defaultFontSize, text );
    }

    /**
     * Creates calculator for a text cell.
     *
     * @param width maximum width of the cell
     * @param height maximum height of the cell
     * @param minFontSize minimum acceptable scaled font size
     */
    ElementSizeCalculator( int width, int height, int minFontSize ) {
        // Only zero is rejected for width and height. Negative dimensions pass these checks.
        if( minFontSize < 0 ) {
            throw new IllegalArgumentException( "min size of the scaled font must be nonnegative" );
        }
        if( width  == 0 ) {
            throw new IllegalArgumentException( "element width 0 is not allowed" );
        }
        if( height == 0 ) {
            throw new IllegalArgumentException( "element height 0 is not allowed" );
        }
        this.maxWidth = width;
        this.maxHeight = height;
        this.minFontSize = minFontSize;
        // family index 1 is sans serif, the family of fontName
        this.fontLoader = new CMapBuilder( fontName, fontStyle, 1 );
    }

    /**
     * Calculates font size for Text element.
     *
     * @param element Text element
     * @return scaled font size
     * @throws IllegalArgumentException if the element is not a text element or is too small for the minimum font size
     */
    int calculateFontSize( final Element element ) throws IllegalArgumentException {
        // 35 is the type of a text element
        if( element.getType() != 35 ) {
            throw new IllegalArgumentException( "Scaled font size can be calculated for Text element only" );
        }

        ArrayList<String> strings = new ArrayList<>();

        Text text = (Text)element;
        // Paragraphs without parts are skipped. The parts of a paragraph are joined without
        // separators.
        for( int i = 0, len = text.paragraphs.length; i < len; ++i ) {
            AbstractFontElement parts[] = text.paragraphs[i].parts;
            if( parts.length > 0 ) {
                String str = parts[0].content;
                for( int j = 1; j < parts.length; ++j ) {
                    str = str + parts[j].content;
                }
                strings.add( str );
            }
        }

        // Without any text the default size is returned unscaled.
        if( strings.size() == 0 ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "font scale failed: text not found" );
            }
            return defaultFontSize;
        }

        updateScale( text.paragraphs.length );
        computeScaleFactors( strings );

        if( minFontSize > 0 ) {
            float needHeight = countLines( strings, minFontSize );
            if( needHeight > maxHeight ) {
                throw new IllegalArgumentException( "The element is too small to contain the signature description: minimal height with the same width is " + needHeight + " twips" );
            }
        }

        // Grows in steps of 10 while the next size still fits, e.g. min 80 fitting at 90 and 100
        // but not 110 returns 100. The result is capped at maxFontSize.
        int step = 10;
        int size = minFontSize;
        while( countLines( strings, size + step) < maxHeight ) {
            size += step;
            if( size > maxFontSize ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "calculated font size > max font size" );
                }
                size = maxFontSize;
                break;
            }
        }

        return size;
    }

    private void updateScale( int numParagraphs ) {
        // Integer division, so the height per paragraph is rounded down.
        int scaleHeight = maxHeight / numParagraphs;
        if( font == null ) {
            font = fontLoader.getOrCreateFont( defaultFontSize );
        }
        scale = 1.0 * scaleHeight / (float)getLineHeight( font );
    }

    private void computeScaleFactors( List<String> strings ) {
        int stringIndex = 0, maxLength = 0;
        double scaleWidth;
        while( stringIndex < strings.size() ) {
            String str = strings.get( stringIndex );
            for( int i = 0; i < str.length(); ++i ) {
                int cw = font.charWidth( str.charAt( i ) );
                if( maxLength < cw ) {
                    maxLength = cw;
                }
            }
            // Integer division over the widest character seen in any string so far, e.g. 1000 /
            // 150 gives 6, not 6.67.
            scaleWidth = maxWidth / maxLength;
            scale = Math.min( scale, scaleWidth );
            // The cap follows the smallest scale so far, e.g. scale 0.5 gives 120.
            maxFontSize = (int)(defaultFontSize * scale);
            ++stringIndex;
        }
    }

    private int getLineHeight(AbstractFontLayout font) {
        return font.getAscent() + font.getDescent() + font.getLeading();
    }

    int countLines( List<String> strings, int size ) {
        double factor = 1.0 * size / defaultFontSize;
        // Line height is truncated to whole units before it is multiplied by the wrapped line
        // count.
        int lineHeight = (int)(factor * getLineHeight( font ));
        int height = 0;
        for( String line : strings ) {
            final int wrappedLines = countWrappedLines( line, font, factor );
            height += wrappedLines * lineHeight;
        }
        return height;
    }

    int countWrappedLines( String line, AbstractFontLayout font, double factor ) {
        int length = 0;
        int lines = 0;
        for( int i = 0; i < line.length(); ++i ) {
            char c = line.charAt( i );
            // Each width is scaled by factor and 4/3 before truncation, e.g. 90 at factor 0.5
            // gives 60.
            int width = (int)(font.charWidth(c) * factor * 4 / 3);
            // Wrapping is per character, not per word. A character wider than maxWidth still takes
            // a line of its own.
            if( length + width <= maxWidth ) {
                length += width;
            } else {
                ++lines;
                length = width;
            }
        }
        // The trailing partial line counts, so an empty string yields 0 lines.
        if( length > 0 ) {
            ++lines;
        }
        return lines;
    }

    /**
     * A non-Text element yields an empty string. Paragraphs are joined without separators.
     */
    private String extractText( Element element ) {
        StringBuilder result = new StringBuilder();
        if( element instanceof Text ) {
            Text text = (Text)element;
            for( int i = 0; i < text.paragraphs.length; ++i ) {
                Paragraph p = text.paragraphs[i];
                for( int j = 0; j < p.parts.length; ++j ) {
                    result.append( p.parts[j].content );
                }
            }
        }
        return result.toString();
    }

}

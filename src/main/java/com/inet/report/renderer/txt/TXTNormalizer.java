/*
 * Snaps a report's layout to the character grid of the text output before rendering. The cell size
 * comes from the writer's monospaced font: charWidth is the width of a space, and charHeight is
 * ascent plus descent plus leading. calcElementeRaster walks each section and rounds element
 * positions and heights to the nearest multiple of charHeight. It also forces text rotation to
 * zero, makes paragraph line spacing a whole number, strips borders and margins from cross-tabs
 * and snaps their cells. Finally it grows each section so that it holds its lowest element.
 */
package com.inet.report.renderer.txt;

import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.InternalAPI;
import com.inet.report.ParagraphProperties;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.layout.MonospacedFontLayout;
import com.inet.report.renderer.doc.DocumentWriter;

import java.util.ArrayList;

/**
 * Aligns a report to the character raster of this character-oriented output format.
 */
public class TXTNormalizer
{
    private static final byte WIDTH = 0;
    private static final byte HEIGHT = 1;
    private static final byte NONE = 2;
    /**
     * Indexed by position in the cross-tab's grid line format array: WIDTH sets that format's
     * width to charWidth, HEIGHT sets it to charHeight, and NONE sets it to 0. Formats beyond the
     * length of this table keep their width.
     */
    private static final byte[] HORIZONTAL_GRID_LINES = {
            WIDTH, HEIGHT, HEIGHT, HEIGHT,
            WIDTH, WIDTH, WIDTH, HEIGHT,
            HEIGHT, HEIGHT, WIDTH, NONE,
            WIDTH, HEIGHT, HEIGHT, NONE
    };

    private TXTDocumentWriter writer;

    private MonospacedFontLayout fontLayout;

    private int charWidth;

    private int charHeight;

    /**
     * @param writer
     *            zur Darstellung eines Reports als <code>TXT</code>.
     * @throws ReportException
     *             if the writer is not a TXTDocumentWriter
     */
    public TXTNormalizer( DocumentWriter writer ) throws ReportException
    {
        // Only the text writer is accepted, because its capabilities supply the monospaced font
        // layout that the raster is built from.
        if( !( writer instanceof TXTDocumentWriter ) )
        {
            throw new ReportException( "Not TXTDocumentWriter", 0 );
        }
        this.writer = (TXTDocumentWriter)writer;
        // The family, size and language passed here have no effect on the result, since the
        // capabilities return one cached layout built from configuration.
        this.fontLayout = (MonospacedFontLayout)this.writer.getCapabilities().getFontLayout( "MONOSPACED", 0, 45, "" );
        this.charWidth = fontLayout.charWidth( ' ' );
        this.charHeight = //
            fontLayout.getAscent() + //
                fontLayout.getDescent() + //
                fontLayout.getLeading();
    }

    /**
     * Aligns all elements to a raster oriented at {@link #charWidth} and {@link #charHeight}.
     *
     * @param sections
     *            the report section, which should be aligned
     */
    public final void calcElementeRaster( ArrayList<Section> sections )
    {
        if( sections == null )
        {
            return;
        }
        // Each rounding below uses (v + charHalfHeight) / charHeight * charHeight, which picks the
        // nearest multiple. With charHeight 12, y 17 gives 23 / 12 = 1, so 12, and y 18 gives 24 /
        // 12 = 2, so 24.
        int charHalfHeight = charHeight / 2;

        int numberOfSections = sections.size();
        for( int index = 0; index < numberOfSections; index++ )
        {
            Section section = sections.get( index );
            int maxBottom = 0;
            // Set only by line elements and reset per element. A line spanning into another
            // section is not height-snapped nor counted in maxBottom.
            int h = 0;
            int numberOfElements = section.getReportElementsCount();
            for( int i = 0; i < numberOfElements; i++ )
            {
                Element element = section.getReportElement( i );
                h = 0;
                switch( element.getType() )
                {
                    case 35:
                    {
                        // Elements handled as Text have their rotation cleared, and each paragraph
                        // gets whole-number line spacing. Unlike the field case below, the top
                        // line style stays.
                        Text text = (Text)element;
                        text.setTextRotation( 0 );
                        for( int ii = 0; ii < text.getParagraphCount(); ii++ )
                        {
                            calcParagraphProperties( text.getParagraph( ii ) );
                        }
                        break;
                    }
                    case 36:
                        // Field elements get the paragraph step and then fall through to the
                        // shared text-property step below.
                        FieldElement field = (FieldElement)element;
                        calcParagraphProperties( field );
                        // no break
                    case 39:
                        TextProperties textProperties = (TextProperties)element;
                        textProperties.setTextRotation( 0 );
                        // Clears only the top line; the other sides keep their styles.
                        element.setTopLineStyle( 0 );
                        break;
                    case 37:
                    case 38:
                        AbstractLineElement line = (AbstractLineElement)element;
                        // Only the end point is snapped here. Y is snapped after the switch as for
                        // every element, and the height only when the line stays in its section.
                        line.setY2( ( line.getY2() + charHalfHeight ) / charHeight * charHeight );
                        h = line.getEndSection() != null && line.getParent() != line.getEndSection() ? 1 : 0;
                        break;
                    case 49:
                    {
                        CrossTab crossTab = (CrossTab)element;

                        CrossTabDescriptionSection descriptionSection = crossTab.getDescriptionSection();
                        Element[] elements = descriptionSection.getElements();
                        int z = elements.length;
                        // Walks the array fetched before any removal, from last to first.
                        while( --z >= 0 )
                        {
                            descriptionSection.remove( elements[z] );
                        }
                        // The bounds checker is off while margins, position, grid lines and
                        // borders change. It is on while cell sizes are snapped, and off again
                        // once the cross-tab is done.
                        InternalAPI.enableBoundsChecker( crossTab, false );
                        CrossTabOptions options = crossTab.getOptions();
                        options.setCellMarginsX( 0 );
                        options.setCellMarginsY( 0 );
                        // Snaps X to the nearest multiple of charWidth. For example, with
                        // charWidth 10, X 14 gives 19 / 10 = 1, so 10.
                        crossTab.setX( ( crossTab.getX() + charWidth / 2 ) / charWidth * charWidth );
                        removeBorder( crossTab );
                        CrossTabGridLineFormat[] formats = crossTab.getCrossTabGridLineFormat();
                        for( int ii = 0; ii < formats.length && ii < HORIZONTAL_GRID_LINES.length; ii++ )
                        {
                            CrossTabGridLineFormat format = formats[ii];
                            switch( HORIZONTAL_GRID_LINES[ii] )
                            {
                                case WIDTH:
                                    format.width = charWidth;
                                    break;
                                case HEIGHT:
                                    format.width = charHeight;
                                    break;
                                case NONE:
                                default:
                                    format.width = 0;
                                    break;
                            }
                        }
                        crossTab.setCrossTabGridLineFormat( formats );
                        CrossTabHeaderList rows = crossTab.getRows();
                        for( int j = 0, jSize = rows.size(); j < jSize; j++ )
                        {
                            CrossTabHeader header = rows.get( j );
                            removeBorder( header.getFieldElement() );
                            removeBorder( header.getText() );
                        }
                        CrossTabHeaderList columns = crossTab.getColumns();
                        for( int j = 0, jSize = columns.size(); j < jSize; j++ )
                        {
                            CrossTabHeader header = columns.get( j );
                            removeBorder( header.getFieldElement() );
                            removeBorder( header.getText() );
                        }
                        CrossTabBody body = crossTab.getBody();
                        for( int j = 0, jSize = body.getCellCount(); j < jSize; j++ )
                        {
                            CrossTabBodyCell bodyCell = body.getCell( j );
                            int elementCount = bodyCell.getFieldElementCount();
                            for( int k = 0; k < elementCount; k++ )
                            {
                                removeBorder( bodyCell.getFieldElement( k ) );
                            }
                        }
                        InternalAPI.enableBoundsChecker( crossTab, true );

                        for( int j = rows.size() - 1; j >= 0; j-- )
                        {
                            CrossTabHeader header = rows.get( j );
                            setCtSize( header.getFieldElement() );
                            // The row text is always snapped for the first row, and for the other
                            // rows only when label indentation is off.
                            if( j == 0 || !rows.getIndentLabel() )
                            {
                                setCtSize( header.getText() );
                            }
                        }
                        for( int j = columns.size() - 1; j >= 0; j-- )
                        {
                            CrossTabHeader header = columns.get( j );
                            setCtSize( header.getFieldElement() );
                            setCtSize( header.getText() );
                        }
                        for( int j = 0, jSize = body.getCellCount(); j < jSize; j++ )
                        {
                            CrossTabBodyCell bodyCell = body.getCell( j );
                            int elementCount = bodyCell.getFieldElementCount();
                            for( int k = 0; k < elementCount; k++ )
                            {
                                setCtSize( bodyCell.getFieldElement( k ) );
                            }
                        }
                        InternalAPI.enableBoundsChecker( crossTab, false );
                        break;
                    }
                }
                // Integer division truncates toward zero, so a Y far enough below zero stays
                // negative. For example, -20 with charHeight 12 gives -14 / 12 = -1, so -12; such
                // an element is logged and keeps its Y.
                int y = ( element.getY() + charHalfHeight ) / charHeight * charHeight;
                if( y >= 0 )
                {
                    element.setY( y );
                }
                else
                {
                    BaseUtils.error( "Element Y < 0: " + y + " - " + element );
                }
                // A failure while snapping the height is swallowed and logged only in debug mode.
                // Such an element then adds nothing to maxBottom, although its Y is already
                // snapped.
                if( h == 0 )
                {
                    try
                    {
                        int height = ( element.getHeight() + charHalfHeight ) / charHeight * charHeight;
                        element.setHeight( height );
                        maxBottom = Math.max( maxBottom, y + height );
                    }
                    catch( Exception ex )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( " calcElementeRaster: " + ex.getMessage() );
                        }
                    }
                }
            }
            // The section keeps at least its own snapped height but grows to the bottom of its
            // lowest snapped element. A section with no elements just has its height rounded.
            int height = ( section.getHeight() + charHalfHeight ) / charHeight * charHeight;
            section.setHeight( Math.max( maxBottom, height ) );
        }
    }

    /**
     * Turns line spacing into a whole factor of at least 1: a relative 2.7 becomes 2, and 0.8
     * becomes 1. An absolute 360 with a font size of 150 twips gives 2.4, and so 2.
     */
    private final void calcParagraphProperties( ParagraphProperties paragraph )
    {
        double lineSpacing = paragraph.getLineSpacingRelative();
        // no relative line spacing set, derive it from the absolute one
        if( lineSpacing == -Double.MAX_VALUE )
        {
            lineSpacing = paragraph.getLineSpacingAbsolute() / (double)fontLayout.getSizeTwips();
        }
        if( lineSpacing < 1.0 )
        {
            lineSpacing = 1.0;
        }
        else
        {
            lineSpacing = Math.floor( lineSpacing );
        }
        paragraph.setLineSpacingRelative( lineSpacing );
    }

    /**
     * Clears the fixed value and the formula for the drop shadow and for each of the four border
     * sides, and resets the rotation of text elements. A null element is skipped.
     */
    private final void removeBorder( Element element )
    {
        if( element != null )
        {
            if( element instanceof TextProperties )
            {
                TextProperties properties = (TextProperties)element;
                properties.setTextRotation( 0 );
            }
            element.setDropShadow( false );
            element.setDropShadowFormula( null );
            element.setLeftLineStyle( 0 );
            element.setLeftLineStyleFormula( null );
            element.setRightLineStyle( 0 );
            element.setRightLineStyleFormula( null );
            element.setTopLineStyle( 0 );
            element.setTopLineStyleFormula( null );
            element.setBottomLineStyle( 0 );
            element.setBottomLineStyleFormula( null );
        }
    }

    /**
     * Sizes of zero or less are left as they are. A positive height is rounded to the nearest
     * multiple of charHeight, but never below one line. Width is rounded to a multiple of
     * charWidth with no minimum, so with charWidth 10 a width of 4 gives (4 + 5) / 10 = 0.
     */
    private final void setCtSize( Element element )
    {
        if( element != null )
        {
            int h = element.getHeight();
            if( h > 0 )
            {
                element.setHeight( Math.max( ( h + charHeight / 2 ) / charHeight * charHeight, charHeight ) );
            }
            int w = element.getWidth();
            if( w > 0 )
            {
                element.setWidth( ( w + charWidth / 2 ) / charWidth * charWidth );
            }
        }
    }
}

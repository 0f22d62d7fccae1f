/*
 * Snaps a report's sections to a character raster built from a monospaced font, so that a text
 * renderer can place every element on whole rows and columns. The constructor derives the column
 * width and row height from that font, and rasterizeSections walks each section's elements, rounds
 * their y positions and heights to whole rows, and grows the section to fit. Text-like elements
 * lose rotation and get whole-number line spacing; line elements have their end point snapped;
 * crosstabs are stripped of borders, shadows and margins, and their header and body cells are
 * resized to whole rows and columns. All rounding adds half a cell before integer division, so
 * values snap to the nearest multiple.
 */
package com.inet.report.renderer.txt;

import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.ColumnQueryFactory;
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
import com.inet.report.ParagraphProperties;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.layout.NormalizedWidthFont;
import com.inet.report.renderer.doc.ReportDocument;

import java.awt.Font;
import java.util.ArrayList;

/**
 * This calculates a text raster for a section. All layout elements of a section are position
 * on this text raster. The size of the raster depends on the font size.
 * Currently monospaced fonts are used as raster.
 */
public class TextGridSnapper
{
    /**
     * Indexed in parallel with the crosstab's grid line formats: an entry of 0 sets that format's
     * width to one column, 1 sets it to one row height, and any other value sets it to 0. Formats
     * past the end of this table keep their width.
     */
    private static final byte[] gridLineTypes = {
                                                 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 2, 0, 1, 1, 2
    };
    private TxtDocumentWriter  writer;
    private NormalizedWidthFont     monoFont;
    /**
     * Column width and row height of the raster in the font's units; every rounding in this class
     * snaps to multiples of one of these two values.
     */
    private int charWidth;
    private int lineHeight;

    /**
     * Only a TxtDocumentWriter supplies the capabilities used to build the raster font, so any
     * other document fails here with a ReportException instead of later during snapping.
     */
    public TextGridSnapper( ReportDocument layout ) throws ReportException
    {
        if( !(layout instanceof TxtDocumentWriter) )
        {
            throw new ReportException( "Not TXTDocumentWriter", 0 );
        }
        this.writer = (TxtDocumentWriter)layout;
        this.monoFont = (NormalizedWidthFont)writer.getCapabilities().createFont( "MONOSPACED", Font.PLAIN, 45, "" );
        // With a monospaced font the width of a space serves as the width of every column.
        this.charWidth = monoFont.charWidth( ' ' );
        // A row is the full line pitch of the font: ascent, descent and leading added together.
        this.lineHeight = monoFont.getAscent()+monoFont.getDescent()+monoFont.getLeading();
    }

    /**
     * Set the elements of all sections to textoptimized mode.
     * @param sections all sections of the report
     */
    public final void rasterizeSections(final ArrayList<Section> sections)
    {
        // A null list is accepted and leaves nothing to do.
        if(sections == null)
            return;
        int sectionsCount = sections.size();
        // Half a row is added before each integer division so positions round to the nearest row
        // instead of down; with a row height of 240, a y of 350 gives (350+120)/240 = 1, so 240,
        // while 370 gives 2, so 480.
        int layoutSpacing = lineHeight /2;
        for( int i = 0; i<sectionsCount; i++ )
        {
            Section section = sections.get( i );
            int maxHeight = 0;
            int elementsCount = section.getReportElementsCount();
            // Set by a line element ending in another section; such a line keeps its height and
            // does not count toward maxHeight. It is reset for each element.
            boolean lineNotOnRow = false;
            for( int j = 0; j<elementsCount; j++ )
            {
                Element element = section.getReportElement( j );
                // The flag must be cleared for each element, since it is only set in the line case
                // and would otherwise leak into the next element.
                lineNotOnRow = false;
                switch( element.getType() )
                {
                    // Type 35 is handled as a Text: its rotation is removed and each paragraph's
                    // line spacing is made a whole number of lines.
                    case 35:
                        {
                            Text t = (Text)element;
                            t.setTextRotation( 0 );
                            int paragraphCount = t.getParagraphCount();
                            for( int p = 0; p<paragraphCount; p++ )
                            {
                                normalizeLineSpacing(t.getParagraph( p ));
                            }
                            break;
                        }
                    case 36:
                        // Type 36 gets its line spacing normalized and then shares the type 39
                        // steps, losing its rotation and its top border.
                        normalizeLineSpacing((FieldElement)element); // no break here
                        //fall through
                    case 39:
                        ((TextProperties)element).setTextRotation( 0 );
                        element.setTopLineStyle(0);
                        break;
                    case 37: // line elements
                    case 38:
                        AbstractLineElement line = (AbstractLineElement)element;
                        // Only the end point Y2 is snapped here; the start Y is rounded below
                        // together with every other element.
                        line.setY2(((line.getY2()+layoutSpacing)/lineHeight)*lineHeight);
                        // A line that ends in a different section than its parent keeps its height
                        // and is left out of the section's height.
                        lineNotOnRow = (line.getEndSection() != null && line.getParent() != line.getEndSection());
                        break;
                    case 49: // crosstab
                        {
                            CrossTab crosstab = (CrossTab)element;
                            // The description section is emptied by walking an array fetched
                            // before the first removal, from last element to first.
                            CrossTabDescriptionSection ctdescSection = crosstab.getDescriptionSection();
                            Element[] ctdeElements = ctdescSection.getElements();
                            for( int cj = ctdeElements.length-1; cj>=0; cj-- )
                            {
                                ctdescSection.remove( ctdeElements[cj] );
                            }
                            // Borders and margins are changed with the crosstab disabled; it is
                            // enabled only for the size snapping below and disabled again at the
                            // end of this case.
                            ColumnQueryFactory.setCrossTabEnabled(crosstab, false);
                            CrossTabOptions oldOptions = crosstab.getOptions();
                            oldOptions.setCellMarginsX(0);
                            oldOptions.setCellMarginsY(0);
                            // The crosstab's x position is rounded to the nearest column; its y is
                            // rounded below like every element.
                            crosstab.setX(((crosstab.getX()+(charWidth/2))/charWidth)*charWidth);
                            clearBorders(crosstab);
                            CrossTabGridLineFormat[] crossTabGridLineFormats = crosstab.getCrossTabGridLineFormat();
                            // The loop stops at whichever of the two arrays is shorter, and the
                            // modified formats are written back afterwards.
                            for( int cj = 0; cj<crossTabGridLineFormats.length && cj<gridLineTypes.length; cj++ )
                            {
                                CrossTabGridLineFormat gridLine = crossTabGridLineFormats[cj];
                                switch( gridLineTypes[cj] )
                                {
                                    case 0:
                                        gridLine.width = charWidth;
                                        break;
                                    case 1:
                                        gridLine.width = lineHeight;
                                        break;
                                    default:
                                        gridLine.width = 0;
                                }
                            }
                            crosstab.setCrossTabGridLineFormat(crossTabGridLineFormats);

                            // Row headers, column headers and every field element of every body
                            // cell lose their borders; clearBorders skips null elements.
                            CrossTabHeaderList rows = crosstab.getRows();
                            for( int cj = 0; cj<rows.size(); cj++ )
                            {
                                CrossTabHeader header = rows.get( cj );
                                clearBorders( header.getFieldElement() );
                                clearBorders( header.getText() );
                            }
                            CrossTabHeaderList columns = crosstab.getColumns();
                            for( int cj = 0; cj<columns.size(); cj++ )
                            {
                                CrossTabHeader header = columns.get( cj );
                                clearBorders( header.getFieldElement() );
                                clearBorders( header.getText() );
                            }
                            CrossTabBody cellHeaders = crosstab.getBody();
                            for( int cj = 0; cj<cellHeaders.getCellCount(); cj++ )
                            {
                                CrossTabBodyCell cell = cellHeaders.getCell(cj);
                                int gce = cell.getFieldElementCount();
                                for( int ce = 0; ce<gce; ce++ )
                                {
                                    clearBorders(cell.getFieldElement(ce));
                                }
                            }
                            ColumnQueryFactory.setCrossTabEnabled(crosstab, true);
                            
                            // Headers are snapped from last to first; when row labels are indented
                            // only the first row header also gets its label text snapped, the
                            // others only their field element.
                            for( int cj = rows.size()-1; cj>=0; cj-- )
                            {
                                CrossTabHeader header = rows.get( cj );
                                snapSize(header.getFieldElement());
                                if(cj != 0 && rows.getIndentLabel())
                                    continue;
                                snapSize(header.getText());
                            }
                            for( int cj = columns.size()-1; cj>=0; cj-- )
                            {
                                CrossTabHeader header = columns.get( cj );
                                snapSize(header.getFieldElement());
                                snapSize(header.getText());
                            }
                            for( int cj = 0; cj<cellHeaders.getCellCount(); cj++ )
                            {
                                CrossTabBodyCell cell = cellHeaders.getCell(cj);
                                int gce = cell.getFieldElementCount();
                                for( int ce = 0; ce<gce; ce++ )
                                {
                                    snapSize(cell.getFieldElement(ce));
                                }
                            }
                            ColumnQueryFactory.setCrossTabEnabled(crosstab, false);
                        }
                        break;
                }
                // A negative result is only logged: the element keeps its old Y, but the rounded
                // value still feeds maxHeight below.
                int y = ((element.getY()+layoutSpacing)/lineHeight)*lineHeight;
                if(y>=0)
                {
                    element.setY(y);
                }
                else
                    BaseUtils.error("Element Y < 0: "+y + " - "+element);
                // Height rounds to the nearest row like y: with a row height of 240, an element at
                // y 240 with height 500 gets (500+120)/240 = 2 rows, so 480, and maxHeight becomes
                // at least 720.
                if( !lineNotOnRow )
                {
                    // Any exception while reading or setting the height is swallowed, logged only
                    // in debug mode, and the element then does not count toward maxHeight.
                    try
                    {
                        int height = element.getHeight();
                        height = ((height+layoutSpacing)/lineHeight)*lineHeight;
                        element.setHeight( height );
                        maxHeight = Math.max( maxHeight, y+height );
                    }
                    catch( Exception e )
                    {
                        if( BaseUtils.isDebug() )
                            BaseUtils.debug( " calcElementeRaster: "+e.getMessage() );
                    }
                }
            }
            int sectionHeight = section.getHeight();
            // The section's own height is rounded to the nearest row, then raised if needed so
            // that it reaches the lowest snapped element bottom.
            section.setHeight(Math.max( maxHeight, ((sectionHeight+layoutSpacing)/lineHeight)*lineHeight));
        }
    }

    /**
     * Rounds relative line spacing to an int value. This is needed to make sure all
     * lines beginn on the raster.
     * @param pp ParagraphProperties
     */
    private final void normalizeLineSpacing( ParagraphProperties pp )
    {
        // Relative spacing becomes a whole number of lines: with the font size 45, an absolute
        // spacing of 90 gives 2.0, a value of 0.8 becomes 1, and 1.7 is floored to 1, never
        // rounded up.
        double lineSpacing = pp.getLineSpacingRelative();
        // no relative spacing set, derive it from the absolute spacing
        if( lineSpacing == -Double.MAX_VALUE )
            lineSpacing = (double)pp.getLineSpacingAbsolute()/monoFont.getSize();
        if( lineSpacing < 1 )
        {
            lineSpacing = 1;
        }
        else
        {
            lineSpacing = Math.floor( lineSpacing );
        }
        pp.setLineSpacingRelative( lineSpacing );
    }

    /**
     * Remove all borders flags
     * @param element the element
     */
    private final void clearBorders( Element element )
    {
        // Removes rotation from text elements, then clears the drop shadow and the four border
        // styles together with their formulas, so no formula can turn them on again.
        if( element != null )
        {
            if(element instanceof TextProperties)
                ((TextProperties) element).setTextRotation( 0 );
            
            element.setDropShadow( false );
            element.setDropShadowFormula( null );
            element.setLeftLineStyle(0);
            element.setLeftLineStyleFormula(null);
            element.setRightLineStyle(0);
            element.setRightLineStyleFormula(null);
            element.setTopLineStyle(0);
            element.setTopLineStyleFormula(null);
            element.setBottomLineStyle(0);
            element.setBottomLineStyleFormula(null);
        }
    }


    /**
     * round the size of the element to text raster
     */
    private final void snapSize(Element element)
    {
        // Positive heights snap to the nearest row but never below one row, while positive widths
        // snap to the nearest column and can reach 0; with a column width of 27, a width of 40
        // gives (40+13)/27 = 1, so 27, and a width of 10 gives 0.
        if (element != null)
        {
            int height = element.getHeight();
            if( height > 0)
            {
                element.setHeight(Math.max(((height+(lineHeight/2))/lineHeight)*lineHeight, lineHeight));
            }
            int width = element.getWidth();
            if(width>0)
            {
                element.setWidth((((width+(charWidth/2))/charWidth)*charWidth));
            }
        }
    }

}

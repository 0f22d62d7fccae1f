/*
 * Aligns report layout to the character grid of a plain-text export, using the width of a space
 * and the height of one text line of the export font as the raster. The constructor takes both
 * measures from the writer's font. snapSections then walks each section's elements in order: it
 * strips formatting that text output cannot show, rounds Y and height to whole lines, and grows
 * the section to cover its lowest snapped element. Crosstabs also have their grid line widths,
 * header and cell borders and cell sizes moved onto the raster.
 */
package com.inet.report.renderer.txt;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.report.AbstractFontElement;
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
import com.inet.report.Paragraph;
import com.inet.report.ParagraphProperties;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.renderer.doc.DocumentRenderer;

import java.util.ArrayList;

/**
 * Snaps the elements to the raster
 *
 */
public class GridSnapper
{
	// kind of each crosstab grid line format: 0 = character width, 1 = line height, otherwise no width
	private final static byte[] gridLineKinds = {0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 2, 0, 1, 1, 2};

	private TextDocumentWriter writer;
	private AbstractFontLayout font;
	/**
	 * Width of one text column, measured on the space character; all horizontal snapping rounds to
	 * multiples of it.
	 */
	private int charWidth;
	/**
	 * Height of one text row, ascent plus descent plus leading; all vertical snapping rounds to
	 * multiples of it.
	 */
	private int lineHeight;

	/**
	 * Creates a new instance.
	 *
	 * @param renderer the text renderer
	 * @throws ReportException the given renderer is not instance of the TXTDocumentWriter
	 */
	public GridSnapper(DocumentRenderer renderer) throws ReportException
	{
		// Only a TextDocumentWriter can supply the font measures, so any other renderer is
		// rejected before any field is set.
		if ( !( renderer instanceof TextDocumentWriter ) )
		{
			throw new ReportException("Not TXTDocumentWriter", 0);
		}
		this.writer = (TextDocumentWriter)renderer;
		// TextCapabilities.getFont ignores the name, style and size passed here and returns its
		// cached configured font, so the raster follows the configured text font.
		font =  writer.getCapabilities().getFont("MONOSPACED", 0, 45, "");
		charWidth = font.getCharWidth(' ');
		lineHeight = font.getAscent() + font.getDescent() + font.getLeading();
	}


	/**
	 * Modifies all elements based on the grid raster
	 *
	 * @param areas the report areas
	 */
	public final void snapSections(ArrayList<Section> areas)
	{
		if (areas == null)
		{
			return;
		}
		Element element;
		// Half a line is added before integer division so values round to the nearest line: with a
		// line height of 12, a Y of 17 becomes (17+6)/12*12 = 12 and a Y of 18 becomes 24.
		int half = lineHeight / 2;
		int posY;
		int bottom;
		int crossesSection;

		int areaCount = areas.size();
		for ( int i = 0; i < areaCount; i++ )
		{
			Section area = areas.get( i );
			// Tracks the lowest snapped element edge in this section and starts again at 0 for
			// each section.
			bottom = 0;
			crossesSection = 0;

			int elementCount = area.getReportElementsCount();
			for ( int j = 0; j < elementCount; j++ )
			{
				element = area.getReportElement( j );
				// Reset per element so that a line element earlier in the loop does not stop
				// height snapping of later elements.
				crossesSection = 0;
				switch ( element.getType() )
				{
					case 35 : // text
						Text textEl = (Text)element;
						textEl.setTextRotation( 0 );
						for ( int cp = 0; cp < textEl.getParagraphCount(); cp++ )
						{
							Paragraph para = textEl.getParagraph( cp );
							snapLineSpacing( para );
							for ( int tp = 0; tp < para.getPartCount(); tp++ )
							{
								// Each paragraph part is cast to AbstractFontElement, so a part of
								// any other type would throw ClassCastException here.
								clearFontFormatting( (AbstractFontElement)para.getPart( tp ) );
							}
						}
						break;

					case 36 : // field
						snapLineSpacing( (FieldElement)element );
						clearFontFormatting( (FieldElement)element );
						// no break, the rotation and top line are reset too
					case 39 :
						((TextProperties)element).setTextRotation( 0 );
						element.setTopLineStyle( 0 );
						break;

					case 37 :
					case 38 : // line elements
						AbstractLineElement sl = (AbstractLineElement)element;
						// Only the end Y of a line is snapped here; its start Y is snapped by the
						// common code below, like every other element.
						sl.setY2( ( sl.getY2() + half ) / lineHeight * lineHeight );
						// Set to 1 when the line has an end section that differs from its parent;
						// such a line skips height snapping and does not count toward this
						// section's bottom.
						crossesSection = sl.getEndSection() != null && sl.getParent() != sl.getEndSection() ? ( 1 ) : ( 0 );
						break;

					case 49 : // crosstab
						CrossTab crossTab = (CrossTab)element;
						CrossTabDescriptionSection sublocation = crossTab.getDescriptionSection();
						Element[] removeEls = sublocation.getElements();
						for ( int k = removeEls.length - 1; k >= 0; k-- )
						{
							sublocation.remove( removeEls[k] );
						}

						// updateSummaryFields is called with false, then with true before the
						// sizes are snapped, then with false again at the end; borders are cleared
						// in the first phase and sizes snapped in the second.
						SummaryFieldUtils.updateSummaryFields( crossTab, false );
						CrossTabOptions options = crossTab.getOptions();
						options.setCellMarginsX( 0 );
						options.setCellMarginsY( 0 );

						// Align to raster
						crossTab.setX( ( crossTab.getX() + charWidth / 2 ) / charWidth * charWidth );
						clearLineFormatting( crossTab );
						CrossTabGridLineFormat[] gridLines = crossTab.getCrossTabGridLineFormat();
						// Both lengths bound the loop, so formats beyond the kind table keep their
						// width and a shorter format array causes no error.
						for ( int k = 0; k < gridLines.length && k < gridLineKinds.length; k++ )
						{
							CrossTabGridLineFormat gridLine = gridLines[k];
							switch ( gridLineKinds[k] )
							{
								case 0 : gridLine.width = charWidth;
									break;
								case 1 : gridLine.width = lineHeight;
									break;
								default : gridLine.width = 0;
							}
						}
						// The modified array is written back to the crosstab.
						crossTab.setCrossTabGridLineFormat( gridLines );

						CrossTabHeaderList rows = crossTab.getRows();
						for ( int c = 0; c < rows.size(); c++ )
						{
							CrossTabHeader header = rows.get( c );
							clearLineFormatting( header.getFieldElement() );
							clearLineFormatting( header.getText() );
						}

						CrossTabHeaderList columns = crossTab.getColumns();
						for ( int c = 0; c < columns.size(); c++ )
						{
							CrossTabHeader header = columns.get( c );
							clearLineFormatting( header.getFieldElement() );
							clearLineFormatting( header.getText() );
						}

						CrossTabBody body = crossTab.getBody();
						for ( int c = 0; c < body.getCellCount(); c++ )
						{
							CrossTabBodyCell bodyCell = body.getCell( c );
							int fieldCount = bodyCell.getFieldElementCount();
							for ( int f = 0; f < fieldCount; f++ )
							{
								clearLineFormatting( bodyCell.getFieldElement( f ) );
							}
						}

						SummaryFieldUtils.updateSummaryFields( crossTab, true );

						// Row headers are sized from last to first; the header text is sized only
						// for the first row, or for every row when labels are not indented.
						for ( int c = rows.size() - 1; c >= 0; c-- )
						{
							CrossTabHeader header = rows.get( c );
							snapElementSize( header.getFieldElement() );

							if ( c == 0 || !rows.getIndentLabel() )
							{
								snapElementSize( header.getText() );
							}
						}

						for ( int c = columns.size() - 1; c >= 0; c-- )
						{
							CrossTabHeader header = columns.get( c );
							
							snapElementSize( header.getFieldElement() );
							snapElementSize( header.getText() );
						}

						for ( int c = 0; c < body.getCellCount(); c++ )
						{
							CrossTabBodyCell bodyCell = body.getCell( c );
							int fieldCount = bodyCell.getFieldElementCount();
							for ( int f = 0; f < fieldCount; f++ )
							{
								snapElementSize( bodyCell.getFieldElement( f ) );
							}
						}
						SummaryFieldUtils.updateSummaryFields( crossTab, false );
						break;
				}
				// Java integer division truncates toward zero, so with a line height of 12, a Y of
				// -7 gives (-1)/12*12 = 0 and is kept. A Y of -20 gives -12 and is only logged,
				// leaving Y unchanged.
				posY = ( element.getY() + half ) / lineHeight * lineHeight;
				if ( posY >= 0 )
				{
					element.setY( posY );
				}
				else
				{
					BaseUtils.error( "Element Y < 0: " + posY + " - " + element );
				}
				if ( crossesSection == 0 )
				{
					try
					{
						int height;
						// Elements shorter than half a line drop to height 0. If setHeight throws,
						// the error is logged only in debug mode and bottom is not updated.
						element.setHeight( height = ( element.getHeight() + half ) / lineHeight * lineHeight );
						bottom = Math.max( bottom, posY + height );
					}
					catch ( Exception e )
					{
						if ( BaseUtils.isDebug() )
						{
							BaseUtils.debug( " calcElementeRaster: " + e.getMessage() );
						}
					}
				}
			}

			// The section keeps at least its own rounded height and grows to reach its lowest
			// element.
			area.setHeight( Math.max( bottom, ( area.getHeight() + half ) / lineHeight * lineHeight ) );
		}
	}

	/**
	 * Forces line spacing to a whole multiple of one line. A relative spacing of -Double.MAX_VALUE
	 * means none is set, so the absolute spacing divided by the font size is used instead. Values
	 * below 1 become 1 and the rest are floored, so 0.6 gives 1 and 2.7 gives 2.
	 */
	private final void snapLineSpacing( ParagraphProperties paragraphProperties )
	{
		double lineSpacingRelative = paragraphProperties.getLineSpacingRelative();
		if ( lineSpacingRelative == -Double.MAX_VALUE)
		{
			lineSpacingRelative = (double)paragraphProperties.getLineSpacingAbsolute() / font.getSize();
		}

		double spacing;
		if ( lineSpacingRelative < 1 )
		{
			spacing = 1;
		}
		else
		{
			spacing = Math.floor( lineSpacingRelative );
		}
		paragraphProperties.setLineSpacingRelative( spacing );
	}


	/**
	 * The font style is reset to 0, but a font name, color or size set directly is left unchanged;
	 * only their formulas are removed.
	 */
	private final void clearFontFormatting( AbstractFontElement fontElement )
	{
		fontElement.setFontStyle( 0 );
		fontElement.setFontStyleFormula( null );
		fontElement.setFontNameFormula( null );
		fontElement.setFontColorFormula( null );
		fontElement.setFontSizeFormula( null );
		fontElement.setForeColorFormula( null );
	}


	/**
	 * Removes rotation, drop shadow and all four border styles together with their formulas; a
	 * null element is ignored.
	 */
	private final void clearLineFormatting( Element element )
	{
		if ( element != null )
		{
			if ( element instanceof TextProperties)
			{
				((TextProperties)element).setTextRotation( 0 );
			}
			element.setDropShadow(false);
			element.setDropShadowFormula( null );
			element.setLeftLineStyle(0);
			element.setLeftLineStyleFormula( null );
			element.setRightLineStyle(0);
			element.setRightLineStyleFormula( null );
			element.setTopLineStyle(0);
			element.setTopLineStyleFormula( null );
			element.setBottomLineStyle(0);
			element.setBottomLineStyleFormula( null );
		}
	}

	/**
	 * Snaps a positive height to the nearest line, with a minimum of one line. A positive width is
	 * snapped to the nearest column with no minimum, so with a column width of 8 a width of 3
	 * becomes (3+4)/8*8 = 0. Zero or negative sizes are left as they are.
	 */
	private final void snapElementSize(Element element)
	{
		if (element != null)
		{
			int height = element.getHeight();
			if ( height > 0 )
			{
				element.setHeight( Math.max( ( height + lineHeight / 2 ) / lineHeight * lineHeight, lineHeight ) );
			}
			int width = element.getWidth();
			if ( width > 0 )
			{
				element.setWidth( ( width + charWidth / 2 ) / charWidth * charWidth );
			}
		}
	}
}

/*
 * Turns report elements and cross tab description sections into tasks queued on the
 * DocumentRenderController. addElement builds an ElementOp cell from position, border style, text
 * rotation and hyperlink data, then hands it with the element's render state to the writer's frame
 * or element layout. addCrossTabSection queues a cell, lays out each visible element of the
 * section by its type code, and closes the cell with an end-cell command placed before or after
 * that content depending on the cross tab state. The table, row, page and flush callbacks each
 * queue a single command, so call order becomes item order.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.DatabasePicture;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertiesHelper;
import com.inet.report.renderer.ElementUtils;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.ElementStateFactory;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.PictureWrapper;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.TextWrapper;
import com.inet.report.renderer.crosstab.CrossTabRenderState;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.ExtendedAdornment;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * This class writes {@link com.inet.report.renderer.base.ElementState elements} into the internal document layout.
 */
public class DocRenderController implements RenderSink
{

    /**
     * Receives every queued item and layout call; the order of calls on it is the order of the
     * resulting document content.
     */
    private final DocumentRenderController docWriter;

    /**
     * Read only to decide whether the end-cell command is queued before or after a description
     * section's elements.
     */
    private final CrossTabRenderState crossTabState;

    /**
     * Creates a new instance.
     * 
     * @param docWriter the writer
     * @param crossTabState the current cross tab rendering state
     */
    public DocRenderController( DocumentRenderController docWriter, CrossTabRenderState crossTabState )
    {
        this.docWriter = docWriter;
        this.crossTabState = crossTabState;
    }

    @Override
    public void addElement( @Nonnull Element el, int x, int y, int width, int height, ExtendedAdornment adornment,
                            @Nonnull Insets insets ) throws ReportException
    {
        // The element is cast to BorderProperties and TextProperties, so any element passed here
        // must implement both or a ClassCastException follows.
        Adornment style = docWriter.createDefaultBorderInfo( (BorderProperties)el );
        int rotation = TextPropertiesHelper.getTextRotationValue( (TextProperties)el );
        int glyphOrientation = TextPropertiesHelper.getGlyphOrientationValue( (TextProperties)el );

        ElementOp elementOp = new ElementOp( x, y, width, height, adornment, style, insets, rotation, glyphOrientation,
                                             ElementUtils.getHyperlinkUrl( el ), ElementUtils.getHyperlinkTarget( el ) );

        ElementState<? extends Element> elementState = getElementState( el );

        // Field elements need a FieldElementState for frame layout; every other element goes
        // through the general layout. Both receive the element's own height, not the cell height.
        if( el instanceof FieldElement )
        {
            docWriter.layoutFrame( (FieldElementState)elementState, el.getHeight(), elementOp );
        }
        else
        {
            docWriter.layoutElement( elementState, el.getHeight(), elementOp );
        }
    }

    /**
     * Get the current ElementState for the element
     * 
     * @param el the element
     * @return the current ElementState
     */
    static ElementState<? extends Element> getElementState( @Nonnull Element el )
    {
        RenderSession rs = RenderSession.getCurrent();
        // The render state is looked up in the current render session.
        ElementState<? extends Element> elementState = rs.getElementState( el );
        if( elementState == null )
        { // for objects without state we create a new state that is not linked to another object.
            // With a null parent the new state stands alone and is not tied to any other object.
            elementState = ElementStateFactory.createState( rs, null, el );
        }
        return elementState;
    }

    @Override
    public void addCrossTabSection( @Nonnull CrossTabDescriptionSection descriptionSection, int x, int y, int width,
                                    int height, int areaHeight, @Nonnull ExtendedAdornment adornment )
                                            throws ReportException
    {
        // The section cell has no border info, insets, rotation or link, and is queued before any
        // of the section's content.
        ElementOp elementOp = new ElementOp( x, y, width, height, adornment, null, null, 0, 0, null, null );
        docWriter.addItem( elementOp );
        // When the end cell comes first, the cell is closed at once and the section's elements
        // follow it; otherwise the cell is closed after the loop.
        if( crossTabState.isEndCellFirst() )
        {
            docWriter.addItem( EndCellCommand.endCell );
        }
        int reportElementsCount = descriptionSection.getReportElementsCount();
        for( int i = 0; i < reportElementsCount; i++ )
        {
            Element reportElement = descriptionSection.getReportElement( i );
            if( ElementUtils.isSuppressed( reportElement ) )
            {
                continue;
            }
            // Growth is switched off on the report element itself before layout, and the change
            // stays on that element.
            reportElement.setCanGrow( false );
            // The casts in each branch tie the codes to types: 35 text, 36 field, 37 line, 38 box,
            // 46 picture, 48 database picture, 68 JavaBean. Any other code is skipped.
            switch( reportElement.getType() )
            {
                case 35:
                    Text text = (Text)reportElement;
                    // A text without paragraphs gets one with an empty part, so the text layout
                    // always has a paragraph to work on.
                    if( text.getParagraphCount() == 0 )
                    {
                        text.addParagraph().addTextPart( "" );
                    }
                    docWriter.layoutText( (TextWrapper)getElementState( text ), areaHeight );
                    break;
                case 36:
                    // The available height is the area height minus the element's top, e.g.
                    // areaHeight 1000 and y 200 leave 800.
                    docWriter.layoutFrameAt( (FieldElementState)getElementState( reportElement ),
                            areaHeight - reportElement.getY() );
                    break;
                case 37:
                case 38:
                    AbstractLineElement line = (AbstractLineElement)reportElement;
                    int yOffset = 0;
                    int xOffset = 0;
                    // Walks up the parent chain to the first Section and uses its position as
                    // offset; a parent that is neither Section nor Element ends the walk with
                    // offsets of 0.
                    Object parent = line.getParent();
                    while( parent != null )
                    {
                        if( parent instanceof Section )
                        {
                            yOffset = ((Section)parent).getY();
                            xOffset = ((Section)parent).getX();
                            break;
                        }
                        if( parent instanceof Element )
                        {
                            parent = ((Element)parent).getParent();
                        }
                        else
                        {
                            break;
                        }
                    }
                    // End points are start plus size in section coordinates, e.g. a section at
                    // (100, 50) and a line at x 10, y 20, width 300, height 0 give (110, 70) to
                    // (410, 70).
                    if( line.getType() == 37 )
                    {
                        docWriter.onLine( xOffset + reportElement.getX(), yOffset + reportElement.getY(),
                                xOffset + reportElement.getX() + reportElement.getWidth(),
                                yOffset + reportElement.getY() + reportElement.getHeight(), (Line)reportElement, false );
                    }
                    else
                    {
                        docWriter.onLineElement( xOffset + reportElement.getX(), yOffset + reportElement.getY(),
                                xOffset + reportElement.getX() + reportElement.getWidth(),
                                yOffset + reportElement.getY() + reportElement.getHeight(), (Box)reportElement, false );
                    }
                    break;
                case 46:
                    docWriter.layoutPicture(
                            new PictureWrapper( null, (Picture)reportElement ),
                            areaHeight - reportElement.getY() );
                    break;
                case 48:
                    docWriter.layoutDatabasePicture(
                            new PictureWrapper( null, (DatabasePicture)reportElement ),
                            areaHeight - reportElement.getY() );
                    break;
                case 68:
                    // Beans are laid out without any height limit from the area.
                    docWriter.layoutBean( (JavaBean)reportElement );
                    break;
                default:
                    break;
            }
        }
        if( !crossTabState.isEndCellFirst() )
        {
            docWriter.addItem( EndCellCommand.endCell );
        }
    }

    @Override
    public void startTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String link,
                            String target )
    {
        docWriter.addItem( new StartTable( x, y, colWidths, rowHeights, adornment, link, target ) );
    }

    @Override
    public void endPage()
    {
        docWriter.addItem( EndPageCommand.endPage );
    }

    @Override
    public void flush()
    {
        docWriter.addItem( new FlushOp() );
    }

    @Override
    public void endRow()
    {
        docWriter.addItem( EndRowCommand.endRow );
    }

    @Override
    public int layoutCrossTab( CrossTab ct )
    {
        // The cross tab is always laid out at origin (0, 0), and the writer's result is returned
        // unchanged.
        return docWriter.layoutCrossTab( ct, 0, 0 );
    }
}

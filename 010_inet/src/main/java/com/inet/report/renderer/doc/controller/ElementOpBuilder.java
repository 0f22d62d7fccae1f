/*
 * Turns report elements and cross-tab description sections into calls on the DocumentRenderer,
 * either by direct layout or by queueing operations with addElement. Single elements go through
 * renderElement, which builds a LayoutContext from the element's style, rotation, orientation,
 * link and tooltip, then lays the element out from its render state. That state comes from
 * getElementState, which reads the current render session and creates an entry when none exists.
 * Description sections queue a LayoutContext, render each visible child element by its type code,
 * and queue exactly one ColumnBreakOp, placed before or after the children as the cross-tab
 * context decides. The page and document hooks each queue one fixed operation.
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
import com.inet.report.ReportElementIo;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.base.RenderElement;
import com.inet.report.renderer.base.RenderItem;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.TextRenderer;
import com.inet.report.renderer.crosstab.CrossTabContext;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.thread.SessionLocator;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * A {@link ElementRenderer} that adds {@link Operation}s for cross-tab cells and description sections
 * to the {@link DocumentRenderer}.
 */
public class ElementOpBuilder implements ElementRenderer
{
    /**
     * Every layout and queued operation produced here goes to this renderer; the cross-tab context
     * below is read only to place column breaks.
     */
    private final DocumentRenderer docController;
    private final CrossTabContext crossTabState;

    public ElementOpBuilder( DocumentRenderer docController, CrossTabContext crossTabState )
    {
        this.docController = docController;
        this.crossTabState = crossTabState;
    }

    /**
     * The element must implement both BorderProperties and TextProperties, since it is cast to
     * each; any other element fails with a ClassCastException before anything is laid out.
     */
    @Override
    public void renderElement( @Nonnull Element e, int x, int y, int width, int height,
                               CellFormat l, @Nonnull Insets insets ) throws ReportException
    {
        DocStyle docStyle = docController.getCellStyle( (BorderProperties)e );
        int hAlign = ReportElementIo.resolveTextRotation( (TextProperties)e );
        int vAlign = ReportElementIo.resolveGlyphOrientation( (TextProperties)e );
        LayoutContext layoutContext = new LayoutContext( x, y, width, height, l, docStyle, insets, hAlign, vAlign,
                                                         RenderingHelper.getHyperlinkUrl( e ), RenderingHelper.getToolTipsText( e ) );
        RenderItem elementState = getElementState( e );
        // Field elements take the block layout path, which needs their state as a RenderContext;
        // all other elements use the general element layout with the same context.
        if( e instanceof FieldElement )
        {
            docController.layoutBlock( (RenderContext)elementState, e.getHeight(), layoutContext );
        }
        else
        {
            docController.layoutElement( elementState, e.getHeight(), layoutContext );
        }
    }

    /**
     * Needs a current render session. On a miss it creates a state with no parent and returns it,
     * so callers always get a non-null state.
     */
    static RenderItem<? extends Element> getElementState( @Nonnull Element el )
    {
        RenderSession session = SessionLocator.getCurrent();
        RenderItem<? extends Element> elementState = session.getElementState( el );
        if( elementState == null )
        {
            elementState = RenderCell.createElementState( session, null, el );
        }
        return elementState;
    }

    /**
     * Queues the cell's LayoutContext first, so the section's elements follow it in the operation
     * stream.
     */
    @Override
    public void renderDescriptionSection( @Nonnull CrossTabDescriptionSection section, int realHeight, int availableWidth, int availableHeight, int height, int yOffset, @Nonnull CellFormat l ) throws ReportException
    {
        LayoutContext layoutContext = new LayoutContext( realHeight, availableWidth, availableHeight, height, l, null, null, 0, 0, null, null );
        docController.addElement( layoutContext );
        // The column break goes either here or after the loop, never both, so each section yields
        // one break.
        if( crossTabState.isColumnBreakFirst() )
        {
            docController.addElement( ColumnBreakOp.INSTANCE );
        }
        int count = section.getReportElementsCount();
        for( int i = 0; i < count; i++ )
        {
            Element e = section.getReportElement( i );
            // Suppressed elements are skipped. Visible ones are set to not grow, which changes the
            // report element itself and stays in effect after this call.
            if( !RenderingHelper.isSuppress( e ) )
            {
                e.setCanGrow( false );
                switch( e.getType() )
                {
                    case 35:
                    {
                        Text text = (Text)e;
                        // A text element without paragraphs gets one empty paragraph before
                        // rendering; the change stays on the element.
                        if( text.getParagraphCount() == 0)
                        {
                            text.addParagraph().addTextPart( "" );
                        }
                        // Text receives yOffset unchanged, while fields and pictures receive
                        // yOffset minus their own y; with yOffset 300 and an element at y 20 they
                        // receive 280.
                        docController.renderText( (TextRenderer)getElementState( text ), yOffset);
                        break;
                    }
                    case 36:
                    {
                        docController.renderFieldElement( (RenderContext)getElementState( e ), yOffset - e.getY() );
                        break;
                    }
                    case 37:
                    case 38:
                    {
                        AbstractLineElement line = (AbstractLineElement)e;
                        int yOffset2 = 0;
                        int xOffset2 = 0;
                        // Walks up the parents to the first Section and takes its x and y as
                        // offsets. If a parent is neither Section nor Element, the walk stops and
                        // both offsets stay 0. A line at (10,5), 50 wide and 0 high, in a section
                        // at y 200 is drawn from (10,205) to (60,205).
                        Object parent = line.getParent();
                        while( parent != null )
                        {
                            if( parent instanceof Section )
                            {
                                yOffset2 = ( (Section)parent ).getY();
                                xOffset2 = ( (Section)parent ).getX();
                                break;
                            }
                            if( !( parent instanceof Element ) )
                            {
                                break;
                            }
                            parent = ( (Element)parent ).getParent();
                        }
                        // Type 37 is drawn as a Line; otherwise the element is drawn as a Box
                        // using the same corner arithmetic. Type codes not listed in the switch
                        // are ignored.
                        if( line.getType() == 37 )
                        {
                            docController.drawLine( e.getX() + xOffset2, e.getY() + yOffset2, e.getX() + e.getWidth() + xOffset2,
                                                              e.getY() + e.getHeight() + yOffset2, (Line)e, false );
                            break;
                        }
                        docController.drawBox( e.getX() + xOffset2, e.getY() + yOffset2,
                                                                   e.getX() + e.getWidth() + xOffset2,
                                                                   e.getY() + e.getHeight() + yOffset2, (Box)e,  false);
                        break;
                    }
                    case 46:
                    {
                        docController.renderPicture( new RenderElement( null, (Picture)e ), yOffset - e.getY() );
                        break;
                    }
                    case 48:
                    {
                        docController.renderDatabasePicture( new RenderElement( null, (DatabasePicture)e ), yOffset - e.getY());
                        break;
                    }
                    case 68:
                    {
                        docController.renderJavaBean( (JavaBean)e );
                        break;
                    }
                }
            }
        }
        // This is the break left out at the start when the context does not ask for it first.
        if( !( crossTabState.isColumnBreakFirst() ) )
        {
            docController.addElement( ColumnBreakOp.INSTANCE );
        }
    }

    /**
     * Queues a new table start at the given position, with the given column widths, row heights
     * and style.
     */
    @Override
    public void addPage( int x, int y, int[] widths, int[] heights, DocStyle style, String tooltip, String bookmark )
    {
        docController.addElement( new StartTableOp( x, y, widths, heights, style, tooltip, bookmark) );
    }

    @Override
    public void startPage()
    {
        docController.addElement( EndTableOperation.INSTANCE );
    }

    @Override
    public void endPage()
    {
        docController.addElement( new ContentEndOp() );
    }

    @Override
    public void finishDocument()
    {
        docController.addElement( StyleRef.INSTANCE );
    }

    /**
     * Lays the cross-tab out at origin 0 with height argument 0 and returns the renderer's result
     * as the height.
     */
    @Override
    public int getCrossTabHeight( CrossTab ct )
    {
        return docController.layoutCrossTab( ct, 0, 0 );
    }
}

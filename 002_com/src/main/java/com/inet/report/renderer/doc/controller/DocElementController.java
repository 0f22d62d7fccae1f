/*
 * Turns element and crosstab drawing callbacks into operations queued on the connected
 * DocRenderer, so nothing is written directly here. Each callback appends cell layouts, table
 * layouts or end commands, and the order in which callbacks arrive becomes the order of the queued
 * operations. Crosstab sections add a cell, then their visible elements, with the cell end command
 * placed before or after them depending on column labels. Only getCrossTabHeight reads a result
 * back from the renderer.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.DatabasePicture;
import com.inet.report.Element;
import com.inet.report.ElementFormatter;
import com.inet.report.FieldElement;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.crosstab.CrossTabRenderContext;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.RenderTarget;

import java.awt.Insets;

/**
 * Controller for draw all elements at report pages.
 *
 */
public class DocElementController implements CrossTabDocController
{

    /**
     * Receives every operation and element produced here; the only value read back from it is the
     * crosstab height.
     */
    private final DocRenderer docController;

    /**
     * Used only for hasColumnLabels, which decides whether the cell end command is queued before
     * or after a section's elements.
     */
    private final CrossTabRenderContext crossTabRenderer;

    /**
     * @param crossType     the crosstab render context
     * @param docController the connected document controller
     */
    public DocElementController( DocRenderer docController, CrossTabRenderContext crossType )
    {
        this.docController = docController;
        this.crossTabRenderer = crossType;
    }

    @Override
    public void drawElement( Element element, int x, int y, int width, int height, RenderTarget renderTargetInfo,
                             Insets borderInsets ) throws ReportException
    {
        // The casts require the element to implement both BorderProperties and TextProperties; any
        // other element fails here with a ClassCastException before anything is queued.
        BorderStyle format = docController.toBorderStyle( (BorderProperties)element );
        int horizontalAlign = ElementFormatter.getHorizontalAlign( (TextProperties)element );
        int verticalAlign = ElementFormatter.getVerticalAlign( (TextProperties)element );

        ElementLayout elementLayout = new ElementLayout( x, y, width, height, renderTargetInfo, format, borderInsets,
                                                         horizontalAlign, verticalAlign,
                                                         ElementVisibility.getUrl( element ),
                                                         ElementVisibility.getAnchor( element ) );
        // Field elements go through addField, all others through addElement; both branches pass
        // the element's own height, not the height argument.
        if( element instanceof FieldElement )
        {
            docController.addField( (FieldElement)element, element.getHeight(), elementLayout );
        }
        else
        {
            docController.addElement( element, element.getHeight(), elementLayout );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawCrossTabSection( CrossTabDescriptionSection section, int x, int y, int width, int height,
                                     int startY, RenderTarget renderTarget ) throws ReportException
    {
        // The section cell itself carries no border format, insets, alignment, url or anchor.
        ElementLayout elementLayout = new ElementLayout( x, y, width, height, renderTarget, null, null, 0, 0, null,
                                                         null );
        docController.add( elementLayout );
        // With column labels the cell is closed at once, before the section's elements are added;
        // without them it is closed after the loop at the end of the method.
        if( crossTabRenderer.hasColumnLabels() )
        {
            docController.add( EndCellCommand.INSTANCE );
        }

        // iterate all elements from the section
        int columnCount = section.getReportElementsCount();
        for( int ii = 0; ii < columnCount; ii++ )
        {
            // get element
            Element e = section.getReportElement( ii );
            // Hidden elements are skipped entirely; setCanGrow(false) changes the element itself,
            // so the change stays in the report model.
            if( !ElementVisibility.isHidden( e ) )
            {
                e.setCanGrow( false );
                // get type and draw this element depending from type
                int elementType = e.getType();
                switch( elementType )
                {
                    case 36: // field element
                        // The field offset is startY minus the element's y; for startY 300 and y
                        // 120 the field gets 180.
                        docController.addField( (FieldElement)e, startY - e.getY() );
                        break;
                    case 35: // text element
                        Text t = (Text)e;
                        // A text with no paragraphs is given one paragraph holding an empty text
                        // part before it is added, which also changes the report model.
                        if( t.getParagraphCount() == 0 )
                        {
                            t.addParagraph().addTextPart( "" );
                        }
                        docController.addText( t, startY );
                        break;
                    case 37: // line
                    case 38: // box
                        AbstractLineElement line = (AbstractLineElement)e;
                        Object p = line.getParent();
                        int yOffset = 0;
                        int xOffset = 0;
                        // Walks up the parent chain to the first Section and uses its x and y as
                        // offsets; the walk stops with zero offsets when the chain ends or a
                        // parent is neither Section nor Element. Example: a section at x 100, y
                        // 200 and a line at x 10, y 5, width 50, height 0 give addLine(110, 205,
                        // 160, 205).
                        while( p != null )
                        {
                            if( p instanceof Section )
                            {
                                yOffset = ((Section)p).getY();
                                xOffset = ((Section)p).getX();
                                break;
                            }
                            if( !(p instanceof Element) )
                            {
                                break;
                            }
                            p = ((Element)p).getParent();
                        }
                        // Type 37 goes to addLine with the offset top-left and bottom-right
                        // corners; the only other type reaching here is 38, cast to Box.
                        if( line.getType() == 37 )
                        {
                            docController.addLine( e.getX() + xOffset, e.getY() + yOffset, //
                                                   e.getX() + xOffset + e.getWidth(), e.getY() + yOffset
                                                                                      + e.getHeight(),
                                                   (Line)e, false );
                        }
                        else
                        {
                            docController.addBox( e.getX() + xOffset, e.getY() + yOffset, //
                                                  e.getX() + xOffset + e.getWidth(),
                                                  e.getY() + yOffset + e.getHeight(),
                                                  (Box)e, false );
                        }
                        break;
                    case 68: // java bean
                        docController.addBean( (JavaBean)e );
                        break;
                    case 46: // picture
                        // The picture wrapper is built with a null first argument; the offset is
                        // computed as for fields.
                        docController.addImage( new ImageElementWrapper( null, (Picture)e ), startY - e.getY() );
                        break;
                    case 48: // database picture
                        docController.addDatabaseImage( new ImageElementWrapper( null, (DatabasePicture)e ),
                                                        startY - e.getY() );
                        break;
                    // Any other element type is ignored.
                    default:
                        break;
                }
            }
        }
        if( !crossTabRenderer.hasColumnLabels() )
        {
            docController.add( EndCellCommand.INSTANCE );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBlock( int x, int y, int[] widths, int[] heights, BorderStyle contentFormat, String url,
                           String anchor )
    {
        // The width and height arrays are handed to the queued operation as they are.
        docController.add( new TableLayout2( x, y, widths, heights, contentFormat, url, anchor ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginDocument()
    {
        // Starting a document queues the shared EndTableOperation instance.
        docController.add( EndTableOperation.INSTANCE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginPage()
    {
        // Starting a page queues a new EndTableLayout, which calls beginTable when dispatched.
        docController.add( new EndTableLayout() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginSection()
    {
        // Starting a section queues the shared EndRowCommand instance.
        docController.add( EndRowCommand.INSTANCE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCrossTabHeight( CrossTab crossTab )
    {
        // The height comes from laying out the crosstab at position 0, 0 through the document
        // renderer.
        return docController.layoutCrossTab( crossTab, 0, 0 );
    }

}

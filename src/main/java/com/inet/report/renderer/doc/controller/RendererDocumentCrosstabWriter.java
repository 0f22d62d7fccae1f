/*
 * Turns a crosstab into table operations queued on the RendererDocument. writeStartTable,
 * writeStartRow, the cell writers, writeEndRow and writeEndTable each add their own operation, so
 * callers must invoke them in table order. Cells carry their adornment, rotation, link and tooltip
 * in a StartCell. Element content is written from the element states of the current render
 * session, which are created on demand when the session has none. Description cells write their
 * elements and close with an EndCell, placed either before or after the content depending on the
 * adornment properties.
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
import com.inet.report.TextPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.base.TextState;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.thread.SessionLocator;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Crosstab writer that uses the Renderer to render the crosstab.
 */
public class RendererDocumentCrosstabWriter implements CrosstabWriter {

    /**
     * Receives every queued operation and writes the cell contents.
     */
    private final RendererDocument renderer;

    /**
     * Its isIgnoreCrosstabGridLineWidth flag decides whether description cells are closed before
     * or after their content.
     */
    private final AdornmentProperties adornmentProperties;

    /**
     * Creates a new RendererDocumentCrosstabWriter.
     *
     * @param renderer             the RendererDocument that is used to writer the crosstab
     * @param adornmentProperties  adornment properties for the crosstab
     */
    public RendererDocumentCrosstabWriter( RendererDocument renderer, AdornmentProperties adornmentProperties ) {
        this.renderer = renderer;
        this.adornmentProperties = adornmentProperties;
    }

    /**
     * The element must implement BorderProperties and TextProperties, since it is cast to both;
     * its adornment, rotation and glyph orientation go into the StartCell that is handed to the
     * renderer with the content.
     */
    @Override
    public void writeCell( @Nonnull Element element, int col, int row, int colspan, int rowspan, CellAdornment ca, @Nonnull Insets padding ) throws ReportException {
        // Evaluate cell adornment
        Adornment a = renderer.createAdornment( (BorderProperties)element );
        int rot = TextPropertiesUtils.evalTextRotation( (TextProperties)element );
        int glyphOrientation = TextPropertiesUtils.evalGlyphOrientation( (TextProperties)element );
        StartCell startCell = new StartCell( col, row, colspan, rowspan, ca, a, padding, rot, glyphOrientation, GeneralPropertiesUtils.evalHyperlinkURL( element ),
            GeneralPropertiesUtils.evalToolTip( element ) );
        // we're operating only on element state here
        ElementState<?> elementState = getElementState( element );
        // Field elements take the field path, and everything else is written as field or text,
        // both with the element's own height.
        if( element instanceof FieldElement ) {
            renderer.writeField( (FieldElementState)elementState, element.getHeight(), startCell );
        } else {
            renderer.writeFieldOrText( elementState, element.getHeight(), startCell );
        }
    }

    /**
     * Returns the current session's state for the element, or builds one through SectionState with
     * no parent state; the drawer uses this too.
     */
    static ElementState<? extends Element> getElementState( @Nonnull Element element ) {
        RenderSession elementStateCreator = SessionLocator.getCurrent();
        ElementState<?> state = elementStateCreator.getElementState( element );

        if( state == null ) {
            state = SectionState.createElementState( elementStateCreator, null, element );
        }
        return state;
    }

    @Override
    public void writeDescriptionCell( @Nonnull CrossTabDescriptionSection section, int col, int row, int colspan, int rowspan, int width, @Nonnull CellAdornment adornment )
            throws ReportException {
        // Description cells have no element adornment, padding, rotation, link or tooltip, so
        // these are null or zero.
        StartCell startCell = new StartCell( col, row, colspan, rowspan, adornment, null, null, 0, 0, null, null );

        renderer.addOperation( startCell );
        // When grid line width is ignored, the cell is closed right away and the elements below
        // are queued after the EndCell; otherwise the EndCell comes after them.
        if( adornmentProperties.isIgnoreCrosstabGridLineWidth() ) {
            renderer.addOperation( EndCell.INSTANCE );
        }

        //loop all report elements that belong to the crosstabs description section.
        int count = section.getReportElementsCount();
        for( int i = 0; i < count; i++ ) {
            Element elem = section.getReportElement( i );
            if( !GeneralPropertiesUtils.evalSuppress( elem ) ) {
                // Disables growth on the element itself, a change that stays after this call.
                elem.setCanGrow( false );

                switch( elem.getType() ) {
                    //draw the description elements
                    case 35: {// text
                        Text text = (Text)elem;
                        if( text.getParagraphCount() == 0 ) {
                            text.addParagraph().addTextPart( "" );
                        }
                        // Text and the other content types all receive width minus the element's Y
                        // here.
                        renderer.writeLabel( (TextState)getElementState( text ), width - elem.getY() );
                        break;
                    }
                    case 36: {// field
                        renderer.writeField( (FieldElementState)getElementState( elem ), width - elem.getY() );
                        break;
                    }
                    case 46: {// picture
                        renderer.writePicture( new PictureState( null, (Picture)elem ), width - elem.getY() );
                        break;
                    }
                    case 48: {// database picture
                        renderer.writeBlob( new PictureState( null, (DatabasePicture)elem ), width - elem.getY() );
                        break;
                    }
                    case 68: {// java bean
                        renderer.writeJavaBeanImpl( (JavaBean)elem );
                        break;
                    }
                    case 37:// line
                    case 38: {// box
                        AbstractLineElement line = ((AbstractLineElement)elem);
                        int offsetY = 0;
                        int offsetX = 0;
                        // Walks up the parent chain to the first Section and uses its X and Y as
                        // the offset; a non-Element parent ends the walk with zero offsets. A line
                        // at (5,3) in a section at (0,120) is written from (5,123).
                        Object parent = line.getParent();
                        while( parent != null ) {
                            if( parent instanceof Section ) {
                                //fetch the position of the surrounding section.
                                offsetY = ((Section)parent).getY();
                                offsetX = ((Section)parent).getX();
                                break;
                            }
                            if( !(parent instanceof Element) ) {
                              //break on non element (defensive - invalid)
                                break;
                            }
                            parent = ((Element)parent).getParent();
                        }
                        // Type 37 is written as a line and the other as a box, both with forced
                        // drawing and end points at position plus size.
                        if( elem.getType() == 37 ) {
                          //force draw and add the element position
                            renderer.writeLine( elem.getX() + offsetX, elem.getY() + offsetY, elem.getX() + elem.getWidth() + offsetX, elem.getY() + elem.getHeight() + offsetY,
                                    (Line)elem, false );
                        } else {
                          //force draw and add the element position
                            renderer.writeBox( elem.getX() + offsetX, elem.getY() + offsetY, elem.getX() + elem.getWidth() + offsetX, elem.getY() + elem.getHeight() + offsetY,
                                    (Box)elem, false );
                        }
                        break;
                    }
                  default:
                     break;
                }
            }
        }
        if( !adornmentProperties.isIgnoreCrosstabGridLineWidth() ) {
            renderer.addOperation( EndCell.INSTANCE );
        }
    }

    @Override
    public void writeStartTable( int widthOfTable, int heightOfTable, int[] colWidth, int[] rowHeight, Adornment adornment, String requestURL, String toolTip ) {
        // Queues the table start with its sizes, adornment, link and tooltip.
        renderer.addOperation( new StartTable( widthOfTable, heightOfTable, colWidth, rowHeight, adornment, requestURL, toolTip ) );
    }

    @Override
    public void writeEndTable() {
        // EndTable, EndRow and EndCell use shared instances, while each StartRow is a new object.
        renderer.addOperation( EndTable.INSTANCE );
    }

    @Override
    public void writeStartRow() {
        renderer.addOperation( new StartRow() );
    }

    @Override
    public void writeEndRow() {
        renderer.addOperation( EndRow.INSTANCE );
    }

    @Override
    public int getBottomBorderHeight( CrossTab ct ) {
        // Calls neededHeight with y and height of zero, so the returned bottom value is itself the
        // border height.
        return renderer.neededHeight( ct, 0, 0 );
    }
}

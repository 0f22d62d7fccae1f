package com.inet.report;

import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.CrosstabDrawer;

import javax.annotation.Nonnull;

/**
 * Base of the {@link CrosstabDrawer} implementations of the renderers that paint the crosstab
 * with their own element methods. Labels, results, the description section and the background
 * box go through the renderer; the subclasses paint the cell fills and the grid lines.
 * Coordinates are relative to the section of the crosstab, like the element coordinates.
 */
abstract class RendererCrosstabDrawer implements CrosstabDrawer {

    final RendererBase renderer;

    /**
     * @param renderer the renderer that writes the elements
     */
    RendererCrosstabDrawer( RendererBase renderer ) {
        this.renderer = renderer;
    }

    /**
     * Writes a label or a result element; its bounds are already set to the cell.
     */
    @Override
    public void draw( @Nonnull Element element ) throws ReportException {
        if( element instanceof FieldElement ) {
            renderer.writeField( (FieldElement)element, element.getHeight() );
        } else {
            renderer.writeLabel( (Text)element, element.getHeight() );
        }
    }

    /**
     * Writes the elements of the description section, moved by the offsets of the crosstab view.
     * Lines and boxes are written at positions that include the y of the section, like the
     * renderer writes them for a section.
     */
    @Override
    public void draw( CrossTabDescriptionSection section, int height, CellAdornment adornment, int xOffset, int yOffset )
            throws ReportException {
        int count = section.getReportElementsCount();
        for( int i = 0; i < count; i++ ) {
            Element elem = section.getReportElement( i );
            if( GeneralPropertiesUtils.evalSuppress( elem ) ) {
                continue;
            }
            // the cell has a fixed size
            elem.setCanGrow( false );
            switch( elem.getType() ) {
                case 37: // line
                case 38: { // box
                    int x = elem.getX() + xOffset;
                    int y = elem.getY() + yOffset + ((Section)elem.getParent()).getY();
                    if( elem.getType() == 37 ) {
                        renderer.writeLine( x, y, x + elem.getWidth(), y + elem.getHeight(), (Line)elem, false );
                    } else {
                        renderer.writeBox( x, y, x + elem.getWidth(), y + elem.getHeight(), (Box)elem, false );
                    }
                    break;
                }
                default:
                    InternalAPI.moveX( elem, xOffset );
                    InternalAPI.moveY( elem, yOffset );
                    try {
                        switch( elem.getType() ) {
                            case 35: { // text
                                Text text = (Text)elem;
                                if( text.getParagraphCount() == 0 ) {
                                    text.addParagraph().addTextPart( "" );
                                }
                                renderer.writeLabel( text, height );
                                break;
                            }
                            case 36: // field
                                renderer.writeField( (FieldElement)elem, height - elem.getY() );
                                break;
                            case 46: // picture
                                renderer.writePicture( new PictureState( null, (Picture)elem ), height - elem.getY() );
                                break;
                            case 48: // database picture
                                renderer.writeBlob( new PictureState( null, (DatabasePicture)elem ), height - elem.getY() );
                                break;
                            case 68: // java bean
                                renderer.writeJavaBeanImpl( (JavaBean)elem );
                                break;
                            default:
                                // other types are not shown in a description section
                        }
                    } finally {
                        InternalAPI.moveX( elem, -xOffset );
                        InternalAPI.moveY( elem, -yOffset );
                    }
            }
        }
    }

    /**
     * Writes background and border of the crosstab element for the view.
     *
     * @return the height used below y, including the bottom border if the section grows with it
     */
    @Override
    public int drawBoxBackground( int x, int y, int width, int height, @Nonnull CrossTab crosstab ) throws ReportException {
        return renderer.writeBackBox( x, y, width, height, crosstab, renderer.outSec ) - y;
    }

    @Override
    public void beforeCrosstab() {
        // nothing to prepare
    }

    @Override
    public void beforeGridLines() {
        // nothing to prepare
    }

    @Override
    public void beforeElements() {
        // nothing to prepare
    }

    @Override
    public void afterCrosstab() {
        // nothing to finish
    }
}

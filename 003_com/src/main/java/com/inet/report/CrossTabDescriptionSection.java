/*
 * Keeps the report elements placed in one area of a cross tab, which is sized from the cross tab's
 * first row and column and kept in step with the cross tab's position. Element creation, removal
 * and lookup go through an ElementContainerImpl built over the cross tab's section. attachElement
 * links each element to the cross tab and to a BoundsVetoListener that vetoes position or size
 * changes leaving the area. The listener is transient, so readObject registers a new one after
 * deserialization. parseElement builds elements from report XML, and writeXml writes them back
 * inside a CrosstabSection tag.
 */
package com.inet.report;

import com.inet.report.list.ElementList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.AttributeUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.Attributes;

public class CrossTabDescriptionSection extends ReportComponent implements SimpleElementContainer {

    /**
     * Every add, remove and element query goes through this container; getElementList casts it to
     * ElementContainerImpl, so it must stay that class.
     */
    private SimpleElementContainer elementContainer;
    Section section;
    private CrossTab crossTab;

    /**
     * Transient, so it is not serialized; readObject recreates it through registerListeners and
     * adds it to every element again.
     */
    private transient BoundsVetoListener boundsListener = new BoundsVetoListener();

    /**
     * Reads crossTab.engine and crossTab.section here, so crossTab must be non-null and its
     * section should already be set, because that section is handed to the container and to every
     * parsed element.
     */
    CrossTabDescriptionSection( CrossTab crossTab ) {
        super( 69, crossTab.engine );
        this.section = crossTab.section;
        this.crossTab = crossTab;

        // set container
        elementContainer = new ElementContainerImpl( engine, this.section, this );
    }

    public Box addBox( int x, int y, int width, int height ) {
        return getContainer().addBox( x, y, width, height );
    }

    public FieldElement addFieldElement( Field field, int x, int y, int width, int height ) throws ReportException {
        return getContainer().addFieldElement( field, x, y, width, height );
    }

    /**
     * Creates a horizontal or vertical line. If y2 is not greater than x2 a horizontal
     * line from (x1, y1) to x2 is created, otherwise a vertical line from (x1, y1) to y2.
     *
     * @deprecated use {@link #addHorizontalLine(int, int, int)} or {@link #addVerticalLine(int, int, int)} instead.
     * @param x1 Start x position
     * @param y1 Start y position
     * @param x2 End x position of a horizontal line
     * @param y2 End y position of a vertical line
     * @return Created line
     */
    @Deprecated
    public Line addLine( int x1, int y1, int x2, int y2 ) throws ReportException {
        // Worked cases: addLine(10, 5, 200, 5) has 5 <= 200, so it gives a horizontal line from
        // (10,5) to x 200; addLine(10, 5, 10, 300) has 300 > 10, so it gives a vertical line from
        // (10,5) to y 300.
        if( y2 <= x2 ) {
            return getContainer().addHorizontalLine( x1, y1, x2 );
        }
        return getContainer().addVerticalLine( x1, y1, y2 );
    }

    public JavaBean addJavaBean( String className, int x, int y, int width, int height ) throws ReportException {
        return getContainer().addJavaBean( className, x, y, width, height );
    }

    public Picture addPicture( int x, int y, int width, int height, String filename ) throws ReportException {
        return getContainer().addPicture( x, y, width, height, filename );
    }

    public Picture addPicture( int x, int y, int width, int height, File file ) throws ReportException {
        return getContainer().addPicture( x, y, width, height, file );
    }

    public Picture addPicture( int x, int y, int width, int height, int[] pixels ) throws ReportException {
        return getContainer().addPicture( x, y, width, height, pixels );
    }

    public Picture addPicture( int x, int y, int width, int height, byte[] bytes ) throws ReportException {
        return getContainer().addPicture( x, y, width, height, bytes );
    }

    public Picture addPicture( int x, int y, int width, int height, BufferedImage bufferedimage ) throws ReportException {
        return getContainer().addPicture( x, y, width, height, bufferedimage );
    }

    public DatabasePicture addDatabasePicture( Field field, int x, int y, int width, int height ) {
        return getContainer().addDatabasePicture( field, x, y, width, height );
    }

    public Text addText( int x, int y, int width, int height ) {
        return getContainer().addText( x, y, width, height );
    }

    public Line addHorizontalLine( int x, int y, int x2 ) {
        return getContainer().addHorizontalLine( x, y, x2 );
    }

    public Line addVerticalLine( int x, int y, int y2 ) {
        return getContainer().addVerticalLine( x, y, y2 );
    }

    /**
     * Used by parseElement: sets the element's parent cross tab, adds the bounds listener so that
     * later moves and resizes are checked, appends it to the element list and registers any
     * referenced field with the engine.
     */
    void attachElement( Element nextElement ) {
        nextElement.parentCrossTab = crossTab;
        nextElement.addVetoableChangeListener( boundsListener );
        getElementList().add( nextElement );
        if( nextElement.referencedField != null ) {
            Fields.registerField( engine, nextElement.referencedField, 2 );
        }
    }

    /**
     * Moves an element to position newz by removing it and inserting it again; an element not in
     * the list causes IllegalStateException and leaves the list unchanged.
     */
    void reorderElement( Element element, int newz ) {
        if( getElementList().contains( element ) ) {
            getElementList().remove( element );
            getElementList().insert( element, newz );
        } else {
            throw new IllegalStateException( "CrossTabDescriptionSection does not contain this element." );
        }
    }

    public void remove( Element element ) {
        getContainer().remove( element );
    }

    public Vector getElementsV() {
        return getElementList().toVector();
    }

    public Element[] getElements() {
        return getElementList().toArray();
    }

    public boolean contains( Element element ) {
        return getElementList().contains( element );
    }

// @ Methods of ReportComponent

    @Override
    public void setX( int x ) {
    }

    /**
     * Like setX, this does nothing, because the position always follows the cross tab.
     */
    @Override
    public void setY( int y ) {
    }

    /**
     * The position comes from the cross tab, so the bounds that the veto listener checks move with
     * the cross tab.
     */
    @Override
    public int getX() {
        return crossTab.getX();
    }

    @Override
    public int getY() {
        return crossTab.getY();
    }

    /**
     * Width and height setters do nothing; updateSize changes the size through the superclass
     * setters instead.
     */
    @Override
    public void setWidth( int width ) {
    }

    @Override
    public void setHeight( int height ) {
    }

    /**
     * Resizes the <code>CrossTabDescriptionSection</code> to the size given by the first row and column
     * of the cross tab and its grid lines.
     */
    void updateSize() {
        int w = crossTab.getRow( 0 ).getWidth() + crossTab.getGridLineWidth( 4 )
                + Math.max( crossTab.getRowCount() - 2, 0 ) * crossTab.getGridLineWidth( 0 );
        int h = crossTab.getColumn( 0 ).getHeight() + crossTab.getGridLineWidth( 8 )
                + Math.max( crossTab.getColumnCount() - 2, 0 ) * crossTab.getGridLineWidth( 7 );
        // Calls the superclass setters because this class overrides setWidth and setHeight as
        // no-ops.
        super.setHeight( h );
        super.setWidth( w );
    }

    /**
     * Returns the smallest dimension of the <code>CrossTabDescriptionSection</code> where all elements are
     * completely displayed.
     *
     * @return Dimension
     */
    Dimension getMinimumSize() {
        // Measures from the cross tab origin: an element at x 1200 with width 300 in a cross tab
        // at x 1000 needs width 500. An empty list gives 0 by 0.
        Dimension size;
        Element element;

        size = new Dimension( 0, 0 );
        for( int i = 0; i < getElementList().size(); i++ ) {
            element = (Element)getElementList().getObjectAt( i );
            size.width = Math.max( element.getX() + element.getWidth() - crossTab.getX(), size.width );
            size.height = Math.max( element.getY() + element.getHeight() - crossTab.getY(), size.height );
        }
        return size;
    }

    /**
     * Adds to the x and y fields directly rather than calling setX or setY, so those two changes
     * go through no setter and no veto check; line elements also get their end point shifted by
     * the same amount.
     */
    void move( int dx, int dy ) {
        for( int i = 0; i < getElementList().size(); i++ ) {
            ( (ReportComponent)getElementList().getObjectAt( i ) ).x += dx;
            ( (ReportComponent)getElementList().getObjectAt( i ) ).y += dy;
            if( getElementList().getObjectAt( i ) instanceof AbstractLineElement ) {
                ( (AbstractLineElement)getElementList().getObjectAt( i ) )
                        .setX2( ( (AbstractLineElement)getElementList().getObjectAt( i ) ).getX2() + dx );
                ( (AbstractLineElement)getElementList().getObjectAt( i ) )
                        .setY2( ( (AbstractLineElement)getElementList().getObjectAt( i ) ).getY2() + dy );
            }
        }
    }

    @Override
    public void setReferences() {
        // The component's own references are set first, then those of each contained element.
        super.setReferences();
        for( int i = 0; i < getElements().length; i++ ) {
            getElements()[i].setReferences();
        }
    }

    @Override
    public void resetReferences() {
        // Same order as setReferences: the component first, then each element.
        super.resetReferences();
        for( int i = 0; i < getElements().length; i++ ) {
            getElements()[i].resetReferences();
        }
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // defaultReadObject restores the non-transient fields only; registerListeners must follow,
        // otherwise boundsListener stays null and elements are no longer bounds-checked.
        in.defaultReadObject();
        registerListeners();
    }

    void registerListeners() {
        // A new listener instance is created and added to every element currently in the list.
        boundsListener = new BoundsVetoListener();
        for( int i = 0; i < getElementList().size(); i++ ) {
            ( (Element)getElementList().getObjectAt( i ) ).addVetoableChangeListener( boundsListener );
        }
    }

    /**
     * Writes an opening CrosstabSection tag with the current width and height, then each element
     * at indent + 1 chosen by its type code, then the closing tag.
     */
    void writeXml( PrintWriter out, int indent ) {
        // container object
        String tab = BaseUtils.getSpaces( indent );
        out.print( tab + "<" + "CrosstabSection" +
                ReportXmlWriter.attribute( "width", ReportXmlWriter.intToString( width ) ) +
                ReportXmlWriter.attribute( "height", ReportXmlWriter.intToString( height ) ) +
                ">\n" );

        // write Elements
        for( int elemid = 0; elemid < getElementList().size(); elemid++ ) {
            Element elem = getElementList().getElement( elemid );
            // Clears the parsed flag that parseElement sets to true on every element type except
            // FieldElement.
            elem.parsed = false;
            // Elements whose type code has no case here are skipped without output.
            switch( elem.type ) {
                case 35:
                    ( (Text)elem ).writeXml( out, indent + 1 );
                    break;

                case 36:
                    ( (FieldElement)elem ).writeXml( out, indent + 1 );
                    break;

                // The line's end section is cleared before writing, so it is written without one.
                case 37:
                    ( (Line)elem ).setEndSection( null );
                    ( (Line)elem ).writeXml( out, indent + 1 );
                    break;

                // Box is written through writeElement, unlike the other types, which use writeXml.
                case 38:
                    ( (Box)elem ).writeElement( out, indent + 1 );
                    break;

                case 46:
                    ( (Picture)elem ).writeXml( out, indent + 1 );
                    break;

                case 48:
                    ( (DatabasePicture)elem ).writeXml( out, indent + 1 );
                    break;

                case 68:
                    ( (JavaBean)elem ).writeXml( out, indent + 1 );
                    break;
            }
        }

        // close container object
        out.print( tab + "<" + "/" + "CrosstabSection" + ">\n" );
    }

    /**
     * This veto listener ensures that elements in this CrosstabDescriptionSection can move only within this CrosstabDescriptionSection.
     */
    private class BoundsVetoListener implements VetoableChangeListener, Serializable {

        /**
         * Each branch checks one property against the area from getX() to getX() + getWidth() (or
         * Y and height). Example: area x 1000, width 500, element width 100: a new x of 1450 ends
         * at 1550 > 1500 and is vetoed, 1400 is accepted. Other property names always pass.
         */
        public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException {
            Element element = (Element)evt.getSource();
            int newvalue;
            if( evt.getPropertyName().equals( "x_position" ) ) {
                newvalue = ( (Integer)evt.getNewValue() ).intValue();
                if( newvalue < getX() || newvalue + element.getWidth() > getX() + getWidth() ) {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            } else if( evt.getPropertyName().equals( "width" ) ) {
                newvalue = ( (Integer)evt.getNewValue() ).intValue();
                // The width check also vetoes when the element's current x already lies left of
                // the area, whatever the new width.
                if( element.getX() < getX() || element.getX() + newvalue > getX() + getWidth() ) {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            } else if( evt.getPropertyName().equals( "y_position" ) ) {
                newvalue = ( (Integer)evt.getNewValue() ).intValue();
                if( newvalue < getY() || newvalue + element.getHeight() > getY() + getHeight() ) {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            } else if( evt.getPropertyName().equals( "height" ) ) {
                newvalue = ( (Integer)evt.getNewValue() ).intValue();
                if( element.getY() < getY() || element.getY() + newvalue > getY() + getHeight() ) {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
        }
    }

    @Override
    public int indexOf() throws ReportException {
        // Always 0 for this component.
        return 0;
    }

    /**
     * Creates an element only for an Element node that has a type attribute; any other node, or an
     * element that fails to build, makes it return null.
     */
    @Override
    public NodeParser parseElement( ReportElementType rpcatype, String name, Attributes attrs, Map<String,Object> objects ) throws FatalParserException {
        Element elem = null;
        ReportElementType rpca = ReportElementType.fromName( name );

        switch( rpca ) {
            case Element:
                String value = attrs.getValue( "type" );
                if( value != null ) {
                    Element created = null;
                    Element.ElementType type = Element.ElementType.defaultElementType;
                    try {
                        // An unknown type name throws IllegalArgumentException and keeps the
                        // default type; a missing attribute never gets here because of the null
                        // check.
                        type = Element.ElementType.valueOf( value );
                    } catch( IllegalArgumentException x ) {
                        // keep the default element type
                    }
                    switch( type ) {
                        case Line:
                            created = new Line( engine, section );
                            break;
                        case Box:
                            created = new Box( engine, section );
                            break;
                        case Text:
                            // A parsed Text starts with an empty paragraph array.
                            created = new Text( engine, section );
                            ( (Text)created ).paragraphs = new Paragraph[0];
                            break;
                        case FieldElement:
                            // initForParsing prepares the FieldElement before its attributes are
                            // applied.
                            created = new FieldElement( engine, section );
                            ( (FieldElement)created ).initForParsing();
                            break;
                        case JavaBean:
                            created = new JavaBean( engine, section );
                            String classname = attrs.getValue( "classname" );
                            // If setting the class name or paintToImage throws ReportException,
                            // created becomes null and the bean is dropped, so the method returns
                            // null.
                            try {
                                ((JavaBean)created).setBeanClassName( classname );
                                String paintToImage = attrs.getValue( "paintToImage" );
                                if( paintToImage != null ) {
                                    ((JavaBean)created).setPaintToImage( Boolean.valueOf( paintToImage ) );
                                }
                            } catch( ReportException e ) {
                                created = null;
                            }
                            break;
                        case BlobField:
                            created = new DatabasePicture( engine, section );
                            break;
                        case Picture:
                            created = new Picture( engine, section );
                            break;
                    }
                    if( created != null ) {
                        // Attributes are applied before attachElement, so the bounds listener is
                        // not yet registered and does not check positions set here.
                        AttributeUtils.applyAttributes( created, attrs );
                        // FieldElement keeps parsed as false; every other created type is marked
                        // parsed.
                        if( !( created instanceof FieldElement ) ) {
                            created.parsed = true;
                        }
                        attachElement( created );
                        elem = created;
                    }
                }
                break;
            default:
        }
        return elem;
    }

    ElementList getElementList() {
        // Relies on the container being an ElementContainerImpl, as set in the constructor.
        return ( (ElementContainerImpl)elementContainer ).getElementList();
    }

    SimpleElementContainer getContainer() {
        return elementContainer;
    }

    @Override
    public Element getReportElement( int index ) {
        return getContainer().getReportElement( index );
    }

    @Override
    public int getReportElementsCount() {
        return getContainer().getReportElementsCount();
    }
}

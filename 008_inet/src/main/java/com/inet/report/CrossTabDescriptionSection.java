/*
 * Holds the elements drawn in a cross-tab's description area, which has no position of its own.
 * Its position always follows the cross-tab, and updateSize derives its size from the cross-tab's
 * first row and column plus grid-line widths. Element creation, removal and lookup are passed to a
 * ReportElementContainer built over the cross-tab's section. Elements read from XML go through
 * parseElement and then attachElement, which registers a shared veto listener. That listener
 * rejects any move or resize that would leave the width and height last set by updateSize. The
 * listener is transient, so readObject rebuilds it and re-attaches it to every element.
 */
package com.inet.report;

import com.inet.report.list.ElementList;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.util.AttributeIds;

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

public class CrossTabDescriptionSection extends ReportComponent implements SimpleElementContainer
{
    /**
     * Created once in the constructor as a ReportElementContainer; getElementList casts it back to
     * that type, so it must not be replaced by another SimpleElementContainer.
     */
    private SimpleElementContainer container;

    /**
     * The cross-tab's section, copied at construction and passed to every element that
     * parseElement creates.
     */
    Section section;

    /**
     * Cross-Tab this description appears in
     */
    private CrossTab crossTab;

    /**
     * Not serialized, so it is null after default deserialization until readObject calls
     * rebuildListeners.
     */
    private transient DescriptionElementsListener listener = new DescriptionElementsListener();

    CrossTabDescriptionSection( CrossTab crossTab )
    {
        super( 69, crossTab.engineRef );
        this.section = crossTab.section;
        this.crossTab = crossTab;
        // Built after section is assigned, so the container receives the cross-tab's section
        // rather than null.
        this.container = new ReportElementContainer( this.engineRef, section, this );
    }

    @Override
    public Box addBox( int x, int y, int width, int height ) throws ReportException
    {
        return getContainer().addBox( x, y, width, height );
    }

    @Override
    public FieldElement addFieldElement( Field field, int x, int y, int width, int height ) throws ReportException
    {
        return getContainer().addFieldElement( field, x, y, width, height );
    }

    public Line addLine( int x, int y, int width, int height ) throws ReportException
    {
        if( height <= width )
        {
            return getContainer().addHorizontalLine( x, y, width );
        }
        else
        {
            return getContainer().addVerticalLine( x, y, height );
        }
    }

    public JavaBean addJavaBean( String classname, int x, int y, int width, int height )
        throws ReportException
    {
        return getContainer().addJavaBean( classname, x, y, width, height );
    }

    public Picture addPicture( int x, int y, int width, int height, String filename )
            throws ReportException
        {
            return getContainer().addPicture( x, y, width, height, filename );
        }

    public Picture addPicture( int x, int y, int width, int height, File filespec )
        throws ReportException
    {
        return getContainer().addPicture( x, y, width, height, filespec );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, int[] pixels ) throws ReportException
    {
        return getContainer().addPicture( x, y, width, height, pixels );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, byte[] pngImage ) throws ReportException
    {
        return getContainer().addPicture( x, y, width, height, pngImage );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, BufferedImage image ) throws ReportException
    {
        return getContainer().addPicture( x, y, width, height, image );
    }

    @Override
    public DatabasePicture addDatabasePicture( Field field, int x, int y, int width, int height )
    {
        return getContainer().addDatabasePicture( field, x, y, width, height );
    }

    @Override
    public Text addText( int x, int y, int width, int height )
    {
        return getContainer().addText( x, y, width, height );
    }

    @Override
    public Line addHorizontalLine( int x, int y, int width )
    {
        return getContainer().addHorizontalLine( x, y, width );
    }

    @Override
    public Line addVerticalLine( int x, int y, int height )
    {
        return getContainer().addVerticalLine( x, y, height );
    }

    /**
     * Adds the element to this section and attaches the listener that keeps it inside the section.
     *
     * @param element the element to attach.
     */
    void attachElement( Element element )
    {
        // The owner is the cross-tab itself, not this section object.
        element.owner = crossTab;
        // From here on, changes to x_position, y_position, width or height that leave this
        // section's bounds are vetoed.
        element.addVetoableChangeListener( listener );
        getElementList().add( element );
        // register object fields
        if( element.referencedFields != null )
        {
            Fields.registerFields( engineRef.getEngine(), element.referencedFields, 2 );
        }
    }

    /**
     * Used to move an element within the cross-tab section
     * @param element a CrossTabElement
     * @param index the new index
     */
    void moveElement( Element element, int index ) throws ReportException
    {
        // The element is removed before it is inserted, so index counts positions in the list
        // without the element; an element not in this section raises a ReportException instead.
        if( getElementList().contains( element ) )
        {
            getElementList().remove( element );
            getElementList().insert( element, index );
        }
        else
        {
            throw EngineReportExceptionFactory.createReportException( engineRef.getEngine(),
                "CrossTabDescriptionSection does not contain this element." );
        }
    }

    @Override
    public int indexOf() throws ReportException
    {
        // Always 0; the value does not depend on where the section sits.
        return 0;
    }

    /**
     * Removes element from this section.
     *
     * @param element the element to remove.
     */
    @Override
    public void remove( Element element )
    {
        getContainer().remove( element );
    }

    /**
     * Get the elements.
     *
     * @return the Vector related to elements.
     */
    public Vector getElementsV()
    {
        return getElementList().toVector();
    }

    /**
     * Get the elements.
     *
     * @return the Element array.
     */
    public Element[] getElements()
    {
        return getElementList().toArray();
    }

    public boolean contains( Element element )
    {
        return getElementList().contains( element );
    }

    @Override
    public void setX( int x )
    {
        // Ignored
        return;
    }

    @Override
    public void setY( int y )
    {
        // Ignored
        return;
    }

    @Override
    public int getX()
    {
        return crossTab.getX();
    }

    @Override
    public int getY()
    {
        return crossTab.getY();
    }

    @Override
    public void setWidth( int width )
    {
        // Ignored
        return;
    }

    @Override
    public void setHeight( int height )
    {
        // Ignored
        return;
    }

    /**
     * Update the size. This method calculates the width/height of this description section.
     */
    void updateSize()
    {
        // The size = first row/column plus the grid lines
        int width = crossTab.getRow( 0 ).getWidth() + crossTab.getGridLineWidth( 4 )
            + Math.max( crossTab.getRowCount() - 2, 0 ) * crossTab.getGridLineWidth( 0 );
        // Width and height follow one pattern: first-row width (or first-column height), plus one
        // grid line, plus another grid line for each row (or column) beyond two. For example, a
        // row width of 1000, grid line widths of 20 and 4 rows give 1000 + 20 + 2 * 20 = 1060;
        // with one or two rows the max clamps the multiplier to 0.
        int height = crossTab.getColumn( 0 ).getHeight() + crossTab.getGridLineWidth( 8 )
            + Math.max( crossTab.getColumnCount() - 2, 0 ) * crossTab.getGridLineWidth( 7 );
        // Call super because the own setters ignore the values
        super.setHeight( height );
        // These stored values are the limits the veto listener compares against.
        super.setWidth( width );
    }

    /**
     * Compute the minimal bounds. This will return the minimal height and width required to fully render the contents of
     * the cross tab description section.
     */
    Dimension computeBounds()
    {
        // Locate the greatest extents occupied by elements
        Dimension bounds = new Dimension( 0, 0 );
        // Extents are measured from the cross-tab's origin; an element at x=150 with width 50 in a
        // cross-tab at x=100 needs width 100. An empty section yields 0 by 0, and the result never
        // drops below 0.
        for( int i = 0; i < getElementList().size(); i++ )
        {
            // Determine largest extent occupied by elements
            Element e = (Element)getElementList().getAt( i );
            bounds.width = Math.max( e.getX() + e.getWidth() - crossTab.getX(), bounds.width );
            bounds.height = Math.max( e.getY() + e.getHeight() - crossTab.getY(), bounds.height );
        }
        return bounds;
    }

    void offsetElements( int deltaX, int deltaY )
    {
        // shift elements
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ( (ReportComponent)getElementList().getAt( i ) ).x += deltaX;
            ( (ReportComponent)getElementList().getAt( i ) ).y += deltaY;
            // Lines also store a second end point, which must move by the same delta to keep the
            // line's length and direction.
            if( getElementList().getAt( i ) instanceof AbstractLineElement )
            {
                ( (AbstractLineElement)getElementList().getAt( i ) ).x2 += deltaX;
                ( (AbstractLineElement)getElementList().getAt( i ) ).y2 += deltaY;
            }
        }
    }

    /**
     * Set the outer, sub soft references.
     */
    @Override
    public void setReferences()
    {
        super.setReferences();
        // Each element is visited after the component itself is handled by super.
        for( int i = 0; i < getElements().length; i++ )
        {
            getElements()[i].setReferences();
        }
    }

    /**
     *  Reset the outer, sub soft references.
     */
    @Override
    public void resetReferences()
    {
        super.resetReferences();
        for( int i = 0; i < getElements().length; i++ )
        {
            getElements()[i].resetReferences();
        }
    }

    /**
     * Restores the listener after deserialization.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // Regular fields are restored first, because rebuildListeners needs the element list to
        // register the new listener.
        in.defaultReadObject();
        rebuildListeners();
    }

    /**
     * Method create a new instance of the listener and attach that to all elements
     */
    void rebuildListeners()
    {
        // A new instance is made because the transient field carries no listener over from
        // serialization.
        listener = new DescriptionElementsListener();
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ( (Element)getElementList().getAt( i ) ).addVetoableChangeListener( listener );
        }
    }

    /**
     * Write XML for the elements. This Format will print "count" for the elements belonging to this section
     *
     * @param writer the print writer.
     * @param tab int
     */
    void writeXmlCounted( PrintWriter writer, int tab ) throws ReportException
    {
        String indent = BaseUtils.getSpaces( tab );
        // The count attribute is the number of elements, and width and height are the values last
        // set by updateSize.
        int colCount = getElementList().size();
        writer.print( indent + "<" + "CrosstabSection"
            + XmlWriter.attributeString( "count", XmlWriter.intToString( colCount ) )
            + XmlWriter.attributeString( "width", XmlWriter.intToString( width ) )
            + XmlWriter.attributeString( "height", XmlWriter.intToString( height ) ) + ">\n" );
        for( int i = 0; i < getElementList().size(); i++ )
        {
            // Each element writes its own XML one level deeper inside the CrosstabSection tag.
            getElementList().get( i ).writeXml( writer, tab + 1 );
        }
        writer.print( indent + "<" + "/" + "CrosstabSection" + ">\n" );
    }

    /**
     * Write XML for the elements within this cross-tab description section.
     * <p>
     * This will normalize the XML.
     *
     * @param writer the print writer.
     * @param tab int
     */
    void writeXmlElements( PrintWriter writer, int tab ) throws ReportException
    {
        String indent = BaseUtils.getSpaces( tab );
        writer.print( indent + "<" + "CrosstabSection"
            + XmlWriter.attributeString( "width", XmlWriter.intToString( width ) )
            + XmlWriter.attributeString( "height", XmlWriter.intToString( height ) ) + ">\n" );

        for( int i = 0; i < getElementList().size(); i++ )
        {
            Element e = getElementList().get( i );
            // parseElement sets skipCount for non-field elements; it is cleared here before each
            // element is written.
            e.skipCount = false;
            // The element's type code selects the writer for that element type; a type not listed
            // is skipped and is absent from the output.
            switch( e.type )
            {
                case 35:
                    ((Text)e).writeXmlFormatted(writer, tab + 1);
                    break;
                case 46:
                    ((Picture)e).writeXmlNormalized(writer, tab + 1);
                    break;
                case 48:
                    ((DatabasePicture)e).writeXmlAlt(writer, tab + 1);
                    break;
                case 36:
                    ((FieldElement)e).writeDetailed(writer, tab + 1);
                    break;
                case 38:
                    ((Box)e).writeElementXml(writer, tab + 1);
                    break;
                case 37:
                    // Ugly way to normalize element
                    ((Line)e).setEndSection(null);
                    ((Line)e).writeNormalizedXml(writer, tab + 1);
                    break;
                case 68:
                    ((JavaBean)e).writeElementLegacy(writer, tab + 1);
                    break;
                default:
                    break;
            }
        }
        writer.print( indent + "<" + "/" + "CrosstabSection" + ">\n" );
    }

    /**
     * Reacts on properties changes of the elements in this description section
     */
    private class DescriptionElementsListener implements VetoableChangeListener, Serializable
    {

        @Override
        public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException
        {
            // Each check compares against the section's box from getX to getX+getWidth and from
            // getY to getY+getHeight. For example, with the section at x=100 and width 200, moving
            // a 50-wide element to x=260 ends at 310 > 300 and is vetoed, while x=250 ends at 300
            // and is allowed. Other property names always pass.
            Element modified = (Element)evt.getSource();
            if( evt.getPropertyName().equals( "x_position" ) )
            {
                int moveToX = ( (Integer)evt.getNewValue() ).intValue();
                if( moveToX < getX() || moveToX + modified.getWidth() > getX() + getWidth() )
                {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
            else if( evt.getPropertyName().equals( "width" ) )
            {
                int resizeToWidth = ( (Integer)evt.getNewValue() ).intValue();
                // A width change is also vetoed when the element already starts left of the
                // section.
                if( modified.getX() < getX() || modified.getX() + resizeToWidth > getX() + getWidth() )
                {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
            else if( evt.getPropertyName().equals( "y_position" ) )
            {
                int moveToY = ( (Integer)evt.getNewValue() ).intValue();
                if( moveToY < getY() || moveToY + modified.getHeight() > getY() + getHeight() )
                {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
            else if( evt.getPropertyName().equals( "height" ) )
            {
                int resizeToHeight = ( (Integer)evt.getNewValue() ).intValue();
                // As with width, the element's current y must already lie inside the section.
                if( modified.getY() < getY() || modified.getY() + resizeToHeight > getY() + getHeight() )
                {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
        }
    }

    @Override
    public NodeParser parseElement( ReportElement id, String qName, Attributes attributes, Map objects )
        throws ElementParseException
    {
        NodeParser parser = null;

        // Only Element tags produce a parser; any other tag, or an element that could not be
        // created, returns null.
        switch( ReportElement.fromName( qName ) )
        {
            case Element:
                Element e = null;

                String s = attributes.getValue( "type" );
                // Without a type attribute no element is created. An unknown type name falls back
                // to defaultElementType, which creates an element only if it matches one of the
                // cases below.
                if( s != null )
                {
                    Element.ElementTypes type = Element.ElementTypes.defaultElementType;
                    try
                    {
                        type = Element.ElementTypes.valueOf( s );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        // ignore it and use default instead
                    }

                    switch( type )
                    {
                        case Text:
                            Text text = new Text( engineRef, section );
                            text.paragraphs = new Paragraph[0];
                            e = text;
                            break;
                        case Line:
                            e = new Line( engineRef, section );
                            break;
                        case Box:
                            e = new Box( engineRef, section );
                            break;
                        case FieldElement:
                            FieldElement fieldElement = new FieldElement( engineRef, section );
                            fieldElement.applyDefaultsForType();
                            e = fieldElement;
                            break;
                        case JavaBean:
                            JavaBean javaBean = new JavaBean( engineRef, section );

                            // If setting the class name or paintToImage throws a ReportException,
                            // the bean is dropped and the tag yields no parser. paintToImage is
                            // false unless the text is "true", in any case.
                            String beanClassName = attributes.getValue( "classname" );
                            try
                            {
                                javaBean.setBeanClassName( beanClassName );

                                String paintToImage = attributes.getValue( "paintToImage" );
                                if( paintToImage != null )
                                {
                                    javaBean.setPaintToImage( Boolean.valueOf( paintToImage ).booleanValue() );
                                }

                                e = javaBean;
                            }
                            catch( ReportException re )
                            {
                                // ignore it and skip the element
                                e = null; // null means no element detected
                            }
                            break;
                        case BlobField:
                            e = new DatabasePicture( engineRef, section );
                            break;
                        case Picture:
                            e = new Picture( engineRef, section );
                            break;
                        default:
                            break;
                    }
                }

                if( e != null )
                {
                    // The position is applied before attachElement registers the veto listener, so
                    // the initial placement is not checked against the section's bounds.
                    AttributeIds.setPositionFromAttributes( e, attributes );
                }

                if( e == null )
                {
                    break;
                }
                // Field elements keep their skipCount value; all other types are marked, and
                // writeXmlElements clears the mark again.
                if( !( e instanceof FieldElement ) )
                {
                    e.skipCount = true;
                }
                attachElement( e );

                // The new element becomes the parser for the tag's nested content.
                parser = e;
                break;
            default:
                break;
        }

        return parser;
    }

    ElementList getElementList()
    {
        // The list is read live from the container, so elements added through the container's add
        // methods appear here too.
        return ( (ReportElementContainer)container ).getElementList();
    }

    SimpleElementContainer getContainer()
    {
        return container;
    }

    public Element getReportElement( int index )
    {
        return getContainer().getReportElement( index );
    }

    public int getReportElementsCount()
    {
        return getContainer().getReportElementsCount();
    }

}

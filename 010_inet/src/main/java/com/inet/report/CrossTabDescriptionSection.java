/*
 * Holds the simple report elements (text, fields, lines, boxes, pictures, beans) placed in a
 * crosstab's description area and keeps each one inside this section's rectangle. Creation and
 * lookup go to an anonymous SectionElementContainer built on the crosstab's section. The shared
 * BoundsVetoListener is registered on elements reported to its elementAdded hook, on elements
 * passed to attachElement, and again on every element after deserialization; it rejects position
 * or size changes that would leave the section. Position always comes from the crosstab, while
 * width and height are stored through setBounds. parseElement builds elements from XML Element
 * tags and attaches them, and writeXml writes them back inside a CrosstabSection tag.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ElementAttributeParser;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;

@PublicApi
public class CrossTabDescriptionSection extends ReportComponent implements SimpleElementContainer {

    /**
     * Must stay a SectionElementContainer, because getElementList casts it to that type to reach
     * the underlying list.
     */
    private SimpleElementContainer elementContainer;

    private Section section;

    private CrossTab crossTab;

    /**
     * Transient, so it is null right after deserialization until readObject calls
     * registerListeners, which creates a new instance and adds it to every element.
     */
    private transient BoundsVetoListener vetoListener = new BoundsVetoListener();

    CrossTabDescriptionSection( CrossTab crossTab )
    {
        super( 69, crossTab.engine );
        // The section and engine are taken from the crosstab, so every element created or parsed
        // here belongs to the crosstab's section.
        section = crossTab.section;
        this.crossTab = crossTab;
        // The anonymous subclass hooks elementAdded so that elements created through the add
        // methods below get the bounds listener in the same step.
        elementContainer = new SectionElementContainer( this.engine, section, this ) {

            @Override
            void elementAdded( Element element )
            {
                super.elementAdded( element );
                element.addVetoableChangeListener( vetoListener );
            }

        };
    }

    @Override
    public Box addBox( int x, int y, int width, int height )
    {
        // All add methods delegate to the container; elements created this way are bounds-checked
        // only after the container calls elementAdded.
        return getContainer().addBox( x, y, width, height );
    }

    @Override
    public FieldElement addFieldElement( Field field, int x, int y, int width, int height )
        throws ReportException
    {
        return getContainer().addFieldElement( field, x, y, width, height );
    }

    @Override
    public JavaBean addJavaBean( String className, int x, int y, int width, int height )
        throws ReportException
    {
        return getContainer().addJavaBean( className, x, y, width, height );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, String imagePath )
        throws ReportException
    {
        return getContainer().addPicture( x, y, width, height, imagePath );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, File image )
        throws ReportException
    {
        return getContainer().addPicture( x, y, width, height, image );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, int[] imageData )
        throws ReportException
    {
        return getContainer().addPicture( x, y, width, height, imageData );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, byte[] imageData )
        throws ReportException
    {
        return getContainer().addPicture( x, y, width, height, imageData );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, BufferedImage image )
        throws ReportException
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
    public Line addHorizontalLine( int xPos, int yPos, int width )
    {
        return getContainer().addHorizontalLine( xPos, yPos, width );
    }

    @Override
    public Line addVerticalLine( int xPos, int yPos, int height )
    {
        return getContainer().addVerticalLine( xPos, yPos, height );
    }

    /**
     * Attaches the element to this section and the crosstab.
     *
     * @param element the element to attach
     */
    void attachElement( Element element )
    {
        // The back-reference, the listener and the list entry are set together, so a parsed
        // element behaves like one added through the container.
        element.crossTab = crossTab;
        element.addVetoableChangeListener( vetoListener );
        getElementList().add( element );
        // A refresh is fired only for elements bound to a field; elements without one skip it.
        if( element.getField() != null )
        {
            Fields.fireRefresh( engine, element.getField(), 2 );
        }
    }

    /**
     * The element is moved to the new list index.
     *
     * @param element The element that was moved.
     * @param newIndex The new list index
     * @throws IllegalStateException If the element isn't in this list.
     */
    void moveElement( Element element, int newIndex )
    {
        // Removing before inserting means newIndex counts positions after removal: moving a in
        // [a,b,c] to 2 gives [b,c] and then [b,c,a].
        if( getElementList().contains( element ) )
        {
            getElementList().remove( element );
            getElementList().add( newIndex, element );
        }
        else
        {
            throw new IllegalStateException( "CrossTabDescriptionSection does not contain this element." );
        }
    }

    @Override
    public void remove( Element elem )
    {
        getContainer().remove( elem );
    }

    @Override
    public Vector<Element> getElementsV()
    {
        List<Element> list = getElementList();
        // Copies the entries into a new Vector, so changes to the result do not alter the
        // section's list.
        Vector<Element> result = new Vector<Element>( list.size() );
        for( Element element : list )
        {
            result.add( element );
        }
        return result;
    }

    @Override
    public Element[] getElements()
    {
        List<Element> list = getElementList();
        // Returns a new array sized to the list, a snapshot that later additions do not change.
        return list.toArray( new Element[list.size()] );
    }

    /**
     * Returns whether this section contains the element.
     *
     * @param el the element
     * @return true if the element is part of this section
     */
    public boolean contains( Element el )
    {
        return getElementList().contains( el );
    }

    /** {@inheritDoc} */
    @Override
    public void setX( int x )
    {
        // not possible
    }

    /** {@inheritDoc} */
    @Override
    public void setY( int y )
    {
        // not possible
    }

    /** {@inheritDoc} */
    @Override
    public int getX()
    {
        // The stored x field is ignored here; the section always reports the crosstab's left edge,
        // and the veto checks use this value.
        return crossTab.getX();
    }

    /** {@inheritDoc} */
    @Override
    public int getY()
    {
        // As with getX, the vertical position always comes from the crosstab, not from the y
        // stored by setBounds.
        return crossTab.getY();
    }

    /** {@inheritDoc} */
    @Override
    public void setWidth( int width )
    {
        // not possible
    }

    /** {@inheritDoc} */
    @Override
    public void setHeight( int height )
    {
        // not possible
    }

    /**
     * Sets the bounds of this section.
     *
     * @param bounds x, y, width and height
     */
    void setBounds( int... bounds )
    {
        // Expects at least four values in the order x, y, width, height; fewer values cause an
        // ArrayIndexOutOfBoundsException.
        x = bounds[0];
        y = bounds[1];
        width = bounds[2];
        height = bounds[3];
    }

    /** {@inheritDoc} */
    @Override
    public void setReferences()
    {
        super.setReferences();
        // Each getElements call returns a fresh array from the current list, so this loop walks
        // the list as it is at each step.
        for( int i = 0; i < getElements().length; i++ )
        {
            getElements()[i].setReferences();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void resetReferences()
    {
        super.resetReferences();
        for( int i = 0; i < getElements().length; i++ )
        {
            getElements()[i].resetReferences();
        }
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // Restores the non-transient fields first, so the element list exists before listeners are
        // attached to it.
        in.defaultReadObject();
        registerListeners();
    }

    private void registerListeners()
    {
        // A new listener instance is needed because the transient field was not restored; it is
        // then added to each element in list order.
        vetoListener = new BoundsVetoListener();
        for( int i = 0; i < getElementList().size(); i++ )
        {
            getElementList().get( i ).addVetoableChangeListener( vetoListener );
        }
    }

    void writeXml( PrintWriter out, int depth )
    {
        String tabs = BaseUtils.indent( depth );
        // Writes width through getWidth() and height from the field; neither position is written,
        // because position follows the crosstab.
        out.print( tabs + "<" + "CrosstabSection"
            + XmlUtils.attribute( "width", XmlUtils.toIntString( getWidth() ) )
            + XmlUtils.attribute( "height", XmlUtils.toIntString( height ) ) + ">\n" );
        for( int i = 0; i < getElementList().size(); i++ )
        {
            Element element = getElementList().get( i );
            // Clears the parsed-from-XML marker on each element before it is written.
            element.fromXml = false;
            // Picks the writer by the element's numeric type code; any code not listed here is
            // skipped and never written.
            switch( element.type )
            {
                case 35:
                    ( (Text)element ).writeXml( out, depth + 1 );
                    break;
                case 36:
                    ( (FieldElement)element ).writeXml( out, depth + 1 );
                    break;
                case 37:
                    ( (Line)element ).setEndSection( null );
                    ( (Line)element ).writeXml( out, depth + 1 );
                    break;
                case 38:
                    ( (Box)element ).writeXml( out, depth + 1 );
                    break;
                case 46:
                    ( (Picture)element ).writeXml( out, depth + 1 );
                    break;
                case 48:
                    ( (DatabasePicture)element ).writeXml( out, depth + 1 );
                    break;
                case 68:
                    ( (JavaBean)element ).writeXml( out, depth + 1 );
                    break;
                default:
                    break;
            }
        }
        // Closes the tag opened above; it is written even when the list is empty, giving an empty
        // CrosstabSection tag.
        out.print( tabs + "<" + "/" + "CrosstabSection" + ">\n" );
    }

    /**
     * Inner class, so its getX, getY, getWidth and getHeight calls read the enclosing section's
     * bounds, not the element's.
     */
    private class BoundsVetoListener implements VetoableChangeListener, Serializable {

        //VetoableChangeListener implementation
        @Override
        public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException
        {
            Element source = (Element) evt.getSource();

            // For a move, the new x and the current width must fit in the section: with x 100 and
            // width 200 the range is 100 to 300, so moving a 50-wide element to 260 ends at 310
            // and is vetoed.
            if( evt.getPropertyName().equals( "x_position" ) )
            {
                int newVal = ( (Integer) evt.getNewValue() ).intValue();
                if( newVal < getX() || newVal + source.getWidth() > getX() + getWidth() )
                {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
            else if( evt.getPropertyName().equals( "width" ) )
            {
                // For a resize, the current x and the new width are checked against the same
                // range, so widening can be vetoed even if the element does not move.
                int newVal = ( (Integer) evt.getNewValue() ).intValue();
                if( source.getX() < getX() || source.getX() + newVal > getX() + getWidth() )
                {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
            else if( evt.getPropertyName().equals( "y_position" ) )
            {
                // Vertical moves follow the same rule using the section's y and height.
                int newVal = ( (Integer) evt.getNewValue() ).intValue();
                if( newVal < getY() || newVal + source.getHeight() > getY() + getHeight() )
                {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
            else if( evt.getPropertyName().equals( "height" ) )
            {
                int newVal = ( (Integer) evt.getNewValue() ).intValue();
                if( source.getY() < getY() || source.getY() + newVal > getY() + getHeight() )
                {
                    throw new PropertyVetoException( "move outside forbidden", evt );
                }
            }
        }
    }

    @Override
    public int indexOf() throws ReportException
    {
        // Always reports index 0, whatever the section's place in the crosstab.
        return 0;
    }

    @Override
    public NodeParser parseElement( XMLTag parentTag, String tagName, Attributes atts, Map<String, Object> objMap ) throws FatalParserException
    {
        Element returnParser = null;
        // Only Element tags create anything; every other tag returns null and is skipped.
        XMLTag tag = XMLTag.getValueOf( tagName );
        switch( tag )
        {
            case Element :
            {
                Element e = null;
                String type = atts.getValue( "type" );
                // A missing type attribute yields no element and a null parser.
                if( type != null )
                {
                    Element.ElementType elementType = Element.ElementType.defaultElementType;
                    try
                    {
                        // An unknown type name falls back to the default type; if that type has no
                        // case below, e stays null and nothing is attached.
                        elementType = Element.ElementType.valueOf( type );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        // unknown type, the default type is used
                    }
                    switch( elementType )
                    {
                        case Line :
                            e = new Line( engine, section );
                            break;
                        case Box :
                            e = new Box( engine, section );
                            break;
                        case Text :
                            e = new Text( engine, section );
                            ( (Text)e ).paragraphs = new Paragraph[0];
                            break;
                        case FieldElement :
                            e = new FieldElement( engine, section );
                            ( (FieldElement)e ).initForParsing();
                            break;
                        case JavaBean :
                        {
                            JavaBean bean = new JavaBean( engine, section );
                            e = bean;
                            String className = atts.getValue( "classname" );
                            try
                            {
                                bean.setBeanClassName( className );
                                String paintToImage = atts.getValue( "paintToImage" );
                                // paintToImage is set only when the attribute is present;
                                // otherwise the bean keeps its own default.
                                if( paintToImage != null )
                                {
                                    bean.setPaintToImage( Boolean.valueOf( paintToImage ) );
                                }
                            }
                            catch( ReportException ex )
                            {
                                // The failure is recorded on the engine and parsing continues, so
                                // one bad bean class does not stop the report from loading.
                                engine.addError( ex );
                                try
                                {
                                    // replace the bean with an error bean that remembers the original class
                                    bean.setBeanClassName( ErrorJavaBean.CLASS_NAME );
                                    Properties properties = new Properties();
                                    properties.put( "ErrorJavaBean.originalClassName", className );
                                    // The original class name is kept in the error bean's
                                    // properties so it can still be shown or written out later.
                                    bean.setBeanProperty( "properties", properties );
                                }
                                catch( ReportException ex1 )
                                {
                                    BaseUtils.error( ex1 );
                                }
                            }
                            break;
                        }
                        case BlobField :
                            e = new DatabasePicture( engine, section );
                            break;
                        case Picture :
                            e = new Picture( engine, section );
                            break;
                        default :
                            break;
                    }
                    if( e != null )
                    {
                        ElementAttributeParser.parseAttributes( e, atts );
                        // FieldElement is the only type left without the parsed-from-XML marker.
                        if( !( e instanceof FieldElement ) )
                        {
                            e.fromXml = true;
                        }
                        // Attaching after the attributes are parsed means the bounds listener is
                        // not yet registered while position and size are first applied.
                        attachElement( e );
                        // The new element is returned as the parser for its nested tags.
                        returnParser = e;
                    }
                }
                break;
            }
            default :
                // nothing to do; unknown tag will be skipped
                break;
        }

        return returnParser;
    }

    List<Element> getElementList()
    {
        // Gives direct access to the container's list; package callers such as moveElement change
        // it in place.
        return ( (SectionElementContainer) elementContainer ).getElementList();
    }

    private SimpleElementContainer getContainer()
    {
        return elementContainer;
    }

    /** {@inheritDoc} */
    @Override
    public Element getReportElement( int index )
    {
        return getContainer().getReportElement( index );
    }

    /** {@inheritDoc} */
    @Override
    public int getReportElementsCount()
    {
        return getContainer().getReportElementsCount();
    }

    @Override
    public List<Element> getSubComponents()
    {
        // Wraps a new array in a fixed-size list, so adding or removing through the result throws
        // UnsupportedOperationException.
        return Arrays.asList( getContainer().getElements() );
    }
}

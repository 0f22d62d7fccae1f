package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartPropertyHelper;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class contains main settings of series lines intended to store settings of
 * series item shape.
 */
@PublicApi
public class ItemShape implements Serializable
{
    /**
     * Default size for marker shapes.
     */
    public static final double DEFAULT_SHAPE_SIZE = 1.0;

    /**
     * Style type constant for default shape.
     */
    public static final int TYPE_DEFAULT_SHAPE = 0;

    /**
     * Style type constant for rectangle shape.
     */
    public static final int TYPE_RECTANGLE_SHAPE = 1;

    /**
     * Style type constant for circle shape.
     */
    public static final int TYPE_CIRCLE_SHAPE = 2;

    /**
     * Style type constant for diamond shape.
     */
    public static final int TYPE_DIAMOND_SHAPE = 3;

    /**
     * Style type constant for triangle shape.
     */
    public static final int TYPE_TRIANGLE_SHAPE = 4;

    /**
     * @see #TYPE_DEFAULT_SHAPE
     * @see #TYPE_RECTANGLE_SHAPE
     * @see #TYPE_CIRCLE_SHAPE
     * @see #TYPE_DIAMOND_SHAPE
     * @see #TYPE_TRIANGLE_SHAPE
     */
    private int shapeType;

    /**
     * A scale of the marker.
     */
    private double shapeSize;

    /**
     * Default constructor
     */
    public ItemShape()
    {
        this( TYPE_DEFAULT_SHAPE, DEFAULT_SHAPE_SIZE );
    }

    /**
     * General constructor.
     *
     * @param type Initial shape type.
     * @param size Initial shape size.
     */
    public ItemShape( int type, double size )
    {
        setShapeType( type );
        setShapeSize( size );
    }

    /**
     * Two shapes are equal when both type and size match; the size is compared with != on doubles.
     */
    @Override
    public boolean equals( Object object )
    {
        if( this == object )
        {
            return true;
        }
        if( !( object instanceof ItemShape ) )
        {
            return false;
        }
        ItemShape other = (ItemShape)object;

        if( shapeType != other.shapeType )
        {
            return false;
        }
        if( getShapeSize() != other.getShapeSize() )
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // The hash is built from the concatenated text of type and size, so equal shapes give
        // equal hashes; for example type 2 and size 1.0 hash the string "21.0".
        String s = "" + this.shapeType + this.shapeSize;
        return s.hashCode();
    }

    /**
     * @return the shapeType
     */
    public int getShapeType()
    {
        return this.shapeType;
    }

    /**
     * @param shapeType the shapeType to set
     */
    public void setShapeType( int shapeType )
    {
        if( isValidShapeType( shapeType ) )
        {
            this.shapeType = shapeType;
        }
        else
        {
            throw new IllegalArgumentException( "Illegal shape type" );
        }
    }

    /**
     * @return the shapeSize
     */
    public double getShapeSize()
    {
        return this.shapeSize;
    }

    /**
     * @param sSize the shapeSize to set
     */
    public void setShapeSize( double sSize )
    {
        // Zero is accepted and gives a shape scaled to nothing in createShape; only negative sizes
        // are rejected.
        if( sSize < 0 )
        {
            throw new IllegalArgumentException( "Shape size is less than zero." );
        }
        this.shapeSize = sSize;
    }

    /**
     * The method adds the ItemShape properties to the XML string.
     *
     * @param padding The empty space at the beginning of the current line.
     * @return The XML string with appended ItemShape properties.
     */
    StringBuilder appendXml( int padding )
    {
        final String paddingString = BaseUtils.getPadding( padding );
        // This is only a capacity hint for the builder; a wrong estimate costs a resize, not
        // correctness.
        final StringBuilder sb = new StringBuilder(
            16 + paddingString.length() + "ItemShape".length() + "style".length() + "size".length()
                + toString().length() );
        sb.append( paddingString );
        sb.append( '<' );
        sb.append( "ItemShape" );
        sb.append( ' ' );
        ChartPropertyHelper.appendAttribute( sb, "type", String.valueOf( shapeType ) );
        ChartPropertyHelper.appendAttribute( sb, "size", String.valueOf( getShapeSize() ) );
        sb.append( '/' );
        sb.append( '>' );
        sb.append( '\n' );
        return sb;
    }

    /**
     * Creates new item shape instance based on XML settings.
     *
     * @param element The XML element with settings.
     * @return The ItemShape instance
     */
    static ItemShape fromElement( Element element )
    {
        // Attributes that are missing or out of range fall back to the defaults instead of
        // failing.
        int newStyle = TYPE_DEFAULT_SHAPE;
        double newSize = DEFAULT_SHAPE_SIZE;
        // read size and type of the shape
        NamedNodeMap nodes = element.getAttributes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node node = nodes.item( i );
            if( node.getNodeName().equals( "type" ) )
            {
                // A non-numeric type or size attribute throws NumberFormatException; only range
                // errors are tolerated.
                int val = Integer.parseInt( node.getNodeValue() );
                if( isValidShapeType( val ) )
                {
                    newStyle = Integer.parseInt( node.getNodeValue() );
                }
            }
            if( node.getNodeName().equals( "size" ) )
            {
                double s = Double.parseDouble( node.getNodeValue() );
                // Negative sizes are ignored so that the constructor's size check cannot throw.
                if( s >= 0 )
                {
                    newSize = s;
                }
            }
        }
        return new ItemShape( newStyle, newSize );
    }

    /**
     * Checks is the value in the proper scope.
     *
     * @param value The value.
     * @return <code>true</code> if the value in the right range,
     *         <code>false</code> - if not
     */
    private static boolean isValidShapeType( int value )
    {
        boolean ret = false;
        switch( value )
        {
            case TYPE_DEFAULT_SHAPE :
            case TYPE_RECTANGLE_SHAPE :
            case TYPE_CIRCLE_SHAPE :
            case TYPE_DIAMOND_SHAPE :
            case TYPE_TRIANGLE_SHAPE :
                ret = true;
                break;

            default :
                break;
        }
        return ret;
    }

    /**
     * Creates the Shape object based on the specified item shape parameters of
     * the chart. <br>
     * Method can return <code>null</code> - if shape creation not supported
     * (eg. single pixel shape).
     *
     * @return The desired shape or null
     */
    Shape createShape()
    {
        Shape newShape = null;

        // The type constants are not indexes into the shape sequence; for example circle (2) maps
        // to index 1 and triangle (4) to index 2.
        switch( shapeType )
        {
            case TYPE_CIRCLE_SHAPE:
                newShape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[1];
                break;
            case TYPE_RECTANGLE_SHAPE:
                newShape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[0];
                break;
            case TYPE_DIAMOND_SHAPE:
                newShape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[3];
                break;
            case TYPE_TRIANGLE_SHAPE:
                newShape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[2];
                break;
            // The default type yields null, so the renderer's own shape is used.
            case TYPE_DEFAULT_SHAPE:
            default:
                break;
        }
        if( newShape != null )
        {
            // scale Shape
            AffineTransform transformer = AffineTransform.getScaleInstance( shapeSize, shapeSize );
            newShape = transformer.createTransformedShape( newShape );
        }
        return newShape;
    }

    /**
     * Creates a copy of this item shape.
     *
     * @return new instance of the item shape with exactly the same settings
     */
    public ItemShape copy()
    {
        // Fields are copied directly, skipping the setters, because the source values already
        // passed validation.
        ItemShape shapeCopy = new ItemShape();
        shapeCopy.shapeSize = this.shapeSize;
        shapeCopy.shapeType = this.shapeType;
        return shapeCopy;
    }
}

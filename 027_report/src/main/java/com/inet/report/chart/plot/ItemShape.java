package com.inet.report.chart.plot;

import com.inet.report.XmlWriter;
import com.inet.report.chart.ChartXmlHelper;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Enumeration for data points shape.
 * 
 */
public class ItemShape implements Serializable {

    /**
     * The constant for the default shape size. The value is set to 1. 
     */
    public static final double DEFAUL_SHAPE_SIZE = 1;
    
    /**
     * The instance if the auto shape
     */
    public static final ItemShape  AUTO_SHAPE     = new ItemShape( "ItemShape.AUTO_SHAPE" );

    /**
     * The instance if the rectangle shape
     */
    public static final ItemShape  RECTANGLE_SHAPE    = new ItemShape( "ItemShape.RECTANGLE_SHAPE" );

    /**
     * The instance if the circle shape
     */
    public static final ItemShape  CIRCLE_SHAPE    = new ItemShape( "ItemShape.CIRCLE_SHAPE" );

    /**
     * The instance if the diamond shape
     */
    public static final ItemShape  DIAMOND_SHAPE = new ItemShape( "ItemShape.DIAMOND_SHAPE" );

    /**
     * The instance if the triangle shape.
     */
    public static final ItemShape  TRIANGLE_SHAPE    = new ItemShape( "ItemShape.TRIANGLE_SHAPE" );

    /**
     * The name is fixed, but shapeSize can change on the shared constants, so a size set on one
     * constant is seen by every user of it.
     */
    private final String  name;
    private double        shapeSize;
    private static final ItemShape[] SHAPES = new ItemShape[] {
              AUTO_SHAPE,
              RECTANGLE_SHAPE,
              CIRCLE_SHAPE,
              DIAMOND_SHAPE,
              TRIANGLE_SHAPE,
            };

    private ItemShape( String name ) {
        super();
        this.name = name;
        this.shapeSize = DEFAUL_SHAPE_SIZE;
       
    }

    /** 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( !( o instanceof ItemShape ) ) {
            return false;
        }
        ItemShape other = (ItemShape)o;
        // Equality looks only at the name; two shapes of different size are equal.
        if( !toString().equals( other.toString() ) ) {
            return false;
        }
        return true;
    }
    
    /**
     * Gets size of shape.
     * 
     * @return the size of shape
     */
    public double getShapeSize() {
        return shapeSize;
    }
    
    /**
     * Sets size of shape. Default value is 1.
     * 
     * @param size the size of shape
     * @throws IllegalArgumentException thrown when size is less then zero
     */
    public void setShapeSize( double size ) {
        // Zero is allowed; only negative sizes are refused.
        if( size < 0 ){
            throw new IllegalArgumentException( "Shape size is less than zero." );
        }
        this.shapeSize = size;
    }
    
    /**
     * Saves the ItemShape property.
     */
    final StringBuffer toXml( int level ) {
        String indent = XmlWriter.indent( level );
        // The initial capacity is only an estimate; the buffer grows as needed.
        StringBuffer sb = new StringBuffer( 16 + indent.length() + "ItemShape".length() 
                + "style".length() + "size".length() + toString().length() );
        
        sb.append( indent );
        sb.append( "<" );
        sb.append( "ItemShape" );
        sb.append( ' ' );
        
        ChartXmlHelper.appendAttribute( sb, "style", toString() );
        
        ChartXmlHelper.appendAttribute( sb, "size", String.valueOf( getShapeSize() ) );
        
    	sb.append( "/" );
    	sb.append( ">" );
    	sb.append( '\n' );
        return sb;
    }
    
    /**
     * Gets the ItemShape from xml.
     * 
     * @param element Xml element
     * @return the ItemShape
     */
    public static ItemShape getItemShape( Element element ) {
        // With no known "style" attribute the result is AUTO_SHAPE.
        ItemShape shape = AUTO_SHAPE;
        double size = DEFAUL_SHAPE_SIZE;
        NamedNodeMap nl = element.getAttributes();
        String nodeName;
        Node node;
        for( int i = 0; i < nl.getLength(); i++ ) {
            node = nl.item( i );
            nodeName = node.getNodeName();
            if( nodeName.equals( "style" ) && node.getNodeValue() != null ) {
                String value = node.getNodeValue();
                for( int n = 0; n < SHAPES.length; n++ ) {
                    if( SHAPES[n].toString().equals( value ) ) {
                        shape = SHAPES[n];
                        break;
                    }
                }
            }
            if( nodeName.equals("size")) {
            	// A non-numeric size throws NumberFormatException; a negative size is ignored and
            	// the default of 1 is kept.
            	double nVal = Double.parseDouble( node.getNodeValue() );
                if( nVal >= 0 ) {
                    size = nVal;
                }
            }
        }
        // A new instance is returned, so the size read here does not change the shared constant.
        ItemShape result = new ItemShape( shape.name );
        result.setShapeSize( size ); 
        return result;
    }
}

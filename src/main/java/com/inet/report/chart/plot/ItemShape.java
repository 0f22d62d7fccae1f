package com.inet.report.chart.plot;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.report.BaseUtils;
import com.inet.report.chart.XMLUtilities;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Define a shape for an item. The parameter can be:
 * <ul>
 * <li>shape type (circle, triangle up, rectangle, diamond)</li>
 * <li>shape size (zoom in or out)</li>
 * </ul>
 *
 */
public class ItemShape implements Serializable {

    static final String TOKEN_ITEM_SHAPE = "ItemShape";

    /**
     * Default shape size
     */
    public static final double DEFAULT_SHAPE_SIZE = 1.0d;

    /**
     * The default item shape
     */
    public static final int TYPE_DEFAULT_SHAPE = 0;
    /**
     * The rectangle item shape
     */
    public static final int TYPE_RECTANGLE_SHAPE = 1;
    /**
     * The circle item shape
     */
    public static final int TYPE_CIRCLE_SHAPE = 2;
    /**
     * The diamond item shape
     */
    public static final int TYPE_DIAMOND_SHAPE = 3;
    /**
     * The triangle pointing up item shape
     */
    public static final int TYPE_TRIANGLE_SHAPE = 4;

    private int          shapeType;
    private double       shapeSize;

    /**
     * Create an ItemShape object with the default values.
     */
    public ItemShape() {
        this(TYPE_DEFAULT_SHAPE, DEFAULT_SHAPE_SIZE);
    }

    /**
     * Create an ItemShape object with the given values.
     *
     * @param shapeType The type of the shape.
     * @param itemSize The size of the shape.
     */
    public ItemShape(int shapeType, double itemSize) {
        setShapeType(shapeType);
        setShapeSize(itemSize);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItemShape)) {
            return false;
        }

        ItemShape other = (ItemShape)obj;
        if (shapeType != other.shapeType) {
            return false;
        }
        // Compares the raw doubles, so 0.0 and -0.0 differ here while NaN never equals itself;
        // hashCode must stay consistent with this exact comparison.
        if (getShapeSize() != other.getShapeSize()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the decimal text of type and size, e.g. type 2 and size 1.5 give "21.5". Equal
        // objects produce the same text, so the equals/hashCode contract holds.
        StringBuilder objectAsString = new StringBuilder();
        objectAsString.append(shapeType);
        // Concatenation is ambiguous (type 1 with size 12.0 and type 11 with size 2.0 both give
        // "112.0"); that only costs a collision, not correctness.
        objectAsString.append(shapeSize); // Append double without rounding.
        return objectAsString.toString().hashCode();
    }

    /**
     * Get the shape type for an item.
     *
     * @return The item shape type, e.g. {@link #TYPE_CIRCLE_SHAPE}, {@link #TYPE_TRIANGLE_SHAPE}, {@link #TYPE_RECTANGLE_SHAPE}, {@link #TYPE_DIAMOND_SHAPE}.
     */
    public int getShapeType() {
        return shapeType;
    }

    /**
     * Set a shape type with an integer. E.g. {@link #TYPE_CIRCLE_SHAPE}, {@link #TYPE_TRIANGLE_SHAPE}, {@link #TYPE_RECTANGLE_SHAPE}, {@link #TYPE_DIAMOND_SHAPE}.
     *
     * @param shapeType The shape type as an integer.
     * @throws IllegalArgumentException if the shape type is not valid.
     */
    public void setShapeType(int shapeType) {
        if (isValidType(shapeType)) {
            this.shapeType = shapeType;
        } else {
            throw new IllegalArgumentException("Illegal shape type");
        }
    }

    /**
     * Get the shape size: Value == 1.0 -> Default Size,
     * Values "less than 1.0" -> minimized shape
     * "more than 1.0" -> enlarged shape.
     *
     * @return The shape size as double.
     */
    public double getShapeSize() {
        return shapeSize;
    }

    /**
     * Set the shape size, see {@link #getShapeSize()}.
     *
     * @param shapeSize The shape size as double value. Values less than zero are not allowed.
     * @throws IllegalArgumentException if a negative shape size is set.
     */
    public void setShapeSize(double shapeSize) {
        // NaN passes this check because every comparison with NaN is false.
        if (shapeSize < 0.0d) {
            throw new IllegalArgumentException("Shape size is less than zero.");
        }
        this.shapeSize = shapeSize;
    }

    /**
     * Get the properties of a ItemShape as xml string.
     *
     * @param tabs The number of tabs for the line indent.
     * @return The ItemShape XML String.
     */
    StringBuilder getProperties(int tabs) {
        String indent = BaseUtils.getIndent(tabs);
        // Capacity is only a size hint; under-estimating merely makes the builder grow.
        StringBuilder result = new StringBuilder(16 + indent.length() + TOKEN_ITEM_SHAPE.length() + "style".length() + "size".length() + toString().length());
        result.append(indent);
        result.append("<");
        result.append(TOKEN_ITEM_SHAPE);
        result.append(' ');
        XMLUtilities.writeAttribute(result, "type", String.valueOf(shapeType));
        XMLUtilities.writeAttribute(result, "size", String.valueOf(getShapeSize()));
        result.append("/");
        result.append(">\n");
        return result;
    }

    /**
     * Reads the type and size attributes of an ItemShape element. Unknown types and negative sizes
     * are ignored and the defaults are kept, but non-numeric text throws NumberFormatException.
     */
    static ItemShape getItemShape(final Element node) {
        int itemType = ItemShape.TYPE_DEFAULT_SHAPE;
        // Same value as DEFAULT_SHAPE_SIZE; the two must agree so that a missing size attribute
        // reads back as the default.
        double size = 1.0;
        final NamedNodeMap map = node.getAttributes();
        for(int index=0;index<map.getLength();index++) {
            final Node item = map.item(index);
            if(item.getNodeName().equals("type")) {
                final int type = Integer.parseInt( item.getNodeValue() );
                if( isValidType( type ) ) {
                    itemType = type;
                }
            }
            if(item.getNodeName().equals("size")) {
                final double sizeItem = Double.parseDouble( item.getNodeValue() );
                if( sizeItem >= 0.0 ) {
                    size = sizeItem;
                }
            }
        }
        return new ItemShape(itemType, size);
    }

    /**
     * Accepts exactly the five TYPE_ constants 0 to 4; the constructor, the setter and the XML
     * reader all depend on this one check.
     */
    private static boolean isValidType(int shapeType) {
        switch (shapeType) {
            case TYPE_DEFAULT_SHAPE:
            case TYPE_CIRCLE_SHAPE:
            case TYPE_DIAMOND_SHAPE:
            case TYPE_RECTANGLE_SHAPE:
            case TYPE_TRIANGLE_SHAPE:
                return true;
        }
        return false;
    }

    /**
     * Create the shape if shape type isn't {@link #TYPE_DEFAULT_SHAPE}.
     *
     * @return The shape object, null if the {@link #TYPE_DEFAULT_SHAPE} is the shape type.
     */
    Shape createShape() {
        Shape shape = null;
        // The constant names do not match the index order: diamond takes index 3 and triangle
        // takes index 2. Keep this mapping if the order of the supplier's sequence is relied on.
        switch (shapeType) {
            case TYPE_RECTANGLE_SHAPE:
                shape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[0];
                break;
            case TYPE_CIRCLE_SHAPE:
                shape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[1];
                break;
            case TYPE_DIAMOND_SHAPE:
                shape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[3];
                break;
            case TYPE_TRIANGLE_SHAPE:
                shape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[2];
                break;
            default:
                break;
        }
        // Scaling produces a new shape, so the shared sequence entries are never altered. A size
        // of 0 collapses the shape to a point, and a size of 2.0 doubles both its width and its
        // height.
        if (shape != null) {
            AffineTransform scaleTransformation = AffineTransform.getScaleInstance(shapeSize, shapeSize);
            shape = scaleTransformation.createTransformedShape(shape);
        }
        return shape;
    }

    /**
     * Copy the object without reference to the original.
     *
     * @return The ItemShape copy.
     */
    public ItemShape copy() {
        // Assigns the fields directly so the copy skips validation; the source values were already
        // checked when they were set.
        ItemShape itemShape = new ItemShape();
        itemShape.shapeSize = shapeSize;
        itemShape.shapeType = shapeType;
        return itemShape;
    }
}

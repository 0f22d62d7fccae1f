package com.inet.report.chart.plot;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartXmlUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Describes a shape, that is used by plot style when default shape is used as shape for a plot item. The shapes are taken
 * from {@code DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE}.
 *
 *
 */
public class ItemShape implements Serializable {

    /**
     * Default shape size value.
     */
    public static final double DEFAULT_SHAPE_SIZE = 1.0;

    /**
     * Default plot item shape.
     */
    public static final int TYPE_DEFAULT_SHAPE = 0;

    /**
     * Rectangle shape.
     */
    public static final int TYPE_RECTANGLE_SHAPE = 1;

    /**
     * Circle shape.
     */
    public static final int TYPE_CIRCLE_SHAPE = 2;

    /**
     * Diamond shape.
     */
    public static final int TYPE_DIAMOND_SHAPE = 3;

    /**
     * Triangle shape.
     */
    public static final int TYPE_TRIANGLE_SHAPE = 4;

    /**
     * Always one of the five TYPE_ constants, because both setShapeType and fromXml filter through
     * isValidShapeType.
     */
    private int shapeType;

    private double shapeSize;

    /**
     * Default constructor - default shape with default shape size.
     */
    public ItemShape() {
        this(TYPE_DEFAULT_SHAPE, DEFAULT_SHAPE_SIZE);
    }

    /**
     * Describes item shape of the specified type with given shape size.
     * @param type shape type.
     * @param size shape size.
     * @exception java.lang.IllegalArgumentException if invalid item shape type is set or shape size is less than zero.
     */
    public ItemShape(int type, double size) {
        // Both arguments go through the setters, so invalid values throw IllegalArgumentException
        // here just as they do on later calls.
        setShapeType(type);
        setShapeSize(size);
    }

    /**
     * Determines whether two ItemShape are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemShape)) {
            return false;
        }
        ItemShape itemShape = (ItemShape)o;
        if (shapeType != itemShape.shapeType) {
            return false;
        }
        // Sizes compare by exact double equality, so 1.0 and 1.0000001 differ.
        if (getShapeSize() != itemShape.getShapeSize()) {
            return false;
        }
        return true;
    }

    /**
     * Returns a hash code for this ItemShape.
     */
    @Override
    public int hashCode() {
        // Type and size are hashed as one string. For example, type 2 with size 1.5 hashes "21.5".
        return (shapeType + "" + shapeSize).hashCode();
    }

    /**
     * @return shape type.
     */
    public int getShapeType() {
        return shapeType;
    }

    /**
     * Sets shape type.
     * @param shapeType shape type. Can be one of following values:
     * TYPE_DEFAULT_SHAPE, TYPE_RECTANGLE_SHAPE, TYPE_CIRCLE_SHAPE, TYPE_DIAMOND_SHAPE,
     * TYPE_TRIANGLE_SHAPE.
     * @exception java.lang.IllegalArgumentException if shape type is invalid.
     */
    public void setShapeType(int shapeType) {
        if (isValidShapeType(shapeType)) {
            this.shapeType = shapeType;
        } else {
            throw new IllegalArgumentException("Illegal shape type");
        }
    }

    /**
     * Returns item shape size.
     * @return item shape size.
     */
    public double getShapeSize() {
        return shapeSize;
    }

    /**
     * Sets size of item shape.
     * @param size shape size (must be >= 0).
     * @exception java.lang.IllegalArgumentException when shape size is less than zero.
     */
    public void setShapeSize(double size) {
        // Zero is allowed. createShape then scales the shape down to nothing.
        if (size < 0) {
            throw new IllegalArgumentException("Shape size is less than zero.");
        }
        this.shapeSize = size;
    }

    /**
     * Serializes and returns ItemShape to XML.
     * @param indent indent.
     * @return indent with ItemShape.
     */
    StringBuffer toXmlString(int indent) {
        String indentString = BaseUtils.getIndent(indent);
        // The capacity is only a starting estimate. StringBuffer grows if the attributes need more
        // room.
        StringBuffer stringBuffer = new StringBuffer(16 + indentString.length() + "ItemShape".length() + "style".length() + "size".length() +
                toString().length());
        stringBuffer.append(indentString);
        stringBuffer.append("<");
        stringBuffer.append("ItemShape");
        stringBuffer.append(' ');
        ChartXmlUtils.appendAttribute(stringBuffer, "type", String.valueOf(shapeType));
        ChartXmlUtils.appendAttribute(stringBuffer, "size", String.valueOf(getShapeSize()));
        stringBuffer.append("/");
        stringBuffer.append(">\n");
        return stringBuffer;
    }

    /**
     * Deserializes and returns ItemShape from XML.
     * @param element XML element, that contains ItemShape.
     * @return ItemShape read from XML.
     */
    static ItemShape fromXml(Element element) {
        // Missing attributes, an unknown type or a negative size fall back to these defaults
        // instead of failing. A non-numeric type or size throws NumberFormatException.
        int type = TYPE_DEFAULT_SHAPE;
        double size = DEFAULT_SHAPE_SIZE;
        NamedNodeMap attr = element.getAttributes();
        for (int i = 0; i < attr.getLength(); ++i) {
            Node attrNode = attr.item(i);
            if (attrNode.getNodeName().equals("type")) {
                int name = Integer.parseInt(attrNode.getNodeValue());
                if (isValidShapeType(name)) {
                    type = name;
                }
            }
            if (attrNode.getNodeName().equals("size")) {
                double scale = Double.parseDouble(attrNode.getNodeValue());
                if (scale >= 0) {
                    size = scale;
                }
            }
        }
        return new ItemShape(type, size);
    }

    /**
     * Checks, whether shape type is defined as a valid shape type.
     * @param shapeType shape type to check.
     * @return true, if shape type is valid, otherwise false.
     */
    private static boolean isValidShapeType(int shapeType) {
        switch (shapeType) {
            case TYPE_DEFAULT_SHAPE:
            case TYPE_RECTANGLE_SHAPE:
            case TYPE_CIRCLE_SHAPE:
            case TYPE_DIAMOND_SHAPE:
            case TYPE_TRIANGLE_SHAPE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates shape based on configuration provided in this ItemShape.
     * @return shape based on configuration provided in this ItemShape, or null for the default shape type.
     */
    Shape createShape() {
        Shape shape = null;
        switch (shapeType) {
            case TYPE_RECTANGLE_SHAPE:
                // The sequence index does not follow the constant order: diamond uses index 3 and
                // triangle index 2. TYPE_DEFAULT_SHAPE leaves the shape null.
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
        if (shape != null) {
            // Scales width and height equally, so size 2.0 doubles both. createTransformedShape
            // returns a new shape, leaving the sequence entry unchanged.
            AffineTransform transform = AffineTransform.getScaleInstance(shapeSize, shapeSize);
            shape = transform.createTransformedShape(shape);
        }
        return shape;
    }

    /**
     * Returns a copy of this class.
     * @return a copy of this class.
     */
    public ItemShape copy() {
        // The fields are copied directly without validation, which the source values already
        // passed.
        ItemShape shape = new ItemShape();
        shape.shapeSize = shapeSize;
        shape.shapeType = shapeType;
        return shape;
    }
}

package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A point on the horizontal or vertical rule to which shapes are connected.<br>
 *
 */
public class ShapePosition implements Comparable<ShapePosition> {

    private final int position;

    private List<LayouterShape> shapes = new ArrayList<>();

    /**
     * @param position the position on the rule (x or y)
     */
    public ShapePosition(int position) {
        this.position = position;
    }

    /**
     * @param position the position on the rule
     */
    public ShapePosition(double position) {
        // The cast truncates toward zero, so 12.9 gives 12 and -12.9 gives -12.
        this( (int)position );
    }

    /**
     * Get this position moved by half the distance to the other position.
     *
     * @param position the other position
     * @return the middle position
     */
    int getMiddleShapePosition( ShapePosition position ) {
        // The distance is taken as an absolute value and always added to this position. Example:
        // this at 100 and other at 60 gives 120, not 80. The result lies between the two only when
        // this is the lower one.
        float d = Math.abs( this.position - position.getPosition() );
        // Half the distance is truncated, so 100 and 105 give 102.
        return this.position + ( (int)( d / 2 ) );
    }

    /**
     * Returns the smallest shape width.
     *
     * @return the width
     */
    int getMinShapeWidth() {
        // Weights of zero or less are ignored. If nothing positive is found, the result is 0,
        // never MAX_VALUE.
        int minWidth = Integer.MAX_VALUE;
        for( LayouterShape item : shapes ) {
            int weight = item.getHorizontalWeight();
            if( weight > 0 && weight < minWidth ) {
                minWidth = weight;
            }
        }
        if( minWidth == Integer.MAX_VALUE ) {
            // no positive weight found
            minWidth = 0;
        }
        return minWidth;
    }

    /**
     * Returns the smallest shape height.
     *
     * @return the height
     */
    int getMinShapeHeight() {
        int minHeight = Integer.MAX_VALUE;
        for( LayouterShape item : shapes ) {
            int weight = item.getVerticalWeight();
            if( weight > 0 && weight < minHeight ) {
                minHeight = weight;
            }
        }
        if( minHeight == Integer.MAX_VALUE ) {
            // no positive weight found
            minHeight = 0;
        }
        return minHeight;
    }

    /**
     * Check if both position are horizontal connected at least in one shape
     *
     * @param sp the other ShapePosition
     * @return true if connected
     */
    boolean isHorizontalConnected( ShapePosition sp ) {
        for( LayouterShape item : shapes ) {
            // Two positions are connected if any shape on this position also uses the other one.
            if( item.hasHorizontalPosition( sp ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if both position are vertical connected at least in one shape
     *
     * @param sp the other ShapePosition
     * @return true if connected
     */
    boolean isVerticalConnected( ShapePosition sp ) {
        for( LayouterShape item : shapes ) {
            if( item.hasVerticalPosition( sp ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if this is the X1 position of at least one shape
     */
    boolean isX1Position() {
        for( LayouterShape item : shapes ) {
            if( item.isX1Position( this ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if this is the X2 position of at least one shape
     */
    boolean isX2Position() {
        for( LayouterShape item : shapes ) {
            if( item.isX2Position( this ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if this is the Y1 position of at least one shape
     */
    boolean isY1Position() {
        for( LayouterShape item : shapes ) {
            if( item.isY1Position( this ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if this is the Y2 position of at least one shape
     */
    boolean isY2Position() {
        for( LayouterShape item : shapes ) {
            if( item.isY2Position( this ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if all shapes are resizable or no shape was added (the array of shapes is null)
     */
    public boolean isMovable() {
        // Shapes is only null if setShapes was given null. An empty list also counts as movable,
        // because the loop finds no pinned shape.
        if( shapes == null ) {
            return true;
        }
        for( LayouterShape item : shapes ) {
            if( !item.isResizable() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the position
     */
    int getPosition() {
        return position;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Return the position as hash-code.
     */
    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the coordinate. Two positions at the same
        // coordinate are equal even if they hold different shapes.
        return position;
    }

    /**
     * @param obj the other object
     * @return true if the same position
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        ShapePosition other = (ShapePosition)obj;
        if( position != other.position ) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo( ShapePosition s ) {
        // Ordered by coordinate only, matching equals.
        if( position < s.getPosition() ) {
            return -1;
        } else if( position > s.getPosition() ) {
            return 1;
        }
        return 0;
    }

    /**
     * @param shape the depend shape
     */
    public void addShape( LayouterShape shape ) {
        shapes.add( shape );
    }

    /**
     * @param shape the depend shape
     */
    public void removeShape( LayouterShape shape ) {
        // Removes only the first occurrence, in case a shape was added twice.
        shapes.remove( shape );
    }

    /**
     * @return true if no shape is added
     */
    public boolean isEmpty() {
        return shapes.isEmpty();
    }

    /**
     * @return all shapes connected with this position
     */
    public Iterator<LayouterShape> iterator() {
        return shapes.iterator();
    }

    /**
     * @param shapes set all depend layout shapes.
     */
    void setShapes( List<LayouterShape> shapes ) {
        // The list is stored as given, not copied. Later changes through either reference affect
        // this position.
        this.shapes = shapes;
    }

    /**
     * Calculate the distance between two points.
     *
     * @param sp other position
     * @return the distance
     */
    public double getDistance( ShapePosition sp ) {
        // The sign is kept: the result is positive when sp lies after this position.
        return sp.getPosition() - this.position;
    }
}

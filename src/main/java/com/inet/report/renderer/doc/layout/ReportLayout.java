/*
 * Keeps the grid lines of a shape tree as a TreeMap from coordinate to ShapePosition, so each
 * coordinate has one entry and traversal runs in ascending order. The constructor walks the tree
 * depth-first and passes every shape to the abstract addShape, which subclasses implement.
 * Subclasses also decide connectivity, minimum shape size and how two positions merge.
 * RemoveSmallLines and AddAdditionalLines step through the lines with getFirstShapePosition and
 * getNextShapePosition, and change them through addShapePosition and
 * tryToMergeShapePositionWithNext.
 */
package com.inet.report.renderer.doc.layout;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;

public abstract class ReportLayout {
    private final NavigableMap<Integer, ShapePosition> shapePositions = new TreeMap<>();
    private final LayouterShape rootShape;

    public ReportLayout( LayouterShape layouterShape ) {
        this.rootShape = layouterShape;
        // addShape runs from this constructor, before any subclass constructor body or field
        // initializer runs.
        addShapeRecursively( layouterShape );
    }

    private void addShapeRecursively( final LayouterShape shape ) {
        if ( shape == null ) {
            return;
        }
        addShape( shape );
        List<LayouterShape> children = shape.getChildren();
        if ( children != null ) {
            for ( LayouterShape child : children ) {
                addShapeRecursively( child );
            }
        }
    }

    abstract void addShape( LayouterShape shape );

    public int[] getPositions() {
        List<ShapePosition> positions = getSortedShapePostions();
        if ( positions == null || positions.isEmpty() ) {
            return null;
        }
        return getPositions( positions );
    }

    static int[] getPositions( List<ShapePosition> positions ) {
        // Turns n sorted positions into n-1 gaps. Positions 0, 100 and 250 give {100, 150}, and a
        // single position gives an empty array.
        int[] lineDistances = new int[positions.size() - 1];
        for ( int i = 0; i < lineDistances.length; i++ ) {
            int l = positions.get( i ).getPosition();
            int h = positions.get( i + 1 ).getPosition();
            lineDistances[i] = h - l;
        }
        return lineDistances;
    }

    public void print( PrintStream out ) {
        this.rootShape.print( out, 0 );
    }

    /**
     * @return the shape positions in ascending order
     */
    public List<ShapePosition> getSortedShapePostions() {
        // keep line positions sorted
        return new ArrayList<>( this.shapePositions.values() );
    }

    public ShapePosition addShapePosition( int position ) {
        return addShapePosition( this.shapePositions, position );
    }

    public ShapePosition addShapePosition( NavigableMap<Integer, ShapePosition> rowLines, int position ) {
        // Get-or-create: a duplicate coordinate returns the existing ShapePosition, so shapes that
        // share an edge share one object.
        ShapePosition shapePosition = rowLines.get( position );
        if ( shapePosition == null ) {
            shapePosition = new ShapePosition( position );
            rowLines.put( position, shapePosition );
        }
        return shapePosition;
    }

    /**
     * @return count of positions
     */
    int getShapePositionsCount() {
        return this.shapePositions != null ? this.shapePositions.size() : 0;
    }

    public ShapePosition getFirstShapePosition() {
        Map.Entry<Integer, ShapePosition> first = this.shapePositions.firstEntry();
        return first != null ? first.getValue() : null;
    }

    public ShapePosition getNextShapePosition( ShapePosition shapePosition ) {
        if ( shapePosition == null ) {
            return null;
        }
        // Looks up by coordinate and takes the strictly higher key, so the last position yields
        // null.
        Map.Entry<Integer, ShapePosition> higher = this.shapePositions.higherEntry( shapePosition.getPosition() );
        return higher != null ? higher.getValue() : null;
    }

    boolean isDistanceToSizeRatioToSmallWidthNext( @Nonnull final ShapePosition leftShapePosition ) {
        ShapePosition rightShapePosition = getNextShapePosition( leftShapePosition );
        // A pair the subclass reports as connected is never treated as a small gap.
        if ( rightShapePosition == null || isConnected( leftShapePosition, rightShapePosition ) ) {
            return false;
        }
        // Example: positions 0 and 20 with a smallest shape size of 300 give 20 / 800 = 0.025,
        // which is below 0.05, so the gap counts as small. A gap of 50 with size 500 gives exactly
        // 0.05 and does not count.
        double distance = Math.abs( rightShapePosition.getPosition() - leftShapePosition.getPosition() );
        int size = Math.min( getMinShapeSize( leftShapePosition ), getMinShapeSize( rightShapePosition ) );
        final int EPSILON = 500; // subtle difference must be removed
        size += EPSILON;
        double ratio = distance / size;
        final double SMALL_LINE_RATIO = 0.05;
        return ratio < SMALL_LINE_RATIO;

    }

    abstract boolean isConnected( @Nonnull final ShapePosition leftShapePosition, @Nonnull final ShapePosition rightShapePosition );

    abstract int getMinShapeSize( @Nonnull final ShapePosition shapePosition );

    /**
     * @param shapePosition
     * @return true if they are some lines less.
     */
    boolean tryToMergeShapePositionWithNext( ShapePosition shapePosition ) {
        ShapePosition shapePosition2 = getNextShapePosition( shapePosition );
        if ( shapePosition2 == null ) {
            return false;
        }
        ShapePosition newShapePosition = mergeLines( shapePosition, shapePosition2 );
        if ( newShapePosition != null ) {
            // An input position is dropped only if no shape refers to it after the merge. The
            // merged position is then stored, replacing any entry at its coordinate.
            if ( shapePosition.isEmpty() ) {
                this.shapePositions.remove( shapePosition.getPosition() );
            }
            if ( shapePosition2.isEmpty() ) {
                this.shapePositions.remove( shapePosition2.getPosition() );
            }

            this.shapePositions.put( newShapePosition.getPosition(), newShapePosition );
            return true;
        }
        return false;
    }

    boolean removePosition( ShapePosition shapePosition ) {
        // A position that still holds shapes is kept, and false is returned.
        if ( shapePosition.isEmpty() ) {
            this.shapePositions.remove( shapePosition.getPosition() );
            return true;
        }
        return false;
    }

    abstract ShapePosition mergeLines( ShapePosition leftPosition, ShapePosition rightPosition );

    public LayouterShape getRootShape() {
        return rootShape;
    }
}

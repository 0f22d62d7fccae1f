package com.inet.report.renderer.doc.layout;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Analyses the report shapes and cleans up the layout.<br>
 *
 */
public class ReportLayoutHorizontal extends ReportLayout {

    /**
     * @param rootShape the root shape
     */
    public ReportLayoutHorizontal( LayouterShape rootShape ) {
        super( rootShape );
    }

    /**
     * build the horizontal search tree
     *
     * @param shape the layouter shape
     */
    @Override
    void addShape( LayouterShape shape ) {
        ShapePosition shapePos = null;

        // add x1 position points and set it to the shape
        shapePos = addShapePosition( shape.getAbsoluteX1() );
        // The same ShapePosition is linked both ways: it lists the shape, and the shape keeps it
        // as its x1 position. Both links are needed for the later merge.
        shapePos.addShape( shape );
        shape.setX1Position( shapePos );

        // add x2 position points and set it to the shape
        shapePos = addShapePosition( shape.getAbsoluteX2() );
        shapePos.addShape( shape );
        shape.setX2Position( shapePos );

        // add special positions if needed (f.e. arrow head point)
        int[] positions = shape.getAdditionalShapePositions();
        if( positions != null ) {
            for( int i = 0; i < positions.length; i++ ) {
                // Additional positions are only registered with the shape. They are not stored as
                // x1 or x2, so the shape still reaches them while moving.
                shapePos = addShapePosition( positions[ i ] );
                shapePos.addShape( shape );
            }
        }
    }

    /**
     * Join position with a variable distance
     *
     * @param d1 which has a variable distance to d2
     * @param d2 which should move to d1
     * @return the new position
     */
    @Override
    ShapePosition mergeLines( ShapePosition d1, ShapePosition d2 ) {

        // A position with any non-resizable shape is pinned. If both are pinned they cannot merge,
        // and null signals that nothing was done.
        if( !d1.isMovable() && !d2.isMovable() ) {
            return null;
        }
        if( !d1.isMovable() ) {
            return moveShapePosition( d2, d1 );
        }
        if( !d2.isMovable() ) {
            return moveShapePosition( d1, d2 );
        }
        // Both are movable, so they meet halfway. Example: d1 at 100 and d2 at 140 give 120. The
        // result is measured from d1, so it lies between them only when d1 is the lower one.
        int posDist = d1.getMiddleShapePosition( d2 );
        if( posDist < 0 ) {
            return null;
        }

        // d1 is drained first into a fresh position, then d2 into that same one. The fresh
        // position is not registered with the layout here.
        d1 = moveShapePosition( d1, new ShapePosition( posDist ) );
        d2 = moveShapePosition( d2, d1 );
        return d2;
    }

    /**
     * Move the shapes from src to dest.
     *
     * @param src the source position
     * @param dest the target position
     * @return the target position
     */
    ShapePosition moveShapePosition( ShapePosition src, ShapePosition dest ) {
        // Moving a pinned position would stretch a shape that may not be resized.
        if( !src.isMovable() ) {
            throw new IllegalArgumentException( "ShapePosition must be movable!" );
        }

        if( src.isEmpty() ) {
            return dest;
        }

        Iterator<LayouterShape> it = src.iterator();
        while( it.hasNext() ) {
            LayouterShape shape = it.next();
            // Only shapes that accept the resize leave src. The rest stay, so src can remain
            // non-empty after the move.
            if( shape.resizeShapeHorizontal( src, dest ) ) {
                // all other shapes are still in the src array
                it.remove();
            }
        }

        return dest;
    }

    @Override
    boolean isConnected( @Nonnull ShapePosition d1, @Nonnull ShapePosition d2 ) {
        return d1.isHorizontalConnected( d2 );
    }

    @Override
    int getMinShapeSize( @Nonnull ShapePosition position ) {
        return position.getMinShapeWidth();
    }

}

package com.inet.report.renderer.doc.layout;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Analyses the report shapes and cleans up the layout.<br>
 *
 */
public class ReportLayoutVertical extends ReportLayout {

    /**
     * @param rootShape the root shape
     */
    public ReportLayoutVertical(LayouterShape rootShape) {
        super( rootShape );
    }

    /**
     * build the vertical search tree
     *
     * @param shape the layouter shape
     */
    @Override
    void addShape( LayouterShape shape ) {

        ShapePosition shapePos = null;

        // add y1 position points and set it to the shape
        int y1 = shape.getAbsoluteY1();
        shapePos = addShapePosition( y1 );
        // The vertical build mirrors the horizontal one, except that a zero-height shape gets a
        // single position.
        shapePos.addShape( shape );
        shape.setY1Position( shapePos );

        // add y2 position points and set it to the shape
        // If y1 is the same like y2, then we want keep only y1 and don't add y2. y1 is more important than y2.
        // Example is a line from point 100 to 100.
        int y2 = shape.getAbsoluteY2();
        // For a shape with y1 == y2, such as a line from 100 to 100, only one position is created.
        // Two equal positions would let a later merge pull the ends apart.
        if( y1 != y2 ) {
            shapePos = addShapePosition( y2 );
            shapePos.addShape( shape );
        }
        // When y1 == y2, shapePos still holds the y1 position, so Y1 and Y2 refer to the same
        // object.
        shape.setY2Position( shapePos );

        // add special positions if needed
        int[] positions = shape.getAdditionalShapePositions();
        if( positions != null ) {
            for( int i = 0; i < positions.length; i++ ) {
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

        // Same rule as the horizontal merge: pinned positions never move, and two pinned ones give
        // null.
        if( !d1.isMovable() && !d2.isMovable() ) {
            return null;
        }
        if( !d1.isMovable() ) {
            return moveShapePosition( d2, d1 );
        }
        if( !d2.isMovable() ) {
            return moveShapePosition( d1, d2 );
        }
        // Example: d1 at 200 and d2 at 260 merge at 230. The offset is added to d1, whichever side
        // it is on.
        int posDist = d1.getMiddleShapePosition( d2 );
        if( posDist < 0 ) {
            return null;
        }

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
        if( !src.isMovable() ) {
            throw new IllegalArgumentException( "ShapePosition must be movable!" );
        }

        if( src.isEmpty() ) {
            return dest;
        }

        Iterator<LayouterShape> it = src.iterator();
        while( it.hasNext() ) {
            LayouterShape shape = it.next();
            // Shapes that refuse the resize stay in src. The caller must not assume src is empty
            // afterwards.
            if( shape.resizeShapeVertical( src, dest ) ) {
                // all other shapes are still in the src array
                it.remove();
            }
        }

        return dest;
    }

    @Override
    boolean isConnected( @Nonnull ShapePosition d1, @Nonnull ShapePosition d2 ) {
        return d1.isVerticalConnected( d2 );
    }

    @Override
    int getMinShapeSize( @Nonnull ShapePosition position ) {
        return position.getMinShapeHeight();
    }

}

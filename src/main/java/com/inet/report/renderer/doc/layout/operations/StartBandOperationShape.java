package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.layout.LayouterShape;

import java.util.List;

/**
 * Read-only root shape for a band. The band starts at (0,0), the sections in it are placed
 * relative to the band's y offset, and it reaches as far right and down as its farthest child.
 */
public class StartBandOperationShape extends LayouterShape {

    /**
     * Creates the root shape of a band.
     */
    public StartBandOperationShape() {
        super( null, false, true );
    }

    @Override
    public int getX1() {
        return 0;
    }

    @Override
    public int getY1() {
        return 0;
    }

    @Override
    public int getX2() {
        int x2 = 0;
        List<LayouterShape> children = getChildren();
        if( children != null ) {
            for( LayouterShape child : children ) {
                x2 = Math.max( x2, child.getX2() );
            }
        }
        return x2;
    }

    @Override
    public int getY2() {
        int y2 = 0;
        List<LayouterShape> children = getChildren();
        if( children != null ) {
            for( LayouterShape child : children ) {
                y2 = Math.max( y2, child.getY2() );
            }
        }
        return y2;
    }
}

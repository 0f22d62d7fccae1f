package com.inet.report;

import java.io.PrintWriter;

/**
 * Line element whose size is given by the widths of its border lines.
 */
public final class LineElement extends TableCellBase {

    /**
     * CREATE A NEW LINE ELEMENT
     */
    LineElement( DocumentContext context ) {
        super( 206, context );
    }

    final TableCellBase getMaster() {
        return this;
    }

    final TableCellBase getSpanOwner() {
        return null;
    }

    final int getBaseWidth() {
        return 0;
    }

    final int getBaseHeight() {
        return 0;
    }

    /**
     * GET THE WIDTH, THE LINE WIDTH OF THE TOP BORDER
     */
    public final int getWidth() {
        if( topBorder != null ) {
            return topBorder.getLineWidth();
        } else {
            return 0;
        }
    }

    /**
     * GET THE HEIGHT, THE LINE WIDTH OF THE BOTTOM BORDER
     */
    public final int getHeight() {
        if( bottomBorder != null ) {
            return bottomBorder.getLineWidth();
        } else {
            return 0;
        }
    }

    final void writeElement( final PrintWriter w, final int list ) {
    }
}

/*
 * Writes a frame's width, height and position keywords into a MemoryStream and keeps the last
 * bounds written. writeFrame is the entry point. For calls marked as coming from graphics,
 * writeFrameGroup first compares the new frame with the stored bounds, so calls must arrive in
 * drawing order.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.util.MemoryStream;

/**
 * Writes the position and size of a frame into an RTF stream.
 */
public class RtfFrameWriter {

    private boolean firstWrite = true;

    private RtfContext context;

    private RtfLayout layout;

    private int[] bounds;

    RtfFrameWriter( RtfContext context ) {
        this.context = context;

        layout = (RtfLayout) context.getLayout();
        bounds = new int[4];
    }

    int[] getBounds() {
        return bounds;
    }

    void setBounds( int x, int y, int width, int height ) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
    }

    /**
     * The first graphics call only clears firstWrite. A flipped frame writes its height negated,
     * so 300 becomes -300.
     */
    void writeFrame( MemoryStream ms, int x, int y, int width, int height, boolean flip, boolean fromGraphics ) {

        if( !firstWrite && fromGraphics ) {
            writeFrameGroup( ms, x, y, width, height, flip );
        }
        if( fromGraphics ) {
            firstWrite = false;
        }

        ms.write( RtfKeywords.FRAME_WIDTH );
        ms.writeIntAsString( width );
        ms.write( RtfKeywords.FRAME_HEIGHT );
        if( flip ) {
            ms.writeIntAsString( -height );
        } else {
            ms.writeIntAsString( height );
        }
        ms.write( RtfKeywords.FRAME_X );
        ms.writeIntAsString( x );
        ms.write( RtfKeywords.FRAME_Y );
        ms.writeIntAsString( y );

        setBounds( x, y, width, height );
    }

    private void writeFrameGroup( MemoryStream ms, int x, int y, int width, int height, boolean flip ) {
        int[] oldBounds = getBounds();
        // A group is emitted only when the frame repeats the stored bounds exactly and x is not
        // negative. Otherwise the bounds are just updated.
        if( !(oldBounds[0] == x && oldBounds[1] == y && oldBounds[2] == width && oldBounds[3] == height && x >= 0) ) {
            setBounds( x, y, width, height );
            return;
        }

        ms.write('{');
        ms.write( RtfKeywords.DRAWING_OBJECT_START );

        // fromGraphics false keeps this call from recursing. It sets the bounds to zeros until the
        // outer writeFrame stores the real ones.
        writeFrame( ms, 0, 0, 0, 0, flip, false);

        ms.write( RtfKeywords.DRAWING_OBJECT_END );
        ms.write('}');
    }
}

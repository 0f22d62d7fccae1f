package com.inet.report.renderer.rtf;

import com.inet.shared.utils.MemoryStream;

/**
 * The helper class for all operations with frame coordinates. 
 */
class FramePositionWriter
{

    /**
     * Marker for first operation (no previous position available). 
     */
    private boolean first = true;

    /**
     * The array to hold the last os position. Created once, filled and queried
     * when needed.
     */
    private int[] lastBounds = new int[ 4 ];

    /**
     * Create a new instance.
     */
    FramePositionWriter( RtfWriteContext renderContext )
    {
    }

    /**
     * Accessor for the x/y/width/height array. 
     * 
     * @return lastBounds
     */
    private int[] getLastBounds()
    {
        return lastBounds;
    }

    /**
     * Modify the x/y/width/height array for the last position. 
     * 
     * @param x The new last x coordinate.
     * @param y The new last y coordinate.
     * @param width The new last width.
     * @param height The new last height.
     */
    private void setLastBounds( int x, int y, int width, int height )
    {
        lastBounds[ 0 ] = x;
        lastBounds[ 1 ] = y;
        lastBounds[ 2 ] = width;
        lastBounds[ 3 ] = height;
    }

    /**
     * Write the frame size and position tags to the output, without ending the frame.
     * 
     * @param stream The output. 
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param width The width.
     * @param height The height.
     * @param locked Flag whether the height is written as exact height.
     * @param local Flag whether to check for a repeated position.
     */
    void writeFrame( MemoryStream stream, int x, int y, int width, int height, boolean locked,
                            boolean local )
    {
        // The repeat check runs only when first is false and local is set. The frame tags below
        // are written in every case.
        if( !first )
        {
            if( local )
            {
                writeFrameIfChanged( stream, x, y, width, height, locked );
            }
        }
        stream.write( RtfTags.ABS_WIDTH_TAG );
        stream.writeIntAsString( width );
        stream.write( RtfTags.ABS_HEIGHT_TAG ); // \absh
        if( locked )
        {
            // A locked height is written negative, e.g. 400 gives \absh-400.
            stream.writeIntAsString( -height ); // negative height indicates exact value
        }
        else
        {
            stream.writeIntAsString( height );
        }
        stream.write( RtfTags.POS_X_TAG ); // \posx
        stream.writeIntAsString( x );
        stream.write( RtfTags.POS_Y_TAG ); // \posy
        stream.writeIntAsString( y );
        // Stored for the repeat check of the next call.
        setLastBounds( x, y, width, height );
        first = false;
    }

    /**
     * Writes an empty frame paragraph if the position equals the last one, otherwise stores the new position.
     * 
     * @param x The new x position. 
     * @param y The new y position. 
     * @param width The new width.
     * @param height The new height.
     */
    private void writeFrameIfChanged( MemoryStream stream, int x, int y, int width, int height, boolean locked )
    {
        int[] last = getLastBounds();
        // A repeated position with x >= 0 first writes its own {\pard ... \par} group with an
        // all-zero frame. The inner call passes local false, so it does not recurse. It sets the
        // stored bounds to zeros until the outer call stores the real ones.
        if( last[ 0 ] == x && last[ 1 ] == y && last[ 2 ] == width && last[ 3 ] == height && x >= 0 )
        { // write pard to clear the frame info
            stream.write( '{' );
            stream.write( RtfTags.PARD_TAG );
            writeFrame( stream, 0, 0, 0, 0, locked, false );
            stream.write( RtfTags.PAR_TAG );
            stream.write( '}' );
        }
        else
        {
            setLastBounds( x, y, width, height );
        }
    }
}

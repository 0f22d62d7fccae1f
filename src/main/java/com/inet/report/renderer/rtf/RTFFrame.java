package com.inet.report.renderer.rtf;

import com.inet.report.util.MemoryStream;

/**
 * Writes the position and size of RTF frames.
 */
public class RTFFrame {

    /**
     * Set true by the constructor. While true, setPositionsFrame does not compare with the
     * previous frame.
     */
    private boolean suppressCheckRepeat;

    /**
     * The last written frame coordinates: x, y, width, height
     */
    private int[] framePositions;

    /**
     * The constructor
     *
     * @param w
     *            the document writer
     */
    RTFFrame( RTFDocumentWriter w ) {
        suppressCheckRepeat = true;
        framePositions = new int[4];
    }

    /**
     *
     * @return framePositions
     */
    int[] getFrameCoordinates() {
        // Returns the stored array itself, so changes to it alter the saved coordinates.
        return framePositions;
    }

    void saveFrameCoordinates( int x, int y, int cx, int cy ) {
        framePositions[0] = x;
        framePositions[1] = y;
        framePositions[2] = cx;
        framePositions[3] = cy;
    }

    /**
     * Writes the position and size of a frame
     *
     * @param mS
     *            Container for the code, where the frame is drawn
     * @param posX
     *            x-coordinate
     * @param posY
     *            y-coordinate
     * @param sizeX
     *            Width of the frame
     * @param sizeY
     *            height of the frame
     * @param addFlag
     *            whether the height is written as negative value
     * @param checkRevolvingCanvas
     *            whether a frame with the same coordinates as the previous one should be checked
     */
    void setPositionsFrame( MemoryStream mS, int posX, int posY, int sizeX, int sizeY, boolean addFlag, boolean checkRevolvingCanvas )
    {
        if( !suppressCheckRepeat && checkRevolvingCanvas ) {
            checkAndAddFrameIfNecessary( mS, posX, posY, sizeX, sizeY, addFlag );
        }
        // write the size
        mS.write( RTFUtils.ABSW );
        mS.writeIntAsString( sizeX );
        mS.write( RTFUtils.ABSH );

        if( addFlag ) { // a negative value means an exact height
            // A height of 300 is written as -300.
            mS.writeIntAsString( -sizeY );
        } else {
            mS.writeIntAsString( sizeY );
        }

        //paste position
        mS.write( RTFUtils.POSX );
        mS.writeIntAsString( posX );
        // Size is written before position. The coordinates are saved after writing, so the next
        // call compares against this frame.
        mS.write( RTFUtils.POSY );
        mS.writeIntAsString( posY );

        // remember the coordinates
        saveFrameCoordinates( posX, posY, sizeX, sizeY );
        suppressCheckRepeat = false;
    }

    /**
     * Writes an empty frame paragraph if the frame has the same coordinates as the previous one, otherwise the
     * coordinates are remembered.
     *
     * @param mS
     * @param posX
     * @param posY
     * @param sizeX
     * @param sizeY
     * @param addFlag
     */
    private void checkAndAddFrameIfNecessary( MemoryStream mS, int posX, int posY, int sizeX, int sizeY, boolean addFlag )
    {
        int[] borderPos = getFrameCoordinates();
        // Only an identical frame with a non-negative x position gets the empty separating
        // paragraph.
        if( borderPos[0] == posX && borderPos[1] == posY && borderPos[2] == sizeX && borderPos[3] == sizeY
            && posX >= 0 ) {
            mS.write( '{' );
            mS.write( RTFUtils.SLPARD );
            // Passing false keeps the nested call from checking again. The zeros it saves are
            // overwritten when the outer call finishes.
            setPositionsFrame( mS, 0, 0, 0, 0, addFlag, false );
            mS.write( RTFUtils.SLPAR );
            mS.write( '}' );
        } else {
            saveFrameCoordinates( posX, posY, sizeX, sizeY );
        }
    }

}

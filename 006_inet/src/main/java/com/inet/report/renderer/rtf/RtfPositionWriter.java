package com.inet.report.renderer.rtf;

import com.inet.shared.utils.MemoryStream;

/**
 * Writes absolute position controls and remembers the last position written, so an identical
 * position can be detected.
 */
class RtfPositionWriter
{
    /** Disables the check for an unchanged position while set */
    private boolean first = true;

    /** Buffer to hold the previous position information */
    private int[] position = new int[4];

    /**
     * Creates a new instance of RtfPositionWriter
     *
     * @param context the document writer; not used
     */
    RtfPositionWriter(RtfDocumentWriter context)
    {
    }

    /**
     * Used only by internal image drawing algorithm
     * @return buffer to hold image position information
     */
    private int[] getPosition()
    {
        return position;
    }

    /**
     * Used only by internal image drawing algorithm
     *
     * @param x the x position
     * @param y the y position
     * @param w the width
     * @param h the height
     */
    private void setPosition(int x, int y, int w, int h)
    {
        position[0] = x;
        position[1] = y;
        position[2] = w;
        position[3] = h;
    }

    /**
     * Writes the picture position and dimensions to the output stream.
     *
     * @param output the output stream to which to write the picture position
     * @param x the x position, without any rotation
     * @param y the y position, without any rotation
     * @param w the element's width
     * @param h the element's height
     * @param mirror true if the image has to be mirrored
     * @param smart flag determining whether the position is checked for changes
     */
    void writePosition(MemoryStream output, int x, int y, int w, int h, boolean mirror, boolean smart)
    {
        // The change check runs only when first is false and the caller asks for it.
        if (first == false && smart == true)
            writePositionIfChanged(output, x, y, w, h, mirror);

        output.write(RtfUtil.abswToken);
        output.writeIntAsString(w);
        output.write(RtfUtil.abshToken);
        // Mirroring negates the height. For example, h 300 is written as -300.
        if(mirror == true)
            output.writeIntAsString(-h);
        else
            output.writeIntAsString(h);
        output.write(RtfUtil.posxToken);
        output.writeIntAsString(x);
        output.write(RtfUtil.posyToken);
        output.writeIntAsString(y);

        // Records the position just written for the next comparison.
        setPosition(x, y, w, h); // update position optimization
    }

    /**
     * Writes a group with reset paragraph defaults if the position equals the previous one, otherwise
     * only records the new position
     *
     * @param output the stream receiving the new position
     * @param xPos the new x position
     * @param yPos the new y position
     * @param w the new width
     * @param h the new height
     * @param mirrored the mirror setting
     */
    private void writePositionIfChanged(MemoryStream output, int xPos, int yPos, int w, int h, boolean mirrored) {
        // the position is unchanged if all coordinates are equal and x is not negative
        int[] oldPos = getPosition();
        // A position counts as unchanged only when all four values match and x is not negative.
        final boolean skipPositionWriting = oldPos[0] == xPos &&
        oldPos[1] == yPos &&
        oldPos[2] == w &&
        oldPos[3] == h &&
        xPos >= 0;
        if(skipPositionWriting)
        {
            output.write('{');
            output.write(RtfUtil.pardToken);
            // Passing false prevents recursion. The zeros recorded here are overwritten by the
            // outer writePosition call.
            writePosition(output, 0, 0, 0, 0, mirrored, false);
            output.write(RtfUtil.parToken);
            output.write('}');
        } else { // just set last position
            setPosition(xPos, yPos, w, h);
        }
    }
}

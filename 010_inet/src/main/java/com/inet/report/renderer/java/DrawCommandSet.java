package com.inet.report.renderer.java;

import com.inet.shared.utils.MemoryStream;

import java.awt.Point;

/**
 * This command set contains different {@link DrawCommandWriter} that add their commands in order to be placed on differnt canvas.
 *
 */
public class DrawCommandSet
{

    /** Commands that are drawn by the section itself. */
    private DrawCommandWriter baseCommands;

    /** Commands that are drawn on an additional canvas. */
    private DrawCommandWriter overlayCommands;

    /** Commands that handle line drawing. These are written after those of the content. */
    private DrawCommandWriter lineCommands;

    /**
     * Shared with all three writers, so their positions are shifted by the same amount.
     */
    private Point offset;

    /**
     * Constructor.
     * 
     * @param owner the BoxOperation that this commands are owned by
     * @param offset The offset of sections that are rendered on the base canvas.
     */
    public DrawCommandSet( BoxOperation owner, Point offset )
    {
        this.offset = offset;
        // All three writers share one owner, so font and style indices refer to the same tables.
        baseCommands = new DrawCommandWriter( owner, offset );
        overlayCommands = new DrawCommandWriter( owner, offset );
        lineCommands = new DrawCommandWriter( owner, offset );
    }

    /**
     * @return The offset of the base canvas that this section needs to be drawn at.
     */
    public Point getOffset()
    {
        return offset;
    }

    /**
     * @return The commands that are written first.
     */
    public DrawCommandWriter getBaseCommands()
    {
        return baseCommands;
    }

    /**
     * @return The commands that are written last.
     */
    public DrawCommandWriter getLineCommands()
    {
        return lineCommands;
    }

    /**
     * @return The commands that need to be drawn on a separate canvas
     */
    public DrawCommandWriter getOverlayCommands()
    {
        return overlayCommands;
    }

    /**
     * Fill destination with contents.
     * 
     * @param dest destination stream
     */
    public void flushTo( MemoryStream dest )
    {
        // reset() appends records that restore the default state at the end of each chunk. It must
        // run before flushTo, because flushTo empties the buffer.
        baseCommands.reset();
        baseCommands.flushTo( dest );
        // An empty overlay contributes nothing, not even reset records.
        if( !overlayCommands.isEmpty() )
        {
            // write the overlay commands only if there are some
            overlayCommands.reset();
            overlayCommands.flushTo( dest );
        }
        // The line commands are written last, so they are drawn over the content. They are flushed
        // without reset(), so no restoring records follow them.
        lineCommands.flushTo( dest );
    }
}

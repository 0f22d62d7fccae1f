package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;

import java.awt.Graphics2D;

/**
 * A filter that decides whether draw commands are added to the buffered graphics.
 */
@FunctionalInterface
@InternalApi
public interface GraphicsFilter
{
    /**
     * This method is called for each draw command to test if the current command should added to the graphics list.
     * 
     * @param currentCommand the new draw command
     * @param g the graphics the command is drawn on, with its current state
     * @return true if the command should add to the buffered graphics internal command list.
     */
    boolean canDraw( GraphicsCommand currentCommand, Graphics2D g );

}

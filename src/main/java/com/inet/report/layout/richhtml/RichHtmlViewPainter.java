package com.inet.report.layout.richhtml;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Calculates the nextYPosition to support splitting of single views over different pages
 */
public class RichHtmlViewPainter implements ViewPainter
{
    private int nextYOffset = Integer.MAX_VALUE;

    private boolean wasPaint;

    /**
     * {@inheritDoc}
     */
    @Override
    // may return false to indicate to calculate the nextYPosition of this html block
    public boolean paint(Graphics g, Shape allocation)
    {
        // A view counts as painted once, and later pages do not draw it again.
        if (wasPaint)
        {
            return false;
        }
        Rectangle rect = (Rectangle)allocation;
        if (rect.width == 0 || rect.height == 0)
        {
            return false;
        }
        Rectangle cb = g.getClipBounds();
        // The comparison uses only the vertical range (the clip's own x and width). A view is
        // drawn only when it fits completely between the top and bottom of the clip.
        if (cb == null || cb.contains(cb.x, rect.y, cb.width, rect.height))
        { // view is completely contained in clipbounds
            wasPaint = true;
            nextYOffset = Integer.MAX_VALUE;
            return true;
        }
        // A view that starts above the clip belongs to an earlier page, so it is drawn without
        // recording a cut-off point.
        if (cb.y >= rect.y)
        { // already painted
            nextYOffset = Integer.MAX_VALUE;
            return true;
        }

        // A view cut off at the bottom is not drawn. Its top becomes the candidate resume point.
        nextYOffset = rect.y;
        return false;
    }

    /**
     * @return NextYOffset : the y position of a view that was cut off by the clip, Integer.MAX_VALUE otherwise
     */
    public int getNextYOffset()
    {
        return nextYOffset;
    }

    /**
     * 
     * @return true if this view was painted
     */
    public boolean wasPainted()
    {
        return wasPaint;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A fresh instance is returned so clones do not inherit the painted state.
        return new RichHtmlViewPainter();
    }
}

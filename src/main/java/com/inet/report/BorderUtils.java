package com.inet.report;

/**
 * This class contains some utility methods to support the border concept.
 * 
 */
public class BorderUtils
{

    /**
     * Thickness of borders for drawing.
     */
    public static final int LINE_WIDTH = 20;

    /**
     * Returns the height of the bottom border for element heights/sizes.
     * 
     * @param borderStyles the border styles of this element
     * @param dropShadow whether a drop shadow has to be taken into account
     * @return Returns the height of the bottom border for element heights/sizes.
     */
    public static int getBottomBorderHeight( int borderStyles, boolean dropShadow )
    {
        // Totals the extra height below the element. Examples: double line with shadow is
        // 35+10+40+75 = 160; shadow only is 15+10+75 = 100; a single line alone is 35+10 = 45.
        int h = 0;
        if( borderStyles != BorderPropertiesConstants.NO_LINE )
        {
            h += 35; // possible single or double line
        }
        if( borderStyles == BorderPropertiesConstants.NO_LINE && dropShadow )
        {
            h += 15; // line missing, but shadow drawn anyway
        }
        if( h > 0 )
        {
            // The half line width is added once, and only when a line or shadow adds height at
            // all.
            h += LINE_WIDTH / 2; // line always drawn in middle of height
        }
        if( borderStyles == BorderPropertiesConstants.LINE_STYLE_DOUBLE )
        {
            h += 2 * LINE_WIDTH; // two lines with width
        }
        if( dropShadow )
        {
            h += 75;
        }
        return h;
    }
}

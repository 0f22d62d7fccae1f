/*
 * Holds eight integer layout and decoration values for a field: a style for each of the four
 * edges, a line width, an ellipse width and height, and a shadow value. The package-visible fields
 * are set one by one after the no-argument constructor, or all at once by the eight-argument one.
 */
package com.inet.viewer;

/**
 * Container class for the field layout and decoration values.
 * 
 */
class Adornment
{
    int leftStyle;

    int rightStyle;

    int topStyle;

    int bottomStyle;

    int lineWidth;

    int ellipseWidth;

    int ellipseHeight;

    int shadow;

    Adornment()
    {
    }

    Adornment( int leftStyle, int rightStyle, int topStyle, int bottomStyle, int lineWidth, int ellipseWidth, int ellipseHeight, int shadow )
    {
        this.leftStyle = leftStyle;
        this.rightStyle = rightStyle;
        this.topStyle = topStyle;
        this.bottomStyle = bottomStyle;
        this.lineWidth = lineWidth;
        this.ellipseWidth = ellipseWidth;
        this.ellipseHeight = ellipseHeight;
        this.shadow = shadow;
    }

    @Override
    public String toString()
    {
        // The text ends with a newline, so several adornments appended together print one per
        // line.
        return "Adornment [leftStyle=" + leftStyle + ", rightStyle=" + rightStyle + ", topStyle=" + topStyle + ", bottomStyle="
            + bottomStyle
            + ", lineWidth=" + lineWidth + ", ellipseWidth=" + ellipseWidth + ", ellipseHeight=" + ellipseHeight + ", shadow="
            + shadow + "]\n";
    }

}

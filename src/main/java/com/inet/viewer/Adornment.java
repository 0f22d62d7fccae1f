/*
 * Bundles eight int values used when drawing an element. The full constructor copies them
 * unchecked into package-visible fields, which other code may change afterwards.
 */
package com.inet.viewer;

/**
 * Holds the border styles, the line width, the ellipse size and the shadow of an element.
 */
class Adornment {
    int leftStyle;
    int rightStyle;
    int topStyle;
    int bottomStyle;
    int lineWidth;
    int ellipseWidth;
    int ellipseHeight;
    int shadow;

    Adornment(int leftStyle,
                     int rightStyle,
                     int topStyle,
                     int bottomStyle,
                     int lineWidth,
                     int ellipseWidth,
                     int ellipseHeight,
                     int shadow ) {
        super();
        this.leftStyle = leftStyle;
        this.rightStyle = rightStyle;
        this.topStyle = topStyle;
        this.bottomStyle = bottomStyle;
        this.lineWidth = lineWidth;
        this.ellipseWidth = ellipseWidth;
        this.ellipseHeight = ellipseHeight;
        this.shadow = shadow;
    }

    /**
     * Leaves all values at 0.
     */
    Adornment() {
        super();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints one line per adornment, with every field as name=value inside brackets and a
        // trailing newline.
        StringBuffer out = new StringBuffer();
        out.append( "Adornment [leftStyle=" ).append( leftStyle ).append( ", rightStyle=" ).append( rightStyle ).append( ", topStyle=" )
           .append( topStyle ).append( ", bottomStyle=" ).append( bottomStyle ).append( ", lineWidth=" ).append( lineWidth )
           .append( ", ellipseWidth=" ).append( ellipseWidth ).append( ", ellipseHeight=" ).append( ellipseHeight ).append( ", shadow=" )
           .append( shadow ).append( "]\n" );
        return out.toString();
    }
}

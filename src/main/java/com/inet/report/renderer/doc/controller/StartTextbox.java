/*
 * Records a text box start as an operation that can be replayed on a FixedLayout. The constructors
 * capture bounds, growth flag, adornment, rotation, glyph orientation, link, tool tip and a rich
 * HTML flag, and draw passes all of them to FixedLayout.startTextBox. Public setters keep x, y,
 * width and height mutable, so callers can move or resize the box before it is drawn. The
 * remaining values are fixed once constructed.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

public class StartTextbox extends FixedLayoutOperation {
    private int y;
    private final boolean canGrow;
    private final Adornment adornment;
    private int width;
    private int height;
    private final int rotation;
    private final int glyphOrientation;
    private int x;
    private String url;
    private String toolTip;
	private boolean isRichHtml;

    public StartTextbox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int rotation, int glyphOrientation, String url, String toolTip ) {
    	// Plain-text variant: it delegates with isRichHtml set to false.
    	this(x, y, width, height, canGrow, adornment, rotation, glyphOrientation, url, toolTip, false);
    }

    public StartTextbox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int rotation, int glyphOrientation, String url, String toolTip, boolean isRichHtml ) {
        super();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.canGrow = canGrow;
        this.adornment = adornment;
        this.rotation = rotation;
        this.glyphOrientation = glyphOrientation;
        this.url = url;
        this.toolTip = toolTip;
        this.isRichHtml = isRichHtml;
    }

    /**
     * @param textbox the text box to copy
     */
    public StartTextbox( StartTextbox textbox ) {
        // Copies every field, including isRichHtml. The adornment is assigned by reference, so
        // both boxes hold the same Adornment object.
        this( textbox.x, textbox.y, textbox.width, textbox.height, textbox.canGrow, textbox.adornment, textbox.rotation, textbox.glyphOrientation, textbox.url, textbox.toolTip, textbox.isRichHtml );

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.FixedLayoutOperation#draw(com.inet.report.renderer.doc.FixedLayout)
     */
    @Override
    void draw( FixedLayout fixedLayout ) throws ReportException {
        // Fields are read at draw time, so setter calls made before draw change the box that is
        // emitted.
        fixedLayout.startTextBox( this.x, this.y, this.width, this.height, this.canGrow, this.adornment, this.rotation, this.glyphOrientation, this.url, this.toolTip, this.isRichHtml);
    }

    /**
     * @return the y
     */
    public int getY() {
        return this.y;
    }

    /**
     * @param y the y to set
     */
    public void setY( int y ) {
        this.y = y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * @return the x
     */
    public int getX() {
        return this.x;
    }

    /**
     * @param x the x to set
     */
    public void setX( int x ) {
        this.x = x;
    }

    /**
     * @return the canGrow
     */
    boolean isCanGrow() {
        return this.canGrow;
    }

    /**
     * @return the adornment
     */
    Adornment getAdornment() {
        return this.adornment;
    }

    /**
     * @return the rotation
     */
    int getRotation() {
        return this.rotation;
    }

    /**
     * @return the url
     */
    String getUrl() {
        return this.url;
    }

    /**
     * @return the toolTip
     */
    String getToolTip() {
        return this.toolTip;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only the bounds are printed, for example StartTextbox[x:0|y:40|width:300|height:120];
        // the flags, rotation, link and tool tip are omitted.
        StringBuilder buf = new StringBuilder();
        buf.append( "StartTextbox" );
        buf.append( '[' );
        buf.append( "x:" );
        buf.append( this.x );
        buf.append( '|' );
        buf.append( "y:" );
        buf.append( this.y );
        buf.append( '|' );
        buf.append( "width:" );
        buf.append( this.width );
        buf.append( '|' );
        buf.append( "height:" );
        buf.append( this.height );
        buf.append( ']' );
        return buf.toString();
    }

}

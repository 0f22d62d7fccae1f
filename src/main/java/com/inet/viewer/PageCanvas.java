package com.inet.viewer;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Interface for a class that can draw the content of a page.
 * <p/>
 * A PageCanvas is supposed to have some internal state which is changed by any draw operation:
 * <p/>
 * <ul>
 * <li>a {@link Paint} which is used as foreground color for all draw and fill operations that have a color as
 * parameter</li>
 * <li>a {@link Paint} which is used as background color for all draw and fill operations (only for 2D-GDI
 * API)</li>
 * <li>a {@link Composite} that is used for the color compositing</li>
 * <li>a {@link Stroke} that is used for all draw operation</li>
 * <li>a clip area that filters any further draw or fill operation</li>
 * <li>a {@link AffineTransform} that is used to translate and scale the draw and fill operations</li>
 * </ul>
 */
interface PageCanvas
{

    /**
     * Define a rectangular clip area. This is used to filter any further operation to this rectangle.
     * 
     * @param x x position
     * @param y y position
     * @param w width
     * @param h height
     */
    public void setClip( int x, int y, int w, int h );

    /**
     * Define the font for all further text drawing.
     * 
     * @param font the font to use
     * @param x the x position
     * @param y the y position
     */
    public void drawWithFont( Font font, int x, int y );

    /**
     * Draw a line with some given internal parameter.
     * 
     * @param xFrom absolute x start point
     * @param yFrom absolute y start point
     * @param xTo absolute x endpoint
     * @param yTo absolute y endpoint
     * @see #setPaint(Paint)
     * @see #setBackground(Paint)
     */
    public void drawLine( int xFrom, int yFrom, int xTo, int yTo );

    /**
     * Add an overlay for the toolbar like expand/collapse button etc.
     * 
     * @param options the options
     */
    public void addOptions( PrintJobInfo options );

    /**
     * Setup the formats for extra boxes (i.e. borders).
     * 
     * @param format the format to use
     */
    public void addBoxFormat( PageInfo format );

    /**
     * Add an extra box.
     * 
     * @param box the box to add
     */
    public void addBox( Adornment box );

    /**
     * Renders a text into a bounding box.
     * 
     * @param text the text to render
     * @param x the x coordinate of the bounding box
     * @param y the y coordinate of the bounding box
     * @param xSpacing the spacing between the characters
     * @param flags the flags of the text
     * @param alignment the text alignment
     * @param width the with of the bounding box
     * @param height the height of the bounding box
     */
    public void drawText( String text, int x, int y, int xSpacing, int flags, int alignment, int width, int height );

    /**
     * Render a filled but not outlined rectangle
     * 
     * @param x the x coordinate
     * @param y the y coordinate
     * @param w the width of the rectangle in twip
     * @param h the height of the rectangle in twip
     * @see #fill
     */
    public void fillRect( int x, int y, int w, int h );

    /**
     * Add a clip with a tooltip.
     * 
     * @param clip the clip to add
     */
    public void addPageClip( Hotspot clip );

    /**
     * Add a subreport link.
     * 
     * @param subReport the subreport hotspot
     */
    public void addSubReport( Hotspot subReport );

    /**
     * Add an url link.
     * 
     * @param link the link hotspot
     */
    public void addLink( Hotspot link );

    /**
     * Render the part of an ellipse.
     * 
     * @param x The position of the bounding rectangle
     * @param y The position of the bounding rectangle
     * @param w The height of the bounding rectangle
     * @param h The width of the bounding rectangle
     * @param dStartAngle The start angle of the arc in degree
     * @param angle the width in degree
     */
    public void drawPie( int x, int y, int w, int h, int dStartAngle, int angle );

    /**
     * Render a rectangle
     * 
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width of the rectangle in twip
     * @param height the height of the rectangle in twip
     * @see #draw
     */
    public void drawRect( int x, int y, int width, int height );

    /**
     * Draws a rectangle with the linked values.
     * 
     * @param x the x coordinate
     * @param y the y coordinate
     * @param w the width of the rectangle in twip
     * @param h the height of the rectangle in twip
     * @param keepCorners true if the edges should be exactly the given border, false the edges should be swapped (-1)
     */
    public void drawRectBounded( int x, int y, int w, int h, boolean keepCorners );

    /**
     * Draw a frame around the given rectangle.
     * 
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width of the rectangle in twip
     * @param height the height of the rectangle in twip
     * @see #draw
     */
    public void drawFrame( int x, int y, int width, int height );

    /**
     * Render a rectangle with round corners
     * 
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width of the rectangle in twip
     * @param height the height of the rectangle in twip
     * @param arcWidth The horizontal diameter of the arc at the four corners
     * @param arcHeight The vertical diameter of the arc at the four corners
     * @see #draw
     */
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight );

    /**
     * Draw a filled but not outlined rounded rectangle
     * 
     * @param x the x coordinate
     * @param y the y coordinate
     * @param w the width of the rectangle in twip
     * @param h the height of the rectangle in twip
     * @param arcw The horizontal diameter of the arc at the four corners
     * @param arch The vertical diameter of the arc at the four corners
     * @see #fill
     */
    public void fillRoundRect( int x, int y, int w, int h, int arcw, int arch );

    /**
     * Draws an image at the given position.
     * 
     * @param image the image to draw. This is already a free formatted image i.e. png
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width of the rectangle in twip
     * @param height the height of the rectangle in twip
     * @param alignment the alignment of the image
     * @param quality the draw mode of this image
     */
    public void drawImage( byte[] image, int x, int y, int width, int height, int alignment, int quality );

    /**
     * Renders a polygon
     * 
     * @param polygon the polygon that should be rendered
     * @see #draw
     */
    public void drawPolygon( Polygon polygon );

    /**
     * Renders a filled polygon
     * 
     * @param polygon the polygon that should be filled and rendered
     * @see #fill
     */
    public void fillPolygon( Polygon polygon );

    /**
     * Draws the outline of an ellipse that is bounded by a rectangle with the given upper-left corner, width and height.
     * <p>
     * The ellipse covers an area that is width+1 pixels wide and height+1 pixels tall.
     * 
     * @param x The x coordinate of the upper-left corner of the bounding rectangle.
     * @param y The y coordinate of the upper-left corner of the bounding rectangle.
     * @param width The width of the bounding rectangle.
     * @param height The height of the bounding rectangle.
     */
    public void drawOval( int x, int y, int width, int height );

    /**
     * Fills an ellipse that is bounded by a rectangle with the given upper-left corner, width and height.
     * <p>
     * The ellipse covers an area that is width+1 pixels wide and height+1 pixels tall.
     * 
     * @param x The x coordinate of the upper-left corner of the bounding rectangle.
     * @param y The y coordinate of the upper-left corner of the bounding rectangle.
     * @param width The width of the bounding rectangle.
     * @param height The height of the bounding rectangle.
     */
    public void fillOval( int x, int y, int width, int height );

    /**
     * This method paints the identified arc with the specified angular extent using the current color and the current
     * transform. The arc spans width+1 horizontally and height+1 vertically pixels, and the circle from which this arc
     * is taken would be centered on the square bounded at the coordinates (x, y) and (x+width, y+height). The resulting
     * arc begins at startAngle and extends for arcAngle degrees, using the current color.
     * 
     * @param x the start x coordinate of the bounding rectangle
     * @param y the start y coordinate of the bounding rectangle
     * @param width the width of the bounding rectangle
     * @param height the height of the bounding rectangle
     * @param startAngle the starting angle of the arc, in degrees
     * @param arcAngle the angular extent of the arc, in degrees
     * @see #fillArc
     */
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle );

    /**
     * This method paints the identified arc with the specified angular extent using the current color and the current
     * transform. The arc spans width+1 horizontally and height+1 vertically pixels, and the circle from which this arc
     * is taken would be centered on the square bounded at the coordinates (x, y) and (x+width, y+height). The resulting
     * arc begins at startAngle and extends for arcAngle degrees, using the current color.
     * 
     * @param x the start x coordinate of the bounding rectangle
     * @param y the start y coordinate of the bounding rectangle
     * @param width the width of the bounding rectangle
     * @param height the height of the bounding rectangle
     * @param startAngle the starting angle of the arc, in degrees
     * @param arcAngle the angular extent of the arc, in degrees
     * @see #drawArc
     */
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle );

    /**
     * Called before the rendering of all elements.
     */
    public void beginRender();

    /**
     * Called after the rendering of all elements.
     */
    public void endRender();

    /**
     * Draw the given text. This is for the 2D-GDI API.
     * 
     * @param text the text to draw with the new font
     * @param x the x position where the text starts
     * @param y the y position where the text starts
     */
    public void drawString( String text, int x, int y );

    /**
     * Reset the canvas to default render state: no clip and no transformation
     */
    public void reset();

    /**
     * Set the {@link Paint} for all further draw and fill operations that have a color as parameter. This is for the 2D-GDI
     * API.
     * 
     * @param paint the paint to use
     */
    public void setPaint ( Paint paint );

    /**
     * Set the background {@link Paint} for all further draw and fill operations that have a color as parameter. This is for
     * the 2D-GDI API.
     * 
     * @param paint the paint to use
     */
    public void setBackground( Paint paint );

    /**
     * Layout the given text.
     * 
     * @param text the text to layout
     * @param x the x position where the text starts
     * @param y the y position where the text starts
     * @param xSpacing the spacing between the characters
     * @param alignment the text alignment
     * @return the text run of the layout
     */
    public TextRun layoutText( String text, float x, float y, int xSpacing, int alignment );

    /**
     * Draw the given text.
     * 
     * @param text the text to draw with the new font
     * @param x the x position where the text starts
     * @param y the y position where the text starts
     * @param angle the rotation angle around the anchor of the text
     */
    public void drawTextAt( String text, float x, float y, float angle );

    /**
     * @param strokeCap the stroke cap to use
     */
    public void setStrokeCap( int strokeCap );

    /**
     * Writes a RenderingHint which specifies the current mode for the antialiasing.
     * 
     * @param antialiasing The mode for the antialiasing.
     */
    public void setRenderHint( int antialiasing );

    /**
     * Writes a RenderingHint which specifies the rendering quality of the graphics.
     * 
     * @param renderQuality the rendering quality to use
     */
    public void setRenderQuality( int renderQuality );

    /**
     * Set the text anti-aliasing mode.
     * 
     * @param textMode the anti-aliasing mode to use
     */
    public void setTextMode( int textMode );

    /**
     * Set the {@link Shape} for a further clip processing. This is for the 2D-GDI API.
     * 
     * @param shape the clip shape
     */
    public void setClip( Shape shape );

    /**
     * Draw a {@link Shape} with the set paint and stroke. This is for the 2D-GDI API.
     * 
     * @param shape the clip shape
     */
    public void draw( Shape shape );

    /**
     * Render the given shape filled with the given paint and stroke. This is for the 2D-GDI API.
     * 
     * @param shape the clip shape
     */
    public void fill( Shape shape );

    /**
     * Transform the current internal {@link AffineTransform}
     * 
     * @param affineTransform the affineTransform to apply
     */
    public void transform( AffineTransform affineTransform );

    /**
     * Set the current internal {@link AffineTransform}
     * 
     * @param affineTransform the affineTransform to apply
     */
    public void setTransform( AffineTransform affineTransform );

    /**
     * Set the stroke for further stroke operations. This is for the 2D-GDI API.
     * 
     * @param stroke the stroke to set
     */
    public void setStroke( Stroke stroke );

    /**
     * Set the compositing for further color rendering. This is for the 2D-GDI API.
     * 
     * @param composite the composite to set
     */
    public void setComposite( Composite composite );

    /**
     * Clears all buffers and resources. This is for the 2D-GDI API.
     */
    public void dispose();

}

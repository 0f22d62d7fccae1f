package com.inet.viewer;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

interface ReportCanvas {
	/**
	 * Receives the raw int factor from token 19.
	 */
	public void setScale( int scale );

	/**
	 * Called before the page data is rendered
	 */
	public void beginRender();

	/**
	 * Called after the page data has been rendered
	 */
	public void endRender();

	/**
	 * Receives the raw int from token 16.
	 */
	public void setFillRule( int rule );

	/**
	 * Set the brush color
	 * 
	 * @param color the new color to set
	 */
	public void setPaint( Paint color );

	/**
	 * Set the background color
	 * 
	 * @param color the new color to set
	 */
	public void setBackgroundPaint( Paint color );

	/**
	 * Also called for named areas, which additionally produce a tooltip clip.
	 */
	public void setClip( int x, int y, int width, int height );

	/**
	 * Called for token 28, which carries no data.
	 */
	public void restoreState();

	/**
	 * Draw a styled text
	 * 
	 * @param text the text to show
	 * @param x the horizontal value in twip
	 * @param y the vertical value in twip
	 */
	public void drawStyledText( String text, int x, int y, int pitchAndFamilie, int height, int width, int color, int backgroundColor );

	/**
	 * Draw an image
	 * 
	 * @param image a byte array with the image data
	 * @param x the left position of the image in twip
	 * @param y the upper position of the image in twip
	 * @param width the width of the image in twip
	 * @param height the height of the image in twip
	 * @param imageType the type of the image
	 * @param displayType the way how to draw the image
	 */
	public void drawImage( byte[] image, int x, int y, int width, int height, int imageType, int displayType );
	
	/**
	 * Draw a Box
	 * 
	 * @param box the box to draw
	 */
	public void drawBox(Adornment box);

	/**
	 * Draw a line
	 * 
	 * @param fromX the horizontal start value in twip
	 * @param fromY the vertical start value in twip
	 * @param toX the horizontal end value in twip
	 * @param toY the vertical end value in twip
	 */
	public void drawLine( int fromX, int fromY, int toX, int toY );

	public void drawPie( int x, int y, int width, int height, int from, int to );

	/**
	 * Draw a rectangle
	 * 
	 * @param x the horizontal value in twip
	 * @param y the vertical value in twip
	 * @param width the rectangle's width in twip
	 * @param height the rectangle's height in twip
	 */
	public void drawRect( int x, int y, int width, int height );
	
	/**
	 * Draw a border rectangle
	 * 
	 * @param x the horizontal value in twip
	 * @param y the vertical value in twip
	 * @param width the rectangle's width in twip
	 * @param height the rectangle's height in twip
	 */
	public void drawBorderRect( int x, int y, int width, int height );

	/**
	 * Fill a rectangle
	 * 
	 * @param x the horizontal value in twip
	 * @param y the vertical value in twip
	 * @param width the rectangle's width in twip
	 * @param height the rectangle's height in twip
	 */
	public void fillRect( int x, int y, int width, int height );
	/**
	 * The only shown caller, token 48, always passes true.
	 */
	public void drawRectEx( int x, int y, int width, int height,boolean vertical );

	/**
	 * Draw a rounded rectangle
	 * 
	 * @param x the horizontal value in twip
	 * @param y the vertical value in twip
	 * @param width the rectangle's width in twip
	 * @param height the rectangle's height in twip
	 * @param arcWidth the arcs horizontal diameter in twip
	 * @param arcHeight the arcs vertical diameter in twip
	 */
	public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight );

	/**
	 * Fill a rounded rectangle
	 * 
	 * @param x the horizontal value in twip
	 * @param y the vertical value in twip
	 * @param width the rectangle's width in twip
	 * @param height the rectangle's height in twip
	 * @param arcWidth the arcs horizontal diameter in twip
	 * @param arcHeight the arcs vertical diameter in twip
	 */
	public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight );
	
	/**
	 * Draw the given Shape
	 * 
	 * @param shape - the shape
	 */
	public void draw( Shape shape );

	/**
	 * Fill the given Shape
	 * 
	 * @param shape - the shape
	 */
	public void fill( Shape shape );

	/**
	 * Draw the specified Polygon
	 * 
	 * @param polygon the shape
	 */
	public void drawPolygon( Polygon polygon );

	/**
	 * Fill the specified Polygon
	 * 
	 * @param polygon the shape
	 */
	public void fillPolygon( Polygon polygon );
	
	/**
	 * Draw an oval
	 * 
	 * @param x the horizontal value in twip
	 * @param y the vertical value in twip
	 * @param width the oval's width in twip
	 * @param height the oval's height in twip
	 */
	public void drawOval( int x, int y, int width, int height );

	/**
	 * Fill an oval
	 * 
	 * @param x the horizontal value in twip
	 * @param y the vertical value in twip
	 * @param width the oval's width in twip
	 * @param height the oval's height in twip
	 */
	public void fillOval( int x, int y, int width, int height );

	/**
	 * from and to are read as plain ints, not twips.
	 */
	public void drawArc( int x, int y, int width, int height, int from, int to );

	public void fillArc( int x, int y, int width, int height, int from, int to );

	/**
	 * Receives subreport links (link type 0) that carry the subreport id and alternative text.
	 */
	public void addTextLink( PageClip link );

	/**
	 * Receives web links (link type 1) with a parsed URL; the tooltip is its external form.
	 */
	public void addUrlLink( PageClip link );

	/**
	 * Called only after the host has accepted the info.
	 */
	public void setReportInfo( ReportProperties2 reportInfo );

	/**
	 * Called only after the host has accepted the metadata.
	 */
	public void setPageMetadata( PageMetadata pageMetadata );

	/**
	 * Receives tooltip-only clips that have no link target.
	 */
	public void addLink( PageClip pageClip );

	public void setLineCap( int lineCap );

	/**
	 * Token 104 uses setTransform, while token 103 passes its transform to transform.
	 */
	public void setTransform( AffineTransform affineTransform );

	public void transform( AffineTransform affineTransform );

	public void setStroke( Stroke stroke );

	public void setComposite( Composite composite );

	/**
	 * Triggered by token 101 in the middle of the stream.
	 */
	public void dispose();

	/**
	 * measure the text
	 * 
	 * @param text the text to measure
	 * @param horizontal the horizontal value in twip
	 * @param vertical the vertical value in twip
	 * @return TextRun
	 */
	public TextRun measureText( String text, int horizontal, int vertical, int pitchAndFamilie, int width );

	/**
	 * draw a text at the given position
	 * 
	 * @param text the text to draw
	 * @param horizontal the horizontal value
	 * @param vertical the vertical value
	 */
	public void drawString( String text, int horizontal, int vertical );

	/**
	 * set clipping path
	 * 
	 * @param shape clipping path
	 */
	void setClip( Shape shape );
	
	/**
	 * Set the smoothing mode
	 * 
	 * @param smoothingMode the smoothing mode
	 */
	void setSmoothing(int smoothingMode);
	
	/**
	 * Draw text with the given font at the given position
	 * @param font the font
	 * @param horizontal the horizontal value
	 * @param vertical the vertical value
	 */
	void drawFontText( Font font, int horizontal, int vertical );
}

/*
 * Drawing operations a renderer implements: current color and font, outlined and filled
 * rectangles, ovals, arcs and polygons, lines, text placed at a base point, images and release
 * through dispose. Polygons come either as x and y arrays with a point count or as Polygon
 * objects.
 */
package com.inet.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.ImageObserver;

public interface Canvas
{

    public Color getColor();

    public void setColor( Color color );

    public void setFont( Font font );

    public FontMetrics getFontMetrics();

    public void fillRect( int x, int y, int width, int height );

    public void drawRect( int x, int y, int width, int height );

    public void fillOval( int x, int y, int width, int height );

    public void drawOval( int x, int y, int width, int height );

    public void drawLine( int x1, int y1, int x2, int y2 );

    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle );

    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle );

    public void fillPolygonPoints( int xPoints[], int yPoints[], int nPoints );

    public void fillPolygon( Polygon poly );

    public void drawPolylinePoints( int xPoints[], int yPoints[], int nPoints );

    public void drawPolygon( Polygon poly );

    public void drawText( String text, int baseX, int baseY );

    public void drawAlignedText( int alignment, String text, int baseX, int baseY );

    /**
     * Only this image call takes an ImageObserver; drawScaledImage adds a target width and height
     * instead.
     */
    public boolean drawImage( Image img, int x, int y, ImageObserver observer );

    public boolean drawScaledImage( Image img, int x, int y, int width, int height );

    public void dispose();
}

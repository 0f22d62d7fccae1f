/*
 * Declares a drawing surface whose methods mirror java.awt.Graphics: color and font setters,
 * outline and filled shapes, polylines, polygons, text, images and a flush step. Code that draws
 * through this interface depends only on these signatures, so any implementing class can supply
 * the output.
 */
package com.inet.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.ImageObserver;

/**
 * Basic 2D drawing canvas interface with methods analogous to java.awt.Graphics.
 */
public interface Canvas2
{
    // --- Color and font ---

    Color getColor();

    void setColor( Color c );

    void setFont( Font font );

    FontMetrics getFontMetrics();

    // --- Lines and shapes ---

    void drawLine( int x1, int y1, int x2, int y2 );

    void drawRect( int x, int y, int width, int height );

    void fillRect( int x, int y, int width, int height );

    void drawOval( int x, int y, int width, int height );

    void fillOval( int x, int y, int width, int height );

    void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle );

    void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle );

    // --- Polygons ---

    void drawPolyline( int[] xPoints, int[] yPoints, int nPoints );

    void drawPolygon( Polygon p );

    /**
     * Point-array counterpart of fillPolygon(Polygon), declared under its own name rather than as
     * an overload.
     */
    void fillPolygonPoints( int[] xPoints, int[] yPoints, int nPoints );

    void fillPolygon( Polygon p );

    // --- Text ---

    void drawString( String text, int x, int y );

    void drawTextAt( int x, String text, int y, int anchor );

    // --- Images ---

    boolean drawImage( Image img, int x, int y, ImageObserver observer );

    /**
     * Unlike drawImage, this takes a target width and height but no ImageObserver.
     */
    boolean drawImageScaled( Image img, int x, int y, int width, int height );

    // --- Lifecycle ---

    void flush();
}

package com.inet.report.renderer.doc;

import com.inet.report.layout.LayoutChunk;

import java.awt.Graphics2D;
import java.awt.Image;

/**
 * Erweiterung des Grafiktarget auf Seitenebene um Zellen, Sektionen und Seiten-Layouts zu zeichnen
 */
public interface GraphicsTarget extends RenderElement {

    /**
     *
     * @param startx int
     * @param starty int
     * @param width int
     * @param height int
     * @param backColor int
     */
    void fillArea( int startx, int starty, int width, int height, int backColor );

    /**
     * Anfang einer Sektion
     */
    void beginSection();

    /**
     * Section rahmen einzeichnen
     *
     * @param startx int Anfang Rand in x-Richtung
     * @param starty int Anfang Rand in y-Richtung
     * @param endx int Ende Rand in x-Richtung
     * @param endy int Ende Rand in y-Richtung
     * @param borderFormat BorderFormat
     */
    void drawBorder( int startx, int starty, int endx, int endy, BorderFormat borderFormat );

    /**
     * Ende einer Sektion
     */
    void endSection();

    /**
     * Schattierte Matrix einer Zelle einzeichnen
     *
     * @param startx int
     * @param starty int
     * @param width int
     * @param height int
     * @param shadeUp boolean
     * @param borderFormat BorderFormat
     * @param light
     */
    void drawShadowBorder( int startx, int starty, int width, int height, boolean shadeUp, BorderFormat borderFormat,
            int light );

    /**
     * Zeichnet das Layout-Objekt an der gewünschten Position Muss von der Anwendung debuffert werden
     *
     * @param obj LayoutChunk
     * @param startX int die Startposition in x-Richtung bezogen auf den Anfang des nutzbaren Bereichs einer Seite
     * @param startY int die Startposition in y-Richtung bezogen auf den Anfang des nutzbaren Bereichs einer Seite
     * @param rightDescent int
     */
    void drawLayoutElement( LayoutChunk obj, int startX, int startY, int rightDescent );

    /**
     * Gibt an, dass in einem Debuffering-Clients alle Daten, die mit drawLayout angefordert wurden übergeben werden
     * sollen.
     */
    void flush();

    /**
     * Hintergrundfarbe, BGImage, HorizontalAlignment und Colorformat auf den Seitenhintergrund setzen um bei der Sektion
     * ein NOAlpha zeichnen zu können
     *
     * @param x0 int
     * @param y0 int
     * @param x1 int
     * @param y1 int
     * @param format BorderFormat
     */
    void fillBackground( int x0, int y0, int x1, int y1, BorderFormat format );

    /**
     * This method renders an image with a link and transparency support.
     *
     * @param image
     * @param x
     * @param y
     * @param width
     * @param height
     * @param format
     * @param linkTarget
     */
    void drawImageWithLink( Image image, int x,int y, int width, int height, BorderFormat format, String linkTarget );

    /**
     * Muss vor der Ausgabe eines Bildes mit drawImage abgefragt werden, welches die passenden Werte enthält, die das
     * Bild benötigt, um ein AlphaSupport zu bekommen.
     *
     * @param x0 int
     * @param y0 int
     * @param x1 int
     * @param y1 int
     * @param format BorderFormat
     * @return Graphics2D
     */
    Graphics2D createGraphics( int x0, int y0, int x1, int y1, BorderFormat format );

}

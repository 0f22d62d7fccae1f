package com.inet.viewer;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Drawing target for PageRenderer. beginPage starts a page, and endPage follows only when page
 * data exists. Most shapes take the l, t, r, b values as read from the stream.
 */
interface ReportCanvas {

    void beginPage();
    
    void endPage();

    /**
     * Set the line style for the stroke of drawing operations.
     * @param flags the line style.
     */
    void setLineStyle(int flags);

    void setPaint(Paint paint);
    
    void setFillStyle(int flags);
    
    void setBackground(Paint p);
    
    void resetState();
    
    void addPageClip(PageClip clip);
    
    void addUrlLink(PageClip clip);
    
    void addSubReportLink(PageClip clip);
    
    /**
     * Called only after RenderCallback.acceptSection returns true.
     */
    void drawSection(SearchOptions options);
    
    /**
     * Called only after RenderCallback.acceptStyle returns true.
     */
    void applyElementStyle(ElementStyle style);
    
    void setClip(int l, int t, int r, int b);
    
    void drawString(String text, int x, int y);
    
    /**
     * Draw a text and return its {@link GlyphRun}.
     * @param text the text to render.
     * @param x the x of the text.
     * @param y the y of the text.
     * @param length the max length of the text.
     * @param maxWidth the max width value sent with the text.
     * @return the {@link GlyphRun} for further operations.
     * 
     */
    GlyphRun drawTextWithPrompt(String text, float x, float y, int length, int maxWidth);
    
    /**
     * The renderer passes coord as h and whip as v from block 31.
     */
    void drawTextBlock(String text, int x, int y, int length, int h, int v, int rotation, int bookmark);

    void drawLine(int l, int t, int r, int b);

    void drawImage(int l, int t, int r, int b, int src, int rotation);
    
    void drawRect(int l, int t, int r, int b);

    void drawDashedRect(int l, int t, int r, int b);
    
    void fillRect(int l, int t, int r, int b);
    
    void drawRectWithBorder(int l, int t, int r, int b, boolean fill);

    void drawRoundRect(int x, int y, int r, int b, int arcW, int arcH);
    
    void fillRoundRect(int x, int y, int r, int b, int arcW, int arcH);
    
    /**
     * The renderer always passes 0 for flags.
     */
    void drawImageData(byte[] data, int l, int t, int r, int b, int flags, int rotation);
    
    void drawPolygon(Polygon poly);

    void fillPolygon(Polygon poly);
    
    void drawOval(int l, int t, int r, int b);
    
    void fillOval(int l, int t, int r, int b);
    
    void drawArc(int l, int t, int r, int b, int start, int extent);
    
    void fillArc(int l, int t, int r, int b, int start, int extent);

    void drawBox(Box box);
    
    /* ------ Java 2D API -------- */
    
    void setRenderingQuality(int quality);

    void dispose();

    void setInterpolation(int hint);

    void setClip(Shape s);
    
    void draw(Shape s);
    
    void fill(Shape s);
    
    void transform(AffineTransform transform);
    
    void setTransform(AffineTransform transform);
    
    void setStroke(Stroke s);

    /**
     * Draw Text starting with a Font.
     * @param font the font of the text.
     * @param l the left side (x).
     * @param t the top position (y)
     */
    void drawFontText(Font font, int l, int t);
    
    void setComposite(Composite composite);

    void drawTextAt(String text, float x, float y, float angle);

}

package com.inet.report.layout;

import com.inet.report.Element;

import java.awt.Graphics2D;

/**
 * This interface creates a graphics object for layout calculations. This graphics is independent from the
 * destination.
 */
public interface GraphicsProvider {

    /**
     * Gets a Graphics2D for a element.
     *
     * @param elem The element.
     * @param fontHandling {@link LayoutDevice#FH_ITALIC_ROTATED_CHARS} etc.
     * @return Graphics2D
     */
    Graphics2D getGraphics2D(Element elem, int fontHandling);

    /**
     * Defines the current hyperlink clip area. Exporters should use this information to create links.
     * @param x absolute x coordinate of upper left corner in twip
     * @param y absolute y coordinate of upper left corner in twip
     * @param width width of the clip in twip
     * @param height height of the clip in twip
     * @param link the link url
     * @param target the link target
     */
    void setHyperlinkClip(int x, int y, int width, int height, String link, String target);
}

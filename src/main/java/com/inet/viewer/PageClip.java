/*
 * A rectangle on the page that carries a URL link, a subreport link or a plain tooltip, depending
 * on the constructor used. contains tests a point against it, and scale resizes it in place.
 */
package com.inet.viewer;

import java.net.URL;
import java.net.URLDecoder;

class PageClip {
    private int x;

    private int y;

    private int width;

    private int height;

    URL url;

    int linkType;

    String toolTip;

    String subReport;

    String tabName;

    PageClip(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The tooltip is the URL decoded as UTF-8, falling back to the raw external form when decoding
     * throws, e.g. on a malformed percent escape.
     */
    PageClip(int x, int y, int width, int height, int linkType, URL url) {
        this(x, y, width, height);

        this.linkType = linkType;
        this.url = url;

        try {
            toolTip = URLDecoder.decode(url.toExternalForm(), "UTF-8");
        } catch (Exception e) {
            toolTip = url.toExternalForm();
        }
    }

    PageClip(int x, int y, int width, int height, int linkType, String subReport, String toolTip, String tabName) {
        this(x, y, width, height);

        this.linkType = linkType;
        this.subReport = subReport;
        this.toolTip = toolTip;
        this.tabName = tabName;
    }

    PageClip(int x, int y, int width, int height, String toolTip) {
        this(x, y, width, height);
        this.toolTip = toolTip;
    }

    /**
     * Determine whether this clip contains the given coordinate.
     *
     * @param x x-pos
     * @param y y-pos
     * @return true if this clip contains the pos
     */
    boolean contains(int x, int y) {
        // Half-open on both axes; e.g. x 10 with width 5 contains 10 to 14 but not 15.
        return x >= this.x && x - this.x < width && y >= this.y && y - this.y < height;
    }

    @Override
    public String toString() {
        return "com.inet.viewer.PageClip [x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", url="
                + url + ", linkType=" + linkType + ", toolTip=" + toolTip + ", subReport=" + subReport + "]";
    }

    /**
     * Changes this clip and returns it, truncating each value toward zero; e.g. width 15 scaled by
     * 0.5 becomes 7.
     */
    public PageClip scale(float scaleFactor) {
        x = (int) (x * scaleFactor);
        y = (int) (y * scaleFactor);
        width = (int) (width * scaleFactor);
        height = (int) (height * scaleFactor);
        return this;
    }
}

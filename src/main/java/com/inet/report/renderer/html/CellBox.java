/*
 * A value object that describes a table cell by its width and height in twips and its packed
 * background color, where -1 means no color. Equal boxes can share one style, and the tag, such as
 * a CSS class name, is attached later without affecting equality or hashing.
 */
package com.inet.report.renderer.html;

public class CellBox {

    private int width;
    private int height;
    private int backColor;
    private int hash;
    private String tag;

    public CellBox(int width, int height, int backColor) {
        this.width = width;
        this.height = height;
        this.backColor = backColor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CellBox)) {
            return false;
        } else {
            CellBox box = (CellBox) obj;
            // Equality ignores the tag, so two boxes with different tags but the same size and
            // color count as equal and collapse to a single map entry.
            return this.width == box.width && this.height == box.height && this.backColor == box.backColor;
        }
    }

    @Override
    public int hashCode() {
        // The hash is computed on first use and cached. If the computed value happens to be 0, it
        // is recomputed on every call.
        if (this.hash == 0) {
            this.hash = width;
            this.hash = 31 * this.hash + height;
            // A color of -1 is left out of the hash; equal boxes still hash alike, because
            // equality requires the same color.
            if (backColor != -1) {
                this.hash = 31 * this.hash + backColor;
            }
        }
        return this.hash;
    }

    String getTag() {
        return this.tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getBackColor() {
        return backColor;
    }

}

/*
 * A mutable holder for one element's position, size, stroke thickness, pattern, flags, alpha and a
 * long timestamp. PageRenderer fills it from a style block and hands it to the canvas only after
 * the callback accepts it.
 */
package com.inet.viewer;

/**
 * Fields stay zero until set and have no range checks, so they hold exactly the values read from
 * the page bytes.
 */
class ElementStyle {
    
    private int x;
    private int y;
    private int width;
    private int height;
    private int pattern;
    private int thickness;
    private int flags;
    private int alpha;
    /**
     * The only 64-bit field; it is read with readLong.
     */
    private long timestamp;
    
    void setX(int x) {
        this.x = x;
    }
    
    int getX() {
        return x;
    }
    
    void setY(int y) {
        this.y = y;
    }
    
    int getY() {
        return y;
    }
    
    void setWidth(int width) {
        this.width = width;
    }
    
    int getWidth() {
        return width;
    }
    
    void setHeight(int height) {
        this.height = height;
    }
    
    int getHeight() {
        return height;
    }
    
    void setPattern(int pattern) {
        this.pattern = pattern;
    }
    
    int getPattern() {
        return pattern;
    }
    
    void setThickness(int thickness) {
        this.thickness = thickness;
    }
    
    int getThickness() {
        return thickness;
    }
    
    void setFlags(int flags) {
        this.flags = flags;
    }
    
    int getFlags() {
        return flags;
    }
    
    void setAlpha(int alpha) {
        this.alpha = alpha;
    }
    
    int getAlpha() {
        return alpha;
    }
    
    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    long getTimestamp() {
        return timestamp;
    }


}

/*
 * Holds the width, height and visible/enabled flags shared by layout chunks. Subclasses must
 * supply toString, and height has no setter here, so it is left protected for subclasses to
 * assign.
 */
package com.inet.report.layout;

public abstract class Chunk {

    int width;

    protected int height;

    // flags
    private boolean visible = false;

    /**
     * Both flags start false, so a new chunk is hidden and disabled until a setter is called.
     */
    private boolean enabled = false;

    final public void setVisible(boolean b) {
        visible = b;
    }

    final public boolean isVisible() {
        return visible;
    }

    final public void setEnabled(boolean b) {
        enabled = b;
    }

    final public boolean isEnabled() {
        return enabled;
    }

    final public void setWidth(int width) {
        this.width = width;
    }

    final public int getWidth() {
        return this.width;
    }

    final public int getHeight() {
        return this.height;
    }

    public abstract String toString();
}

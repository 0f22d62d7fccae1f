package com.inet.report.layout;

/**
 * One unit of a laid-out line; the constants tell apart the chunk kinds.
 */
public abstract class LayoutChunk {

    /**
     * Package access lets the layouter set the width directly; setWidth and getWidth are final so
     * that subclasses cannot alter it.
     */
    int width;

    protected int baseWidth;

    public static final int TEXT_CHUNK = 1;

    public static final int LINEBREAK_CHUNK = 2;

    public static final int BULLET_CHUNK = 3;

    public static final int LIST_CHUNK = 4;

    public static final int INDENT_CHUNK = 5;

    public static final int IMAGE_CHUNK = 6;

    /**
     * The first and visible flags are both false until they are set.
     */
    private boolean first = false;

    /**
     * @param first <code>true</code> if this is the first chunk
     */
    public void setFirst( boolean first ) {
        this.first = first;
    }

    /**
     * @return <code>true</code> if this is the first chunk
     */
    public boolean isFirst() {
        return first;
    }

    private boolean visible = false;

    /**
     * @param visible <code>true</code> if visible
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    /**
     * @return <code>true</code> if chunk is visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param width
     */
    public final void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return the width
     */
    public final int getWidth() {
        return this.width;
    }

    /**
     * @return the base width
     */
    public final int getBaseWidth() {
        return baseWidth;
    }

    @Override
    public abstract String toString();
}

package com.inet.report.renderer.doc.layout;

/**
 * A LayouterShape with its own bounds and no report element behind it, for example a column line
 * of a crosstab or a row line of a table. Its edges can be moved if it was created resizable.
 */
public class DefaultShape extends LayouterShape {

    private int x1;

    private int y1;

    private int x2;

    private int y2;

    /**
     * @param parent the parent shape
     * @param x1 the left position, relative to the parent
     * @param y1 the top position, relative to the parent
     * @param x2 the right position, relative to the parent
     * @param y2 the bottom position, relative to the parent
     * @param resizable true if the layouter may move the edges
     * @param mustBeAlone true if no other shape may share the position of this shape
     */
    public DefaultShape( LayouterShape parent, int x1, int y1, int x2, int y2, boolean resizable, boolean mustBeAlone ) {
        super( parent, resizable, mustBeAlone );
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public int getX1() {
        return x1;
    }

    @Override
    public void setX1( int x1 ) {
        this.x1 = x1;
    }

    @Override
    public int getY1() {
        return y1;
    }

    @Override
    public void setY1( int y1 ) {
        this.y1 = y1;
    }

    @Override
    public int getX2() {
        return x2;
    }

    @Override
    public void setX2( int x2 ) {
        this.x2 = x2;
    }

    @Override
    public int getY2() {
        return y2;
    }

    @Override
    public void setY2( int y2 ) {
        this.y2 = y2;
    }
}

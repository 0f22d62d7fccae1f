package com.inet.report.layout;

/**
 * Holds a box together with its position and index.
 */
public class PositionedItem {

    private BulletLayout box;

    private int x;

    private int y;

    private int index;

    /**
     * <code>PositionedItem</code> constructor.
     */
    public PositionedItem( BulletLayout box, int x, int y, int index ) {
        this.box = box;
        this.x = x;
        this.y = y;
        this.index = index;
    }

    /**
     * @return box
     */
    public BulletLayout getBox() {
        return box;
    }

    /**
     * @return index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return x
     */
    public int getX() {
        return x;
    }

    /**
     * @return y
     */
    public int getY() {
        return y;
    }
}

package com.inet.report.layout;

/**
 * represents a bullet at a given position
 */
public class PositionedBullet {

    private BulletChunk bullet;
    private int x;
    private int y;

    /**
     * The level is passed separately from the bullet's own level, so the two values can differ.
     */
    public PositionedBullet(BulletChunk b, int _x, int _y, int _level) {
        bullet = b;
        x = _x;
        y = _y;
        level = _level;
    }

    /**
     * gets the bullet element associated with this position
     * @return the bullet
     */
    public BulletChunk getBullet() {
        return bullet;
    }

    /**
     * the indent level for nested elements (e.g. 0 is first level, 1 is
     * second-level nest)
     */
    private int level;

    public int getLevel() {
        return level;
    }
    /**
     * gets the left x coordinate of the element
     * @return the x coordinate
     */
    public int getX() {
        return x;
    }
    /**
     * gets the top y coordinate of the element
     * @return the y coordinate
     */
    public int getY() {
        return y;
    }
}

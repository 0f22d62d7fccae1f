package com.inet.report.layout;

/**
 * The absolute position of a bullet
 *
 */
public class BulletPosition
{
    // the referenced chunk
    private BulletChunk bullet;

    // the absolute x position of the bullet
    private int x;

    // the absolute y position of the bullet
    private int y;

    // the advance to the left text border
    private int advance;

    /**
     * Construct a position.
     * @param bullet the bullet metrics
     * @param x the absolute x position
     * @param y the absolute y position
     * @param advance the advance to the left text border
     */
    public BulletPosition( BulletChunk bullet, int x, int y, int advance )
    {
        // The bullet is kept by reference, so changes to it show through this position.
        this.bullet = bullet;
        this.x = x;
        this.y = y;
        // The advance is the distance to the left text border and is stored as given, separate
        // from x.
        this.advance = advance;
    }

    /**
     * get the bullet
     *
     * @return the metrics of the bullet
     */
    public BulletChunk getBullet()
    {
        return bullet;
    }

    /**
     * get the advance of the bullet
     *
     * @return the advance
     */
    public int getAdvance()
    {
        return advance;
    }

    /**
     * get the x location of the bullet
     *
     * @return the x location
     */
    public int getX()
    {
        return x;
    }

    /**
     * get the y location of the bullet
     *
     * @return the y location
     */
    public int getY()
    {
        return y;
    }
}

/*
 * Holds a bullet chunk together with the x and y position and the level at which it was placed;
 * every value is fixed at construction.
 */
package com.inet.report.layout;

public class BulletPosition {

    private BulletChunk bullet;
    private int x;
    private int y;
    private int level;
    
    public BulletPosition( BulletChunk bullet, int x, int y, int level ) {
        this.bullet = bullet;
        this.x = x;
        this.y = y;
        this.level = level;
    }

    public BulletChunk getBullet() {
        return bullet;
    }

    public int getLevel() {
        return level;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

}

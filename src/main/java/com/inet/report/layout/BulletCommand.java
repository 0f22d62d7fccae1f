/*
 * Records one bullet to draw: the BulletChunk, its x and y position and a draw type, all set only
 * by the constructor and then read back through getters.
 */
package com.inet.report.layout;

public class BulletCommand {

    private BulletChunk bullet;

    private int x;

    private int y;

    private int drawType;

    public BulletCommand(BulletChunk bullet, int x, int y, int drawType) {
        this.bullet = bullet;
        this.x = x;
        this.y = y;
        this.drawType = drawType;
    }

    public BulletChunk getBullet() {
        return bullet;
    }

    public int getDrawType() {
        return drawType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}

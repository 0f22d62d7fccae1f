package com.inet.report.layout;

/**
 * Platzierung des Bullets
 * 
 * 
 */
public class BulletPlacement
{
	
	private BulletChunk bullet;
	private int x;
	private int y;
	private int lineOffset;

    /**
     * Platzierungsobjekt erzeugen
     * @param a_bullet  anzuzeigendes bullet
     * @param a_x x-Koord 
     * @param a_y y-Koord
     * @param a_lineOffset Y-Position von diesem Bullet
     */
	public BulletPlacement(BulletChunk a_bullet, int a_x, int a_y, int a_lineOffset)
	{
		// All four values are fixed here; the class has no setters.
		bullet = a_bullet;
		x = a_x;
		y = a_y;
		lineOffset = a_lineOffset;
	}

	public BulletChunk getBullet() { return bullet; }
	public int getLineOffset() { return lineOffset; }
	public int getX() { return x; }
	public int getY() { return y; }
	
}

package com.inet.report.layout;

/**
 * Liste von Elementen wird separiert durch BulletChunks
 * 
 * 
 */
public class BulletChunk extends LayoutChunk
{

	private int value;
	private int defaultWidth = 360;
	private int bulletHeight;
	private TextAttributes font;
	private int level;
	
	public int getValue() { return value; }
	public TextAttributes getFont() { return font; }
	public int getBulletHeight() { return bulletHeight; }
	public int getLevel() { return level; }
	public int getDefaultWidth() { return defaultWidth; }

	/**
     * Erzeugt einen BulletChunk
     * @param a_value Wert der ins Bullet geschrieben werden soll
     * @param a_level Anzeigelevel
     * @param textWidth Breite des zu anzeigenden Textes
     * @param defaultFont Standard-Schriftart
     */
	public BulletChunk(int a_value, int a_level, int textWidth, TextAttributes defaultFont)
	{
		// Type 3 marks a bullet chunk.
		chunkType = 3;
		value = a_value;
		// The width starts at the fixed default of 360 twips.
		setWidth(defaultWidth);
		level = a_level;
		font = defaultFont;
		if (defaultFont != null)
		{
			// The height is 5/9 of the font ascent, truncated, so an ascent of 210 gives 116.
			// Without a font the height is 75 and getFont returns null.
			bulletHeight = (int)(defaultFont.getFont().getAscent() * 5f / 9f);
		}
		else
		{
			bulletHeight = 75;
		}
	}
	
	@Override
	public String toString()
	{
		return "BulletChunk, #" + value;
	}
}

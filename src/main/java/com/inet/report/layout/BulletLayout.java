package com.inet.report.layout;

/**
 * Repraesentiert das Layout eines Aufzaehlungszeichen bzw. einer Ziffer bei nummerierten Listen
 *
 */
public class BulletLayout extends LayoutChunk {

	/**
	 * Die Standard-Laenge des Bullet-Symbols
	 */
	public static final int DEFAULT_SYMBOL_WIDTH= 360;

	/**
	 * Die Laenge des Bullet-Symbols
	 */
	private int symbolWidth= DEFAULT_SYMBOL_WIDTH;

	/**
	 * Die Breite des Aufzaehlungszeichens, aus dem Ascent der Schrift berechnet.
	 */
	private int bulletWidth;

	/**
	 * Die Schrift des Aufzaehlungszeichens
	 */
	private FontStyleKey bulletFont;
	
	/**
	 * Die Einrueckung
	 */
	private int indent;
	
	/**
	 * Der ganzzahlige Wert des Zeichens
	 */
	private int value;

	public int getValue() {
		return value;
	}
	
	public FontStyleKey getBulletFont() {
		return bulletFont;
	}

	public int getBulletWidth() {
	    return bulletWidth; 
	}

	public int getIndent() {
		return indent;
	}

	public int getSymbolWidth() {
		return symbolWidth;
	}

	/**
	 * Erzeugt ein Layout-Chunk fuer ein "bullet list item"
	 * @param value
	 * @param indent Einrueckung
	 * @param symbolWidth Laenge des Symbols (wird nicht verwendet)
	 */
	public BulletLayout(int value, int indent, int symbolWidth, FontStyleKey font) {
		super();
		this.baseWidth = 3;
		
		this.value= value;
	    // The width uses the field symbolWidth, which is always DEFAULT_SYMBOL_WIDTH at this
	    // point, not the parameter.
	    this.setWidth(this.symbolWidth);
		this.indent= indent;
		this.bulletFont= font; // inc. size
		if( bulletFont != null) {
			// Five ninths of the ascent: an ascent of 270 gives 150.
			bulletWidth= (int)(bulletFont.getFont().getAscent() * 5.f/9.f);
		} else {
			// Without a font, the width is 60 * 15 * 5 / 60 = 75.
			bulletWidth= 60*15*5 / 60;
		}
	}

	/**
	 * @return String-Stellvertreter fuer den Chunk
	 */
	@Override
	public String toString() {
		return "BulletChunk, #" + value;
	}

}

package com.inet.report.layout;

/**
 * interner Layout-Chunk
 * 
 * 
 */
public abstract class LayoutChunk
{
	/** 
	 * Ist dies das erste Element? 
	 * @param a_first true/false
	 */
	public void setFirst( boolean a_first ) { first = a_first;}
	public boolean isFirst() { return first; }
	/**
	 * first and continued both start as false and change only through their setters.
	 */
	private boolean first = false;

	/** 
	 * @param a_continued true/false 
	 */
	public void setContinued(boolean a_continued) { continued = a_continued; }
	public boolean isContinued() { return continued; }
	private boolean continued = false;

	/** Breite des Chunks (ausgefuellt beim Layouten */
	int width;

	/** Typ des aktuellen Elementes */
	protected int chunkType;

	/**
	 * setzt die Breite des Chunks
	 * 
	 * @param a_width die neue breite in TWIPS
	 */
	public void setWidth( int a_width)
	{
		// There is no range check here; BulletChunk sets 360 at construction.
		this.width = a_width;
	}

	/**
	 * liefert die Breite des Chunks
	 * 
	 * @return die breite des Chunks
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * The value stays 0 unless a subclass assigns it; BulletChunk uses 3.
	 */
	public int getChunkType() {
		return chunkType;
	}
	
    /**
     * Liefere Unique ID als String
     * @return Unique ID als String
     */
	abstract public String toString();
}

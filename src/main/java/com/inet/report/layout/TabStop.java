/*
 * A line chunk of type 5 standing for a tab of a given width; toString gives a tab character.
 */
package com.inet.report.layout;

/**
 * Chunk implementation representing a tabulator
 * 
 */
public final class TabStop extends Chunk {

	/**
	 * Shared default tab with width 300.
	 */
	public static final Chunk TAB = new TabStop(300);

	public TabStop(int width) {
		setWidth(width);
		chunkType = 5;
	}

	public TabStop(int width, boolean rtl) {
		setWidth(width);
		chunkType = 5;
	}

	public String toString() {
		return "\t";
	}
}

package com.inet.report.renderer.rtf;

/**
 * A range of UTF16 characters with the table of the characters they map to.
 */
public abstract class CharRange {
	
	private int rangeStart;
	private int rangeEnd;
	private char[] table;

	public CharRange(int rangeStart, int rangeEnd, char[] table) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.table = table;
	}
	
	boolean contains(char c) {
		if(c < rangeEnd) 
			return true;
		return false;		
	}
	
	char map(char c) {
		if (c < rangeStart) {
			return '\uffff';
		} else {
			return table[c - rangeStart];
		}
	}

}

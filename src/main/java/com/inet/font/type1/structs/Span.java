/*
 * Holds a start and a length; getEnd returns their sum, so start 10 with length 4 gives 14.
 */
package com.inet.font.type1.structs;

/**
 * Small helper class
 */
class Span {

	private int start;

	private int length;

	public Span( int i, int j ) {
		start = i;
		length = j;
	}

	public final int getStart() {
		return start;
	}

	public final int getLength() {
		return length;
	}

	public final int getEnd() {
		return start + length;
	}

}

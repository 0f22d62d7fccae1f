package com.inet.report.formula;

import java.io.Serializable;

/**
 * An object of this class can be linked to an expression as options, e.g. the position of the expression given by the parser.
 */
final class ExpressionOptions implements Serializable {

	/**
	 * First coordinate of the position of the expression in the formula text.
	 */
	private int major = 0;

	/**
	 * Second coordinate of the position of the expression in the formula text.
	 */
	private int minor = 0;

	/**
	 * Creates an option object with the given position values
	 * 
	 * @param x the first coordinate of the position within the formula
	 * @param y the second coordinate of the position within the formula
	 */
	ExpressionOptions( int x, int y ) {
		// Both coordinates are stored as given, without a range check.
		this.major = x;
		this.minor = y;
	}

	/**
	 * Returns a user-readable form of this expression
	 * 
	 * @return the expression in readable form.
	 */
	public String toString() {
		// For example, the coordinates 3 and 7 give "(@3,7)".
		return "(@" + major + "," + minor + ")";
	}

	/**
	 * Creates another expression option with the same parameters
	 * 
	 * @return Clone this expression
	 */
	public Object clone() {
		// The class does not implement Cloneable, so Object.clone would throw
		// CloneNotSupportedException; a new instance is built instead.
		return new ExpressionOptions( major, minor );
	}

	/**
	 * Sets the value of major
	 * 
	 * @param major The value of major
	 */
	final void setMajor( int major ) {
		this.major = major;
	}

	/**
	 * Returns the value of major
	 * 
	 * @return int value of major
	 */
	final int getMajor() {
		return major;
	}

}

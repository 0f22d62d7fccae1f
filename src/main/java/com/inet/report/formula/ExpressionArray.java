package com.inet.report.formula;

/**
 * A value type made of several item types.
 */
public final class ExpressionArray extends ValueType {
	/**
	 * Holds one entry per dimension, in order; toString joins them with " x ", e.g. "(a x b)".
	 */
	final ValueType[] items;

	/**
	 * Constructor
	 * 
	 * @param item1 the items that are in the range
	 */
	public ExpressionArray( ValueType item1 ) {
		this( new ValueType[1] );
		items[0] = item1;
	}

	/**
	 * Constructor to define a range with two entries
	 * 
	 * @param item1 the items that are in the range
	 * @param item2 the items that are in the range
	 */
	public ExpressionArray( ValueType item1, ValueType item2 ) {
		this( new ValueType[2] );
		items[0] = item1;
		items[1] = item2;
	}

	/**
	 * Constructor
	 * 
	 * @param items the items that are in the range
	 */
	public ExpressionArray( ValueType[] items ) {
		// Value type code 8 marks a compound array type.
		super( 8 );
		this.items = items;
	}

	public final String toString() {
		String result = "";
		for( int i = 0; i < items.length; i++ ) {
			if( i > 0 && i < items.length ) {
				result += " x ";
			}
			result += items[i].toString();
		}
		return "(" + result + ")";
	}
}

package com.inet.report;

import java.io.Serializable;

/**
 * An Integer that we can change
 * 
 */
public class ReferenceCount implements Serializable {
	
	/**
	 * The wrapped int value
	 */
	private int value;

	/**
	 * Create a new ReferenceCount for this int.
	 * 
	 * @param value the initial value to wrap
	 */
	public ReferenceCount( int value ) {
		this.value = value;
	}
	
	/**
	 * Returns the wrapped int
	 * 
	 * @return the wrapped int
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Increment the wrapped int by 1
	 * 
	 * @return the new value
	 */
	public int increment()
	{
		return ++value;
	}
	
	/**
	 * Decrement the wrapped int by 1
	 * 
	 * @return the new value
	 */
	public int decrement()
	{
		return --value;
	}
}

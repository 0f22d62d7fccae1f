package com.inet.report;

import java.io.Serializable;

/**
 * class representing a counter holding an int value.
 */
public class Counter implements Serializable
{
	
	/**
	 * Mutable shared value; increment and decrement return the new value.
	 */
	private int value;
	
	/**
	 * create counter
	 */
	public Counter(int startValue)
	{
		this.value = startValue;
	}
	
	public int getValue()
	{
		return value;
	}
	
	public int increment()
	{
		return ++value;
	}
	
	public int decrement()
	{
		return --value;
	}
}

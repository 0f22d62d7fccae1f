package com.inet.report.rowsource;

/**
 * Sentinel value that sorts before every other value.
 * 
 */
public class SortSentinel implements Comparable<Object>
{
	/**
	 * The sentinel.
	 */
	public static final SortSentinel SENTINEL = new SortSentinel();

	/**
	 * Private constructor to avoid creation of sentinel outside this class.
	 */
	private SortSentinel()
	{
	}

	@Override
	public int compareTo( Object otherValue )
	{
		// Comparing with any other object, including null, returns -1. This sentinel is not
		// symmetric, because other types decide their own comparison.
		return otherValue == this ? 0 : -1; // Sorts before every other value.
	}

	@Override
	public boolean equals( Object otherValue )
	{
		return otherValue == this;
	}

	@Override
	public int hashCode()
	{
		// A constant hash is enough, since only the single instance is equal to itself.
		return 0;
	}

	@Override
	public String toString()
	{
		return "";
	}
}

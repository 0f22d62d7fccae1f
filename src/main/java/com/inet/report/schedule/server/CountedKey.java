package com.inet.report.schedule.server;

final class CountedKey
{
	/** The name of the key that will be used as prefix. */
	private String name;
	
	/** When was the last time this key was used? */
	private long lastUsed;
	
	/** How often was the key used? */
	private int count;
	
/**
 * Creates a new counted key.
 */
public CountedKey( String name )
{
	this.name = name;
}

/**
 *Returns the actual key. This is the prefix + the count concatenated and
 * separated by a minus sign.
 */
final String toKey()
{
	return name+'-'+count;
}

/**
 * Returns the name of the key.
 */
public final String toString()
{
	return name;
}

/**
 * Notifies the counted key. This updates the count/last used time.
 */
final void touch()
{
	++count;
	lastUsed = System.currentTimeMillis();
}

/**
 * Returns whether this key equals the given string
 */
public final boolean equals( Object key )
{
	if( !(key instanceof String) ) return false;
	return ((String)key).startsWith( name);
}

/**
 * return the time when the key was last used.
 */
final long getLastUsed()
{
	return lastUsed;
}

/**
 * Returns how often the key was used up to now.
 */
final int getCount()
{
	return count;
}

/**
 * Parses counter value from given value. The count is the text after the
 * first minus sign.
 * 
 * @param value String to parse count from:
 * @return Parsed count extracted from given value or 0 if something goes wrong or no count is contained
 */
static int parseCount( String value )
{
	int index = -1;
	if( (index = value.indexOf( '-')) > 0 )
	{
		value = value.substring( index+1);
		try
		{
			return Integer.parseInt( value);
		}
		catch( Exception ex )
		{
		}
	}
	
	return 0;
}

}

package com.inet.report.rowsource;

import java.util.ArrayList;

/**
 * SortKey class for group fields.
 *
 */
public class GroupKey extends SortKey
{
	/**
	 * The value of this key.
	 */
	private Object value;

	/**
	 *  Parent object of the key.
	 */
	private Object parent;

	/**
	 * Children of this key.
	 */
	private ArrayList<Object> children;

	/**
	 * This hash is taken once, from a key with a null value. It is used for every key whose value
	 * is null, so null keys hash alike.
	 */
	private static int nullHash = new GroupKey().hashCode();

	/**
	 * Return the last element of this key.
	 *
	 * @return the last element of this key.
	 */
	@Override
	public Object getValue()
	{
		return value;
	}

	/**
	 * Set the new value.
	 *
	 * @param objVal The new value.
	 */
	public void setValue( Object objVal )
	{
		value = objVal;
	}

	/**
	 * Get the parent of this groupkey.
	 *
	 * @return the parent of this groupkey.
	 */
	public Object getParent()
	{
		return parent;
	}

	/**
	 * Set the parent of this group.
	 *
	 * @param parent The parent of this group.
	 */
	public void setParent( Object parent )
	{
		this.parent = parent;
	}

	/**
	 * Return true if this groupkey contains children.
	 *
	 * @return true if this groupkey contains children.
	 */
	public boolean hasChildren()
	{
		return children != null;
	}

	/**
	 * Compare two group keys.
	 *
	 * @param object The key to compare with this key.
	 * @param sortOrder <code>Database#NONE</code>, <code>Database#ASCENDING</code>, <code>Database#DESCENDING</code>.
	 */
	private int compareKeys( GroupKey object, int sortOrder )
	{
		// Get values of the groups.
		int iCompare = 0;

		// Without children.
		if( hasChildren() == false && object.hasChildren() == false )
			iCompare = RowComparer.compare( value, object.getValue(), sortOrder );
		// With children.
		else if( hasChildren() == true && object.hasChildren() == true )
		{
			// Keys with children compare their child values position by position first. The loop
			// stops at the first difference.
			int iMinSize = Math.min( children.size(), object.children.size() );
			for( int k = 0; k < iMinSize; k++ )
			{
				iCompare =
								RowComparer.compare( ( ( GroupKey )children.get( k ) ).getValue(), ( ( GroupKey )object.children
																.get( k ) ).getValue(), sortOrder );
				if( iCompare != 0 )
					break;
			}
			// If all child groups are the same
			if( iCompare == 0 )
			{
				// Check it of the groups have same number o children.
				if( children.size() < object.children.size() )
				{
					// When this key has fewer children, its own value is compared against the
					// other key's next child. A tie puts the key with more children later.
					iCompare =
									RowComparer.compare( value, ( ( GroupKey )object.children.get( iMinSize ) ).getValue(),
																	sortOrder );
					if( iCompare == 0 )
						iCompare = -1; // The group with more children rows is always greater
				}
				else if( children.size() > object.children.size() )
				{
					iCompare =
									RowComparer.compare( ( ( GroupKey )children.get( iMinSize ) ).getValue(), object.getValue(),
																	sortOrder );
					if( iCompare == 0 )
						iCompare = 1; // The group with more children rows is always greater
				}
				else
					// Compare values
					iCompare = RowComparer.compare( value, object.getValue(), sortOrder );
			}
		}
		// This has children but the given has not.
		else if( hasChildren() == true && object.hasChildren() == false )
		{
			// A key with children compared to a key without them compares its first child value
			// with the plain value. A tie ranks the key with children after the other.
			iCompare =
							RowComparer
															.compare( ( ( GroupKey )children.get( 0 ) ).getValue(), object.getValue(), sortOrder );
			if( iCompare == 0 )
				iCompare = 1; // The group with more children rows is always greater
		}
		else // This has no children but the given has.
		{
			iCompare = RowComparer.compare( value, ( ( GroupKey )object.children.get( 0 ) ).getValue(), sortOrder );
			if( iCompare == 0 )
				iCompare = -1; // The group with more children rows is always greater
		}

		return iCompare;
	}

	/**
	 * Check if two group keys are equals. Does NOT analyze the children.
	 *
	 * @param object The key to compare with this key.
	 */
	@Override
	public boolean equals( Object object )
	{
		// Only the values are compared, not the children, so two keys at different tree positions
		// with the same value are equal. This matches hashCode.
		if( object instanceof GroupKey )
			return RowComparer.equal( getValue(), ( ( GroupKey )object ).getValue() );
		return false;
	}

	/**
	 * Obtain a hashcode for this object based on the value.
	 *
	 * @return A hashcode based on the value.
	 */
	@Override
	public int hashCode()
	{
		if( value == null )
			return nullHash;
		return value.hashCode();
	}

	/**
	 * Build the tree of the group values.
	 *
	 * @param keys The keys to bind together.
	 */
	public static void buildTree( ArrayList<Object> keys )
	{
		// Walk through keys and create the tree.
		for( int i = 0; i < keys.size(); i++ )
		{
			GroupKey key = ( GroupKey )keys.get( i );

			// Get key parent.
			Object parent = key.getParent();

			// Try to find parent inside keys.
			for( int j = 0; j < keys.size(); j++ )
			{
				if( j == i )
					continue; // Do not compare with self.

				Object groupValue = ( ( GroupKey )keys.get( j ) ).getValue();
				// Nested sort keys are unwrapped down to the plain value before comparing with the
				// parent value.
				while( groupValue instanceof SortKey )
					groupValue = ( ( SortKey )groupValue ).getValue();

				if( RowComparer.equal( groupValue, parent ) )
				{
					// Parent is own group for this key.
					key.children = new ArrayList<Object>(); // Dummy
					// From here on, parent holds the matching GroupKey instead of the raw parent
					// value. The second pass follows these links.
					key.setParent( keys.get( j ) ); // link as child to the found group.
					break;
				}
			}
		}

		// Walk through keys and add children to parents.
		for( int i = 0; i < keys.size(); i++ )
		{
			GroupKey key = ( GroupKey )keys.get( i );

			// Check if the key has children.
			if( key.hasChildren() == true )
			{
				Object groupValue = key;
				while( true )
				{
					// This walks up the parent links and inserts each ancestor at the front, so
					// the list runs from the root down. The walk stops at a key without children,
					// which is the root, or when it loops back to the key itself.
					groupValue = ( ( GroupKey )groupValue ).getParent();
					if( groupValue == key )
						break;

					key.children.add( 0, groupValue ); // Obviously we are already in the correct position (could not yet
					// calculate the number of children)
					if( ( ( GroupKey )groupValue ).hasChildren() == false )
						break;
				}
			}
		}
	}

	/**
	 * Get the number of all children of this key.
	 * 
	 * @return the number of all children of this key.
	 */
	public final int getChildCount()
	{
		if( children != null )
			return this.children.size();
		return 0;
	}

	/**
	 * Compare the value of this key with another value.
	 * 
	 * @param otherValue The value to compare.
	 * @param sortOrder <code>Database#NONE</code>, <code>Database#ASCENDING</code>, <code>Database#DESCENDING</code>.
	 */
	@Override
	public int compareTo( Object otherValue, int sortOrder )
	{
		if( otherValue instanceof GroupKey )
			return this.compareKeys( ( GroupKey )otherValue, sortOrder );
		// Any value that is not a GroupKey sorts after this key.
		return -1;
	}
}

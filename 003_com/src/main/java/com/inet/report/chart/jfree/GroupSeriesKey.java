package com.inet.report.chart.jfree;

import com.inet.report.ChartUtils;
import com.inet.report.Group;
import com.inet.report.GroupSource;
import com.inet.report.ReportException;
import com.inet.report.rowsource.CollationComparator;
import com.inet.report.rowsource.GroupSortKey;
import com.inet.report.rowsource.SortKey;

/**
 * A key that stores the original value from the {@link GroupSource} and provides a lazy resolving for the name
 * value.
 */
public class GroupSeriesKey extends SortKey implements Comparable
{
	/** The resolved name. */
	private Object groupName;

	/** The original value. */
	private final Object key;

	/** An internal flag used while resolving values from the group source. */
	private boolean nameResolved = false;

	/** The source of the data. */
	private final GroupSource rowSource;

	/** The index of the group that this key belongs to. */
	private final int groupIndex;

	/** The group order level. */
	private int groupLevel;

	/**
	 * Creates a new GroupSeriesKey.
	 * 
	 * @param rowSource
	 *            the rowSource
	 * @param key
	 *            the original key value
	 * @param group
	 *            the index of the group
	 */
	public GroupSeriesKey( GroupSource rowSource, Object key, int group )
	{
		this.rowSource = rowSource;
		this.groupIndex = group;

		this.key = key;
	}

	/**
	 * Requests for the name value to be resolved.
	 * 
	 * @throws ReportException
	 */
	public void resolveName() throws ReportException
	{
		// If the group is not available, nothing is changed and toString keeps formatting the raw
		// key.
		if( rowSource.isGroupAvailable( groupIndex ) )
		{
			Group group = rowSource.getGroup( groupIndex );

			// The formula is evaluated at one level deeper than the stored group level. This call
			// changes the shared row source state as a side effect.
			rowSource.setCurrentGroupLevel( groupLevel + 1 );
			if( key instanceof GroupSortKey )
			{
				if( ((GroupSortKey)key).isOtherFlag() )
				{
					// Entries flagged as "other" take the configured other name instead of
					// evaluating the group name formula.
					groupName = rowSource.getGroup( groupIndex ).getBySummaryOrder().getOtherName();
				}
				else
				{
					groupName = rowSource.evaluateFormula( true, group.getGroupNameFormula() );
				}
			}
			else
			{
				groupName = rowSource.evaluateFormula( true, group.getGroupNameFormula() );
			}
			nameResolved = true;
		}
	}

	/**
	 * Sets the resolved group name.
	 * 
	 * @param nameResolved
	 *            a boolean flag for the resolved status of this key
	 * @param groupName
	 *            the group name value (object)
	 */
	public void setResolvedName( boolean nameResolved, Object groupName )
	{
		this.nameResolved = nameResolved;
		this.groupName = groupName;
	}

	/**
	 * Return the original value of the key
	 * 
	 * @return the key value
	 */
	@Override
	public Object getValue()
	{
		return key;
	}

	/**
	 * Sets the group level. This will be used when resolving the group name value for using correct the group formula
	 * value.
	 * 
	 * @param groupLevel
	 *            the group order level
	 */
	public void setGroupLevel( int groupLevel )
	{
		this.groupLevel = groupLevel;
	}

	@Override
	public int compareTo( Object object )
	{
		if( object instanceof GroupSeriesKey )
		{
			return CollationComparator.compareValues( key, ((GroupSeriesKey)object).getValue() );
		}
		// Any non-GroupSeriesKey sorts after this key, even a value equal to the key, so the
		// comparison is not symmetric with such objects.
		return -1;
	}

	@Override
	public String toString()
	{
		Object groupValue;
		if( nameResolved )
		{
			groupValue = groupName;
		}
		else
		{
			groupValue = key;
		}
		// The cast assumes formatGroupValue returns a String for this value.
		return (String)ChartUtils.formatGroupValue( groupValue, groupIndex, rowSource );
	}

	@Override
	public int compareToValue( Object key2 )
	{
		return this.compareTo( key2 );
	}

	@Override
	public boolean equals( Object o )
	{
		if( o instanceof GroupSeriesKey )
		{
			return CollationComparator.equal( getValue(), ((GroupSeriesKey)o).getValue() );
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Equality uses collation, so hashCode is consistent only when collation-equal keys also
		// have equal hashCodes. A null key throws NullPointerException here.
		return key.hashCode();
	}
}

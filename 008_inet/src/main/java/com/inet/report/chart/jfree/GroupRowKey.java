package com.inet.report.chart.jfree;

import com.inet.report.ChartDataBuilder;
import com.inet.report.ChartSource;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.rowsource.GroupSortBySummary;
import com.inet.report.rowsource.ObjectComparator;
import com.inet.report.rowsource.RowSourceBase;

/**
 * Row key of a group. Compares by the group value and shows the group name if it is resolved.
 */
public class GroupRowKey extends RowSourceBase implements Comparable
{

    private final ChartSource report;

    private final int groupIndex;

    private final Object value;

    /**
     * Do we have a group name?
     */
    private boolean resolved = false;

    /**
     * The group name
     */
    private Object groupName;

    /**
     * The group level. Order from outer to inner group, starting with 0.
     */
    private int level;

    /**
     * @param report A chart report.
     * @param value The group value.
     * @param groupIndex The group index.
     */
    public GroupRowKey( ChartSource report, Object value, int groupIndex )
    {
        this.report = report;
        this.groupIndex = groupIndex;
        this.value = value;
    }

    /**
     * Put the group name into #groupName and set resolved to true.
     */
    public void resolveGroupName() throws ReportException
    {
        if( report.hasGroup( groupIndex ) )
        {
            Group group = report.getGroup( groupIndex );
            // The report expects a one-based group level, while this key's level starts at 0.
            report.setGroupLevel( level + 1 );
            if( value instanceof GroupSortBySummary )
            {
                GroupSortBySummary summaryGroupInfo = (GroupSortBySummary)value;
                // The "other" bucket of a sort by summary has a configured name instead of one
                // computed by formula.
                if( summaryGroupInfo.isOther() )
                {
                    groupName = report.getGroup( groupIndex ).getBySummaryOrder().getOtherName();
                }
                else
                {
                    groupName = report.evaluate( true, group.getGroupNameFormula() );
                }
            }
            else
            {
                groupName = report.evaluate( true, group.getGroupNameFormula() );
            }
            // Stays false when the report has no such group, and then toString shows the raw
            // value.
            resolved = true;
        }
    }

    /**
     * Sets the group name and whether it is resolved.
     * 
     * @param b true if the group name is resolved
     * @param object the group name
     */
    public void setGroupName( boolean b, Object object )
    {
        resolved = b;
        groupName = object;
    }

    /**
     * Get the group value.
     * 
     * @return The group value.
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * Set the group level. Order from outer to inner group, starting with 0.
     * 
     * @param level The level.
     */
    public void setLevel( int level )
    {
        this.level = level;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object o )
    {
        if( o instanceof GroupRowKey )
        {
            return ObjectComparator.compare( value, ( (GroupRowKey)o ).getValue() );
        }
        // Any other type, including null, sorts after this key, which makes the ordering
        // asymmetric.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        Object groupName = resolved ? this.groupName : value;
        // The cast expects toComparable to return a String for this input.
        return (String)ChartDataBuilder.toComparable( groupName, groupIndex, report );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare( Object o )
    {
        return compareTo( o );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        if( o instanceof GroupRowKey )
        {
            // Equality uses only the value; report, index, level and name are ignored, which
            // matches hashCode.
            return ObjectComparator.isEqual( this.getValue(), ( (GroupRowKey)o ).getValue() );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // A null value hashes to 0.
        return value == null ? 0 : value.hashCode();
    }

}

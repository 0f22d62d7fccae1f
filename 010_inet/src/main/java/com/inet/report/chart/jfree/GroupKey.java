/*
 * Wraps a group value so chart rows can be sorted and labeled by group. The constructor fixes the
 * report context, the raw key and the group index; setGroupLevel should be called before
 * resolveGroupName, which evaluates the group's name formula at that level. toString shows the
 * resolved name if one is set, otherwise the raw key, while comparison, equality and hashing use
 * only the key.
 */
package com.inet.report.chart.jfree;

import com.inet.report.ChartHelper;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.ReportSettings;
import com.inet.report.rowsource.GroupKey2;
import com.inet.report.rowsource.RowComparer;
import com.inet.report.rowsource.SortKey;

/**
 * This is a helper key to sort the group row of the statistical values.
 */
public class GroupKey extends SortKey {

    private Object groupName;
    private final Object key;
    /**
     * Chooses what toString shows; set only by resolveGroupName or setGroupName.
     */
    private boolean hasGroupName = false;
    private final ReportSettings context;
    private final int groupIndex;
    /**
     * Defaults to 0, so without setGroupLevel the context is moved to level 1 before the formula
     * runs.
     */
    private int groupLevel;

    /**
     * @param context
     *            the ReportSettings
     * @param key
     *            the sort key
     * @param groupIndex
     *            the field groupIndex
     */
    public GroupKey( ReportSettings context, Object key, int groupIndex ) {

        this.context = context;
        this.groupIndex = groupIndex;
        this.key = key;
    }

    /**
     * Gets the group name from the report.
     * 
     * @throws ReportException
     */
    public void resolveGroupName() throws ReportException {

        // With no group at groupIndex nothing changes, and toString keeps showing the raw key.
        if( context.hasGroup( groupIndex ) ) {
            Group group = context.getGroup( groupIndex );
            // The level must be set before the formula is evaluated so it sees this group; level 2
            // puts the context on 3.
            context.setGroupLevel( groupLevel + 1 );
            if( key instanceof GroupKey2 ) {
                GroupKey2 groupKey = (GroupKey2)key;
                // The "others" bucket uses its fixed name instead of the formula.
                if( groupKey.isOthers() ) {
                    groupName = groupKey.getOtherName();
                } else {
                    groupName = context.evaluateFormula( true, group.getGroupNameFormula() );
                }
            } else {
                groupName = context.evaluateFormula( true, group.getGroupNameFormula() );
            }
            hasGroupName = true;
        }
    }

    public void setGroupName( boolean hasGroupName, Object groupName ) {

        this.hasGroupName = hasGroupName;
        this.groupName = groupName;
    }

    /**
     * @return the groupKey
     */
    @Override
    public Object getKey() {

        return key;
    }

    public void setGroupLevel( int groupLevel ) {
        this.groupLevel = groupLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object obj ) {

        if( obj instanceof GroupKey ) {
            GroupKey groupKey = (GroupKey)obj;
            return RowComparer.compare( key, groupKey.getKey(), 0 );
        }
        // Any object that is not a GroupKey is ranked after this one.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        Object value = hasGroupName ? groupName : key;
        String string = (String)ChartHelper.ToStringWithBaseField( value, groupIndex, context );
        // Long labels are cut, so a 150-character name keeps its first 100 characters.
        if( string.length() > 100 ) {
            string = string.substring( 0, 100 );
        }
        return string;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareOrdered( Object that, int orderValue ) {

        // The factor's sign sets the direction, so a negative factor reverses the key order.
        return SortKey.getOrderFactor( orderValue ) * compareTo( that );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {

        if( obj instanceof GroupKey ) {
            return RowComparer.equal( getKey(), ( (GroupKey)obj ).getKey() );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {

        return key.hashCode();
    }

}

package com.inet.report.chart.jfree;

import com.inet.report.ChartUtils;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.RowSourceBase;
import com.inet.report.rowsource.RowSourceComparator;
import com.inet.report.rowsource.RowSourceObject;
import com.inet.report.rowsource.SummaryObject;

/**
 * {@link RowSourceObject} that wraps a group value and generate a string from it.
 */
public class GroupNameWrapper extends RowSourceObject {

    private boolean useCustomName = false;
    private Object customName;

    private final Object groupValue;
    private final RowSourceBase base;
    private final int groupIndex;
    private int rowNumber;
    
    /**
     * @param base The base data source that contains this group object.
     * @param groupValue The original group value.
     * @param groupIndex The group level index.
     */
    public GroupNameWrapper(RowSourceBase base, Object groupValue, int groupIndex) {
        this.base = base;
        this.groupIndex = groupIndex;
        this.groupValue = groupValue;
    }

    /**
     * Names are only customized when the base enables it for this group level; otherwise toString
     * uses the raw group value.
     */
    public void completeGroupNode() throws ReportException {
        if( base.isCustomizeGroupNameEnabled( groupIndex ) ) {
            Group group = base.getGroup( groupIndex );
            // The row number is stored zero-based and the base is positioned one-based, so the
            // formula is evaluated on the row of this group. setRowNumber must be called first.
            base.setRowPosition( rowNumber + 1 );
            if( groupValue instanceof SummaryObject ) {
                SummaryObject sum = (SummaryObject)groupValue;
                // "Other" summary buckets have no real row, so their own name is used instead of
                // the name formula.
                if( sum.getIsOther() )
                    this.customName = sum.getOtherName();
                else
                    this.customName = base.getFieldValueByField( true, group.getGroupNameFormula() );
            } else
                this.customName = base.getFieldValueByField( true, group.getGroupNameFormula() );
            this.useCustomName = true;
        }
    }
    
    /**
     * @param enable When true, the customName will be used on a call of {@link #toString()}.
     * @param customName The new name of the group.
     */
    public void setUseCustomName(boolean enable, Object customName) {
        this.useCustomName = enable;
        this.customName = customName;
    }
    
    /**
     * @return The original group value.
     */
    @Override
    public Object getGroupValue() {
        return groupValue;
    }

    public void setRowNumber( int rowNumber ) {
        this.rowNumber = rowNumber;
    }

    /*
     * @see com.inet.report.rowsource.RowSourceObject#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo( Object o ) {
        if (o instanceof GroupNameWrapper)
        return RowSourceComparator.compareObjects(groupValue, ((GroupNameWrapper)o).getGroupValue(), 0);
        // Any object that is not a GroupNameWrapper sorts after this one, null included.
        return -1;
    }

    /**
     * It converts the stored group value to a string.
     * @return A string converted from the group value.
     * @see #getGroupValue()
     */
    @Override
    public String toString() {
        Object value = useCustomName?customName:groupValue;
        // The cast assumes convertLabelToString returns a String; a null result would throw on
        // length().
        String s = ((String)ChartUtils.convertLabelToString(value, groupIndex, base));
        // Labels are cut to their first 100 characters.
        if (s.length() > 100) {
            s = s.substring(0, 100);
        }
        return s;
    }
    
    /*
     * @see com.inet.report.rowsource.RowSourceObject#compareRowSourceObject(java.lang.Object, int)
     */
    @Override
    public int compareRowSourceObject(Object o, int order) {
        return getFactorForOrder(order) * compareTo(o);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equality uses only the group value, matching hashCode. The custom name and group index
        // are ignored.
        if (obj instanceof GroupNameWrapper)
            return RowSourceComparator.equal(getGroupValue(), ((GroupNameWrapper)obj).getGroupValue());
        return false;
    }
    
    @Override
    public int hashCode() {
        // A null group value hashes to zero.
        return groupValue == null ? 0 : groupValue.hashCode();
    }
}

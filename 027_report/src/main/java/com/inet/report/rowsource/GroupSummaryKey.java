/*
 * Sort key for grouping by a summary value, with a flag that marks a catch-all "other" group.
 * Ordering goes through compareTo2, which puts every other key after every non-other key and
 * otherwise orders by sortOrder and then by value through ValueComparator. Equality looks only at
 * the other flag and the value, while hashing adds the group name for other keys.
 */
package com.inet.report.rowsource;

public final class GroupSummaryKey extends SortKey
{
    /**
     * Hash shared by all keys whose value is null, computed once in the static block from a
     * freshly built key.
     */
    private static int emptyHash;
    private Object value;
    private boolean other;
    private int sortOrder;
    private String groupName;
    
    public final void setValue(final Object value) {
        this.value = value;
    }
    
    public final Object getValue() {
        return this.value;
    }
    
    public final void setOther(final boolean other) {
        this.other = other;
    }
    
    public final boolean isOther() {
        return this.other;
    }
    
    public final void setGroupName(final String groupName) {
        this.groupName = groupName;
    }
    
    public final String getGroupName() {
        return this.groupName;
    }
    
    public final void setSortOrder(final int sortOrder) {
        this.sortOrder = sortOrder;
    }
    
    public final int getSortOrder() {
        return this.sortOrder;
    }
    
    /**
     * Example: two non-other keys with sortOrder 2 and 5 give -1 without looking at their values;
     * with equal sortOrder the values decide; two other keys tie at 0.
     */
    private int compareSameKind(final GroupSummaryKey groupSummaryKey) {
        if (this.other) {
            if (groupSummaryKey.isOther()) {
                return 0;
            }
            return 1;
        }
        else {
            if (!groupSummaryKey.isOther()) {
                if (this.sortOrder < groupSummaryKey.getSortOrder()) {
                    return -1;
                }
                if (this.sortOrder > groupSummaryKey.getSortOrder()) {
                    return 1;
                }
                return ValueComparator.compareValues(this.getValue(), groupSummaryKey.getValue());
            }
            else {
                return -1;
            }
        }
    }
    
    /**
     * Any two other keys are equal whatever their values or group names; sortOrder never takes
     * part.
     */
    public final boolean equals(final Object o) {
        if (o instanceof GroupSummaryKey) {
            if (this.other) {
                if (((GroupSummaryKey) o).isOther()) {
                    return true;
                }
            }
            else if (!((GroupSummaryKey) o).isOther()) {
                return ValueComparator.valuesEqual(this.getValue(), ((GroupSummaryKey) o).getValue());
            }
            return false;
        }
        return false;
    }
    
    public final int hashCode() {
        if (this.other) {
            return new String("GroupSortBySummaryOther" + this.groupName).hashCode();
        }
        if (this.value == null) {
            return GroupSummaryKey.emptyHash;
        }
        return this.value.hashCode();
    }
    
    public final String toString() {
        if (this.other) {
            return "Other";
        }
        return "BySummary: " + this.value;
    }
    
    public final int compareTo2(final Object o) {
        if (o instanceof GroupSummaryKey) {
            return this.compareSameKind((GroupSummaryKey)o);
        }
        return -1;
    }
    
    static {
        GroupSummaryKey.emptyHash = new GroupSummaryKey().hashCode();
    }
}

package com.inet.report.rowsource;

/**
 * A GroupSortBySummary is used in connection with a sort by summary.
 *
 */
public class GroupSortBySummary extends RowSourceBase {

	/**
	 * Shared hash for a null value, taken from the identity hash of an instance created when the
	 * class loads.
	 */
	private static int nullHash = new GroupSortBySummary().hashCode();
	private Object value;
	private boolean other;
	private int order;
	// Name of the summary field this group sort is sorting by
	private String summaryName;
	
	/**
	 * Set the group value, can be another GroupSort or a value from the database.
	 * @param value
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}
	
	/**
	 * Is it the summary value for aother groups, too
	 * @param other
	 */
	public void setOther(boolean other) {
		this.other = other;
	}
	
	/**
	 * Is it the summary value for aother groups, too
	 * @return true, if it's the summary for other groups, too
	 */
	public boolean isOther() {
		return other;
	}

	/**
	 * Set the name of the summary field to calculate
	 * the value
	 */
	public void setSummaryName(String summary) {
		summaryName = summary;
	}
	
	/**
	 * Get the name of the summary field to calculate
	 * the value
	 */
	public String getSummaryName() {
		return summaryName;
	}
	
	/**
	 * Set the order which is compared before the value
	 */
	public void setOrder(int order) {
		this.order = order;
	}
	
	public int getOrder() {
		return order;
	}	

	/**
	 * Rules in order: "other" entries sort after all regular ones, then by order, then by value.
	 */
	private int compareSummary(GroupSortBySummary that) {
		if (other) {
			if (that.isOther()) return 0; 
			return 1;
		} else {
			if (that.isOther()) return -1;
		}
		if (order<that.getOrder()) return -1;
		if (order>that.getOrder()) return 1;
		return ObjectComparator.compare(getValue(),that.getValue());
	}
	
	@Override
	public boolean equals(Object that) {
		if (that instanceof GroupSortBySummary) {
			if (other && ((GroupSortBySummary) that).isOther()) {return true;}
			// Two "other" entries are always equal; an "other" entry never equals a regular one.
			// Regular entries compare by value only, not by order.
			if (other || ((GroupSortBySummary) that).isOther()) {return false;}
			return ObjectComparator.isEqual(getValue(),((GroupSortBySummary) that).getValue());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// All "other" entries for the same summary name share one hash, which matches equals
		// treating them as equal.
		if (other) {
			// create a hash for all others
			return new String("GroupSortBySummaryOther" + summaryName).hashCode();
		}
		if (value==null) return nullHash;
		return value.hashCode();
	}
	
	@Override
	public String toString() {
		if (other) {
			return "Other";
		}
		return "BySummary: "+value;
	}
	
	@Override
	public int compareTo(Object that) {
		if (that instanceof GroupSortBySummary) {
			return compareSummary((GroupSortBySummary) that);
		}
		// Any object of another type counts as greater.
		return -1;
	}
}

package com.inet.report.filechooser.filter;

/**
 * Listener to get information about a filter change.
 * 
 */
public interface FilterChangeListener {
	/**
	 * Called after the selected filter or the name pattern of a FileFilterModel changes; no
	 * details are passed, so listeners read the model again.
	 */
	public void onFilterChanged();
}

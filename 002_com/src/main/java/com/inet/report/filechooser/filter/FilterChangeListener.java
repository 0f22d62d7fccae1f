package com.inet.report.filechooser.filter;

/**
 * 
 * A Listener that is notified by changes by the file and/ or folder filter.
 * 
 */
public interface FilterChangeListener
{
    /**
     * called on every change of the filters
     */
    public void onFilterChanged();
}

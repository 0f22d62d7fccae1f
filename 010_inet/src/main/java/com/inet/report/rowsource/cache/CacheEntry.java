package com.inet.report.rowsource.cache;

import com.inet.report.GroupedRowSource;

import java.io.Serializable;

/**
 * Cached informations of a report source.
 */
public interface CacheEntry extends Serializable{
	
	/**
	 * Applies the cached data to the given row source.
	 * @param source the row source
	 */
    public void applyTo(GroupedRowSource source);
}

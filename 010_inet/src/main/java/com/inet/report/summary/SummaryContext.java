package com.inet.report.summary;

import com.inet.report.ReportException;
import com.inet.report.ReportSettings;

/**
 * 
 * Used by a {@link SummaryEngine} as source to fetch needed read access to the report and to keep it synchronized.
 * This class is used to use the same read access as the report generation logic if summary fields depends on each other.
 * 
 *
 */
public interface SummaryContext extends ReportSettings {
	/**
	 * add an new listener
	 * 
	 * @param listener
	 *            a summary field to notify
	 * @throws ReportException
	 */
	public void addListener( SummaryListener listener ) throws ReportException;
}

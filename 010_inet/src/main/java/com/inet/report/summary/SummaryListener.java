package com.inet.report.summary;

import com.inet.report.ReportException;

/**
 * A class that registers a SummaryField implementing this interface will be notified about new rows.
 * 
 *
 */
public interface SummaryListener {

	/**
	 * the row with number {@code rowNumber} was added to the report
	 * 
	 * @param rowNumber
	 *            the newly added row
	 * @throws ReportException
	 */
	void processRow( int rowNumber ) throws ReportException;

	/**
	 * Signal for a flush event. All pending calculations can be finished for the group.
	 * 
	 * @param groupRow
	 *            the group row which is currently flushed
	 */
	void endGroup( int groupRow );
}

package com.inet.report;

/**
 * This class defines how to handle the Reportgroup
 * 
 */
public class ReportGroup extends Group {

	/**
	 * Adds nothing to Group; it only passes the context and reference holder on.
	 */
	public ReportGroup( ReportContext context, ReferenceHolder rh ) {
		super(context, rh);
	}
	
}

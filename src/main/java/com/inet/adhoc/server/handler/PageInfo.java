package com.inet.adhoc.server.handler;

/**
 * Information about PageRequest
 */
public class PageInfo
{
	
	/**
	 * State of the report
	 */
	public static enum PageState
	{
		/**
		 * Empty report
		 */
		EmptyReport,
		/**
		 * Ready report
		 */
		ReadyReport,
		/**
		 * Layout report
		 */
		LayoutReport
	}
	
	/**
	 * A new PageInfo counts as a layout report until setState is called, so isLayout is true by
	 * default.
	 */
	private PageState state = PageState.LayoutReport;
	
	/**
	 * @return if report is empty return true, otherwise false
	 */
	public boolean isEmptyReport()
	{
		return state == PageState.EmptyReport;
	}
	
	/**
	 * @return if report is ready return true, otherwise false
	 */
	public boolean isReadyReport()
	{
		return state == PageState.ReadyReport;
	}
	
	/**
	 * @return if report is layout return true, otherwise false
	 */
	public boolean isLayout()
	{
		return state == PageState.LayoutReport;
	}
	
	/**
	 * Set report state
	 * 
	 * @param state report state
	 */
	public void setState(PageState state)
	{
		// A null state makes all three checks return false.
		this.state = state;
	}
}

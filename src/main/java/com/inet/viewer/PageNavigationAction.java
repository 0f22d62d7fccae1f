/*
 * Drives the first, previous, next and last page actions. A click moves the report view according
 * to the action id and then recomputes whether this action is enabled. The enabled state is
 * derived from the current page, the total page count, whether navigation is blocked and the
 * loading status, and with no report view the action is disabled.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * This action is used for the Page-Navigation
 */
class PageNavigationAction extends ViewerAction
{
	PageNavigationAction( ReportViewer reportViewer, String id, String iconKey, int keyStroke, int activeFlag, int disableFlag, ActionPool buttonPool )
	{
		super( reportViewer, id, iconKey, keyStroke, activeFlag, disableFlag, buttonPool );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		if( reportView == null )
			return;
		switch( getActionId() )
		{
			case ActionPool.FIRST_PAGE: // first page
				reportView.goToPage( 1 );
				break;
			case ActionPool.PREV_PAGE: // previous page
				reportView.prevPage();
				break;
			case ActionPool.NEXT_PAGE: // next page
				reportView.nextPage();
				break;
			case ActionPool.LAST_PAGE: // last page
				reportView.goToLastPage();
				break;
		}
		updateActiveState();
	}

	@Override
	void updateActiveState()
	{
		if( reportView != null )
		{
			int currentPage = reportView.getCurrentPage();
			// A total of Integer.MAX_VALUE is treated as an unknown page count.
			boolean noTotalPages = reportView.getTotalPages() == Integer.MAX_VALUE;
			boolean navigationBlocked = ((SwingReportView)reportView).getReportPanel().isNavigationBlocked();
			int loadingStatus = ((SwingReportView)reportView).getLoadingStatus();
			// Loading statuses 0 and -1 disable all four actions. Otherwise first and previous
			// need a page above 1, next stays enabled during status 1 even with an unknown total,
			// and last needs a known total. For example, page 3 of 5 with navigation not blocked
			// enables all four.
			if( loadingStatus != 0 && loadingStatus != -1 )
			{
				switch( getActionId() )
				{
					case ActionPool.FIRST_PAGE:
					case ActionPool.PREV_PAGE:
						setActive( currentPage > 1 );
						break;
					case ActionPool.NEXT_PAGE:
						setActive( !navigationBlocked && (loadingStatus == 1 || (!noTotalPages && currentPage < reportView.getTotalPages())) );
						break;
					case ActionPool.LAST_PAGE:
						setActive( !navigationBlocked && !noTotalPages && currentPage < reportView.getTotalPages() );
						break;
				}
			}
			else
				setActive( false );
		}
		else
		{
			setActive( false );
		}
	}
}

package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * Action to handle page navigation (first, previous, next and last page).
 */

class PageNavigationAction extends ViewerAction {

	PageNavigationAction(ReportViewer viewer, String name, String tip, int actionId, int type, int mnemonic, ActionPool pool) {
		super(viewer, name, tip, actionId, type, mnemonic, pool);
	}

	public void actionPerformed(ActionEvent e) {
		if (currentReportView == null) {
			return;
		}
		
		// Id 3 goes to page 1, 4 back one page, 5 forward one page, 6 to the last page.
		switch (getActionId()) {
			case 3:
				currentReportView.goToPage(1);
				break;
			case 4:
				currentReportView.prevPage();
				break;
			case 5:
				currentReportView.nextPage();
				break;
			case 6:
				currentReportView.goToLastPage();
				break;
		}
		// Refreshes this action's enabled state after moving.
		updateEnabledState();
	}

	@Override
	void updateEnabledState() {
		if (currentReportView != null) {
			int pageIndex = currentReportView.getCurrentPage();
			// A total of Integer.MAX_VALUE counts as no known last page.
			boolean unlimitedPages = currentReportView.getTotalPages() == Integer.MAX_VALUE;
			boolean paging = ((SwingReportView)currentReportView).getViewState().isPaging();
			int status = ((SwingReportView)currentReportView).getLoadingStatus();
			// Status 0 or -1 disables every navigation action.
			if (status == 0 || status == -1) {
				setActionEnabled(false);
				return;
			}
			switch (getActionId()) {
				case 3:
				case 4:
					// Pages start at 1, so first and previous need a page above 1.
					setActionEnabled(pageIndex > 1);
					break;
				case 5:
					// Next needs paging off, and then either status 1 or a known total above the current page.
					// Last needs paging off and a known total above the current page.
					setActionEnabled(!paging && (status == 1 || (unlimitedPages == false && pageIndex < currentReportView.getTotalPages())));
					break;
				case 6:
					setActionEnabled(!paging && unlimitedPages == false && pageIndex < currentReportView.getTotalPages());
					break;
			}
		} else {
			setActionEnabled(false);
		}
	}

}

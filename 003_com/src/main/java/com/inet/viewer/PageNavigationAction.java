/*
 * Moves the report view to the first, previous, next or last page according to the action id. It
 * then recomputes whether the action is enabled from the view's current page, total page count and
 * loading status.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * Actions for page navigation.
 */
class PageNavigationAction extends ViewerAction {

    PageNavigationAction(ReportViewer viewer, String text, String tooltip, int actionId, int iconId, int modifier, ActionPool actionPool) {
        super(viewer, text, tooltip, actionId, iconId, modifier, actionPool);
    }

    public void actionPerformed(ActionEvent e) {
        if (reportView == null) {
            return;
        }

        // Ids 3 to 6 map to first, previous, next and last; any other id only refreshes the
        // enabled state.
        switch (getActionId()) {
        case 3: // first page
            reportView.goToPage(1);
            break;

        case 4: // previous page
            reportView.prevPage();
            break;

        case 5: // next page
            reportView.nextPage();
            break;

        case 6: // last page
            reportView.goToLastPage();
            break;
        }
        updateEnabledState();
    }

    void updateEnabledState() {
        if (reportView == null) {
            setActive(false);
            return;
        }

        int currentPage = reportView.getCurrentPage();
        boolean totalIsUnknown = reportView.getTotalPages() == Integer.MAX_VALUE;
        boolean currentPageIsLastPage = ((SwingReportView)reportView).getPageView().isLastPage();
        int loadingStatus = ((SwingReportView)reportView).getLoadingStatus();

        // A loading status of 0 disables every navigation action.
        if (loadingStatus == 0) {
            setActive(false);
            return;
        }

        switch (getActionId()) {
        case 3:
        case 4:
            setActive(currentPage > 1);
            break;
        case 5:
            // Next needs a page after the current one plus either status 1 or a known total, while
            // last always needs a known total. For example, on page 2 of an unknown total with
            // status 1, first, previous and next are active and last is not.
            setActive(!currentPageIsLastPage && (loadingStatus == 1 || !totalIsUnknown));
            break;
        case 6:
            setActive(!currentPageIsLastPage && !totalIsUnknown);
            break;
        }
    }

}

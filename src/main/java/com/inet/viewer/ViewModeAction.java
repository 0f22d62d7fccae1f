/*
 * Switches the report view between single, continuous and double page modes, one action per id,
 * and enables each action only when its mode applies. While the view's loading status is 0 all
 * four actions are inactive; afterwards single page is always active, and the other three need a
 * known total above one page.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * View mode actions for single Page button, Page Width button etc.
 */
class ViewModeAction extends ViewerAction {

    ViewModeAction( ReportViewer rc, String tooltip, String enabled, int iconId, int groupId, int id,
                    ActionPool actionPool ) {
        super( rc, tooltip, enabled, iconId, groupId, id, actionPool );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        if( reportView == null ) {
            return;
        }
        // Ids outside the four view modes do nothing.
        switch( getActionId() ) {
            case ActionPool.VIEW_SINGLE_PAGE: // single page
                reportView.setViewMode( ReportView.VIEW_SINGLE_PAGE );
                break;
            case ActionPool.VIEW_SINGLE_CONTINUOUS:
                reportView.setViewMode( ReportView.VIEW_SINGLE_CONTINUOUS );
                break;
            case ActionPool.VIEW_DOUBLE_PAGE:
                reportView.setViewMode( ReportView.VIEW_DOUBLE_PAGE );
                break;
            case ActionPool.VIEW_DOUBLE_CONTINUOUS:
                reportView.setViewMode( ReportView.VIEW_DOUBLE_CONTINUOUS );
                break;
        }
    }

    @Override
    public void updateActiveState() {
        if( reportView == null ) {
            return;
        }
        int totalPages = reportView.getTotalPages();

        // disable while the loading status is 0
        if( ( (SwingReportView)reportView ).getLoadingStatus() == 0 ) {
            setActive( false );
        } else {
            switch( getActionId() ) {
                case ActionPool.VIEW_SINGLE_PAGE:
                    setActive( true );
                    break;
                case ActionPool.VIEW_SINGLE_CONTINUOUS:
                case ActionPool.VIEW_DOUBLE_PAGE:
                case ActionPool.VIEW_DOUBLE_CONTINUOUS:
                    // Integer.MAX_VALUE is treated as an unknown page count, so the multi-page
                    // modes stay off until a real count above 1 is reported.
                    setActive( totalPages != Integer.MAX_VALUE && totalPages > 1 );
                    break;
            }
        }
    }

}

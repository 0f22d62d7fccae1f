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
        // No view attached: every view mode action does nothing.
        if( reportView == null ) {
            return;
        }
        // Action ids other than 9 to 12 are ignored.
        switch( getActionId() ) {
            case 9: // single page
                reportView.setViewMode( 1 );
                break;
            case 10: // page width
                reportView.setViewMode( 4 );
                break;
            case 11: // continuous layout
                reportView.setViewMode( 2 );
                break;
            case 12: // single column layout
                reportView.setViewMode( 8 );
                break;
        }
    }

    @Override
    public void updateActiveState() {
        if( reportView == null ) {
            return;
        }
        // The loading status check casts reportView to SwingReportView, so this action only works
        // with that view type.
        int totalPages = reportView.getTotalPages();

        // disable while the loading status is 0
        if( ( (SwingReportView)reportView ).getLoadingStatus() == 0 ) {
            setActive( false );
        } else {
            switch( getActionId() ) {
                case 9:
                    setActive( true );
                    break;
                case 10:
                case 11:
                case 12:
                    // Enabled only with more than one page and a page count other than
                    // Integer.MAX_VALUE; single page stays enabled whenever loading status isn't
                    // 0.
                    setActive( totalPages != Integer.MAX_VALUE && totalPages > 1 );
                    break;
            }
        }
    }

}

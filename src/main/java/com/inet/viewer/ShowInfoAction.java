/*
 * An action, active from construction, that asks the viewer's context to show its information.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

class ShowInfoAction extends ViewerAction {

    ReportViewer viewer;

    ShowInfoAction(final ReportViewer viewer, final String id, final String s, final int i, final int j, final int k, final ActionPool actionPool) {
        super(viewer, id, s, i, j, k, actionPool);
        this.viewer = viewer;
        this.setActive(true);
    }

    /**
     * Process a show info event
     *
     * @param actionEvent (ignored)
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        viewer.getViewerContext().showInfo();
    }

    /**
     * Left empty so the active state set in the constructor never changes.
     */
    @Override
    void updateActiveState() {
        // do nothing
    }

}

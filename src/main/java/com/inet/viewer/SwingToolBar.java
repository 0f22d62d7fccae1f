/*
 * Builds the viewer's main Swing toolbar from six sub-toolbars whose buttons come from the
 * viewer's ActionPool, and keeps page navigation, zoom and view-mode controls in step with the
 * current report view. The constructor registers for report-view switches; reportViewChanged moves
 * this toolbar's and the zoom box's property listeners from the old view and its controller to the
 * new one, then refreshes all controls. Property events are replayed on the Swing event thread
 * before they touch any widget. Button ids 0 to 9 only flip visibility flags, so a part dropped by
 * an earlier rebuild reappears only after updateToolBarVisibility runs again, while ids 10 and 11
 * act at once through the export popup.
 */
package com.inet.viewer;

import com.inet.viewer.widgets.DropDownToolBar;
import com.inet.viewer.widgets.PageNavigator;
import com.inet.viewer.widgets.ZoomBox;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class SwingToolBar extends JToolBar implements ToolBar, PropertyChangeListener {

    /**
     * Kept private so that every instance is built with a viewer.
     */
    private SwingToolBar() {
        // prevent use
    }

    private ReportViewer viewer;
    /**
     * The view whose listeners this toolbar currently holds; null when there is none, which the
     * refresh methods check for.
     */
    private ReportView reportView;

    private PageNavigator pageNavigator;
    private ZoomBox zoomBox;
    private JToolBar zoomToolBar,
            viewModeToolBar,
            navigationToolBar,
            generalToolBar,
            reportToolBar,
            reportToolBar2;
    private JButton printButton,
            searchButton,
            refreshButton;

    private JToggleButton singlePageButton,
            singleContinuousButton,
            doublePageButton,
            doubleContinuousButton;

    private JButton helpButton;

    private DropDownToolBar mouseModeButton;

    private DropDownToolBar exportMenuButton;

    public SwingToolBar(ReportViewer viewer) {
        setFloatable(false);
        this.viewer = viewer;
        // Stored so that the first reportViewChanged call has a previous view to detach listeners
        // from.
        reportView = this.viewer.getCurrentReportView();
        this.viewer.addReportViewChangeListener(this);
        pageNavigator = new PageNavigator(this.viewer);
        // The page navigator and the zoom box stay disabled until refreshState finds a view with
        // pages or a finished load.
        pageNavigator.setEnabled(false);
        zoomBox = new ZoomBox();
        zoomBox.setName("Vcobo_Zoombox");
        zoomBox.setEnabled(false);
        initialize();
    }

    private void initialize() {
        // Assumes the viewer is a SwingReportViewer, which is the only source of the ActionPool
        // here.
        ActionPool actionPool = ((SwingReportViewer) viewer).getActionPool();

        // ToolBarLayout arranges the sub-toolbars that updateToolBarVisibility adds.
        setLayout(new ToolBarLayout());

        generalToolBar = SwingViewerUtils.createToolBar();
        generalToolBar.setName("Vtoba_general");
        navigationToolBar = SwingViewerUtils.createToolBar();
        navigationToolBar.setName("Vtoba_navigation");
        viewModeToolBar = SwingViewerUtils.createToolBar();
        viewModeToolBar.setName("Vtoba_view");
        zoomToolBar = SwingViewerUtils.createToolBar();
        zoomToolBar.setName("Vtoba_zoom");
        reportToolBar = SwingViewerUtils.createToolBar();
        reportToolBar.setName("Vtoba_report");
        reportToolBar2 = SwingViewerUtils.createToolBar();
        reportToolBar2.setName("Vtoba_report2");

        // Offers the actions of type 0 with the hand tool as the default; reportViewChanged later
        // replaces the default to match the view's mouse mode.
        mouseModeButton = SwingViewerUtils.createActionWidget(actionPool
                .getActionsOfType(0), actionPool
                .getViewerAction(ActionPool.HAND_TOOL));
        mouseModeButton.setIconsOnly(true);
        // The export drop-down offers actions 14, 18 and 19, with 14 as the default.
        // setButtonsVisible ids 10 and 11 hide 18 and 19 from its popup.
        ArrayList exportActions = new ArrayList();
        exportActions.add(actionPool.getViewerAction(ActionPool.EXPORT));
        exportActions.add(actionPool.getViewerAction(ActionPool.JRA_LOAD));
        exportActions.add(actionPool.getViewerAction(ActionPool.JRA_SAVE));
        exportMenuButton = SwingViewerUtils
                .createActionWidget(exportActions, actionPool.getViewerAction(ActionPool.EXPORT));
        exportMenuButton.setIconsOnly(true);

        // navigation tool bar
        ArrayList navigationActions = actionPool.getActionsOfType(1);
        for (int i = 0; i < navigationActions.size(); i++) {
            navigationToolBar.add(SwingViewerUtils
                    .createToolBarButton((ViewerAction) navigationActions.get(i)));
        }
        navigationToolBar.add(pageNavigator);

        // view mode tool bar
        ButtonGroup browseModeGroup = new ButtonGroup();
        singlePageButton = SwingViewerUtils.createToggleButton(actionPool
                .getViewerAction(ActionPool.VIEW_SINGLE_PAGE));
        browseModeGroup.add(singlePageButton);
        viewModeToolBar.add(singlePageButton);
        singlePageButton.setSelected(true);
        singleContinuousButton = SwingViewerUtils.createToggleButton(actionPool
                .getViewerAction(ActionPool.VIEW_SINGLE_CONTINUOUS));
        browseModeGroup.add(singleContinuousButton);
        viewModeToolBar.add(singleContinuousButton);
        doublePageButton = SwingViewerUtils.createToggleButton(actionPool
                .getViewerAction(ActionPool.VIEW_DOUBLE_PAGE));
        browseModeGroup.add(doublePageButton);
        viewModeToolBar.add(doublePageButton);
        doubleContinuousButton = SwingViewerUtils.createToggleButton(actionPool
                .getViewerAction(ActionPool.VIEW_DOUBLE_CONTINUOUS));
        browseModeGroup.add(doubleContinuousButton);
        viewModeToolBar.add(doubleContinuousButton);

        // zoom tool bar
        zoomToolBar.add(SwingViewerUtils.createToolBarButton(actionPool
                .getViewerAction(ActionPool.ZOOM_OUT)));
        // The zoom box sits between the zoom-out and zoom-in buttons.
        zoomToolBar.add(zoomBox);
        zoomToolBar.add(SwingViewerUtils.createToolBarButton(actionPool
                .getViewerAction(ActionPool.ZOOM_IN)));

        // report tool bar
        refreshButton = SwingViewerUtils.createToolBarButton(actionPool
                .getViewerAction(ActionPool.REFRESH));
        printButton = SwingViewerUtils.createToolBarButton(actionPool
                .getViewerAction(ActionPool.PRINT));
        printButton.setName("Vbtn_print");
        searchButton = SwingViewerUtils.createToolBarButton(actionPool
                .getViewerAction(ActionPool.SEARCH));
        helpButton = SwingViewerUtils.createToolBarButton(actionPool
                .getViewerAction(ActionPool.INFO));

        // add main tool bar panel
        updateToolBarVisibility();
    }

    /**
     * rebuild the toolbar to show the current state of them (incl. visibility, order, ...)
     */
    void updateToolBarVisibility() {
        // Rebuilds everything from scratch, so hidden buttons are not added at all and leave no
        // gap, and the final order is export and print first, then general, navigation, view mode,
        // zoom, and refresh, search and help last.
        removeAll();
        reportToolBar2.removeAll();
        if (exportMenuButton.isVisible()) {
            reportToolBar2.add(exportMenuButton);
        }
        if (printButton.isVisible()) {
            reportToolBar2.add(printButton);
        }

        generalToolBar.removeAll();
        // The mouse-mode button is added whatever its visibility, unlike the other buttons.
        generalToolBar.add(mouseModeButton);

        reportToolBar.removeAll();
        if (refreshButton.isVisible()) {
            reportToolBar.add(refreshButton);
        }
        if (searchButton.isVisible()) {
            reportToolBar.add(searchButton);
        }
        if (helpButton.isVisible()) {
            reportToolBar.add(helpButton);
        }
        // A sub-toolbar is added only while visible; a visible sub-toolbar whose buttons are all
        // hidden is still added, just empty.
        if (reportToolBar2.isVisible()) {
            add(reportToolBar2);
        }
        if (generalToolBar.isVisible()) {
            add(generalToolBar);
        }
        if (navigationToolBar.isVisible()) {
            add(navigationToolBar);
        }
        if (viewModeToolBar.isVisible()) {
            add(viewModeToolBar);
        }
        if (zoomToolBar.isVisible()) {
            add(zoomToolBar);
        }
        if (reportToolBar.isVisible()) {
            add(reportToolBar);
        }
    }

    public Component getComponent() {
        return this;
    }

    /**
     * Ids outside 0 to 11 are ignored; id 4 hides or shows both report sub-toolbars together.
     */
    public void setButtonsVisible(int buttonId, boolean enable) {
        ActionPool actionPool = ((SwingReportViewer) viewer).getActionPool();
        switch (buttonId) {
            case 0:
                generalToolBar.setVisible(enable);
                break;

            case 1:
                navigationToolBar.setVisible(enable);
                break;

            case 2:
                viewModeToolBar.setVisible(enable);
                break;

            case 3:
                zoomToolBar.setVisible(enable);
                break;

            case 4:
                reportToolBar.setVisible(enable);
                reportToolBar2.setVisible(enable);
                break;

            case 5:
                printButton.setVisible(enable);
                break;

            case 6:
                refreshButton.setVisible(enable);
                break;

            case 7:
                exportMenuButton.setVisible(enable);
                break;

            case 8:
                searchButton.setVisible(enable);
                break;

            case 9:
                helpButton.setVisible(enable);
                break;

            // Stores the inverse of enable as the action's HIDE value and rebuilds the export
            // popup, so the change shows at once without updateToolBarVisibility.
            case 10:
                actionPool.getViewerAction(ActionPool.JRA_LOAD).putValue("HIDE", !enable);
                exportMenuButton.rebuildPopupMenu();
                break;
            case 11:
                actionPool.getViewerAction(ActionPool.JRA_SAVE).putValue("HIDE", !enable);
                exportMenuButton.rebuildPopupMenu();
                break;

        }
    }

    /**
     * Id 4 reports only the first report sub-toolbar, and unknown ids return false.
     */
    public boolean isButtonsVisible(int buttonId) {
        ActionPool actionPool = ((SwingReportViewer) viewer).getActionPool();
        switch (buttonId) {
            case 0:
                return generalToolBar.isVisible();

            case 1:
                return navigationToolBar.isVisible();

            case 2:
                return viewModeToolBar.isVisible();

            case 3:
                return zoomToolBar.isVisible();

            case 4:
                return reportToolBar.isVisible();

            case 5:
                return printButton.isVisible();

            case 6:
                return refreshButton.isVisible();

            case 7:
                return exportMenuButton.isVisible();

            case 8:
                return searchButton.isVisible();

            case 9:
                return helpButton.isVisible();

            case 10: {
                Boolean hide = (Boolean) actionPool.getViewerAction(ActionPool.JRA_LOAD).getValue(
                        "HIDE");
                // An action that never got a HIDE value counts as shown.
                if (hide == null) {
                    return true;
                }
                return !hide.booleanValue();
            }
            case 11: {
                Boolean hide = (Boolean) actionPool.getViewerAction(ActionPool.JRA_SAVE).getValue(
                        "HIDE");
                if (hide == null) {
                    return true;
                }
                return !hide.booleanValue();
            }
        }
        return false;
    }

    /**
     * Detaches from the old view, attaches to the new one, syncs the view-mode toggles and the
     * mouse-mode default, and then refreshes; a null view only detaches and refreshes.
     */
    public void reportViewChanged(ReportView rv) {
        ActionPool actionPool = ((SwingReportViewer) viewer).getActionPool();
        // The controller and the view each carry both this toolbar and the zoom box as listeners,
        // so all four must be removed.
        if (reportView != null) {
            ((SwingReportView) reportView).getController().removePropertyChangeListener(this);
            ((SwingReportView) reportView).getController().removePropertyChangeListener(zoomBox);
            ((SwingReportView) reportView).removePropertyChangeListener(this);
            ((SwingReportView) reportView).removePropertyChangeListener(zoomBox);
        }
        reportView = rv;
        if (reportView != null) {
            ((ReportDocument) ((SwingReportView) reportView).getController()).addPropertyChangeListener(this);
            ((ReportDocument) ((SwingReportView) reportView).getController()).addPropertyChangeListener(zoomBox);
            ((SwingReportView) reportView).addPropertyChangeListener(this);
            ((SwingReportView) reportView).addPropertyChangeListener(zoomBox);
            updateViewModeSelection();
            ViewerAction newAction = null;
            // Text mode maps to text selection, snapshot mode to image selection, and any other
            // mode to the hand tool.
            switch (reportView.getMouseActionMode()) {
                case ReportView.MODE_TEXT:
                    newAction = actionPool.getViewerAction(ActionPool.TEXT_SELECT);
                    break;
                case ReportView.MODE_SNAPSHOT:
                    newAction = actionPool.getViewerAction(ActionPool.IMAGE_SELECT);
                    break;
                default:
                    newAction = actionPool.getViewerAction(ActionPool.HAND_TOOL);
                    break;

            }
            mouseModeButton.setDefaultAction(newAction);
        }
        // Also runs for a null view, which disables the page navigator and the zoom box.
        refreshState();
    }

    /**
     * The view-mode sync is skipped for a null view because updateViewModeSelection reads the view
     * without a null check.
     */
    void refreshState() {
        updatePageState();
        updateLoadingState();
        if (reportView != null) {
            updateViewModeSelection();
        }
    }

    private void updatePageState() {
        ReportView rv = reportView;
        // For example, a view whose current page is 0 leaves the navigator disabled, though its
        // totals are still pushed below.
        boolean pagesExist = rv != null && rv.getCurrentPage() > 0;
        pageNavigator.setEnabled(pagesExist);
        if (rv != null) {
            int pageCount = rv.getTotalPages();
            boolean plExceeded = false;
            // When the total is Integer.MAX_VALUE, the page-limit query is skipped and false is
            // passed on.
            if (pageCount != Integer.MAX_VALUE) {
                try {
                    plExceeded = rv.isPageLimitExceeded();
                } catch (ViewerException ex) {
                    ViewerUtils.printStackTrace(ex);
                }
            }
            pageNavigator.setTotalPages(pageCount, plExceeded);
            pageNavigator.setCurrentPage(rv.getCurrentPage());
        }
    }

    private void updateLoadingState() {
        // The zoom box is disabled when there is no view or the loading status equals 1; it is
        // pointed at the current view, which may be null.
        boolean enable = reportView != null && reportView.getLoadingStatus() != 1;
        zoomBox.setReportView(reportView);
        zoomBox.setEnabled(enable);
    }

    private void updateViewModeSelection() {
        // Selecting one toggle makes the button group clear the others; modes not listed leave the
        // selection unchanged.
        switch (reportView.getViewMode()) {
            case ReportView.VIEW_SINGLE_PAGE:
                if (!singlePageButton.isSelected()) {
                    singlePageButton.setSelected(true);
                }
                break;
            case ReportView.VIEW_DOUBLE_PAGE:
                if (!doublePageButton.isSelected()) {
                    doublePageButton.setSelected(true);
                }
                break;
            case ReportView.VIEW_SINGLE_CONTINUOUS:
                if (!singleContinuousButton.isSelected()) {
                    singleContinuousButton.setSelected(true);
                }
                break;
            case ReportView.VIEW_DOUBLE_CONTINUOUS:
                if (!doubleContinuousButton.isSelected()) {
                    doubleContinuousButton.setSelected(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Events may come from the view or its controller on any thread; the work is deferred to the
     * event thread, and reportView is read when it runs, so events arriving after the view was
     * cleared are dropped.
     */
    public void propertyChange(final PropertyChangeEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (reportView == null)
                    return;
                // Only these four property names cause updates; all others are ignored.
                if (event.getPropertyName().equals("CurrentPage")
                        || event.getPropertyName().equals("TotalPageCount")) {
                    updatePageState();
                }
                if (event.getPropertyName().equals("ViewMode")) {
                    updateViewModeSelection();
                }
                if (event.getPropertyName().equals("LoadingStatus")) {
                    updateLoadingState();
                }
            }
        });
    }

}

package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.MessageBundle;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * ActionPool class
 * <p/>
 * User actions have a SWING Action behaviour ... disabled vs. enabled, icon, etc.
 * We use the SWING capabilities of Action here to be compatible with SWING applications. So the
 * actions in this action can be used for JMenu-Elements, Buttons, JBars, etc.
 * <p/>
 * Additionally, you can define own actions to extends the viewers functions. That actions is able to catch
 * event messages of the Java Clients UI thread(it the same thread that swing itself uses) and thus an action
 * has access to all ReportViewer functions, the ReportView and the JViewPort that is in use to display the report.
 * Since it has access to internals of the viewer, it is necessary that user actions, bigger transactions, etc. run
 * in a different thread and not it the "Reaction"-Method. In this case, this method(s) have to control the behaviour
 * of the action(enable/disable, icon), change the content of the viewer(i.e. show a dialog) and to well-defined calls
 * into the threads method that realize the action in the separated thread.
 */
@PublicApi
public final class ActionPool {
    /**
     * Resolved once when the class loads. Later locale changes do not affect it.
     */
    static final String searchLabel = MessageBundle.getMsg("search"); //$NON-NLS-1$

    // ----------------- VIEWER ACTIONS ----------------------------------

    /**
     * The Hand tool is activated.
     */
    public static final int HAND_TOOL = 0;

    /**
     * The select text tool is activated.
     */
    public static final int TEXT_SELECT = 1;

    /**
     * The select image tool is activated.
     */
    public static final int IMAGE_SELECT = 2;

    /**
     * Go to first page.
     */
    public static final int FIRST_PAGE = 3;

    /**
     * Go to previous page.
     */
    public static final int PREV_PAGE = 4;

    /**
     * Go to next page.
     */
    public static final int NEXT_PAGE = 5;

    /**
     * Go to last page.
     */
    public static final int LAST_PAGE = 6;

    /**
     * Zoomin if possible.
     */
    public static final int ZOOM_IN = 7;

    /**
     * Zoomout if possible.
     */
    public static final int ZOOM_OUT = 8;

    /**
     * Display a single page.
     */
    public static final int VIEW_SINGLE_PAGE = 9;

    /**
     * Display continuously pages vertical in a list.
     */
    public static final int VIEW_SINGLE_CONTINUOUS = 10;

    /**
     * Display two pages side by side.
     */
    public static final int VIEW_DOUBLE_PAGE = 11;

    /**
     * Display a continuous vertical list of pages. In every row are two pages side by side.
     */
    public static final int VIEW_DOUBLE_CONTINUOUS = 12;

    /**
     * Uses the security function(deactivable) of the viewer to print the displayed document.
     */
    public static final int PRINT = 13;

    /**
     * Uses the security function(deactivable) of the viewer to export the displayed document.
     */
    public static final int EXPORT = 14;

    /**
     * Opens the search dialog.
     */
    public static final int SEARCH = 15;

    /**
     * Reloads the displayed report.
     */
    public static final int REFRESH = 16;

    /**
     * Display a dialog with some informations about the displayed report and viewer.
     */
    public static final int INFO = 17;

    /**
     * Open a .jra archive.
     */
    public static final int JRA_LOAD = 18;

    /**
     * Save document as .jra archive.
     */
    public static final int JRA_SAVE = 19;

    // ----------------- VIEWER ACTIONS ----------------------------------

    private ReportView currentReportView; /* the report view whose property changes are observed */

    /** Stores the ReportViewer the action is for. **/
    ReportViewer viewer;

    /**
     * Holds ViewerAction instances. Positions are the list indexes returned by addUserAction.
     */
    private ArrayList userActions = new ArrayList();

    /**
     * Twenty slots, one per id constant from HAND_TOOL (0) to JRA_SAVE (19). The slot index must
     * equal the action's id, because getViewerAction looks actions up by id.
     */
    private ViewerAction[] viewerActions = new ViewerAction[20];

    /**
     * Creates a new <code>ActionPool</code> object
     */
    public ActionPool(ReportViewer viewer) {
        this.viewer = viewer;
        // The handler is registered first, but the initial view is only stored here. Property
        // listeners are attached on the next reportViewChanged call.
        viewer.addReportViewChangeListener( new ViewChangeHandler() );
        currentReportView = this.viewer.getCurrentReportView();
        viewerActions[0] = new ViewerAction(viewer, "actions.handtool", "hand.gif", 0, 0, HAND_TOOL, this);
        viewerActions[1] = new ViewerAction(viewer, "actions.text_select", "textselect.gif", 0, 0, TEXT_SELECT, this);
        viewerActions[2] = new ViewerAction(viewer, "actions.image_select", "imageselect.gif", 0, 0, IMAGE_SELECT, this);
        viewerActions[3] = new PageNavigationAction(viewer, "actions.first_page", "start.gif", 0, 1, FIRST_PAGE, this);
        viewerActions[4] = new PageNavigationAction(viewer, "actions.prev_page", "back.gif", 0, 1, PREV_PAGE, this);
        viewerActions[5] = new PageNavigationAction(viewer, "actions.next_page", "next.gif", 0, 1, NEXT_PAGE, this);
        viewerActions[6] = new PageNavigationAction(viewer, "actions.last_page", "end.gif", 0, 1, LAST_PAGE, this);
        viewerActions[7] = new ViewerAction(viewer, "actions.zoom_in", "zoomin.gif", KeyEvent.VK_PLUS, 2, ZOOM_IN, this);
        viewerActions[8] = new ViewerAction(viewer, "actions.zoom_out", "zoomout.gif", KeyEvent.VK_MINUS, 2, ZOOM_OUT, this);
        viewerActions[9] = new ViewModeAction(viewer, "actions.single_page", "singlepage.gif", 0, 3, VIEW_SINGLE_PAGE, this);
        viewerActions[10] = new ViewModeAction(viewer, "actions.single_continuous", "singlecontinous.gif", 0, 3, VIEW_SINGLE_CONTINUOUS, this);
        viewerActions[11] = new ViewModeAction(viewer, "actions.double_page", "doublepage.gif", 0, 3, VIEW_DOUBLE_PAGE, this);
        viewerActions[12] = new ViewModeAction(viewer, "actions.double_continuous", "doublecontinous.gif", 0, 3, VIEW_DOUBLE_CONTINUOUS, this);
        viewerActions[13] = new ViewerAction(viewer, "actions.print", "print.gif", KeyEvent.VK_P, 4, PRINT, this);
        viewerActions[14] = new ViewerAction(viewer, "actions.export", "save.gif", KeyEvent.VK_S, 4, EXPORT, this);
        viewerActions[15] = new ViewerAction(viewer, "actions.search", "search.gif", KeyEvent.VK_F, 4, SEARCH, this);
        // F5 is given as a full KeyStroke with no modifier, unlike the plain key codes used for
        // the other entries.
        viewerActions[16] = new ViewerAction(viewer, "actions.refresh", "refresh.gif", KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ), 4, REFRESH, this);
        viewerActions[17] = new ShowInfoAction(viewer, "actions.info", "info_16.png", KeyEvent.VK_F1, 4, INFO, this);
        // The archive actions use a constructor that takes no id or group argument.
        viewerActions[18] = new OpenArchiveAction(viewer, "actions.jra_load", "jra_load.gif", 0, this);
        viewerActions[19] = new SaveArchiveAction(viewer, "actions.jra_save", "jra_save.gif", 0, this);

    }

    ArrayList getActionsByType(int type) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < viewerActions.length; i++) {
            // This relies on every slot having been filled in the constructor. User actions are
            // never included.
            if (viewerActions[i].getType() == type) {
                list.add(viewerActions[i]);
            }
        }
        return list;
    }

    /**
     * Returns the number of user-actions in the ActionPool.
     *
     * @return int
     * @see #addUserAction(ViewerAction action)
     */
    public int getUserActionCount() {
        return userActions.size();
    }

    /**
     * Returns the ActionPools user actions. Throws an IndexOutOfBoundsException, if you list
     * index is out of actual user-action list.
     *
     * @param listIndex
     * @return ViewerAction
     * @throws IndexOutOfBoundsException if index is out of range
     * @see #addUserAction(ViewerAction action)
     */
    public ViewerAction getUserAction(int listIndex) throws IndexOutOfBoundsException {
        return (ViewerAction)userActions.get(listIndex);
    }

    /**
     * If you are able to get own actions under special conditions, you can add the to the ActionPool with this method.
     * The method can throw an IllegalArgumentException when the given action is <code>null</code>. Call this method
     * with the action you build to get the listIndex after addUserAction() returns.
     *
     * @param action
     * @return int
     * @throws IllegalArgumentException if action equals <code>null</code>
     */
    public int addUserAction(ViewerAction action) {
        if (action == null) {
            throw new IllegalArgumentException();
        }
        userActions.add(action);
        // indexOf returns the first equal entry. Adding the same action twice returns the earlier
        // index, not the new slot.
        return userActions.indexOf(action);
    }

    /**
     * Use this method to remove a user action from the ActionPool. Internals of the removed action
     * should be available in the action as long as you need it. The actionpool do not have any reference
     * to the deleted action.
     *
     * @param listIndex
     */
    public void removeUserAction(int listIndex) {
        // Later entries shift down by one, so indexes handed out earlier go stale. Example: with
        // actions at 0, 1 and 2, removing 0 moves the old index 2 to 1.
        userActions.remove(listIndex);
    }

    /**
     * This is a very important method to check methods. You may bring up an IndexOutOf... exception, if you
     * try to get an action that is unknown to ActionPool with that method.
     *
     * @param actionId
     * @return ViewerAction
     */
    public ViewerAction getViewerAction(int actionId) throws IndexOutOfBoundsException {

        // Valid ids are 0 to 19, the viewer action constants. User actions are not reachable
        // through this method.
        if (actionId < 0 || actionId > viewerActions.length - 1) {
            throw new IndexOutOfBoundsException("Unknown viewer action with id " + actionId);
        }
        return viewerActions[actionId];
    }

    /**
     * Refresh all actions in the action pool to show the user interface valid actions.
     */
    void refreshActions() {
        // updateState runs later on the Swing event thread, so this may be called from any thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (int i = viewerActions.length - 1; i >= 0; i--) {
                    viewerActions[i].updateState();
                }
            }
        });
    }

    private class ViewChangeHandler implements ReportViewChangeListener, PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent propertyChange) {

            // update navigation buttons
            if (viewer.getCurrentReportView() == null) {
                return;
            }
            // These property names must match the ones fired by the view. Each of them leads to
            // the same full refresh.
            if ((propertyChange.getPropertyName().equals("LoadingStatus"))) {
                refreshActions();
            }

            if (propertyChange.getPropertyName().equals("CurrentPage") || propertyChange.getPropertyName().equals("TotalPageCount")) {
                refreshActions();
            }
            if (propertyChange.getPropertyName().equals("ZoomFactor")) {
                refreshActions();
            }
            if (propertyChange.getPropertyName().equals("ViewIsAtEndOfReport")) {
                refreshActions();
            }
        }

        @Override
        public void reportViewChanged(ReportView newView) {
            // The same handler is detached from both the view and its component, so the old view
            // no longer triggers refreshes.
            if (currentReportView != null) {
                ((SwingReportView)currentReportView).getViewComponent().removePropertyChangeListener(this);
                ((SwingReportView)currentReportView).removePropertyChangeListener(this);
            }
            // The new view may be null. It is stored and passed to all actions without listeners
            // attached.
            currentReportView = newView;
            if (currentReportView != null) {
                ((SwingReportView)currentReportView).getViewComponent().addPropertyChangeListener(this);
                ((SwingReportView)currentReportView).addPropertyChangeListener(this);
            }
            // Built-in actions are told about the new view before user actions.
            for (int i = 0; i < viewerActions.length; i++) {
                viewerActions[i].reportViewChanged(newView);
            }
            for (int i = 0; i < userActions.size(); i++) {
                ((ViewerAction)(userActions.get(i))).reportViewChanged(newView);
            }
        }
    }

}

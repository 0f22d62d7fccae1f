/*
 * Shared Swing action whose numeric id picks both what it does and when it is active, so a toolbar
 * button and a menu item bound to it stay in step. The viewer attaches a report view through
 * reportViewChanged, and updateEnabledState then works out the active state from the view's
 * loading status, zoom, report properties and data type. The effective enabled state combines two
 * flags: a caller-level one from setEnabled and a state-driven one from setActive, and both must
 * be true. actionPerformed runs the id's command against the current report view and passes any
 * failure to the viewer context's showError.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveRenderData;
import com.inet.viewer.i18n.Messages;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 *
 *  Action of the viewer that can be shared by toolbar buttons and menu items,
 *  so that they share their enabled state and action code.
 *
 */
public class ViewerAction extends AbstractAction
{
    private boolean enabled = true; // set by setEnabled; the action is only active while this is true
    /**
     * Holds the modifiers argument of the shortcut constructors unchanged; it is only handed back
     * by getType.
     */
    private int type;
    /**
     * Selects the branch in actionPerformed and updateEnabledState; ids other than 0-2, 7, 8 and
     * 13-16, including the default -1, do nothing and are never switched by updateEnabledState.
     */
    private int actionId = -1;
    /**
     * Set by reportViewChanged; while null, actionPerformed returns at once.
     */
    ReportView reportView = null;

    public ViewerAction()
    {
    }

    public ViewerAction(String name, Icon icon)
    {
        super(name, icon);
    }

    public ViewerAction(String name)
    {
        super(name);
    }

    /** create a shortcut enabled action
     */
    ViewerAction(ReportViewer viewer, String name, String command, int keyCode, int modifiers, 
                 int id, ActionPool pool)
    {
        // A keyCode of 0 means no accelerator; otherwise the keystroke always uses the platform
        // shortcut modifier, and the modifiers argument is only stored as type.
        this(viewer, name, command, keyCode == 0 ? null:KeyStroke.getKeyStroke(keyCode, ViewerUtils.getShortcutModifier()), 
                        modifiers, id, pool);
    }
    
    /** create a shortcut enabled action
     */
    ViewerAction(ReportViewer viewer, String name, String command, KeyStroke keyStroke, 
                 int modifiers, int id, ActionPool pool)
    {
        // Resolves to the (caption, imageName) constructor, so name is looked up through Messages
        // and command is used as the icon's image name.
        this(name, command);

        if (keyStroke != null)
        {
            putValue(Action.ACCELERATOR_KEY, keyStroke);
            String keyDesc = ViewerUtils.keyStrokeToString(keyStroke);
            // The tooltip becomes the translated name followed by the key description in
            // parentheses.
            putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME)+" ("+keyDesc+")");
        }

        // Starts inactive until a report view is attached; enabled stays true, so a later
        // setActive(true) can take effect.
        setActive(false);

        type = modifiers;
        actionId = id;
    }

    /** create a toolbar action
     */
    ViewerAction(String caption, String imageName)
    {
        super(Messages.getMsg(caption), ViewerUtils.getImageIcon(imageName));
        putValue(Action.SHORT_DESCRIPTION, Messages.getMsg(caption));
        putValue(Action.ACTION_COMMAND_KEY, caption);
    }


    public void actionPerformed(ActionEvent ev)
    {
        if (reportView == null)
            return;
        try
        {
            // Ids 0-2 map to mouse action modes 1-3 (id + 1); ids 7 and 8 cast to SwingReportView,
            // so another view type ends in the catch below.
            switch (actionId)
            {
                // mouse action modes
                case 0:
                    reportView.setMouseActionMode(1);
                    break;
                case 1:
                    reportView.setMouseActionMode(2);
                    break;
                case 2:
                    reportView.setMouseActionMode(3);
                    break;

                case 7: // zoom in
                    ((SwingReportView) reportView).setPagedMode(true);
                    break;
                case 8: // zoom out
                    ((SwingReportView) reportView).setPagedMode(false);
                    break;

                case 13: // print
                    // Printing runs on its own thread so the caller is not blocked; its errors
                    // cannot reach the outer catch and are reported inside the thread, and the
                    // finally block puts back the cursor saved before the wait cursor.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ReportViewer reportViewer = reportView.getReportViewer();
                            Cursor cursor = reportViewer.getComponent().getCursor();
                            reportViewer.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                            try
                            {
                                reportViewer.getViewerContext().print(reportView);
                            }
                            catch (Throwable e)
                            {
                                reportViewer.getViewerContext().showError(e, reportView);
                            }
                            finally
                            {
                                reportViewer.getComponent().setCursor(cursor);
                            }
                        }

                    }).start();
                    break;

                case 14: // export
                    reportView.getReportViewer().getViewerContext().export(reportView);
                    break;

                case 15: // search
                    NavigationView navigationView = reportView.getNavigationView();

                    // The search tab is created on first use only: it is added, its index is read
                    // again, it is filled with the report data and the navigation view is made
                    // visible; later calls just show the existing tab.
                    int searchTab = navigationView.getNavigationTabIndex(ActionPool.SEARCH_TAB_ID);
                    if (searchTab == -1)
                    {
                        SwingSearchView searchView = new SwingSearchView((SwingNavigationView) reportView.getNavigationView());
                        navigationView.addNavigationTab(ActionPool.SEARCH_TAB_ID, searchView);
                        searchTab = navigationView.getNavigationTabIndex(ActionPool.SEARCH_TAB_ID);
                        searchView.init(((SwingReportView) reportView).getReportLoader().getReportData());
                        navigationView.setVisible(true);
                    }
                    navigationView.showNavigationTab(searchTab);
                    break;

                case 16: // refresh
                    reportView.refresh();
                    break;

            }
        }
        catch (Throwable e)
        {
            // Any failure in a command, including a failed cast, goes to the viewer context
            // instead of propagating to Swing.
            reportView.getReportViewer().getViewerContext().showError(e, reportView);
        }
    }


    /**
     * Records the caller-level flag; setting it to false keeps the action inactive whatever
     * updateEnabledState later decides.
     */
    public void setEnabled(boolean b)
    {
        enabled = b;
        setActive(b);
    }


    void setActive(boolean b)
    {
        // Effective state is b AND enabled, e.g. after setEnabled(false), setActive(true) still
        // calls super.setEnabled(false).
        super.setEnabled(b && enabled);
    }


    /** update enabled state
     */
    public void reportViewChanged(ReportView reportView)
    {
        // A null view is accepted and makes updateEnabledState deactivate every handled id.
        this.reportView = reportView;
        updateEnabledState();
    }


    /** update enabled state
     */
    void updateEnabledState()
    {
        if (reportView == null)
        {
            switch (actionId)
            {
                case 0:
                case 1:
                case 2:

                case 7:
                case 8:

                case 13:
                case 14:

                case 15:

                case 16:

                    setActive(false);
                    break;
            }
        }
        else // we have a report view
        {
            // A loading status of 0 deactivates every handled id; any other value applies the
            // per-id rules below.
            int loadingStatus = ((SwingReportView) reportView).getLoadingStatus();
            float zoom = reportView.getZoomFactor();
            ReportProperties2 reportProperties = ((SwingReportView) reportView).getReportLoader().getReportProperties();

            if (loadingStatus == 0)
            {
                switch (actionId)
                {
                    case 0:
                    case 1:
                    case 2:

                    case 7:
                    case 8:

                    case 13:
                    case 14:

                    case 15:

                    case 16:

                        setActive(false);
                        break;
                }
            }
            else
            {
                switch (actionId)
                {
                    case 0:
                    case 1:
                    case 2:

                        setActive(true);
                        break;

                    case 7: // zoom in, up to the maximum zoom
                        // Active only while zoom is below 128 and a page is current (current page
                        // above 0); at exactly 128 it turns inactive.
                        setActive(!(zoom >= 128.0F) && reportView.getCurrentPage() > 0);
                        break;

                    case 8: // zoom out, down to the minimum zoom
                        // Mirrors id 7 at the lower bound: a zoom of 0.01 or less, or no current
                        // page, makes it inactive.
                        setActive(!(zoom <= 0.01F) && reportView.getCurrentPage() > 0);
                        break;

                    case 13:
                        // Missing report properties count as printing not allowed.
                        setActive(reportProperties != null && reportProperties.printEnabled);
                        break;

                    case 14:
                        // Archive data can never be exported; other data follows the view's export
                        // flag.
                        if (reportView.getReportData() instanceof ArchiveRenderData)
                        {
                            setActive(false);
                        }
                        else
                        {
                            setActive(reportView.isExportEnabled());
                        }
                        break;

                    case 15:
                        // Search is active for every status except -1.
                        setActive(loadingStatus != -1);
                        break;

                    case 16:
                        if (reportView.getReportData() instanceof ArchiveRenderData)
                        {
                            setActive(false);
                        }
                        else
                        {
                            // Archive data is never refreshable; other data may be refreshed
                            // unless the loading status is 1.
                            setActive(loadingStatus != 1);
                        }
                        break;

                }
            }
        }
    }


    /** return the id for this action, -1 if none was set
     */
    int getActionId()
    {
        return actionId;
    }


    /** return the menu/button behaviour type
     */
    int getType()
    {
        return type;
    }
}

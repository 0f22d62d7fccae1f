package com.inet.viewer;

import java.beans.PropertyChangeListener;

/**
 * Represents the core Viewer Component. Client applications are expected to
 * use this interface as the primary controller to use the Viewer and the data
 * to be shown.
 *
 */
public interface ReportViewer extends ViewerComponent {

    /**
     * The property key of the status message.
     */
    public static final String PROP_STATUS_MESSAGE = "StatusMessage";
    /**
     * The key of the background color of the scroll pane.
     */
    public static final String UIPROP_SCROLLPANE_BACKGROUND = "Viewer.scrollPaneBackground";

    /**
     * @return the currently selected report view from the viewer
     */
    public ReportView getCurrentReportView();

    /**
     * Returns the number of report views.
     *
     * @return the number of report views
     */
    public int getReportViewCount();

    /**
     * Returns the ReportView from the Viewer at the specified index.
     *
     * @param index  the index of the view
     * @return the ReportView
     * @see #getReportViewCount()
     */
    public ReportView getReportView(int index);

    /**
     * Sets the current report view.
     *
     * @param view the view
     */
    public void setCurrentReportView(ReportView view);

    /**
     * Returns the tool bar of this viewer.
     *
     * @return the tool bar
     */
    public ToolBar getToolBar();

    /**
     * Adds the ReportView to the Viewer as a new one.
     *
     * @param view                    The ReportView to display.
     * @param activate                If true the view will be activated.
     */
    public void addReportView(ReportView view, boolean activate);

    /**
     * Creates a ReportView for the given RenderData and adds it to the viewer.
     *
     * @param data                     the RenderData
     * @param activate                 If true the view will be activated
     * @return                         the new ReportView
     */
    public ReportView addNewReportView(RenderData data, boolean activate);

    /**
     * Adds the ReportView to the Viewer as a new one and activate it.
     * @param view                    The ReportView to display.
     */
    public void addReportView(ReportView view);

    /**
     * Creates a ReportView for the given RenderData and adds it to the viewer. Activates the new view.
     *
     * @param data                     the RenderData
     * @return                         the new ReportView
     */
    public ReportView addNewReportView(RenderData data);

    /**
     * Closes the view at the specified index.
     * @param  index of the View to be closed.
     */
    public void closeReportView(int index);

    /**
     * Closes the specified view.
     * @param     view    The View to be closed.
     */
    public void closeReportView(ReportView view);

    /**
     * Closes all views in this viewer.
     */
    public void closeAllReportViews();

    /**
     * Adds the specified listener to the list. The listener is notified of each
     * viewer event.
     */
    public void addReportViewChangeListener(ReportViewChangeListener listener);

    /**
     * Removes the specified listener from the list. The listener is no longer
     * notified of viewer events.
     */
    public void removeReportViewChangeListener(ReportViewChangeListener listener);

    /**
     * Sets if a group tree should be shown for each view.
     */
    public void setHasGroupTree(boolean newHasGroupTree);

    /**
     * @return true if the group tree is visible.
     */
    public boolean hasGroupTree();

    /**
     * Sets if a status bar should be shown for each view.
     */
    public void setHasStatusBar(boolean newHasStatusBar);

    /**
     * @return true if the status bar is visible
     */
    public boolean hasStatusBar();

    /**
     * @return  The progress pool for this viewer.
     */
    public ProgressPool getProgressPool();

    /**
     * Add a PropertyChangeListener.
     */
    public void addStateChangeListener(PropertyChangeListener listener);

    /**
     * Remove a PropertyChangeListener.
     */
    public void removeStateChangeListener(PropertyChangeListener listener);

    /**
     * Set the ViewerContext of the ReportViewer.
     * @param context the context
     */
    public void setViewerContext(ViewerContext context);
    
    /**
     * @return the context that has been set using setViewerContext
     * @see #setViewerContext(ViewerContext)
     */
    public ViewerContext getViewerContext();
    
    /**
    * Set a {@link CustomPromptEditor} for a prompt.
    * The prompt is assigned by the name and type.
    * @param name the name of the prompt
    * @param type the type of the prompt
    * @param promptEditor the editor to present if a UI is required
    */
   public void setCustomPromptEditor( String name, int type, CustomPromptEditor promptEditor );
}

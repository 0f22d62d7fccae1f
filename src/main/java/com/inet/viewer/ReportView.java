package com.inet.viewer;

import java.awt.Component;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Presents a view of a rendered report, given by a RenderData object.
 *
 */
public interface ReportView extends ViewerComponent {

    /**
     * The view type "manual".
     */
    public static final int ZOOM_MANUAL = 0;
    /**
     * The view type "page width".
     */
    public static final int ZOOM_TO_PAGEWIDTH = 1;
    /**
     * The view type "page height".
     */
    public static final int ZOOM_TO_PAGEHEIGHT = 2;
    /**
     * the view type "full page".
     */
    public static final int ZOOM_TO_FULLPAGE = 3;
    /**
     * The mouse action mode "hand".
     */
    public static final int MODE_HAND = 1;
    /**
     * The mouse action mode "mark text".
     */
    public static final int MODE_TEXT = 2;
    /**
     * The mouse action mode "snapshot".
     */
    public static final int MODE_SNAPSHOT = 3;
    /**
     * The view mode "single page".
     */
    public static final int VIEW_SINGLE_PAGE = 1;
    /**
     * The view mode "single continuous".
     */
    public static final int VIEW_SINGLE_CONTINUOUS = 4;
    /**
     * The view mode "double page".
     */
    public static final int VIEW_DOUBLE_PAGE = 2;
    /**
     * The view mode "double continuous".
     */
    public static final int VIEW_DOUBLE_CONTINUOUS = 8;
    /**
     * A special value for a report view the page number
     * of which is not known yet.
     */
    public static final int TOTAL_PAGE_COUNT_UNKNOWN = Integer.MAX_VALUE;
    /**
     * Export to pdf format.
     */
    public static final int EXPORT_PDF = 1;
    /**
     * Export to html format.
     */
    public static final int EXPORT_HTML = 2;
    /**
     * Export to excel format.
     */
    public static final int EXPORT_XLS = 3;
    /**
     * Export to csv format.
     */
    public static final int EXPORT_CSV = 4;
    /**
     * Export of the data.
     */
    public static final int EXPORT_DATA = 5;
    /**
     * Export to ps (PostScript) format.
     */
    public static final int EXPORT_PS = 6;
    /**
     * Export to ps2 (PostScript Level 2) format.
     */
    public static final int EXPORT_PS2 = 7;
    /**
     * Export to ps3 (PostScript Level 3) format.
     */
    public static final int EXPORT_PS3 = 8;
    /**
     * Export to text format.
     */
    public static final int EXPORT_TXT = 9;
    /**
     * Export to svg format.
     */
    public static final int EXPORT_SVG = 10;
    /**
     * Export to xml format.
     */
    public static final int EXPORT_XML = 11;
    /**
     * Export to rtf (Rich Text Format).
     */
    public static final int EXPORT_RTF = 12;
    /**
     * The minimum zoom factor (1%).
     */
    public static final float MIN_ZOOM_FACTOR = 0.01f;
    /**
     * The maximum zoom factor (12800%).
     */
    public static final float MAX_ZOOM_FACTOR = 128;

    // constants representing the state of the loading progress
    /**
     * A state constant: The rendering has initialized.
     */
    public static final int STATUS_INITIALIZED = 0;
    /**
     * A state constant: The report is being loaded.
     */
    public static final int STATUS_LOADING = 1;
    /**
     * A state constant: The loading of the report has finished.
     */
    public static final int STATUS_FINISHED = 2;
    /**
     * A state constant: The loading of the report was canceled before all pages
     * were rendered.
     */
    public static final int STATUS_CANCELED = -1;
    // dynamic property keys
    /**
     * The property key for the timestamp.
     *
     * @see com.inet.viewer.RenderData
     */
    public static final String PROP_TIMESTAMP = "Timestamp";
    /**
     * The property key to get the loading state of a ReportView.
     * 
     * @see #STATUS_INITIALIZED
     * @see #STATUS_CANCELED
     * @see #STATUS_FINISHED
     * @see #STATUS_LOADING
     */
    public static final String PROP_LOADING_STATUS = "LoadingStatus";
    // constants representing view properties
    /**
     * A state constant: The report view has reached the end of the report.
     */
    public static final String VIEW_IS_AT_END_OF_REPORT = "ViewIsAtEndOfReport";
    /**
     * A state constant: The report view has changed view mode.
     */
    public static final String VIEW_MODE = "ViewMode";
    /**
     * A state constant: The total page count has changed.
     */
    public static final String TOTAL_PAGE_COUNT = "TotalPageCount";
    /**
     * A state constant: The current page number has changed.
     */
    public static final String CURRENT_PAGE = "CurrentPage";
    /**
     * A state constant: The amount of zoom has changed.
     */
    public static final String ZOOM_FACTOR = "ZoomFactor";

    /**
     * Returns a default HashPrintRequestAttributeSet for the supplied print range.
     *
     * @param startPage Defines the first page of the print range.
     * @param endPage Defines the last page of the print range.
     * @return  the default HashPrintRequestAttributeSet for the supplied print range.
     */
    public HashPrintRequestAttributeSet getDefaultAttributeSet(int startPage, int endPage);

    /**
     * Prints the given page range of the document.
     *
     * @param startPage         The first page to print.
     * @param endPage           The last page to print.
     * @param input             If false, no printer input will be displayed.
     * @return                  A progress instance.
     */
    public Progress print(int startPage, int endPage, boolean input);

    /**
     * Prints the given page range of the document to the given printer job.
     * @param   startPage The first page to print.
     * @param   endPage   The last page to print.
     * @param   job
     * @return  A progress instance.
     */
    public Progress print(int startPage, int endPage, PrinterJob job);

    /**
     * Prints the document to the specified printer job.
     * If customPageRanges is not null, its content is used as target pages for print.
     *
     * @param job                       A non-null printer job.
     * @param customPageRanges          A range-set which overwrites the range of the printer dialog. Can be null.
     * @return                          A progress instance.
     */
    public Progress print(PrinterJob job, PrintRequestAttributeSet customPageRanges);

    /**
     * Exports the viewer document.
     * @return         A progress instance.
     */
    public Progress export();

    /**
     * Exports the viewer document to a file.
     *
     * @param exportType The exportType is
     * one of EXPORT_PDF, EXPORT_HTML, EXPORT_XLS, EXPORT_CSV, EXPORT_PS, EXPORT_PS2, EXPORT_PS3 or EXPORT_TXT
     * @param outputFileName    The name to save the document to.
     * @return                  A progress instance.
     */
    public Progress export(int exportType, String outputFileName);

    /**
     * Export is configured with the key value parameter set in properties.
     * @param options    the export options
     * @return         A progress instance.
     */
    public Progress export(Properties options);

    /**
     * checks if export is enabled for this view
     */
    public boolean isExportEnabled();
    
    /**
     * Informs the ReportView of a problem or error.
     * Any handling of the error is done is the ReportView; this method should
     * be used to pass on any error from the RenderData.
     */
    public void showError(Throwable ex);

    /**
     * Returns the NavigationView of the ReportView.
     *
     * @return The NavigationView of the ReportView
     */
    public NavigationView getNavigationView();

    /**
     * Returns the current status bar.
     *
     * @return The current status bar component
     */
    public StatusBar getStatusBar();

    /**
     * Returns the current status bar.
     *
     * @return    The current status bar component
     */
    public StatusBar extractStatusBar();

    /**
     * Returns the current NavigationView.
     *
     * @return    The current NavigationView.
     */
    public NavigationView extractNavigationView();

    /**
     * Replaces the ReportView's current StatusBar with the given
     * component.
     *
     * @param statusCmp The component to be used as the new StatusBar
     */
    public void replaceStatusBar(Component statusCmp);

    /**
     * Replaces the ReportView's current NavigationView with the given
     * component.
     *
     * @param navCmp The component to be used as the new NavigationView
     */
    public void replaceNavigationView(Component navCmp);

    /**
     * Reloads the ReportView's RenderData.
     */
    public void reload();

    /**
     * Refreshes the ReportView's current RenderData.
     */
    public void refresh();

    /**
     * Cancels the loading of the report.
     */
    public void cancel();

    /**
     * Goes to a page position.
     *
     * @param pageNumber an int representing a page number
     */
    public void goToPage(int pageNumber);

    /**
     * Gets the current page of the ReportView.
     *
     * @return the report's current page number
     */
    public int getCurrentPage();

    /**
     * Gets the total number of pages in the report. If this page count is not known
     * yet the value returned will be <code>TOTAL_PAGE_COUNT_UNKNOWN</code>.
     * To follow the page count at runtime use addStateChangeListener of the ReportViewer
     * and react on the <code>TOTAL_PAGE_COUNT</code> event.
     *
     * @return the number of pages in the report
     * @see #TOTAL_PAGE_COUNT_UNKNOWN
     */
    public int getTotalPages();

    /**
     * Goes to the previous page.
     */
    public void prevPage();

    /**
     * Goes to the next page.
     */
    public void nextPage();

    /**
     * Goes to the last page of the document.
     */
    public void goToLastPage();

    /**
     * Sets the view mode. Can be set to VIEW_SINGLE_PAGE,
     * VIEW_DOUBLE_PAGE, VIEW_SINGLE_CONTINUOUS, or
     * VIEW_DOUBLE_CONTINUOUS.
     *
     * @param newViewMode the view mode to be set
     */
    public void setViewMode(int newViewMode);

    /**
     * Returns the ReportView's current view mode. Can be VIEW_SINGLE_PAGE,
     * VIEW_DOUBLE_PAGE, VIEW_SINGLE_CONTINUOUS, or
     * VIEW_DOUBLE_CONTINUOUS
     *
     * @return the current view mode
     */
    public int getViewMode();

    /**
     * Sets the ReportView's zoom factor.
     *
     * @param factor a float representing a zoom factor
     */
    public void setZoomFactor(float factor);

    /**
     * Sets the automatic zoom type. Optional values are ZOOM_MANUAL, ZOOM_TO_PAGEWIDTH,
     * ZOOM_TO_PAGEHEIGHT, or ZOOM_TO_FULLPAGE.
     *
     * @param type the automatic zoom type parameter
     */
    public void setAutomaticZoomType(int type);

    /**
     * Returns the ReportView's current automatic zoom type
     *
     * @return the current automatic zoom type
     */
    public int getAutomaticZoomType();

    /**
     * Returns the ReportView's current zoom factor.
     *
     * @return the current zoom factor
     */
    public float getZoomFactor();

    /**
     * Sets the type of action performed when the mouse is dragged within the
     * viewer.
     *
     * @param mode A constant representing the mouse action, can be MODE_HAND,
     * MODE_TEXT or MODE_SNAPSHOT
     */
    public void setMouseActionMode(int mode);

    /**
     * Returns the ReportView's current mouse action mode
     *
     * @return the current mouse action mode
     */
    public int getMouseActionMode();

    /**
     * @return true, if a group tree is showing
     */
    public boolean hasGroupTree();

    /**
     * Sets if to show a group tree
     */
    public void setHasGroupTree(boolean newHasgroupTree);

    /**
     * The underlying RenderData; can be null.
     *
     * @return    the RenderData of this view
     */
    public RenderData getReportData();

    /**
     * Returns the ReportViewer wrapping this view
     *
     * @return the ReportViewer
     */
    public ReportViewer getReportViewer();

    /**
     * Returns this ReportView's title
     *
     * @return The View title
     */
    public String getReportTitle();

    /**
     * Returns the value of the property PROP_LOADING_STATUS. One of the possible
     * values: STATUS_INITIALIZED, STATUS_LOADING, STATUS_FINISHED, or
     * STATUS_CANCELED
     *
     * @return the value of the property PROP_LOADING_STATUS
     */
    public int getLoadingStatus();

    /**
     * Sets the time interval in seconds between which the ReportView is re-rendered.
     * If seconds is 0 then the view is not re-rendered automatically.
     *
     * @param seconds the number of seconds before the view is re-rendered.
     */
    public void setAutoRefresh(int seconds);

    /**
     * Enables / disables the drill down in a report.
     *
     * @param enabled if true, the drilldown is active, otherwise it is disabled
     */
    public void setDrilldownEnabled(boolean enabled);

    /**
     * Checks whether the drilldown is active.
     *
     * @return true if the drilldown is active, otherwise false.
     */
    public boolean isDrilldownEnabled();

    /**
     * Checks whether the page limit of the report is exceeded.
     * @return true if the page limit is exceeded
     */
    public boolean isPageLimitExceeded();

    /**
     * Checks whether the report data is suppressed.
     * @return true if the report is suppressed
     */
    public boolean isReportSuppressed();
}

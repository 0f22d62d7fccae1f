package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.print.CustomMediaSizeName;
import com.inet.viewer.print.FormPrint;
import com.inet.viewer.print.PrintDialog;
import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.DefaultSettingStore;
import com.inet.viewer.exportdlg.ExportDialog;
import com.inet.viewer.i18n.MessageBundle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implementation of {@link com.inet.viewer.ReportView} based on {@link javax.swing.JPanel}.
 */
@PublicApi
public class SwingReportView extends JPanel implements ReportView {

    private final SwingNavigationView navigationView;
    private final ReportFetchTask reportFetchTask;
    private final SwingStatusBar statusBar;
    private final SwingReportViewer viewer;

    private JSplitPane splitPane;
    private boolean navigationShown = true;
    private boolean navigationExtracted = false;

    // permission flags
    private boolean exportEnabled = false;
    private boolean drilldownEnabled = true;

    private final Properties exportSettings = new Properties();
    private boolean groupTreeEnabled;
    private Boolean groupTreeFlag;

    // layout constraints of the status bar and the content
    private final GridBagConstraints statusBarConstraints = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, //
        GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
    private final GridBagConstraints contentConstraints = new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, //
        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

    /**
     * Reads splitPane when it runs, so it acts on whichever split pane is current then. It resets
     * the sizes first, then applies the location last computed by updateDividerLocation.
     */
    private Runnable dividerUpdater = new Runnable() {
        @Override
        public void run() {
            splitPane.resetToPreferredSizes();
            splitPane.setDividerLocation(dividerLocation);
        }
    };

    // last computed divider location
    private int dividerLocation = 0;
    private Timer refreshTimer;

    private boolean cancelledByUser;
    private boolean pageLimitExceeded;
    private static PrintService lastPrintService;

    /**
     * This constructor is not part of the API.
     *
     * @param viewer the ReportViewer for this SwingReportView
     * @param info the DefaultSettingStore for this SwingReportView
     * @param viewerContext the ViewerContext for this SwingReportView
     */
    SwingReportView(SwingReportViewer viewer, DefaultSettingStore info, ViewerContext viewerContext) {

        this.viewer = viewer;

        // Drilldown is on unless the setting is exactly the disabled value.
        drilldownEnabled = info.getSetting(DefaultSetting.DEFAULT_DRILLDOWN_ENABLED) != DefaultSetting.VALUE_DRILLDOWN_DISABLED;

        setLayout(new GridBagLayout());
        setPreferredSize(SwingReportViewer.defaultSize);

        navigationView = new SwingNavigationView(this);
        reportFetchTask = new ReportFetchTask(this, info, viewerContext);
        statusBar = new SwingStatusBar(this);

        // create split with defaults info - may be changed later
        createSplitPane(navigationView, reportFetchTask);

        // A component has only one parent, so adding the fetch task here moves it out of the split
        // pane just built. The report shows alone until setNavigationVisible(true) rebuilds the
        // split.
        add(reportFetchTask, contentConstraints);
        if (this.viewer.hasStatusBar()) {
            add(statusBar, statusBarConstraints);
        }

        // Load the printer attributes.
        PrintDialog.loadPrinterAttributes();
    }

    /**
     * Sets the initial render data and render the report.
     * @param data initial render data
     */
    void init(RenderData data) {
        this.reportFetchTask.init(data);
        // Queued after the fetch task starts, so the divider is set once the layout exists.
        SwingUtilities.invokeLater(dividerUpdater);
    }

    /**
     * Shows the given error.
     *
     * @param th Throwable to be shown
     */
    @Override
    public void showError(Throwable th) {
        getSwingViewer().showError(th, this);
    }

    /**
     * Retrieves the {@link ReportView}'s {@link com.inet.viewer.NavigationView}.
     *
     * @return NavigationView implementation.
     */
    @Override
    public NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * Retrieves the ReportView's {@link StatusBar}.
     *
     * @return StatusBar implementation.
     */
    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    ReportPageHost getReportPageHost() {
        return reportFetchTask;
    }

    /**
     * Remove and retrieve the {@link StatusBar} object.
     *
     * @return The StatusBar object.
     */
    @Override
    public StatusBar extractStatusBar() {
        // remove status bar
        remove(statusBar);
        // update layout
        revalidate();
        repaint();
        // Returns the same instance, so a caller can place it elsewhere; replaceStatusBar or
        // updateStatusBar puts it back.
        return getStatusBar();
    }

    /**
     * Remove navigation panel.
     *
     * @return The SwingNavigationView
     */
    @Override
    public NavigationView extractNavigationView() {

        // remove navigation
        if (navigationShown) {
            setNavigationVisible(false);
        }
        // Stays set until replaceNavigationView receives this view's own navigation again. While
        // set, setNavigationVisible(true) never puts the navigation back into the split.
        navigationExtracted = true;
        return getNavigationView();
    }

    /**
     * Reloads the report and the navigation view.
     */
    @Override
    public void reload() {
        // With auto refresh on, a manual reload restarts the countdown. A delay of 0 means auto
        // refresh is off.
        if (refreshTimer.getDelay() != 0) {
            refreshTimer.restart();
        }
        reportFetchTask.reload();
        navigationView.reload();
    }

    /**
     * Restart the reload process.
     */
    @Override
    public void refresh() {
        if (refreshTimer.getDelay() != 0) {
            refreshTimer.restart();
        }
        reportFetchTask.refresh();
        navigationView.reload();
    }

    /**
     * Cancels the report generation.
     */
    @Override
    public void cancel() {
        if (refreshTimer.getDelay() != 0) {
            refreshTimer.restart();
        }
        reportFetchTask.cancel();
        navigationView.reload();
    }

    /**
     * Render the next report page.
     */
    @Override
    public void nextPage() {
        reportFetchTask.nextPage();
    }

    /**
     * Render the previous report page.
     */
    @Override
    public void prevPage() {
        reportFetchTask.prevPage();
    }

    /**
     * Render the page pageNumer.
     *
     * @param pageNumer The page number
     */
    @Override
    public void goToPage(int pageNumer) {
        reportFetchTask.goToPage(pageNumer);
    }

    /**
     * Jump to last report page.
     */
    @Override
    public void goToLastPage() {
        reportFetchTask.goToLastPage();
    }

    @Override
    public void setViewMode(int viewmode) {
        reportFetchTask.setViewMode(viewmode);
    }

    /**
     * Apply homogeneous PageInfo to PrintRequestAttributeSet.
     *
     * @param jobInfo PageInfo
     * @param attr PrintRequestAttributeSet
     */
    static void applyPageSetup(PageInfo jobInfo, PrintRequestAttributeSet attr) {
        if (jobInfo == null) {
            return;
        }
        // orientation value 2 means landscape
        boolean landscape = jobInfo.getPaddingBottom() == 2;

        if (attr.get(OrientationRequested.class) == null) {
            attr.add(landscape ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
        }
        if (attr.get(MediaPrintableArea.class) == null) {
            if (!landscape) {
                // Margins are stored in twips, 1440 per inch; for example, 1440 becomes a 1 inch
                // margin.
                attr.add(new MediaPrintableArea(jobInfo.getBorderBottom() / 1440f, jobInfo.getPaddingLeft() / 1440f,
                    jobInfo.getBorderTop() / 1440f, jobInfo.getBorderRight() / 1440f, MediaPrintableArea.INCH));
            } else {
                attr.add(new MediaPrintableArea(jobInfo.getPaddingLeft() / 1440f, jobInfo.getPaddingTop() / 1440f,
                    jobInfo.getBorderRight() / 1440f, jobInfo.getBorderTop() / 1440f, MediaPrintableArea.INCH));
            }
        }
        if (attr.get(Media.class) == null) {
            // In twips as well; for example, 15840 / 1440 gives 11 inches.
            float h = (jobInfo.getBorderBottom() + jobInfo.getPaddingTop() + jobInfo.getBorderTop()) / 1440f;
            float w = (jobInfo.getPaddingLeft() + jobInfo.getPaddingRight() + jobInfo.getBorderRight()) / 1440f;
            // Swapping puts the dimensions in portrait order before a standard size is looked up.
            if (landscape) {
                float tmp = h;
                h = w;
                w = tmp;
            }
            // findMedia returns the closest standard size. The check below keeps it only if it is
            // within 1%; otherwise a custom size is used.
            MediaSizeName msn = MediaSize.findMedia(h, w, MediaPrintableArea.INCH);
            MediaSize ms = MediaSize.getMediaSizeForName(msn);
            if (msn == null || ms == null || !matchesMediaSize(h, w, ms)) {
                msn = new CustomMediaSizeName(h, w, MediaSize.INCH);
            }
            attr.add(msn);
        }
    }

    /**
     * Compares by ratio, not by difference: 8.45 against 8.5 gives 0.994 and matches, but 8.3
     * gives 0.976 and does not.
     */
    private static boolean matchesMediaSize(float h, float w, MediaSize ms) {
        float difX = h / ms.getX(MediaSize.INCH);
        if (difX < 0.99 || 1.01D < difX) {
            return false;
        }
        float difY = w / ms.getY(MediaSize.INCH);
        if (difY < 0.99 || 1.01 < difY) {
            return false;
        }
        return true;
    }

    /**
     * Apply program/report specifics job settings to PrintRequestAttributeSet.
     *
     * @param info ViewerAction
     * @param attr PrintRequestAttributeSet
     */
    static void applyJobSettings(ViewerAction info, PrintRequestAttributeSet attr) {
        if (info == null) {
            return;
        }
        // A job name already in the set is kept.
        if (attr.get(JobName.class) == null) {
            attr.add(new JobName(String.valueOf(info.title), null));
        }
        if (info.formPrint) {
            attr.add(new FormPrint());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashPrintRequestAttributeSet getDefaultAttributeSet(int pageMin, int pageMax) {
        HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        ViewerAction info = reportFetchTask.waitForRenderOptions();
        PageInfo jobInfo = reportFetchTask.currentPageView().getPageInfo();

        // A pageMax of 0 or less, or Integer.MAX_VALUE, means through the last page. If pageMax is
        // still below pageMin, no range is added.
        if (pageMax <= 0 || pageMax == Integer.MAX_VALUE) {
            pageMax = getTotalPages();
        }
        if (pageMax >= pageMin) {
            attr.add(new PageRanges(pageMin, pageMax));
        }
        applyJobSettings(info, attr);
        applyPageSetup(jobInfo, attr);
        return attr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Progress print(int pageMin, int pageMax, boolean showDialog) {
        HashPrintRequestAttributeSet attr = getDefaultAttributeSet(pageMin, pageMax);
        PrinterJob pjob = PrinterJob.getPrinterJob();
        if (showDialog) {
            // The last printer is shared by all views, since the field is static. It is
            // preselected in the dialog and updated only when the user confirms.
            if (lastPrintService != null) {
                try {
                    pjob.setPrintService(lastPrintService);
                } catch (PrinterException ex) {
                    ViewerUtils.debug("PrintService: '" + lastPrintService + "'");
                    ViewerUtils.printStackTrace(ex);
                }
            }
            if (!showPrintDialog(this, pjob, attr)) {
                // Null means the user cancelled the dialog.
                return null;
            }
            lastPrintService = pjob.getPrintService();
        }
        return print(pjob, attr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrinterJobProgress print(int pageMin, int pageMax, PrinterJob pjob) {
        PrintRequestAttributeSet attr = getDefaultAttributeSet(pageMin, pageMax);
        return print(pjob, attr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrinterJobProgress print(PrinterJob pjob, PrintRequestAttributeSet attrs) {
        PrinterJobProgress prog = new PrinterJobProgress(this, pjob, attrs, reportFetchTask.getReportData());
        prog.startProgress();
        return prog;
    }

    /**
     * Display the PrinterJob UI dialog, use it to obtain print settings using the specified PrintRequestAttributeSet.
     *
     * @param parent Component the parent component where this dialog is shown
     * @param pjob   the PrinterJob instance to use
     * @param attr   the default attributes to use
     * @return whether the user clicked on the print button
     */
    public static boolean showPrintDialog(Component parent, PrinterJob pjob, HashPrintRequestAttributeSet attr) {
        int printerDefaultFormatHandling = 0;
        Component comp = parent;
        // The loop does not stop at the first match, so the outermost SwingReportViewer wins. The
        // value stays 0 when there is none.
        while (comp instanceof Container) {
            if (comp instanceof SwingReportViewer) {
                printerDefaultFormatHandling = ((SwingReportViewer)comp).getPrinterDefaultFormatHandling();
            }
            comp = comp.getParent();
        }
        return PrintDialog.showDialog(parent, pjob, attr, printerDefaultFormatHandling).getResult() != null;
    }

    /**
     * Export dialog. Let user choose export format, page range and filepath/name.
     *
     * @return the ExportProgress object used for the export, or null if the export was not started
     * @SecondaryCaller see {@link ExportProgress}
     */
    @Override
    public ExportProgress export() {
        Window parent = DialogUtils.getOwnerWindow(this);
        ViewerAction info = reportFetchTask.waitForRenderOptions();
        // An export list holding only "java" counts as no usable export format.
        if (info.exportFormats.size() == 1 && ((String)info.exportFormats.get(0)).equalsIgnoreCase("java")) {
            showError(new ViewerException(MessageBundle.getMsg("export.No_ExportFormat_enabled")));
            return null;
        }

        ExportDialog export;
        if (parent instanceof Frame) {
            // The same exportSettings instance goes to every dialog of this view.
            export = new ExportDialog((Frame)parent, getSwingViewer().getViewerContext(), info,
                getSwingViewer().getExportDirectory(), exportSettings, getTotalPages());
        } else {
            export = new ExportDialog((Dialog)parent, getSwingViewer().getViewerContext(), info,
                getSwingViewer().getExportDirectory(), exportSettings, getTotalPages());
        }
        export.setVisible(true);
        // status 200: dialog was cancelled
        if (export.getStatus() == 200) {
            return null;
        }
        Properties exportProperties = export.getExportProperties();
        return export(exportProperties);
    }

    /**
     * Export current selection to a file.
     *
     * @param format an export format
     * @param filepath  the file
     * @return the ExportProgress object used for the export
     * @SecondaryCaller see {@link ExportProgress}
     */
    @Override
    public ExportProgress export(int format, String filepath) {
        Properties e = new Properties();
        e.setProperty("file", filepath);

        switch (format) {
            case 1:
                e.setProperty("export_fmt", "pdf");
                break;

            case 2: {
                // The format becomes "htm" followed by the file's base name. For example,
                // "/out/report.html" gives "htmreport".
                int idx = Math.max(filepath.lastIndexOf('/'), filepath.lastIndexOf('\\'));
                String tmp;
                if (idx > 0) {
                    int dot = filepath.lastIndexOf('.');
                    tmp = filepath.substring(idx + 1, dot > idx ? dot : filepath.length());
                } else {
                    int dot = filepath.indexOf('.');
                    tmp = filepath.substring(0, dot >= 0 ? dot : filepath.length());
                }
                e.setProperty("export_fmt", "htm" + tmp);
                break;
            }

            case 3:
                e.setProperty("export_fmt", "xls");
                break;

            case 4:
                e.setProperty("export_fmt", "csv");
                break;

            case 5:
                e.setProperty("export_fmt", "data");
                break;

            case 6:
                e.setProperty("export_fmt", "ps");
                break;

            case 7:
                e.setProperty("export_fmt", "ps2");
                break;

            case 8:
                e.setProperty("export_fmt", "ps3");
                break;

            case 9:
                e.setProperty("export_fmt", "txt");
                break;

            case 10:
                e.setProperty("export_fmt", "svg");
                break;

            case 11:
                e.setProperty("export_fmt", "xml");
                break;

            case 12:
                e.setProperty("export_fmt", "rtf");
                break;

            default:
                throw new ViewerException(
                    MessageBundle.getMsg("error.export.unsupported_export_format") + " " + format);
        }

        return export(e);
    }

    /**
     * Export selected report instance. The property "export_fmt" selects the export format.
     *
     * @param e properties for export
     * @return the ExportProgress object used for the export
     * @SecondaryCaller see {@link ExportProgress}
     */
    @Override
    public ExportProgress export(Properties e) {
        String fmt = (String)e.get("export_fmt");

        // Variants are reduced to the names checked against the enabled list: "data" to "csv",
        // "ps2"/"ps3" to "ps", "htm..." to "htm".
        fmt = fmt.toLowerCase();
        if (fmt.equals("data")) {
            fmt = "csv";
        } else if (fmt.startsWith("ps")) {
            fmt = "ps";
        } else if (fmt.startsWith("htm")) {
            fmt = "htm";
        }

        ViewerAction renderOptions = reportFetchTask.getRenderOptions();
        // An empty enabled list, or no render options yet, allows every format.
        if (renderOptions != null && renderOptions.exportFormats.size() > 0
            && !reportFetchTask.getRenderOptions().exportFormats.contains(fmt)) {
            showError(new ViewerException(MessageBundle.getMsg("export.ExportFormat_not_enabled")));
            return null;
        }
        ExportProgress prog = new ExportProgress(this, reportFetchTask.getReportData(), e);
        prog.startProgress();
        return prog;
    }

    /**
     * Returns whether the Export function is available.
     * @return export is enabled
     */
    @Override
    public boolean isExportEnabled() {
        return exportEnabled;
    }

    void setExportEnabled(boolean enabled) {
        exportEnabled = enabled;
    }

    @Override
    public void setMouseActionMode(int actionMode) {
        reportFetchTask.setMouseMode(actionMode);
    }

    /**
     * Returns whether the report has a group tree.
     * @return report has group tree
     */
    @Override
    public boolean hasGroupTree() {
        // A flag that was never set (null) counts as true. Both the report's flag and the viewer's
        // prompt flag must allow a group tree.
        return (groupTreeFlag == null || groupTreeFlag) && //
            (getSwingViewer().getPromptFlag() == null || getSwingViewer().getPromptFlag());
    }

    /**
     * Returns whether the group tree is enabled.
     * @return group tree is enabled - a missing group tree (reported by hasGroupTree) means this setting has no effect
     */
    boolean isGroupTreeEnabled() {
        return groupTreeEnabled;
    }

    /**
     * Sets whether the report has a group tree.
     * @param newHasTabs if true, the group tree is available.
     */
    @Override
    public void setHasGroupTree(boolean newHasTabs) {
        groupTreeFlag = Boolean.valueOf(newHasTabs);
        updateGroupTree(newHasTabs);
    }

    void updateGroupTree(boolean enableGroupTree) {
        groupTreeEnabled = enableGroupTree;
        if (getNavigationView() == null) {
            return;
        }

        // if the group tree is enabled the navigation has to be visible
        if ((!enableGroupTree || !hasGroupTree()) && getNavigationView().isVisible()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    int navPos = getNavigationView().getNavigationTabIndex(GroupTreeView.TITLE);
                    if (navPos > -1) {
                        getNavigationView().removeNavigationTab(navPos);
                    }
                    if (getNavigationView().getNavigationTabsCount() == 0) {
                        getNavigationView().setVisible(false);
                    }
                }
            });
        } else if (enableGroupTree && hasGroupTree() && !getNavigationView().isVisible()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getNavigationView().setVisible(true);
                }
            });
        }
    }

    void updateStatusBar(boolean showStatusBar) {
        // show/hide status bar
        if (!showStatusBar && isAncestorOf(statusBar)) {
            extractStatusBar();
        } else if (showStatusBar && !isAncestorOf(statusBar)) {
            replaceStatusBar(statusBar);
        }
    }

    @Override
    public void setZoomFactor(float zoom) {
        reportFetchTask.setZoomFactor(zoom);
    }

    void stepZoom(boolean zoomIn) {
        reportFetchTask.stepZoom(zoomIn);
    }

    @Override
    public void setAutomaticZoomType(int type) {
        reportFetchTask.setAutomaticZoomType(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getZoomFactor() {
        return reportFetchTask.getZoomFactor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentPage() {
        return reportFetchTask.getCurrentPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalPages() {
        return reportFetchTask.getPageCount();
    }

    void initNavigationView(RenderData data) {
        navigationView.init(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * Layout the component
     *
     * @param status if false, the controls will not be visible
     */
    void setNavigationVisible(boolean status) {
        navigationShown = status;
        // Once the navigation is extracted, even a request to show it leaves the report alone in
        // the panel.
        if (status == true && !navigationExtracted) {
            remove(reportFetchTask);
            // The split is rebuilt each time because the fetch task was moved out of the previous
            // one.
            createSplitPane(navigationView, reportFetchTask);
            add(splitPane, contentConstraints);
        } else {
            remove(splitPane);
            add(reportFetchTask, contentConstraints);
        }
        // Queued after the divider=10 step from createSplitPane, so the computed location is
        // applied last.
        SwingUtilities.invokeLater(dividerUpdater);
        revalidate();
        repaint();
    }

    /**
     * Replace the old potential StatusBar with newStatusBar.
     *
     * @param newStatusBar to be put into the GUI component hierarchy
     */
    @Override
    public void replaceStatusBar(Component newStatusBar) {
        remove(statusBar);
        if (newStatusBar != null) {
            add(newStatusBar, statusBarConstraints);
        }
        revalidate();
        repaint();
    }

    /**
     * Replace the old potential NavigationView with newNavigationView.
     *
     * @param newNavigationView to be put into the GUI component hierarchy
     */
    @Override
    public void replaceNavigationView(Component newNavigationView) {
        // Null is handled as removing the navigation.
        if (newNavigationView == null) {
            extractNavigationView();
            return;
        }

        // remove split
        if (navigationShown) {
            remove(splitPane);
        } else {
            remove(reportFetchTask);
        }
        // create split with defaults info - may be changed later
        createSplitPane(newNavigationView, reportFetchTask);
        navigationShown = true;
        if (newNavigationView == navigationView) {
            navigationExtracted = false;
        }

        add(splitPane, contentConstraints);
        SwingUtilities.invokeLater(dividerUpdater);
        revalidate();
        repaint();
    }

    private void createSplitPane(Component nav, Component pane) {

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, nav, pane);

        // enable one touch expand mode
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerSize(6);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A temporary location. Any dividerUpdater queued later replaces it.
                splitPane.setDividerLocation(10);
            }
        });
    }

    /**
     * Returns the current viewmode.
     * @return int viewmode
     */
    @Override
    public int getViewMode() {
        return reportFetchTask.getViewMode();
    }

    /**
     * Returns the automatic zoom type.
     * @return int automatic Zoom Mode
     */
    @Override
    public int getAutomaticZoomType() {
        return reportFetchTask.getAutomaticZoomType();
    }

    /**
     * Returns the MouseActionMode.
     * @return int MouseActionMode
     */
    @Override
    public int getMouseActionMode() {
        return reportFetchTask.getMouseMode();
    }

    /**
     * Stops the refresh timer; register does not start it again.
     */
    void unregister() {
        statusBar.unregister();
        reportFetchTask.unregister();
        refreshTimer.stop();
        statusBar.clearInfoMessage();
        statusBar.clearStatusMessage();
    }

    void register() {
        statusBar.register();
        reportFetchTask.resumeRendering();
    }

    /**
     * Returns the report data object containing metadata about this report view.
     * @return the report data
     */
    @Override
    public RenderData getReportData() {
        return reportFetchTask.getReportData();
    }

    /**
     * Returns the {@link ReportViewer} the view is component of.
     * @return ReportViewer
     */
    @Override
    public ReportViewer getReportViewer() {
        return getSwingViewer();
    }

    /**
     * Returns the title of the report.
     * @return String report title
     */
    @Override
    public String getReportTitle() {
        return getName();
    }

    void setReportTitle(String title) {
        if (title == null) {
            title = "";
        }
        // The viewer is notified while getReportTitle still returns the old title. A null title
        // arrives as "".
        viewer.updateReportTitle(this, title);
        setName(title);
    }

    SwingReportViewer getSwingViewer() {
        return viewer;
    }

    SwingNavigationView getNavigationViewImpl() {
        return navigationView;
    }

    ReportFetchTask getReportFetchTask() {
        return reportFetchTask;
    }

    SwingStatusBar getStatusBarImpl() {
        return statusBar;
    }

    JSplitPane getSplitPane() {
        return splitPane;
    }

    /**
     * Returns the current loading status for the actual page.
     * @return The status. One of the Loading_Status... constants.
     */
    @Override
    public int getLoadingStatus() {
        return reportFetchTask.getLoadingStatus();
    }

    /**
     * Recalculate divider location
     */
    void updateDividerLocation() {
        // Only the preferred widths of the tabs widen the divider; it never shrinks below its
        // current location.
        if (navigationView == null || !navigationShown) {
            return;
        }
        // get preferred components divider size
        double dividerLoc = getSplitPane().getDividerLocation();

        // calculate preferred size for user components
        for (int i = 0; i < navigationView.getNavigationTabsCount(); i++) {
            double prefWidth = navigationView.getNavigationTab(i).getComponent().getPreferredSize().getWidth();
            if (prefWidth > 0) {
                // Adds 10 for the content border. For example, a width of 180 gives 190; a viewer
                // 400 wide caps it at 160.
                dividerLoc = Math.max(dividerLoc, prefWidth + 10 /* content border */);
            }
        }

        // make sure the navigation does not reach over 2/5 viewer width
        double scale = 0.4;
        double maxDivLoc = scale * viewer.getWidth();
        // The cap is skipped while the viewer has no width yet.
        if (maxDivLoc > 0) {
            dividerLoc = Math.min(maxDivLoc, dividerLoc);
        }

        // set computed divider location
        dividerLocation = (int)dividerLoc;
        SwingUtilities.invokeLater(dividerUpdater);
    }

    /**
     * Sets the automatic reload frequency in milliseconds.
     *
     * @param frequency The duration between two reloads in milliseconds, 0 stops the automatic reload.
     */
    @Override
    public void setAutoRefresh(int frequency) {
        // The initial delay is set too, so the first reload comes one full period after this call.
        refreshTimer.setInitialDelay(frequency);
        refreshTimer.setDelay(frequency);
        if (frequency == 0) {
            refreshTimer.stop();
        } else if (!refreshTimer.isRunning()) {
            refreshTimer.start();
        }
    }

    private ActionListener timerListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            reportFetchTask.refreshWithPrompts();
        }
    };

    {
        // timer with delay 0, configured and started by setAutoRefresh
        refreshTimer = new Timer(0, timerListener);
    }

    /**
     * Tells the report view if drill-down functionality is enabled for the viewer.
     *
     * @return boolean <code>true</code> if drilldown enabled, otherwise <code>false</code>.
     */
    @Override
    public boolean isDrilldownEnabled() {
        return drilldownEnabled;
    }

    /**
     * Set if drill-down functionality is allowed at all in the viewer.
     *
     * @param b enables drilldown if true
     */
    @Override
    public void setDrilldownEnabled(boolean b) {
        drilldownEnabled = b;
    }

    /**
     * Checks whether the number of pages of the report has been exceeded.
     * @return <code>true</code> if  the number of pages of the report has been exceeded,otherwise <code>false</code>.
     */
    @Override
    public boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }

    /**
     * Sets whether the number of pages of the report has been exceeded.
     * @param pageLimitExceeded sets whether the number of pages of the report has been exceeded.
     */
    public void setPageLimitExceeded(boolean pageLimitExceeded) {
        this.pageLimitExceeded = pageLimitExceeded;
    }

    /**Is report suppressed.
     * @return <code>true</code> if the report is suppressed otherwise <code>false</code>.
     */
    @Override
    public boolean isReportSuppressed() {
        return cancelledByUser;
    }

    /**
     * Sets is report suppressed.
     * @param reportSuppressed sets is report suppressed.
     */
    void setReportSuppressed(boolean reportSuppressed) {
        cancelledByUser = reportSuppressed;
    }
}

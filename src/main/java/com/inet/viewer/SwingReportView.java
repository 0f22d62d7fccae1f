/*
 * Hosts one report in a Swing panel and passes the ReportView calls on to three parts the
 * constructor builds: a PageViewPanel, which also acts as the controller and handles paging, zoom
 * and view modes, a SwingNavigationView and a SwingStatusBar. A GridBagLayout holds the main area
 * in row 0 and the status bar in row 1. The main area is either the report panel alone or a
 * JSplitPane with a navigation component on the left, and the layout methods swap the two while
 * queuing divider fixes on the event thread. Printing builds a print attribute set from the
 * report's page layout and job info, may show a dialog, and starts a PrinterJobProgress. Exporting
 * turns a format into an export_fmt property, checks it against the report's enabled formats and
 * starts an ExportProgress, while a Swing timer drives automatic refresh.
 */
package com.inet.viewer;

import com.inet.viewer.exportdlg.ExportDialog;
import com.inet.viewer.i18n.MessageLookup;
import com.inet.viewer.print.CustomMediaSize;
import com.inet.viewer.print.FormPrint;
import com.inet.viewer.print.PrintDialog;
import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.SettingsStore;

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
 * This is a wrapper object for the report. It provides methods to interact with the report. This implementation
 * also provides access to the viewed report as JComponent.
 */
public class SwingReportView extends JPanel implements ReportView
{

    /**
     * Navigation component built in the constructor. It may be hidden, handed out or swapped for
     * another component in the split pane, but this final field always keeps the original.
     */
    private final SwingNavigationView navigationView;

    private final PageViewPanel reportPanel;

    private final SwingStatusBar statusBar;

    private final SwingReportViewer viewer;

    /**
     * Rebuilt by createSplitPane each time the navigation is shown or replaced, and never null
     * after construction, which the remove calls and the divider code rely on.
     */
    private JSplitPane splitPane;

    /**
     * Whether the navigation side is meant to be shown. replaceNavigationView reads it to decide
     * whether the split pane or the bare report panel is the current main component to remove.
     */
    private boolean navigationVisible = true;

    /**
     * Set once extractNavigationView has handed the navigation view out. While it is true,
     * setNavigationVisible(true) keeps the report panel alone. Only replaceNavigationView, called
     * with this view's own navigation view, clears it again.
     */
    private boolean navigationExtracted = false;

    private boolean exportEnabled = false;

    private boolean drilldownEnabled = true;

    /**
     * One Properties instance that is handed to every export dialog this view opens, so all those
     * dialogs share it for the life of the view.
     */
    private final Properties exportSettings = new Properties();

    // true as long as the Group-Tree is visible
    private boolean groupTreeVisible;

    // If set to false by SwingReportView#setHasGroupTree(boolean), the GroupTree is not shown. If set to true, the GroupTree can be shown.
    private Boolean groupTreeOverride;

    /**
     * Status bar slot: row 1, spanning both columns, with zero weight, so it keeps its preferred
     * height while it stretches across the width.
     */
    private final GridBagConstraints statusBarConstraints =
        new GridBagConstraints( 0, 1, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 );

    /**
     * Main slot: row 0 across both columns, with weight 1.0 in each direction and BOTH fill, so
     * the report panel or split pane takes all the space the status bar leaves.
     */
    private final GridBagConstraints mainConstraints = new GridBagConstraints( 0, 0, 2, 1, 1.0, 1.0,
                                                                               GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0,
                                                                                                                                                  0, 0 ),
                                                                               0, 0 );

    /**
     * Queued with invokeLater after layout changes, so it runs once the new components are in
     * place. It reads the splitPane and dividerLocation fields when it runs, so it acts on
     * whichever split pane is current at that moment.
     */
    private Runnable restoreDividerRunnable = new Runnable()
    {

        public void run()
        {
            splitPane.resetToPreferredSizes();
            splitPane.setDividerLocation( dividerLocation );
        }
    };

    /**
     * Divider position in pixels that restoreDividerRunnable applies. It starts at 0 and is only
     * set by updateDividerLocation.
     */
    private int dividerLocation = 0;

    private ActionListener refreshListener = new ActionListener()
    {

        public void actionPerformed( ActionEvent e )
        {
            reportPanel.autoRefresh();
        }
    };

    /**
     * Created with delay 0 and not started here. reload, refresh and cancel treat a zero delay as
     * auto refresh switched off, and only setAutoRefresh changes the delay.
     */
    private Timer autoRefreshTimer = new Timer( 0, refreshListener );

    private boolean pageLimitExceeded = false;

    private boolean reportSuppressed = false;

    /**
     * Static, so a printer chosen in one view's dialog is preselected in the next dialog of any
     * view loaded by the same class loader.
     */
    private static PrintService printService = null;

    /**
     * @param settings the settings
     * @param viewer the viewer component
     *
     */
    SwingReportView( final SwingReportViewer viewer, final SettingsStore settings, ViewerContext viewerContext )
    {
        super();
        this.viewer = viewer;
        // Drilldown stays enabled for every stored setting value except the disabled one.
        this.drilldownEnabled = settings.getSetting( DefaultSetting.DEFAULT_DRILLDOWN_ENABLED ) != DefaultSetting.VALUE_DRILLDOWN_DISABLED;
        
        setLayout( new GridBagLayout() );
        setPreferredSize( SwingReportViewer.defaultSize );

        // The three parts receive this view and must exist before the split pane is built and the
        // layout is filled.
        navigationView = new SwingNavigationView( this );
        reportPanel = new PageViewPanel( this, settings, viewerContext );
        statusBar = new SwingStatusBar( this );
        // A Swing component has only one parent, so adding the report panel directly below takes
        // it back out of this split pane. The split pane is still created so that splitPane is
        // never null when later methods remove it or set its divider.
        createSplitPane( navigationView, reportPanel );

        add( reportPanel, mainConstraints );

        // The status bar joins the layout only when the viewer asks for one. setStatusBarVisible
        // and replaceStatusBar can add it later.
        if( this.viewer.hasStatusBar() )
        {
            add( statusBar, statusBarConstraints );
        }

        PrintDialog.preload();
    }

    /**
     * Hands the render data to the report panel, then queues the divider restore for a later pass
     * on the event thread. That pass runs behind the 10-pixel divider task that createSplitPane
     * queued earlier.
     */
    void init( RenderData data )
    {
        reportPanel.init( data );
        SwingUtilities.invokeLater( restoreDividerRunnable );
    }

    /**
     * {@inheritDoc}
     */
    public void showError( Throwable t )
    {
        getSwingViewer().showError( t, this );
    }

    /**
     * {@inheritDoc}
     */
    public NavigationView getNavigationView()
    {
        return navigationView;
    }

    /**
     * {@inheritDoc}
     */
    public StatusBar getStatusBar()
    {
        return statusBar;
    }

    /**
     * The report panel doubles as the controller, so controller calls reach the same object as the
     * paging methods.
     */
    ReportController getController()
    {
        return reportPanel;
    }

    /**
     * {@inheritDoc}
     */
    public StatusBar extractStatusBar()
    {
        // Only removes the status bar from this panel. The field still holds it, so the caller can
        // place it elsewhere and setStatusBarVisible(true) can put it back.
        remove( statusBar );
        revalidate();
        repaint();
        return getStatusBar();
    }

    /**
     * {@inheritDoc}
     */
    public NavigationView extractNavigationView()
    {
        // Hiding swaps the split pane for the bare report panel, which frees the navigation view
        // for the caller.
        if( navigationVisible )
        {
            setNavigationVisible( false );
        }
        // The flag is set even when the view was already hidden. From now on
        // setNavigationVisible(true) keeps the report panel alone.
        navigationExtracted = true;
        return getNavigationView();
    }

    /**
     * {@inheritDoc}
     */
    public void reload()
    {
        // A non-zero delay means auto refresh is on. Restarting makes a manual reload push the
        // next automatic refresh back by a full interval, and it also starts the timer again if
        // unregister had stopped it.
        if( autoRefreshTimer.getDelay() != 0 )
        {
            autoRefreshTimer.restart();
        }
        reportPanel.reload();
        navigationView.reload();
    }

    /**
     * {@inheritDoc}
     */
    public void refresh()
    {
        // Same timer handling as reload, followed by a refresh of the panel. The navigation view
        // is reloaded either way.
        if( autoRefreshTimer.getDelay() != 0 )
        {
            autoRefreshTimer.restart();
        }
        reportPanel.refresh();
        navigationView.reload();
    }

    /**
     * {@inheritDoc}
     */
    public void cancel()
    {
        // Cancelling also restarts a configured auto refresh interval and reloads the navigation
        // view.
        if( autoRefreshTimer.getDelay() != 0 )
        {
            autoRefreshTimer.restart();
        }
        reportPanel.cancel();
        navigationView.reload();
    }

    /**
     * {@inheritDoc}
     */
    public void nextPage()
    {
        reportPanel.nextPage();
    }

    /**
     * {@inheritDoc}
     */
    public void prevPage()
    {
        reportPanel.prevPage();
    }

    /**
     * {@inheritDoc}
     */
    public void goToPage( int index )
    {
        reportPanel.goToPage( index );
    }

    /**
     * {@inheritDoc}
     */
    public void goToLastPage()
    {
        reportPanel.goToLastPage();
    }

    /**
     * {@inheritDoc}
     */
    public void setViewMode( int mode )
    {
        reportPanel.setViewMode( mode );
    }

    /*
     * Adds orientation, printable area and media size of the page layout if not already set.
     * The layout values are given in twips (1/1440 inch).
     */
    static void applyPageAttributes( PageInfo pl, PrintRequestAttributeSet printOps )
    {
        // Without a page layout nothing is added, and the set keeps whatever the caller put in it.
        if( pl == null )
        {
            return;
        }
        // Orientation comes from the layout: portrait when getBorderTop() is not larger than
        // getBorderRight(), so equal values count as portrait.
        boolean orientationPortrait = pl.getBorderTop() <= pl.getBorderRight();
        // Each attribute is added only if the set lacks it, so values already present win over the
        // layout.
        if( printOps.get( OrientationRequested.class ) == null )
        {
            printOps.add( orientationPortrait ? OrientationRequested.PORTRAIT : OrientationRequested.LANDSCAPE );
        }
        if( printOps.get( MediaPrintableArea.class ) == null )
        {
            if( orientationPortrait )
            {
                // Values are in twips, 1440 per inch, so 1440 becomes 1.0. MediaPrintableArea
                // takes x, y, width and height in that order, and its constructor rejects negative
                // origins or sizes that are not positive.
                printOps.add( new MediaPrintableArea( pl.getBorderBottom() / 1440f, pl.getPaddingLeft() / 1440f, pl.getBorderTop() / 1440f,
                                                      pl.getBorderRight() / 1440f, MediaSize.INCH ) );
            }
            else
            {
                // Landscape fills the x, y, width and height slots from different layout values
                // than portrait does.
                printOps.add( new MediaPrintableArea( pl.getPaddingLeft() / 1440f, pl.getPaddingTop() / 1440f, pl.getBorderRight() / 1440f,
                                                      pl.getBorderTop() / 1440f, MediaSize.INCH ) );
            }
        }
        if( printOps.get( Media.class ) == null )
        {
            // Page width and height in inches are each the sum of three layout values. For
            // example, 1440 + 1440 + 9360 twips gives 8.5 in wide, and 1440 + 1440 + 12960 gives
            // 11 in high.
            float widthIn = ( pl.getBorderBottom() + pl.getPaddingTop() + pl.getBorderTop() ) / 1440f;
            float heightIn = ( pl.getPaddingLeft() + pl.getPaddingRight() + pl.getBorderRight() ) / 1440f;
            // For landscape the two sums swap places before the standard size lookup.
            if( !orientationPortrait )
            {
                float q = widthIn;
                widthIn = heightIn;
                heightIn = q;
            }

            // findMedia gives the closest standard size name, which is checked against the real
            // size below.
            MediaSizeName mn1 = MediaSize.findMedia( widthIn, heightIn, MediaSize.INCH );
            MediaSize ms = MediaSize.getMediaSizeForName( mn1 );

            // A standard name is kept only if both sides are within about 1% of it. Otherwise a
            // CustomMediaSize with the exact inches is used. For example, an 8.0 in wide page
            // against an 8.5 in standard gives 8.0/8.5 ≈ 0.94, so the custom size is chosen.
            if( mn1 == null || ms == null
                || !matchesMediaSize( widthIn, heightIn, ms ) )
            {
                mn1 = new CustomMediaSize( widthIn, heightIn, MediaSize.INCH );
            }
            printOps.add( mn1 );
        }
    }

    /**
     * Compares a size with a standard one as ratios: each side divided by the matching standard
     * side must lie between 0.99 and 1.01 inclusive. A page of 8.5 × 11 in against an 8.5 × 11 in
     * standard gives 1.0 twice, so it matches. The width is checked first, and a failure there
     * skips the height.
     */
    private static boolean matchesMediaSize( float wIn, float hIn, MediaSize ms )
    {
        float delta1 = wIn / ms.getX( MediaSize.INCH );
        if( delta1 < 0.99 || 1.01 < delta1 )
        {
            return false;
        }
        delta1 = hIn / ms.getY( MediaSize.INCH );
        if( delta1 < 0.99 || 1.01 < delta1 )
        {
            return false;
        }
        return true;
    }

    /*
     * Adds the report title as job name if not already set.
     */
    static void applyJobAttributes( PrintJobInfo ri, PrintRequestAttributeSet printOps )
    {
        if( ri == null )
        {
            return;
        }
        if( printOps.get( JobName.class ) == null )
        {
            // A null locale in JobName means the default locale is used.
            printOps.add( new JobName( String.valueOf( ri.reportTitle ), null ) );
        }
    }

    /**
     * Builds a new attribute set for printing pages startPage to endPage. The form-print marker
     * and the page range go in first; the page layout and job name follow and only fill gaps. An
     * endPage of 0 or less, or Integer.MAX_VALUE, means the last page. For example, (1, 0) with 12
     * pages gives the range 1–12. (1, 0) with a page count of 0 fails the endPage >= startPage
     * test, so no range is added.
     */
    public HashPrintRequestAttributeSet getDefaultAttributeSet( int startPage, int endPage )
    {
        HashPrintRequestAttributeSet printOps = new HashPrintRequestAttributeSet();
        PrintJobInfo ri = reportPanel.getReportInfo();
        if( ri.formPrint )
        {
            printOps.add( new FormPrint() );
        }

        PageInfo pl = reportPanel.getLayoutProvider().awaitPageInfo();
        if( endPage <= 0 || endPage == Integer.MAX_VALUE )
        {
            endPage = getTotalPages();
        }

        // When the bounds are in order, PageRanges rejects a lower bound below 1, so startPage
        // must be at least 1 whenever a range is added.
        if( endPage >= startPage )
        {
            printOps.add( new PageRanges( startPage, endPage ) );
        }
        applyPageAttributes( pl, printOps );
        applyJobAttributes( ri, printOps );
        return printOps;
    }

    /**
     * {@inheritDoc}
     */
    public Progress print( int startPage, int endPage, boolean showDialog )
    {
        // Prints with a new attribute set. Without a dialog the job keeps its own default printer.
        // With a dialog, the last printer chosen in any view is preselected, and a cancelled
        // dialog returns null with nothing printed.
        HashPrintRequestAttributeSet printReq = getDefaultAttributeSet( startPage, endPage );
        PrinterJob job = PrinterJob.getPrinterJob();

        if( showDialog )
        {
            if( printService != null )
            {
                try
                {
                    // If the stored printer cannot be selected, the failure is only logged, and
                    // the dialog still opens with the job's current printer.
                    job.setPrintService( printService );
                }
                catch( PrinterException ex )
                {
                    ViewerUtils.debug( "PrintService: '" + printService + "'" );

                    ViewerUtils.printStackTrace( ex );
                }
            }
            if( !showPrintDialog( this, job, printReq ) )
            {
                return null;
            }

            // The printer is remembered only after a confirmed dialog, and it is used in the next
            // dialog of any view.
            printService = job.getPrintService();
        }

        return print( job, printReq );
    }

    /**
     * {@inheritDoc}
     */
    public Progress print( int startPage, int endPage, PrinterJob job )
    {
        // Uses the caller's job as it is, with no dialog and no stored printer.
        HashPrintRequestAttributeSet printReq = getDefaultAttributeSet( startPage, endPage );
        return print( job, printReq );
    }

    /**
     * {@inheritDoc}
     */
    public Progress print( PrinterJob job, PrintRequestAttributeSet printOps )
    {
        // The job runs through a progress object built on the current render data. The progress is
        // started before it is returned, so callers always receive one that is already running.
        Progress prg = new PrinterJobProgress( this, job, printOps, reportPanel.getReportData() );
        prg.startProgress();
        return prg;
    }

    /**
     * Shows the print dialog and returns true only when the dialog result carries a print service.
     * The format handling value passed on comes from a SwingReportViewer ancestor of parent. The
     * walk climbs to the top of the hierarchy, so with nested viewers the outermost one's value is
     * used, and with no viewer ancestor the value stays 0.
     */
    public static boolean showPrintDialog( Component parent, PrinterJob job, HashPrintRequestAttributeSet printReq )
    {
        int printerDefaultFormatHandling = 0;
        Component p2 = parent;
        while( p2 instanceof Container )
        {
            if( p2 instanceof SwingReportViewer )
            {
                printerDefaultFormatHandling = ( (SwingReportViewer)p2 ).getPrinterDefaultFormatHandling();
            }
            p2 = ( (Container)p2 ).getParent();
        }
        return PrintDialog.showPrintDialog( parent, job, printReq, printerDefaultFormatHandling ).getPrintService() != null;
    }

    /**
     * {@inheritDoc}
     */
    public Progress export()
    {
        // Opens the export dialog and exports with its result. Returns null when java is the only
        // enabled format or when the dialog ends with status 200.
        Window wnd = SwingViewerUtils.getParentWindow( this );
        PrintJobInfo ri = reportPanel.getReportInfo();
        // A format list holding only java, in any letter case, leaves nothing to export, so an
        // error is shown instead of the dialog.
        if( ri.formats.size() == 1 && ri.formats.get( 0 ).equalsIgnoreCase( "java" ) )
        {
            showError( new ViewerException( MessageLookup.getMessage( "export.No_ExportFormat_enabled" ) ) );
            return null;
        }
        ExportDialog exportDialog;
        // The dialog is owned by the parent window, which is treated as a Dialog whenever it is
        // not a Frame.
        if( wnd instanceof Frame )
        {
            exportDialog = new ExportDialog( (Frame)wnd, getSwingViewer().getViewerContext(), reportPanel.getExportInfo(), getSwingViewer()
                .getExportDirectory(), exportSettings );
        }
        else
        {
            exportDialog = new ExportDialog( (Dialog)wnd, getSwingViewer().getViewerContext(), reportPanel.getExportInfo(), getSwingViewer()
                .getExportDirectory(), exportSettings );
        }

        exportDialog.setVisible( true );
        // Status 200 returns here without exporting. Any other status exports with the dialog's
        // result properties.
        if( exportDialog.getStatus() == 200 )
        {
            return null;
        }

        return export( exportDialog.getResultProperties() );
    }

    /**
     * {@inheritDoc}
     */
    public Progress export( int format, String fileName )
    {
        // Maps the numeric format to an export_fmt key and puts the target file under file.
        // fileName must not be null, because Properties rejects null values and case 2 also reads
        // it.
        Properties exportProperties = new Properties();
        exportProperties.setProperty( "file", fileName );
        switch( format )
        {
            case 1 :
                exportProperties.setProperty( "export_fmt", "pdf" );
                break;
            case 2 :
                // For HTML, the file's base name is appended to htm. If a slash or backslash comes
                // after the first character, the name runs from after the last one up to the last
                // dot behind it, so out/report.v2.htm gives htmreport.v2. If there is no
                // separator, the name runs up to the first dot, so report.html gives htmreport.
                int pos = Math.max( fileName.lastIndexOf( '/' ), fileName.lastIndexOf( '\\' ) );
                String name = "";
                if( pos > 0 )
                {
                    int dot = fileName.lastIndexOf( '.' );
                    name = fileName.substring( pos + 1, dot > pos ? dot : fileName.length() );
                }
                else
                {
                    int dot = fileName.indexOf( '.' );
                    name = fileName.substring( 0, dot >= 0 ? dot : fileName.length() );
                }
                exportProperties.setProperty( "export_fmt", "htm" + name );
                break;
            case 3 :
                exportProperties.setProperty( "export_fmt", "xls" );
                break;
            case 4 :
                exportProperties.setProperty( "export_fmt", "csv" );
                break;
            case 5 :
                exportProperties.setProperty( "export_fmt", "data" );
                break;
            case 6 :
                exportProperties.setProperty( "export_fmt", "ps" );
                break;
            case 7 :
                exportProperties.setProperty( "export_fmt", "ps2" );
                break;
            case 8 :
                exportProperties.setProperty( "export_fmt", "ps3" );
                break;
            case 9 :
                exportProperties.setProperty( "export_fmt", "txt" );
                break;
            case 10 :
                exportProperties.setProperty( "export_fmt", "svg" );
                break;
            case 11 :
                exportProperties.setProperty( "export_fmt", "xml" );
                break;
            case 12 :
                exportProperties.setProperty( "export_fmt", "rtf" );
                break;
            // Codes outside 1 to 12 raise a ViewerException that names the code, and nothing is
            // exported.
            default :
                throw new ViewerException( MessageLookup.getMessage( "error.export.unsupported_export_format" ) + " "
                    + format );
        }

        return export( exportProperties );
    }

    /**
     * {@inheritDoc}
     */
    public Progress export( Properties exportProperties )
    {
        // export_fmt must be present, or toLowerCase fails. The lowercased key is reduced to a
        // family name for the check only: data counts as csv, ps, ps2 and ps3 count as ps, and any
        // htm key such as htmreport counts as htm. The original properties are passed on
        // unchanged.
        String format = (String)exportProperties.get( "export_fmt" );
        format = format.toLowerCase();
        if( format.equals( "data" ) )
        {
            format = "csv";
        }
        else if( format.startsWith( "ps" ) )
        {
            format = "ps";
        }
        else if( format.startsWith( "htm" ) )
        {
            format = "htm";
        }
        PrintJobInfo ri = reportPanel.getLoadedReportInfo();
        // With no loaded report info, or an empty format list, every format is allowed. Otherwise
        // the family name must appear in the list exactly, or an error is shown and null is
        // returned.
        if( ri != null && ri.formats.size() > 0
            && !reportPanel.getLoadedReportInfo().formats.contains( format ) )
        {
            showError( new ViewerException( MessageLookup.getMessage( "export.ExportFormat_not_enabled" ) ) );
            return null;
        }
        // As with printing, the export runs through a progress object on the current render data
        // and is started before it is returned.
        Progress prg = new ExportProgress( this, reportPanel.getReportData(), exportProperties );
        prg.startProgress();
        return prg;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExportEnabled()
    {
        return exportEnabled;
    }

    /**
     * @param exportEnabled the exportEnabled to set
     */
    void setExportEnabled( boolean exportEnabled )
    {
        this.exportEnabled = exportEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public void setMouseActionMode( int mode )
    {
        reportPanel.setMode( mode );
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasGroupTree()
    {
        // Both this view's override and the viewer's override must be unset or true. A false in
        // either one disables the group tree.
        return ( groupTreeOverride == null || groupTreeOverride.booleanValue() )
            && ( getSwingViewer().getGroupTreeOverride() == null || getSwingViewer().getGroupTreeOverride().booleanValue() );
    }

    /**
     * return the current value, if the group-tree is shown.
     * 
     * @return true, if the group-tree is shown.
     */
    boolean isGroupTreeShown()
    {
        return groupTreeVisible;
    }

    /**
     * {@inheritDoc}
     */
    public void setHasGroupTree( boolean hasGroupTree )
    {
        // The override is stored before the tab update, so hasGroupTree inside updateGroupTreeTab
        // already sees the new value.
        groupTreeOverride = hasGroupTree ? Boolean.TRUE : Boolean.FALSE;
        updateGroupTreeTab( hasGroupTree );
    }

    /**
     * Shows the navigation view if a group-tree is needed, otherwise removes the group-tree tab and hides the
     * navigation view when no tab is left.
     * @param visible if <code>true</code> a group-tree will be shown.
     */
    void updateGroupTreeTab( boolean visible )
    {
        // The requested value is recorded even when hasGroupTree is false, so isGroupTreeShown
        // reports the last request.
        groupTreeVisible = visible;
        if( getNavigationView() != null )
        {
            // Hiding applies when the request is false or the group tree is disabled. Both
            // branches change the navigation view later on the event thread, not during this call.
            if( !visible || !hasGroupTree() )
            {
                if( getNavigationView().isVisible() )
                {
                    SwingUtilities.invokeLater( new Runnable()
                    {

                        public void run()
                        {
                            // The tab is looked up when the task runs, so it reflects the tabs at
                            // that moment; -1 means there is no group tree tab.
                            int tabIndex = getNavigationView().getNavigationTabIndex( GroupView.TAB_GROUP_TREE );
                            if( tabIndex > -1 )
                            {
                                getNavigationView().removeNavigationTab( tabIndex );
                            }
                            // The navigation view is hidden only when no tab is left, so other
                            // tabs keep it on screen.
                            if( getNavigationView().getNavigationTabsCount() == 0 )
                            {
                                getNavigationView().setVisible( false );
                            }
                        }
                    } );
                }
            }
            else if( !getNavigationView().isVisible() )
            {
                SwingUtilities.invokeLater( new Runnable()
                {

                    public void run()
                    {
                        getNavigationView().setVisible( true );
                    }
                } );
            }
        }
    }

    /**
     * (Non-API) This method is used to dynamically switch on/off the status bar.
     * 
     * @param visible If <code>true</code> status bar will be visible. If
     *            <code>false</code> status bar will be hidden.
     */
    void setStatusBarVisible( boolean visible )
    {
        // isAncestorOf keeps the calls balanced: the bar is removed only when it is present and
        // added only when it is missing, so it never appears twice.
        if( !visible && isAncestorOf( statusBar ) )
        {
            extractStatusBar();
        }
        else if( visible && !isAncestorOf( statusBar ) )
        {
            replaceStatusBar( statusBar );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setZoomFactor( float factor )
    {
        reportPanel.setZoomFactor( factor );
    }

    /*
     * Sets the preview mode of the report panel.
     * 
     * @param res Use true for preview mode.
     */
    void setPreviewMode( boolean res )
    {
        reportPanel.setPreviewMode( res );
    }

    /**
     * {@inheritDoc}
     */
    public void setAutomaticZoomType( int type )
    {
        reportPanel.setAutomaticZoomType( type );
    }

    /**
     * {@inheritDoc}
     */
    public float getZoomFactor()
    {
        return reportPanel.getZoomFactor();
    }

    /**
     * {@inheritDoc}
     */
    public int getCurrentPage()
    {
        return reportPanel.getCurrentPage();
    }

    /**
     * {@inheritDoc}
     */
    public int getTotalPages()
    {
        return reportPanel.getPageCount();
    }

    void initNavigation( RenderData data )
    {
        navigationView.init( data );
    }

    /**
     * {@inheritDoc}
     */
    public Component getComponent()
    {
        return this;
    }

    /**
     * Shows or hides the navigation view next to the report panel.
     * @param visible if <code>true</code> the navigation view is shown in a split pane.
     */
    void setNavigationVisible( boolean visible )
    {
        navigationVisible = visible;
        // Shown only when not extracted. The report panel then moves into a newly built split pane
        // next to the navigation view.
        if( visible && !navigationExtracted )
        {
            remove( reportPanel );
            createSplitPane( navigationView, reportPanel );
            add( splitPane, mainConstraints );
        }
        else
        {
            // Otherwise the split pane is dropped, and the report panel goes straight back into
            // the main slot.
            remove( splitPane );
            add( reportPanel, mainConstraints );
        }
        // Queued after createSplitPane's own divider task, so the stored location is applied after
        // the divider has first been set to 10.
        SwingUtilities.invokeLater( restoreDividerRunnable );
        revalidate();
        repaint();
    }

    /**
     * {@inheritDoc}
     */
    public void replaceStatusBar( Component statusBar )
    {
        // Only the view's own status bar is removed before the given component takes its slot. A
        // null argument just removes it.
        remove( this.statusBar );
        if( statusBar != null )
        {
            add( statusBar, statusBarConstraints );
        }
        revalidate();
        repaint();
    }

    /**
     * {@inheritDoc}
     */
    public void replaceNavigationView( Component navigationView )
    {
        // A null replacement behaves like extracting the navigation view.
        if( navigationView == null )
        {
            extractNavigationView();
            return;
        }
        // Removes whichever main component the flag says is current, then rebuilds the split pane
        // around the given component and the report panel.
        if( navigationVisible )
        {
            this.remove( splitPane );
        }
        else
        {
            this.remove( reportPanel );
        }
        createSplitPane( navigationView, reportPanel );
        navigationVisible = true;
        // Only putting back this view's own navigation view clears the extracted state. Any other
        // component leaves the state as it was.
        if( navigationView == this.navigationView )
        {
            navigationExtracted = false;
        }
        this.add( splitPane, mainConstraints );
        SwingUtilities.invokeLater( restoreDividerRunnable );
        revalidate();
        repaint();
    }

    /**
     * Builds a new horizontal split pane with the navigation on the left and stores it in
     * splitPane, replacing the old reference; callers add it to the layout themselves. A 10-pixel
     * divider position is queued on the event thread, so tasks queued after this call, such as the
     * divider restore, run after it.
     */
    private void createSplitPane( Component navigationView, Component view )
    {
        splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, navigationView, view );
        splitPane.setOneTouchExpandable( true );
        splitPane.setDividerSize( 6 );
        SwingUtilities.invokeLater( new Runnable()
        {

            public void run()
            {
                splitPane.setDividerLocation( 10 );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    public int getViewMode()
    {
        return reportPanel.getViewMode();
    }

    /**
     * {@inheritDoc}
     */
    public int getAutomaticZoomType()
    {
        return reportPanel.getAutomaticZoomType();
    }

    /**
     * {@inheritDoc}
     */
    public int getMouseActionMode()
    {
        return reportPanel.getMode();
    }

    /**
     * Detaches the status bar and report panel, stops auto refresh and clears both status bar
     * messages. register undoes only the first two steps, so the timer stays stopped until
     * setAutoRefresh, or a reload, refresh or cancel with a non-zero delay, starts it again.
     */
    void unregister()
    {
        statusBar.unregister();
        reportPanel.unregister();
        autoRefreshTimer.stop();
        statusBar.clearInfoMessage();
        statusBar.clearStatusMessage();
    }

    void register()
    {
        statusBar.register();
        reportPanel.register();
    }

    /**
     * {@inheritDoc}
     */
    public RenderData getReportData()
    {
        return reportPanel.getReportData();
    }

    /**
     * {@inheritDoc}
     */
    public ReportViewer getReportViewer()
    {
        return getSwingViewer();
    }

    /**
     * {@inheritDoc}
     */
    public String getReportTitle()
    {
        // The title is stored as the component name, which setReportTitle sets.
        return this.getName();
    }

    void setReportTitle( String reportTitle )
    {
        // A null title becomes an empty string before it reaches the viewer's tab and the
        // component name.
        if( reportTitle == null )
        {
            reportTitle = "";
        }
        viewer.updateTabTitle( this, reportTitle );
        setName( reportTitle );
    }

    /**
     * @return the viewer
     */
    SwingReportViewer getSwingViewer()
    {
        return viewer;
    }

    /**
     * @return the navigationView
     */
    SwingNavigationView getSwingNavigationView()
    {
        return navigationView;
    }

    /**
     * @return the reportPanel
     */
    PageViewPanel getReportPanel()
    {
        return reportPanel;
    }

    /**
     * @return the statusBar
     */
    SwingStatusBar getSwingStatusBar()
    {
        return statusBar;
    }

    /**
     * @return the splitPane
     */
    JSplitPane getSplitPane()
    {
        return splitPane;
    }

    /**
     * {@inheritDoc}
     */
    public int getLoadingStatus()
    {
        return reportPanel.getLoadingStatus();
    }

    /**
     * Correct the divider position.
     */
    void updateDividerLocation()
    {
        // Nothing to correct while the navigation is hidden.
        if( navigationView == null || !navigationVisible )
        {
            return;
        }
        // Starts from the current divider position, so the divider only grows to fit the tabs and
        // is then capped. For example, a divider at 150 and a tab 200 pixels wide give 210. With
        // the viewer 800 wide the cap is 320, so 210 stays; with the viewer 400 wide it drops to
        // 160.
        double min = getSplitPane().getDividerLocation();
        for( int i = 0; i < navigationView.getNavigationTabsCount(); i++ )
        {
            double tabMin = navigationView.getNavigationTab( i ).getComponent().getPreferredSize().getWidth();
            // Tabs with no preferred width are skipped. Any other tab needs its width plus 10
            // pixels.
            if( tabMin > 0 )
            {
                min = Math.max( min, tabMin + 10 );
            }
        }
        double max = viewer.getWidth() * 0.4;
        // The 40% cap applies only once the viewer has a positive width.
        if( max > 0 )
        {
            min = Math.min( max, min );
        }
        // The result is cut to whole pixels and applied later by the restore task.
        dividerLocation = (int)min;
        SwingUtilities.invokeLater( restoreDividerRunnable );
    }

    /**
     * {@inheritDoc}
     */
    public void setAutoRefresh( int seconds )
    {
        // Swing Timer delays are milliseconds, so the seconds are converted and used as both the
        // initial and the repeat delay.
        autoRefreshTimer.setInitialDelay( seconds * 1000 );
        autoRefreshTimer.setDelay( seconds * 1000 );
        // Zero seconds stops the timer and leaves the delay at 0, which reload, refresh and cancel
        // read as switched off. Swing's Timer rejects a negative delay, so negative seconds throw
        // before this point.
        if( seconds == 0 )
        {
            autoRefreshTimer.stop();
        }
        else if( !autoRefreshTimer.isRunning() )
        {
            // A timer that is already running is not restarted here.
            autoRefreshTimer.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDrilldownEnabled()
    {
        return drilldownEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public void setDrilldownEnabled( boolean enabled )
    {
        drilldownEnabled = enabled;
    }

    /**
     * Indicate that the maximum number of rendered pages has been exceeded.
     * 
     * @return  true if the maximum number of rendered pages has been exceeded, false otherwise.
     */
    public boolean isPageLimitExceeded()
    {
        return pageLimitExceeded;
    }

    /**
     * Set a flag to indicate that the maximum number of rendered pages has been exceeded. 
     * 
     * @param pageLimitExceeded  true to set the flag, false to clear it.
     */
    public void setPageLimitExceeded( boolean pageLimitExceeded )
    {
        this.pageLimitExceeded = pageLimitExceeded;
    }

    /**
     * Indicate that the report has been suppressed. 
     * 
     * @return  true if the report has been suppressed, false otherwise.
     */
    public boolean isReportSuppressed()
    {
        return reportSuppressed;
    }

    /**
     * Set a flag to indicate that the report has been suppressed. 
     * 
     * @param reportSuppressed  true to set the flag, false to clear it.
     */
    void setReportSuppressed( boolean reportSuppressed )
    {
        this.reportSuppressed = reportSuppressed;
    }
}

package com.inet.viewer;

import com.inet.viewer.exportdlg.ExportDialog;
import com.inet.viewer.i18n.Messages;
import com.inet.viewer.print.CustomMediaSizeName;
import com.inet.viewer.print.FormPrint;
import com.inet.viewer.print.PrintSupport;
import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.PropertyProvider;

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
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SwingReportView extends JPanel implements ReportView
{
	/**
	 * this field stores the reference to the value of the
	 * navigation view component
	 */
	private final SwingNavigationView navigationView;

	/**
	 * this field stores the reference to the viewer
	 */
	private final SwingReportViewer viewer;

	/**
	 * the swingStatusBar view component instance
	 */
	private final SwingStatusBar statusBar;

	/**
	 * the pageView instance
	 */
	private final SwingPageView pageView;

	/**
	 * the splitPane component
	 */
	private JSplitPane splitPane;

	/**
	 * flag, make sure if we need the split layout
	 */
	private boolean navigationShown = true; // show from beginning

	/**
	 * flag, show if the navigation is accessible to call extract...
	 */
	private boolean navigationExtracted = false;

	/**
	 * permission to print or export
	 */
	private boolean exportEnabled = false;

	/**
	 * flag if drilldown on detailgrouplinks is disabled.
	 */
	private boolean drilldownEnabled = true;

	/**
	 * last settings for the export dialog.
	 */
	private final Properties exportProperties = new Properties();

	/**
	 * true if group tree navigationpane is visible.
	 */
	private boolean groupTreeVisible = false;

	/**
	 * is null if hastreeview is not set by user, otherwise let user force the
	 * visible state
	 */
	private Boolean groupTreeFlag = null;

	/**
	 * default settings for status bar constraints
	 */
	private final GridBagConstraints statusBarConstraints = new GridBagConstraints( 0, 1, 2, 1, 0, 0,
																					GridBagConstraints.EAST,
																					GridBagConstraints.HORIZONTAL,
																					new Insets( 0, 0, 0, 0 ), 0, 0 );

	/**
	 * default settings for report component, set to fill the container
	 */
	private final GridBagConstraints viewConstraints = new GridBagConstraints( 0, 0, 2, 1, 1.0, 1.0,
																				GridBagConstraints.WEST,
																				GridBagConstraints.BOTH, new Insets( 0,
																														0,
																														0,
																														0 ), 0,
																				0 );

	/**
	 * thread safe runnable, set the divider to the stored location
	 */
	private Runnable dividerUpdater = new Runnable()
	{
		public void run()
		{
			getSplitPaneOf( SwingReportView.this ).resetToPreferredSizes();
			getSplitPaneOf( SwingReportView.this ).setDividerLocation( getDividerLocationOf( SwingReportView.this ) );
		}

	};

	/**
	 * stores the last user selected divider location
	 */
	private int dividerLocation = 0;

	private ActionListener autoRefreshListener = new ActionListener()
	{
		public void actionPerformed( ActionEvent e )
		{
			getPageViewOf( SwingReportView.this ).autoRefresh();
		}

	};

	private Timer autoRefreshTimer = new Timer( 0, autoRefreshListener );

	private boolean pageLimitExceeded = false;

	// store last settings of PrintService for print dialog later
	private static PrintService lastPrintService = null;

	/**
	 * Creates a new instance of ReportView
	 * 
	 * @param buttonContainer
	 *            the view container instance
	 * @param props
	 *            the viewer settings
	 */
	SwingReportView( SwingReportViewer buttonContainer, PropertyProvider props, ViewerContext viewerContext )
	{
		this.viewer = buttonContainer;
		// Drilldown stays enabled unless the setting has the exact disabled value.
		drilldownEnabled = props.getSetting( DefaultSetting.DEFAULT_DRILLDOWN_ENABLED ) != DefaultSetting.VALUE_DRILLDOWN_DISABLED;

		// set the preferred size from the viewer
		setLayout( new GridBagLayout() );
		setPreferredSize( SwingReportViewer.DEFAULT_SIZE );
		this.navigationView = new SwingNavigationView( this );

		// create the pageView before the components that depend on it
		this.pageView = new SwingPageView( this, props, viewerContext );
		this.statusBar = new SwingStatusBar( this );

		// set this on startup for good initialization
		createSplitPane( navigationView, pageView );

		// The page view is added by itself at first; the split pane built just above is only put
		// in place when the navigation split mode is switched on.
		add( pageView, viewConstraints );

		if( viewer.hasStatusBar() )
		{
			add( statusBar, statusBarConstraints );
		}

		// initialize the printing subsystem
		PrintSupport.init();
	}

	/**
	 * Initializes the component, this may perform after fetching the report
	 * data
	 */
	void init( RenderData reportData )
	{
		// make sure the pageView is initialized first
		pageView.init( reportData );
		SwingUtilities.invokeLater( dividerUpdater );
	}

	/**
	 * show exception if the renderer fails
	 * 
	 * @param t
	 *            the error to show
	 */
	public void showError( final Throwable t )
	{
		getSwingReportViewer().showError( t, this );
	}

	/**
	 * getter method for the navigation view.
	 * 
	 * @return the NavigationView instance
	 */
	public NavigationView getNavigationView()
	{
		return navigationView;
	}

	/**
	 * getter method for the status bar viewer component instance.
	 * 
	 * @return the StatusBar interface instance
	 */
	public StatusBar getStatusBar()
	{
		return statusBar;
	}

	/**
	 * Returns the main component.
	 * 
	 * @return the component
	 */
	public Component getComponent()
	{
		return this;
	}

	ReportPresenter getReportPresenter()
	{
		return pageView;
	}

	/**
	 * removes the status bar display from this report view.
	 * 
	 * @return the statusbar component which is removed from this displays
	 *         component structure
	 */
	public StatusBar extractStatusBar()
	{
		// remove from parent and deactivate the status bar viewer display
		remove( statusBar );
		revalidate();
		repaint();
		return getStatusBar();
	}

	/**
	 * removes the navigation view display from this report view.
	 */
	public NavigationView extractNavigationView()
	{
		// remove from parent and deactivate the navigation board
		if( navigationShown )
		{
			setNavigationSplitMode( false );
		}
		navigationExtracted = true;
		return getNavigationView();
	}

	/**
	 * reloads the entire report and starts again with the first page after
	 * reloading the data
	 */
	public void reload()
	{
		// A running auto refresh is restarted so that the next automatic reload comes a full
		// interval after this manual one.
		if( autoRefreshTimer.getDelay() != 0 )
		{
			autoRefreshTimer.restart();
		}

		pageView.reload();
		navigationView.reload();
	}

	/**
	 * refreshes the report and stays on the current page
	 */
	public void refresh()
	{
		if( autoRefreshTimer.getDelay() != 0 )
		{
			autoRefreshTimer.restart();
		}

		pageView.refresh();
		navigationView.reload();
	}

	/**
	 * moves the report to the next page
	 */
	public void nextPage()
	{
		// changes the current page
		pageView.nextPage();
	}

	/**
	 * moves the report to the previous page
	 */
	public void prevPage()
	{
		pageView.prevPage();
	}

	/**
	 * moves to a page with zero based number
	 * 
	 * @param zeroBasedPageNumber
	 *            The page number (zero based).
	 */
	public void goToPage( int zeroBasedPageNumber )
	{
		pageView.goToPage( zeroBasedPageNumber );
	}

	/**
	 * moves the report to the last page
	 */
	public void goToLastPage()
	{
		pageView.goToLastPage();
	}

	/**
	 * sets the view mode of the the viewer to e.g. display only one page or
	 * pageing mode
	 * 
	 * @param mode
	 *            <code>VIEW_..static constant</code>
	 */
	public void setViewMode( int mode )
	{
		// switch to single page mode on the pageView component
		pageView.setViewMode( mode );
	}

	static void applyPageAttributes( ReportPageFormat pageFormat, PrintRequestAttributeSet attributes )
	{
		if( pageFormat == null )
		{
			return;
		}

		// orientation value 2 means landscape
		boolean isPortrait = pageFormat.getOrientation() != 2;

		// load the orientation information
		if( attributes.get( ( orientationRequestedClass == null ? ( orientationRequestedClass = loadClass( "javax.print.attribute.standard.OrientationRequested" ) )
																: orientationRequestedClass ) ) == null )
		{
			attributes.add( isPortrait ? OrientationRequested.PORTRAIT : OrientationRequested.LANDSCAPE );
		}

		// page format values are in twips (1440 per inch)
		if( attributes.get( ( mediaPrintableAreaClass == null ? ( mediaPrintableAreaClass = loadClass( "javax.print.attribute.standard.MediaPrintableArea" ) )
																: mediaPrintableAreaClass ) ) == null )
		{
			if( isPortrait )
			{
				// Converts twips to inches by dividing by 1440, so a left margin of 720 twips
				// becomes 0.5 inch.
				attributes.add( new MediaPrintableArea( pageFormat.getMarginLeft() / 1440f, pageFormat.getMarginTop() / 1440f, pageFormat.getPrintableWidth()
																												/ 1440f,
														pageFormat.getPrintableHeight() / 1440f, MediaPrintableArea.INCH ) );
			}
			else
			{
				// change orientation
				attributes.add( new MediaPrintableArea( pageFormat.getMarginTop() / 1440f, pageFormat.getMarginRight() / 1440f, pageFormat.getPrintableHeight()
																												/ 1440f,
														pageFormat.getPrintableWidth() / 1440f, MediaPrintableArea.INCH ) );
			}
		}
		if( attributes.get( ( mediaClass == null ? ( mediaClass = loadClass( "javax.print.attribute.standard.Media" ) )
													: mediaClass ) ) == null )
		{

			// Page size in inches is margins plus printable extent, e.g. 1440+1440 margins with
			// 9360 printable width gives 12240/1440 = 8.5 inches.
			float pageSizeX = ( pageFormat.getMarginLeft() + pageFormat.getMarginRight() + pageFormat.getPrintableWidth() ) / 1440f;
			float pageSizeY = ( pageFormat.getMarginTop() + pageFormat.getMarginBottom() + pageFormat.getPrintableHeight() ) / 1440f;

			// if page format is landscape then switch over page
			// width to height and vice versa.
			if( !isPortrait )
			{
				// Swaps the two sizes so the media lookup always sees the page in portrait form,
				// since a media size name has a fixed short and long side.
				float sw = pageSizeX;
				pageSizeX = pageSizeY;
				pageSizeY = sw;
			}

			MediaSizeName mediaSize = MediaSize.findMedia( pageSizeX, pageSizeY, MediaPrintableArea.INCH );
			MediaSize mediaObj = MediaSize.getMediaSizeForName( mediaSize );
			// up to 1% difference is ok, otherwise a custom media is created
			if( mediaSize == null || mediaObj == null || !isMatchingMedia( pageSizeX, pageSizeY, mediaObj ) )
			{
				// A custom media size is used when no standard size is found, or when the nearest
				// standard size is more than 1% off on either side.
				mediaSize = new CustomMediaSizeName( pageSizeX, pageSizeY, MediaPrintableArea.INCH );
			}

			attributes.add( mediaSize );
		}
	}

	/**
	 * Compares each side as a ratio to the standard size, so 8.5 against 8.5 gives 1.0 and passes,
	 * while 8.6 gives about 1.012 and fails.
	 */
	private static boolean isMatchingMedia( float x, float y, MediaSize media )
	{
		x = x / media.getX( MediaPrintableArea.INCH );
		if( x < 0.99 || 1.01 < x )
		{
			return false;
		}
		y = y / media.getY( MediaPrintableArea.INCH );
		if( y < 0.99 || 1.01 < y )
		{
			return false;
		}
		return true;
	}

	/**
	 * load the jobname information.
	 */
	static void applyJobName( ReportInfo reportInfo, PrintRequestAttributeSet attributes )
	{
		if( reportInfo == null )
		{
			return;
		}

		// The attribute class is looked up once and cached in a static field; later calls reuse
		// it.
		if( attributes.get( ( jobNameClass == null ? ( jobNameClass = loadClass( "javax.print.attribute.standard.JobName" ) )
													: jobNameClass ) ) == null )
		{
			// String.valueOf turns a null title into the text "null" rather than failing.
			attributes.add( new JobName( String.valueOf( reportInfo.title ), null ) );
		}
	}

	/**
	 * get default print attribute set defining page ranges, etc.
	 */
	public HashPrintRequestAttributeSet getDefaultAttributeSet( int startPage, int endPage )
	{
		HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

		// use form print if the report requests it
		ReportInfo reportInfo = pageView.getReportInfo();
		if( reportInfo.formPrint )
		{
			attributes.add( new FormPrint() );
		}

		ReportPageFormat pf = pageView.getPrintLayout().getPageFormat();
		// An end page of zero or less, or Integer.MAX_VALUE, means all pages, so it is replaced by
		// the current page count.
		if( endPage <= 0 || endPage == Integer.MAX_VALUE )
		{
			endPage = getTotalPages();
		}
		// add page range only if the range is valid
		if( endPage >= startPage )
		{
			attributes.add( new PageRanges( startPage, endPage ) );
		}
		
		applyPageAttributes( pf, attributes );
		
		applyJobName( reportInfo, attributes );
		
		return attributes;
	}

	/**
	 * print the current report
	 * 
	 * @param startPage
	 *            first page to print
	 * @param endPage
	 *            last page to print or {@link Integer#MAX_VALUE} for all pages
	 *            (if greater than the total pages, alle pages are printed)
	 * @param showDialog
	 *            defines if a printer dialog should be shown to the user
	 */
	public Progress print( int startPage, int endPage, boolean showDialog )
	{
		HashPrintRequestAttributeSet attributes = getDefaultAttributeSet( startPage, endPage );
		PrinterJob job = PrinterJob.getPrinterJob();

		if( showDialog )
		{
			// Selects the printer the user chose last time, shared by all views through the static
			// field; a failure is only logged and the dialog opens with the default printer.
			if( lastPrintService != null )
			{
				try
				{
					job.setPrintService( lastPrintService );
				}
				catch( PrinterException ex )
				{
					ViewerUtils.debug( "PrintService: '" + lastPrintService + "'" );
					ViewerUtils.printStackTrace( ex );
				}
			}

			// A null return means the user cancelled the dialog and nothing is printed.
			if( !showPrintDialog( this, job, attributes ) )
			{
				//print canceled
				return null;
			}
			// Stored only after a confirmed dialog, so a cancelled dialog keeps the earlier
			// choice.
			lastPrintService = job.getPrintService();
		}
		return print( job, attributes );
	}

	/**
	 * print the current report
	 * 
	 * @param startPage
	 *            first page to print
	 * @param endPage
	 *            last page to print
	 * @param job
	 *            defines the PrinterJob to use
	 */
	public Progress print( int startPage, int endPage, PrinterJob job )
	{
		PrintRequestAttributeSet attributes = getDefaultAttributeSet( startPage, endPage );
		return print( job, attributes );
	}

	/**
	 * print the current report
	 * 
	 * @param attributes
	 *            defines the print request parameters
	 */
	public Progress print( PrinterJob job, PrintRequestAttributeSet attributes )
	{
		Progress prog = new PrinterJobProgress( this, job, attributes, pageView.getReportData() );
		prog.startProgress();
		return prog;
	}

	public static boolean showPrintDialog( Component _obj, PrinterJob job, HashPrintRequestAttributeSet attributes )
	{
		int printerDefaultFormatHandling = 0;
		// Walks up the parent chain to the outermost viewer; if none is found, default format
		// handling 0 is used.
		for( Component possibleViewer = _obj; possibleViewer instanceof Container; possibleViewer = ( (Container) possibleViewer ).getParent() )
		{
			if( possibleViewer instanceof SwingReportViewer )
			{
				printerDefaultFormatHandling = ( (SwingReportViewer) possibleViewer ).getPrinterDefaultFormatHandling();
			}
		}
		
		// The dialog counts as confirmed only when it returns a selected print service.
		return PrintSupport.showPrintDialog( _obj, job, attributes, printerDefaultFormatHandling ).getPrintService() != null;
	}

	/**
	 * show the export dialog
	 */
	public Progress export()
	{
		Window window = WindowUtils.getOwnerWindow( this );
		ReportInfo info = pageView.getReportInfo();
		// When "java" is the only allowed format there is nothing to export to, so an error is
		// shown instead of the dialog.
		if( info.exportFormats.size() == 1 && ( (String) info.exportFormats.get( 0 ) ).equalsIgnoreCase( "java" ) )
		{
			showError( new ViewerException( Messages.getMsg( "export.No_ExportFormat_enabled" ) ) );
			return null;
		}
		ExportDialog dialog;
		// The owner window must be a Frame or a Dialog; any other window type fails the cast.
		if( window instanceof Frame )
		{
			dialog = new ExportDialog( (Frame) window, getSwingReportViewer()
									.getViewerContext(), info, getSwingReportViewer()
									.getExportConfiguration(), exportProperties );
		}
		else
		{
			dialog = new ExportDialog( (Dialog) window, getSwingReportViewer().getViewerContext(), info, getSwingReportViewer()
									.getExportConfiguration(), exportProperties );
		}

		dialog.setVisible( true );
		// status 200 means the dialog was canceled
		if( dialog.getStatus() == 200 )
		{
			return null;
		}
		// Cancelling the dialog returns null; otherwise the dialog's chosen settings start the
		// export.
		return export( dialog.getExportProperties() );
	}

	/**
	 * report export method providing local file save for export formats.
	 * 
	 * @param exportFormat
	 *            defines the export format
	 * @param filePath
	 *            the path of the target local file to save the output document
	 */
	public Progress export( int exportFormat, String filePath )
	{
		Properties settings = new Properties();
		settings.setProperty( "file", filePath );
		// detect file name for export

		switch( exportFormat )
		{
			case 2 : // HTML
				//               htm[name], where name is the file name without extension

				int p1 = Math.max( filePath.lastIndexOf( '/' ), filePath.lastIndexOf( '\\' ) );
				String name4Export = null;
				if( p1 > 0 )
				{
					// eliminate also extensions
					int dot = filePath.lastIndexOf( '.' );
					name4Export = filePath.substring( p1 + 1, dot > p1 ? dot : filePath.length() );
				}
				else
				{
					int dot = filePath.indexOf( '.' );
					name4Export = filePath.substring( 0, dot >= 0 ? dot : filePath.length() );
				}

				settings.setProperty( "export_fmt", "htm" + name4Export );
				break;
			case 4 : // CSV
				settings.setProperty( "export_fmt", "csv" );
				break;
			case 1 : // PDF
				settings.setProperty( "export_fmt", "pdf" );
				break;
			case 6 : // PostScript level 1
				settings.setProperty( "export_fmt", "ps" );
				break;
			case 7 : // PostScript level 2
				settings.setProperty( "export_fmt", "ps2" );
				break;
			case 8 : // PostScript level 3
				settings.setProperty( "export_fmt", "ps3" );
				break;
			case 12 : // RTF
				settings.setProperty( "export_fmt", "rtf" );
				break;
			case 3 : // XLS
				settings.setProperty( "export_fmt", "xls" );
				break;
			case 5 : // data
				settings.setProperty( "export_fmt", "data" );
				break;
			case 9 : // text
				settings.setProperty( "export_fmt", "txt" );
				break;
			case 11 : // XML
				settings.setProperty( "export_fmt", "xml" );
				break;
			case 10 : // SVG
				settings.setProperty( "export_fmt", "svg" );
				break;
			default :
				throw new ViewerException( Messages.getMsg( "error.export.unsupported_export_format" ) + " " + exportFormat );
		}

		return export( settings );
	}

	/**
	 * report export method providing local file save for export formats.
	 * 
	 * @param settings
	 *            defines the content and layout of the export Properties
	 */
	public Progress export( Properties settings )
	{

		String exportFormat = (String) settings.get( "export_fmt" );
		// Format aliases are reduced to the names used in the enabled-format list: "data" counts
		// as "csv", every "ps*" as "ps", every "htm*" as "htm". A missing "export_fmt" key throws
		// here.
		exportFormat = exportFormat.toLowerCase();
		if( exportFormat.equals( "data" ) )
		{
			exportFormat = "csv";
		}
		else if( exportFormat.startsWith( "ps" ) )
		{
			exportFormat = "ps";
		}
		else if( exportFormat.startsWith( "htm" ) )
		{
			exportFormat = "htm";
		}

		// check if export format is in the enabled list
		ReportInfo cc = pageView.getCurrentReportInfo();
		// An empty or missing format list means every format is allowed.
		if( cc != null && cc.exportFormats.size() > 0 )
		{
			if( !pageView.getCurrentReportInfo().exportFormats.contains( exportFormat ) )
			{
				showError( new ViewerException( Messages.getMsg( "export.ExportFormat_not_enabled" ) ) );
				return null;
			}
		}
		final Progress prog = new ExportProgress( this, pageView.getReportData(), settings );
		prog.startProgress();
		return prog;
	}

	/**
	 * Returns <code>true</code> if export is enabled.
	 * 
	 * @return The export state.
	 */
	public boolean isExportEnabled()
	{
		return exportEnabled;
	}

	/**
	 * sets the print permissions for this report.
	 * 
	 * @param enabled
	 *            if <code>true</code>, the enabled printing
	 *            &amp;&#160;export permissions.
	 */
	void setExportEnabled( boolean enabled )
	{
		exportEnabled = enabled;
	}

	/**
	 * changes the current mouse action mode.
	 * 
	 * @param mouseAction
	 *            new mouse action mode.
	 */
	public void setMouseActionMode( int mouseAction )
	{
		pageView.setMode( mouseAction );
	}

	/**
	 * should return true if a group tree component is available for the current
	 * viewer.
	 */
	public boolean hasGroupTree()
	{
		// The view's own setting and the viewer's setting must both allow a group tree; a null
		// value on either side counts as allowed.
		return ( groupTreeFlag == null || groupTreeFlag ) && ( getSwingReportViewer().getHasGroupTree() == null || getSwingReportViewer().getHasGroupTree() );
	}

	/**
	 * Returns if the group tree is visible
	 * 
	 * @return true if group tree is visible, false if hidden
	 */
	boolean isGroupTreeVisible()
	{
		return groupTreeVisible;
	}

	/**
	 * set true if tree should be built and views are added to navigation for
	 * group tree. This settings overwrites the global setting.
	 * 
	 * @param setVisible
	 *            true if build the tree view
	 */
	public void setHasGroupTree( boolean setVisible )
	{
		groupTreeFlag = setVisible ? Boolean.TRUE : Boolean.FALSE;
		setGroupTreeVisible( setVisible );
	}

	/**
	 * sets the visibility of the tree view.
	 * 
	 * @param setVisible
	 *            true if get visible
	 */
	void setGroupTreeVisible( boolean setVisible )
	{
		groupTreeVisible = setVisible;
		if( getNavigationView() != null )
		{
			// Hiding runs later on the event thread, not while painting. It removes only the group
			// tree tab and hides the whole navigation view only when no tabs remain.
			if( !( setVisible && hasGroupTree() ) && getNavigationView().isVisible() )
			{
				// add a Runnable for this, does not work if we create / remove the
				// panel while its painting is running
				javax.swing.SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						int indexOfRemoved = getNavigationView().getNavigationTabIndex( GroupView.TAB_GROUP_TREE );
						if( indexOfRemoved > -1 )
						{
							getNavigationView().removeNavigationTab( indexOfRemoved );
						}
						if( getNavigationView().getNavigationTabsCount() == 0 )
						{
							getNavigationView().setVisible( false );
						}
					}
				} );
			}
			else if( setVisible && hasGroupTree() && !getNavigationView().isVisible() )
			{
				// add a Runnable for this, does not work if we create the panel
				// while its painting is running
				javax.swing.SwingUtilities.invokeLater( new Runnable()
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
	 * changes the visibility of the status bar.
	 * 
	 * @param visible
	 *            visible flag.
	 */
	void setStatusBarVisible( boolean visible )
	{
		// remove/add the component from the viewer panel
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
	 * sets the zoom factor to display the report within this view.
	 * 
	 * @param zoomFactor
	 *            the required zoomfactor (1.0 = 100% no Zoom)
	 */
	public void setZoomFactor( float zoomFactor )
	{
		pageView.setZoomFactor( zoomFactor );
	}

	/**
	 * set the pageMode to paged mode
	 * 
	 * @param isPagedMode
	 */
	void setPagedMode( boolean isPagedMode )
	{
		pageView.setPagedMode( isPagedMode );
	};

	public void setAutomaticZoomType( int type )
	{
		pageView.setAutomaticZoomType( type );
	}

	/**
	 * returns the current zoom factor of the view.
	 * 
	 * @return the zooom factor.
	 */
	public float getZoomFactor()
	{
		return pageView.getZoomFactor();
	}

	/**
	 * return the displayed page.
	 * 
	 * @return the current page.
	 */
	public int getCurrentPage()
	{
		return pageView.getCurrentPage();
	}

	/**
	 * Returns the total pages.
	 * 
	 * @return the total pages.
	 */
	public int getTotalPages()
	{
		return pageView.getPageCount();
	}

	/**
	 * passes the first report data to the navigation view for initialization
	 * 
	 * @param rd
	 *            the first report data from the server page
	 */
	void initNavigation( RenderData rd )
	{
		navigationView.init( rd );
	}

	/**
	 * changes the layouts when the navigation view is set to visible. This
	 * means normally add a split pane component to the editor pane.
	 * 
	 * @param shown
	 *            if <code>true</code> set the visibility state of the
	 *            navigation component to visible
	 */
	void setNavigationSplitMode( boolean shown )
	{
		this.navigationShown = shown;

		// After the navigation view has been extracted, a request to show it still takes the
		// page-only layout.
		if( shown && !navigationExtracted )
		{
			// add view, status view and nav nav view
			remove( pageView );
			createSplitPane( navigationView, pageView );
			add( splitPane, viewConstraints );
		}
		else
		{
			// add only the view page
			remove( splitPane );
			add( pageView, viewConstraints );
		}

		SwingUtilities.invokeLater( dividerUpdater );

		revalidate();
		repaint();
	}

	/**
	 * places the given component in the status bar space of the viewer
	 * component, replacing the embedded statusBar with another component e.g.
	 * spezial statusBar component not delivered by this view.
	 * 
	 * @param view
	 *            the new component to palce on the status bar position of the
	 *            viewer. if the given component is <code>null</code> the
	 *            status bar is only removed.
	 */
	public void replaceStatusBar( Component view )
	{
		// remove the old statusView with gridbag constraints before
		remove( statusBar );
		if( view != null )
			add( view, statusBarConstraints );

		revalidate();
		repaint();
	}

	/**
	 * places the given component in the navigation space of the viewer
	 * component, replacing the embedded navigationView with another external
	 * component e.g. spezial navigationView instance.
	 * 
	 * @param view
	 *            the new component to place on the navigation area of the viewer
	 *            component.
	 */
	public void replaceNavigationView( Component view )
	{
		// Passing null works like extracting the built-in navigation view.
		if( view == null )
		{
			extractNavigationView();
			return;
		}
		// remove old navigation view
		if( navigationShown )
		{
			remove( splitPane );
		}
		else
		{
			remove( pageView );
		}

		createSplitPane( view, pageView );
		navigationShown = true;
		// the own navigation view is no longer extracted
		if( view == navigationView )
		{
			navigationExtracted = false;
		}

		// add it without restrictions
		add( splitPane, viewConstraints );

		SwingUtilities.invokeLater( dividerUpdater );

		revalidate();
		repaint();
	}

	/**
	 * Creates a new split pane with a customized size and divider settings. The
	 * pane is stored internally and should be added to this view component.
	 */
	private void createSplitPane( Component left, Component right )
	{
		splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, left, right );
		splitPane.setOneTouchExpandable( true );
		splitPane.setDividerSize( 6 );

		// The divider is first set to 10; a later queued dividerUpdater call then moves it to the
		// stored location.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				getSplitPaneOf( SwingReportView.this ).setDividerLocation( 10 ); // set next location
			}
		} );
	}

	/**
	 * returns the current view mode.
	 * 
	 * @return <code>VIEW_..static constant</code>
	 */
	public int getViewMode()
	{
		return pageView.getViewMode();
	}

	/**
	 * returns the curreent automatic zoom type.
	 * 
	 * @return the zoom properties as bit combination of the
	 *         <code>ZOOM_..static constants</code>
	 */
	public int getAutomaticZoomType()
	{
		return pageView.getAutomaticZoomType();
	}

	/**
	 * returns the current mouse action mode.
	 * 
	 * @return mode.
	 */
	public int getMouseActionMode()
	{
		return pageView.getMode();
	}

	/**
	 * unregisters the listeners and stops the auto refresh.
	 */
	void unregister()
	{
		statusBar.unregister();
		pageView.unregister();
		autoRefreshTimer.stop();
	}

	/**
	 * registers the listeners.
	 */
	void register()
	{
		statusBar.register();
		pageView.register();
	}

	/**
	 * returns the current report data.
	 * 
	 * @return report data.
	 */
	public RenderData getReportData()
	{
		return pageView.getReportData();
	}

	public ReportViewer getReportViewer()
	{
		return getSwingReportViewer();
	}

	public String getReportTitle()
	{
		return getName();
	}

	void setReportTitle( String title )
	{
		// A null title is stored as an empty name.
		if( title == null )
		{
			title = "";
		}
		viewer.setReportTitle( this, title );
		setName( title );
	}

	/**
	 * getter method for the viewer instance
	 */
	SwingReportViewer getSwingReportViewer()
	{
		return viewer;
	}

	/**
	 * @return Returns the navigationView.
	 */
	SwingNavigationView getSwingNavigationView()
	{
		return navigationView;
	}

	/**
	 * @return Returns the pageView.
	 */
	SwingPageView getPageView()
	{
		return pageView;
	}

	/**
	 * @return Returns the statusBar.
	 */
	SwingStatusBar getSwingStatusBar()
	{
		return statusBar;
	}

	/**
	 * @return Returns the splitPane.
	 */
	JSplitPane getSplitPane()
	{
		return splitPane;
	}

	/**
	 * returns the percent 0 - 100 of the loaded report data in respect to the
	 * maximum of requested data.
	 * 
	 * @return a value from 0 - 100
	 */
	public int getLoadingStatus()
	{
		return pageView.getLoadingStatus();
	}

	void updateDividerLocation()
	{
		if( navigationView != null && navigationShown )
		{

			// The divider is made at least as wide as the widest tab plus 10 pixels, but no wider
			// than 40% of the viewer. E.g. a 300px tab in an 800px viewer gives min(320, 320) =
			// 320.
			double px = getSplitPane().getDividerLocation();

			// widen the divider to the preferred width of the navigation tabs
			for( int i = 0; i < navigationView.getNavigationTabsCount(); i++ )
			{
				NavigationTab tab = navigationView.getNavigationTab( i );
				double wi = tab.getComponent().getPreferredSize().getWidth();
				if( wi > 0 )
				{
					px = Math.max( px, wi + 10 );
				}
			}

			// at most 40% of the viewer width
			double pw = viewer.getWidth() * 0.4;
			// Before the viewer has a width, the 40% cap is skipped.
			if( pw > 0 )
			{
				px = Math.min( pw, px );
			}

			this.dividerLocation = (int) px;
			SwingUtilities.invokeLater( dividerUpdater );
		}

	}

	/**
	 * Automatically reloads the report every ms milliseconds.
	 * 
	 * @param ms
	 *            The time in milliseconds. Set this to 0 to cancel automatic
	 *            reloading.
	 */
	public void setAutoRefresh( int ms )
	{
		// The initial delay and the repeat delay are both set, so the first reload also waits the
		// full interval; 0 stops the timer.
		autoRefreshTimer.setInitialDelay( ms );
		autoRefreshTimer.setDelay( ms );
		if( ms == 0 )
		{
			autoRefreshTimer.stop();
		}
		else
		{
			if( !autoRefreshTimer.isRunning() )
			{
				autoRefreshTimer.start();
			}
		}
	}

	/**
	 * returns if drilldown on detailgroup links is enabled. Drilldown on detail
	 * is enabled by default.
	 */
	public boolean isDrilldownEnabled()
	{
		return drilldownEnabled;
	}

	/**
	 * sets if drilldown on detailgroup links is enabled. Drilldown on detail is
	 * given by default.
	 * 
	 * @param enable
	 *            set false to disable drilldown on detail
	 */
	public void setDrilldownEnabled( boolean enable )
	{
		this.drilldownEnabled = enable;
	}

	/**
	 * returns whether the page limit is exceeded
	 */
	public boolean isPageLimitExceeded()
	{
		return pageLimitExceeded;
	}

	/**
	 * sets whether the page limit is exceeded
	 */
	public void setPageLimitExceeded( boolean pageLimitExceeded )
	{
		this.pageLimitExceeded = pageLimitExceeded;
	}

	/**
	 * accessor for the split pane, used by the inner classes.
	 */
	static JSplitPane getSplitPaneOf( SwingReportView view )
	{
		return view.splitPane;
	}

	/**
	 * accessor for the stored divider location, used by the inner classes.
	 */
	static int getDividerLocationOf( SwingReportView view )
	{
		return view.dividerLocation;
	}

	/**
	 * accessor for the page view, used by the inner classes.
	 */
	static SwingPageView getPageViewOf( SwingReportView view )
	{
		return view.pageView;
	}

	// cached print attribute classes

	static Class orientationRequestedClass;
	static Class mediaPrintableAreaClass;
	static Class mediaClass;
	static Class jobNameClass;

	/**
	 * <code>loadClass</code>. loads the given class name. This method throws a
	 * <code>NoClassDefFoundError</code> for all
	 * <code>ClassNotFoundException</code>s occuring.
	 * 
	 * @param className
	 *            the String name of the class to load
	 * @return a <code>Class</code> instance
	 */
	static Class loadClass( String className )
	{
		try
		{
			// A missing class is turned into NoClassDefFoundError, so callers get an unchecked
			// error.
			return Class.forName( className );
		}
		catch( ClassNotFoundException cnfx )
		{
			throw new NoClassDefFoundError( cnfx.getMessage() );
		}
	}
}

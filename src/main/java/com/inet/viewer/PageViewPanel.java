package com.inet.viewer;

import java.awt.Dimension;

import javax.swing.Timer;

import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.SettingsStore;

/**
 * The page area of a {@link SwingReportView} as the view controls it: it gets the report data, pages, zooms and
 * reloads, and it keeps the report alive in the server's cache while the view is shown.
 */
class PageViewPanel extends ReportDocument implements ReportController {

    /** The interval of the keep-alive calls to the server in milliseconds. */
    private static final int    KEEP_ALIVE_INTERVAL = 60000;

    private final ViewerContext viewerContext;

    private int                 automaticZoomType   = ReportView.ZOOM_MANUAL;

    private long                timestamp;

    /**
     * Creates the page area of a report view with the viewer's default view mode and zoom.
     * @param reportView the report view
     * @param settings the default settings of the viewer, may be null
     * @param viewerContext the context of the viewer
     */
    PageViewPanel( SwingReportView reportView, SettingsStore settings, ViewerContext viewerContext ) {
        super( reportView );
        this.viewerContext = viewerContext;
        if( settings != null ) {
            DefaultSetting view = settings.getSetting( DefaultSetting.DEFAULT_VIEW_MODE );
            if( view == DefaultSetting.VALUE_VIEW_MODE_SINGLE_PAGE ) {
                setViewMode( ReportView.VIEW_SINGLE_PAGE );
            } else if( view == DefaultSetting.VALUE_VIEW_MODE_DOUBLE_PAGE ) {
                setViewMode( ReportView.VIEW_DOUBLE_PAGE );
            } else if( view == DefaultSetting.VALUE_VIEW_MODE_DOUBLE_PAGE_CONTINUOUS ) {
                setViewMode( ReportView.VIEW_DOUBLE_CONTINUOUS );
            }
            DefaultSetting zoom = settings.getSetting( DefaultSetting.DEFAULT_ZOOM );
            if( zoom == DefaultSetting.VALUE_ZOOM_PAGE_WIDTH ) {
                automaticZoomType = ReportView.ZOOM_TO_PAGEWIDTH;
            } else if( zoom == DefaultSetting.VALUE_ZOOM_PAGE_HEIGHT ) {
                automaticZoomType = ReportView.ZOOM_TO_PAGEHEIGHT;
            } else if( zoom == DefaultSetting.VALUE_ZOOM_WHOLE_PAGE ) {
                automaticZoomType = ReportView.ZOOM_TO_FULLPAGE;
            }
        }
        addComponentListener( new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized( java.awt.event.ComponentEvent e ) {
                applyAutomaticZoom();
            }
        } );
    }

    /**
     * Sets the report data, starts loading it and keeps it alive in the server's cache.
     * @param data the report data
     */
    void init( RenderData data ) {
        keepAliveTimer = new Timer( KEEP_ALIVE_INTERVAL, new KeepAliveAction( this ) );
        keepAliveTimer.start();
        setReportData( data );
    }

    /**
     * Reloads the report for the automatic refresh of the view, keeping the current page.
     */
    void autoRefresh() {
        refresh();
    }

    /**
     * Loads the report again without its cached pages.
     */
    void refresh() {
        refreshDocument();
    }

    /**
     * Cancels the loading of the report.
     */
    void cancel() {
        if( worker != null ) {
            worker.cancel();
        }
    }

    /**
     * Shows the next page or row of pages.
     */
    void nextPage() {
        goToPage( currentPage + getPagesPerRow() );
    }

    /**
     * Shows the previous page or row of pages.
     */
    void prevPage() {
        goToPage( currentPage - getPagesPerRow() );
    }

    /**
     * Shows the last page known so far.
     */
    void goToLastPage() {
        goToPage( Math.max( pageCount, 1 ) );
    }

    /**
     * @return the current page, 1-based
     */
    int getCurrentPage() {
        return currentPage;
    }

    /**
     * @param mode the mouse mode, one of the MODE constants of {@link ReportView}
     */
    void setMode( int mode ) {
        setMouseMode( mode );
    }

    /**
     * Sets a fixed zoom; the automatic zoom ends.
     * @param factor the zoom factor, 1 for 100%
     */
    void setZoomFactor( float factor ) {
        automaticZoomType = ReportView.ZOOM_MANUAL;
        changeZoomFactor( factor );
    }

    /**
     * Sets the automatic zoom, which follows the size of the page area.
     * @param type one of the ZOOM constants of {@link ReportView}
     */
    void setAutomaticZoomType( int type ) {
        automaticZoomType = type;
        applyAutomaticZoom();
    }

    /**
     * @return the automatic zoom, one of the ZOOM constants of {@link ReportView}
     */
    int getAutomaticZoomType() {
        return automaticZoomType;
    }

    /**
     * Zooms to the page width, height or the whole page, as the automatic zoom asks.
     */
    private void applyAutomaticZoom() {
        if( automaticZoomType == ReportView.ZOOM_MANUAL ) {
            return;
        }
        Dimension page = getPageSize() != null ? getPageSize() : DEFAULT_PAGE_SIZE;
        Dimension extent = getViewport().getExtentSize();
        if( extent.width <= 0 || extent.height <= 0 ) {
            return;
        }
        // room for the gaps and the vertical scroll bar
        float width = ( extent.width - 30f - getVerticalScrollBar().getPreferredSize().width ) / ( page.width * getPagesPerRow() );
        float height = ( extent.height - 20f ) / page.height;
        float factor;
        switch( automaticZoomType ) {
            case ReportView.ZOOM_TO_PAGEWIDTH:
                factor = width;
                break;
            case ReportView.ZOOM_TO_PAGEHEIGHT:
                factor = height;
                break;
            default:
                factor = Math.min( width, height );
        }
        if( factor > 0 ) {
            changeZoomFactor( factor );
        }
    }

    /**
     * Zooms in or out by one step, as the zoom actions of the tool bar ask.
     * @param zoomIn true to zoom in
     */
    void setPreviewMode( boolean zoomIn ) {
        automaticZoomType = ReportView.ZOOM_MANUAL;
        zoom( zoomIn );
    }

    /**
     * Shows the start of a group that was selected in the group tree. A node of the group tree holds the y positions
     * of the group's start and end in its x and y, and the pages of its start and end in its width and height.
     * @param group the selected group, null if the selection was cleared
     */
    void groupSelected( ElementInfo group ) {
        if( group == null ) {
            return;
        }
        int page = Math.max( 1, group.getWidth() );
        showPage( page, true );
        int y = getPageOffset( page ) + Math.round( group.getX() / 15f * getZoomFactor() );
        setViewPosition( toViewPosition( getViewport().getViewPosition().x, y ), false );
    }

    /**
     * @return the report options of the first page, null before it is loaded
     */
    PrintJobInfo getLoadedReportInfo() {
        return isLoaded() ? getReportInfo() : null;
    }

    /**
     * @return the report options of the first page as the archive actions check them, null before it is loaded
     */
    PrintJobInfo getDocumentInfo() {
        return getLoadedReportInfo();
    }

    /**
     * @return the export formats, the title and the name of the report as the export dialog offers them, empty before
     *         the first page is loaded
     */
    ReportProperties2 getExportInfo() {
        ReportProperties2 info = new ReportProperties2();
        PrintJobInfo options = getReportInfo();
        info.items = options != null && options.formats != null ? options.formats : new java.util.ArrayList();
        info.title = options != null ? options.reportTitle : null;
        info.description = options != null ? options.reportName : null;
        return info;
    }

    /**
     * @return the view of the first page, which waits for its page info
     */
    SwingPageView getLayoutProvider() {
        return firstPage;
    }

    /**
     * @return true while the first page is loading: the page navigation waits for it
     */
    boolean isNavigationBlocked() {
        return !isLoaded() && !isCanceled();
    }

    /**
     * @return true if the page and arrow keys scroll the pages
     */
    boolean isKeyScrollEnabled() {
        return isLoaded();
    }

    /**
     * Shows the page of the hits of a search result. Marking the hits on the page needs the text runs of the page
     * ({@link SearchHighlightTask}), which the built page renderer does not keep.
     * @param matches the hits on one page or null
     */
    void highlightMatches( SearchMatch[] matches ) {
        if( matches != null && matches.length > 0 ) {
            goToPage( matches[0].page );
        }
    }

    /**
     * Takes a new timestamp of the report data; a newer report is loaded again.
     * @param newTimestamp the timestamp of the report data
     * @return true if the report was newer and is reloaded
     */
    boolean updateTimestamp( long newTimestamp ) {
        if( timestamp != 0 && newTimestamp > timestamp ) {
            timestamp = newTimestamp;
            reload();
            return true;
        }
        timestamp = newTimestamp;
        return false;
    }

    /**
     * Starts keeping the report alive again when its view is shown.
     */
    void register() {
        if( keepAliveTimer != null && !keepAliveTimer.isRunning() ) {
            keepAliveTimer.start();
        }
    }

    /**
     * Stops the work of this page area when its view is closed.
     */
    void unregister() {
        if( keepAliveTimer != null ) {
            keepAliveTimer.stop();
        }
        cancel();
        if( getRenderWorker() != null ) {
            getRenderWorker().cancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCollapsed( boolean collapsed ) {
        getReportView().getSwingStatusBar().setProgressBarVisible( collapsed );
    }
}

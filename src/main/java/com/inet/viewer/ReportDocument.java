package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.inet.viewer.i18n.MessageLookup;

/**
 * The scrolled page area of a report view. It holds the page views of the report in rows of one or two pages, loads
 * the visible pages with its worker (see {@link PageLoadTask}), follows the scroll position with the current page
 * (see {@link ScrollPageListener}), and keeps the zoom, the mouse mode, the text selection and the search highlights
 * that the page views paint.
 */
public class ReportDocument extends JScrollPane {

    /** The size of a page in pixels at zoom 1 before the page info of the report is known: Letter plus the border. */
    static final Dimension DEFAULT_PAGE_SIZE = new Dimension( 819, 1059 );

    /** The zoom steps of {@link #zoom(boolean)} in percent. */
    private static final int[]  ZOOM_STEPS       = { 10, 25, 50, 75, 100, 125, 150, 200, 300, 400, 600, 800 };

    /** The gap in pixels around and between the pages. */
    private static final int    PAGE_GAP         = 10;

    /** The background around the pages. */
    private static final Color  BACKGROUND_COLOR = Color.GRAY;

    /** The data of the report, set by the report panel when it gets its data. */
    RenderData                  reportData;

    /** The report view that shows this document. */
    final SwingReportView       reportViewer;

    /** The worker that loads the pages. */
    RenderWorker                worker;

    /** Keeps the report alive in the cache of the server while it is shown. */
    Timer                       keepAliveTimer;

    /** Started by the first scroll adjustment; its listener updates the page status when scrolling stops. */
    final Timer                 scrollTimer;

    /** Stops the scroll timer and updates the page status. */
    final ActionListener        scrollTimerListener;

    /** Loads the pages that became visible by scrolling. */
    final Runnable              scrollHandler;

    /** Lays out the page views and activates the visible ones. */
    final Runnable              layoutUpdater;

    /** Asks the report for its total page count after the first pages are loaded; runs on its own thread. */
    final Runnable              postLoadTask;

    /** Queued on the worker after the visible pages are loaded: loads the pages that became visible meanwhile. */
    final Runnable              followUpTask;

    /** Selects a rectangle while the mouse is dragged in text or snapshot mode, or moves the pages in hand mode. */
    final MouseMotionListener   dragListener;

    /** The mouse listener of the page area. */
    private final MouseListener mouseListener;

    /** The view of page 1; it carries the document info. */
    SwingPageView               firstPage;

    /** True after the first page was loaded. */
    boolean                     firstPageLoaded;

    /** True while the progress of the loading is shown. */
    boolean                     progressVisible;

    /** True while a page change found by scrolling is fired. */
    boolean                     scrollPageChange;

    /** True while a snapshot is taken from the screen. */
    boolean                     snapshotInProgress;

    /** The current page, 1-based. */
    int                         currentPage      = 1;

    /** The number of pages known so far. */
    int                         pageCount;

    /** The last value of the vertical scroll bar, for dragging a selection while scrolling. */
    int                         lastVerticalScrollValue;

    /** The time of the last page change by scrolling. */
    long                        lastPageChangeTime;

    /** The page views by page number. */
    final Map                   pageMap          = Collections.synchronizedMap( new HashMap() );

    /** The page data by page number of pages whose views were released. */
    final Map                   pageDataMap      = Collections.synchronizedMap( new HashMap() );

    /** The rectangle selected by dragging, in the coordinates of this document. */
    Rectangle                   selectionRect    = new Rectangle();

    /** The panel that holds the rows of pages. */
    private final JPanel        pagePanel        = new JPanel();

    private final List          errors           = Collections.synchronizedList( new ArrayList() );

    private final Map           highlights       = Collections.synchronizedMap( new HashMap() );

    private final ArrayList     fontCache        = new ArrayList();

    private RenderWorker        renderWorker;

    private PrintJobInfo        reportInfo;

    private Dimension           pageSize;

    private float               zoomFactor       = 1;

    private int                 viewMode         = ReportView.VIEW_SINGLE_CONTINUOUS;

    private int                 mode             = ReportView.MODE_HAND;

    private boolean             canceled;

    private boolean             stopped;

    private boolean             failed;

    private boolean             renderError;

    private boolean             forceReload;

    private boolean             rebuilding;

    private boolean             reloading;

    private volatile boolean    promptPending;

    private boolean             highlighting;

    private boolean             searchRunning;

    private boolean             marksVisible     = true;

    private boolean             mousePressed;

    private boolean             pageChangeLocked;

    private boolean             repaintEnabled   = true;

    private boolean             wheelScrollAllowed = true;

    private int                 loadStartTime;

    private int                 dragStartX, dragStartY;

    private int                 pressedX, pressedY;

    private int                 selectionStartPage = -1, selectionEndPage = -1;

    private float               selectionStartY  = -2f, selectionEndY = -2f;

    /**
     * Creates the page area of a report view.
     * @param reportView the report view that shows this document
     */
    ReportDocument( SwingReportView reportView ) {
        this.reportViewer = reportView;
        pagePanel.setLayout( new BoxLayout( pagePanel, BoxLayout.Y_AXIS ) );
        pagePanel.setBackground( BACKGROUND_COLOR );
        JPanel centered = new JPanel( new BorderLayout() );
        centered.setBackground( BACKGROUND_COLOR );
        centered.add( pagePanel, BorderLayout.NORTH );
        setViewportView( centered );
        getViewport().setBackground( BACKGROUND_COLOR );
        getVerticalScrollBar().setUnitIncrement( 16 );
        getHorizontalScrollBar().setUnitIncrement( 16 );
        setFocusable( true );

        layoutUpdater = new Runnable() {
            public void run() {
                layoutPages();
            }
        };
        scrollHandler = new Runnable() {
            public void run() {
                if( worker != null && reportData != null && firstPageLoaded ) {
                    worker.enqueue( followUpTask );
                }
            }
        };
        followUpTask = new Runnable() {
            public void run() {
                loadVisiblePages();
            }
        };
        postLoadTask = new Runnable() {
            public void run() {
                try {
                    // blocks until the report is rendered completely
                    int count = reportData.getPageCount();
                    if( count != pageCount && !isCanceled() ) {
                        setPageCount( count );
                        SwingUtilities.invokeLater( layoutUpdater );
                    }
                } catch( Throwable th ) {
                    if( !isCanceled() ) {
                        showError( th );
                    }
                }
            }
        };
        scrollTimer = new Timer( 300, null );
        scrollTimer.setRepeats( false );
        scrollTimerListener = new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                scrollTimer.removeActionListener( this );
                updatePageStatus();
            }
        };
        dragListener = new MouseMotionAdapter() {
            @Override
            public void mouseDragged( MouseEvent e ) {
                if( !mousePressed ) {
                    return;
                }
                if( mode == ReportView.MODE_HAND ) {
                    // move the pages against the mouse
                    Point p = SwingUtilities.convertPoint( (java.awt.Component)e.getSource(), e.getPoint(), ReportDocument.this );
                    Rectangle view = pagePanel.getVisibleRect();
                    view.translate( dragStartX - p.x, dragStartY - p.y );
                    pagePanel.scrollRectToVisible( view );
                    dragStartX = p.x;
                    dragStartY = p.y;
                } else {
                    int x = e.getX() + pagePanel.getX();
                    int y = e.getY() + pagePanel.getY();
                    selectionRect = new Rectangle( dragStartX, dragStartY, x - dragStartX, y - dragStartY );
                    if( mode == ReportView.MODE_TEXT ) {
                        updateTextSelection();
                    }
                    repaint();
                }
            }
        };
        mouseListener = new SnapshotMouseAdapter( this );
        getViewport().addMouseListener( mouseListener );
        getViewport().addMouseMotionListener( dragListener );
        getVerticalScrollBar().addAdjustmentListener( new ScrollPageListener( this ) );
        addMouseWheelListener( new PageWheelListener( this ) );

        // the page changes that the page loader fires on the report view reach the listeners of this document too
        reportView.addPropertyChangeListener( new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent evt ) {
                String name = evt.getPropertyName();
                if( "CurrentPage".equals( name ) || "LoadingStatus".equals( name ) || "TotalPageCount".equals( name ) ) {
                    ReportDocument.this.firePropertyChange( name, evt.getOldValue(), evt.getNewValue() );
                }
            }
        } );
    }

    /**
     * Creates and starts a worker that renders the pages of a report view.
     * @param master the report view
     * @param context the component whose display the worker depends on
     * @return the started worker
     */
    static RenderWorker createRenderWorker( ReportView master, JComponent context ) {
        RenderWorker renderer = new RenderWorker( master, context, Progress.TYPE_INVISIBLE );
        renderer.setName( "Worker - Renderer" );
        renderer.startProgress();
        return renderer;
    }

    /**
     * Creates and starts a worker that loads the pages of this document.
     * @param context the component whose display the worker depends on
     * @return the started worker
     */
    RenderWorker createWorker( JComponent context ) {
        RenderWorker loader = new DataFetchWorker( this, context );
        loader.startProgress();
        return loader;
    }

    /**
     * Sets the data and starts loading the report.
     * @param data the report data
     */
    void setReportData( RenderData data ) {
        this.reportData = data;
        fontCache.clear();
        pageMap.clear();
        pageDataMap.clear();
        reportInfo = null;
        setPageCount( 0 );
        firstPage = new SwingPageView( this, data, 1 );
        reload();
    }

    /**
     * Loads the report again from its first page; the current page is kept.
     */
    public void reload() {
        if( reportData == null ) {
            return;
        }
        if( worker != null && !worker.isFinished() ) {
            worker.cancel();
        }
        canceled = false;
        stopped = false;
        failed = false;
        renderError = false;
        firstPageLoaded = false;
        errors.clear();
        int oldStatus = getLoadingStatus();
        progressVisible = true;
        getReportView().firePropertyChange( "LoadingStatus", oldStatus, getLoadingStatus() );
        worker = createWorker( getReportView() );
        SwingUtilities.invokeLater( layoutUpdater );
        worker.enqueue( new PageLoadTask( this ) );
    }

    /**
     * Loads the report again, skipping the cached page data.
     */
    void refreshDocument() {
        forceReload = true;
        try {
            pageDataMap.clear();
            reload();
        } finally {
            forceReload = false;
        }
    }

    /**
     * Loads the visible pages that have no data yet and activates them. Runs on the worker.
     */
    void loadVisiblePages() {
        ArrayList visible = getVisiblePages();
        for( int i = 0; i < visible.size(); i++ ) {
            if( isCanceled() || isStopped() || Thread.currentThread().isInterrupted() ) {
                return;
            }
            SwingPageView page = (SwingPageView)visible.get( i );
            if( page.getCachedPageData() == null ) {
                page.load( false );
            }
        }
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                activateVisiblePages();
            }
        } );
    }

    /**
     * @return the numbers of the pages shown in the current layout: all pages in continuous mode, else the row of the
     *         current page
     */
    private int[] getShownPageNumbers() {
        int count = Math.max( pageCount, 1 );
        int perRow = getPagesPerRow();
        int first;
        int last;
        if( isContinuous() ) {
            first = 1;
            last = count;
        } else {
            first = ( ( Math.max( currentPage, 1 ) - 1 ) / perRow ) * perRow + 1;
            last = Math.min( first + perRow - 1, count );
        }
        int[] numbers = new int[last - first + 1];
        for( int i = 0; i < numbers.length; i++ ) {
            numbers[i] = first + i;
        }
        return numbers;
    }

    /**
     * Gets the view of a page, created if it does not exist yet.
     * @param number the page number
     * @return the page view
     */
    private SwingPageView getOrCreatePage( int number ) {
        if( number == 1 && firstPage != null ) {
            return firstPage;
        }
        Integer key = Integer.valueOf( number );
        SwingPageView page = (SwingPageView)pageMap.get( key );
        if( page == null ) {
            page = new SwingPageView( this, reportData, number );
            byte[] data = (byte[])pageDataMap.remove( key );
            if( data != null ) {
                page.onPageData( data );
            }
            pageMap.put( key, page );
        }
        return page;
    }

    /**
     * Puts the shown pages into rows on the page panel and activates the visible ones. Runs on the event thread.
     */
    void layoutPages() {
        if( reportData == null ) {
            return;
        }
        rebuilding = true;
        try {
            pagePanel.removeAll();
            int[] numbers = getShownPageNumbers();
            int perRow = getPagesPerRow();
            JPanel row = null;
            for( int i = 0; i < numbers.length; i++ ) {
                if( i % perRow == 0 ) {
                    row = new JPanel( new FlowLayout( FlowLayout.CENTER, PAGE_GAP, PAGE_GAP / 2 ) );
                    row.setBackground( BACKGROUND_COLOR );
                    pagePanel.add( row );
                }
                SwingPageView page = getOrCreatePage( numbers[i] );
                page.setZoomFactor( zoomFactor );
                updatePageViewSize( page );
                row.add( page );
            }
            pagePanel.revalidate();
            pagePanel.repaint();
        } finally {
            rebuilding = false;
        }
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                activateVisiblePages();
            }
        } );
    }

    /**
     * Sets the size of a page view to the scaled page size plus its border.
     * @param page the page view
     */
    private void updatePageViewSize( SwingPageView page ) {
        Dimension scaled = getScaledPageSize();
        if( scaled == null ) {
            scaled = new Dimension( (int)( DEFAULT_PAGE_SIZE.width * zoomFactor ), (int)( DEFAULT_PAGE_SIZE.height * zoomFactor ) );
        }
        Dimension size = new Dimension( scaled.width + 3, scaled.height + 3 );
        page.setPreferredSize( size );
        page.setMinimumSize( size );
        page.setMaximumSize( size );
        page.setSize( size );
    }

    /**
     * Activates the visible pages, which renders them, and deactivates the others, which frees their images.
     */
    private void activateVisiblePages() {
        ArrayList visible = getVisiblePages();
        ArrayList all = getPageViews();
        boolean missing = false;
        for( int i = 0; i < all.size(); i++ ) {
            SwingPageView page = (SwingPageView)all.get( i );
            boolean show = visible.contains( page );
            page.setActive( show );
            missing |= show && page.getCachedPageData() == null;
        }
        if( missing && firstPageLoaded ) {
            scrollHandler.run();
        }
    }

    /**
     * @return the page views in the current layout, in page order
     */
    ArrayList getPageViews() {
        ArrayList list = new ArrayList();
        if( firstPage != null ) {
            list.add( firstPage );
        }
        synchronized( pageMap ) {
            for( Iterator it = pageMap.values().iterator(); it.hasNext(); ) {
                Object page = it.next();
                if( !list.contains( page ) ) {
                    list.add( page );
                }
            }
        }
        Collections.sort( list );
        return list;
    }

    /**
     * @return the page views that are shown in the visible part of the page area
     */
    ArrayList getVisiblePages() {
        ArrayList visible = new ArrayList();
        Rectangle view = getViewport().getViewRect();
        ArrayList all = getPageViews();
        for( int i = 0; i < all.size(); i++ ) {
            SwingPageView page = (SwingPageView)all.get( i );
            if( page.getParent() == null ) {
                continue;
            }
            Rectangle bounds = SwingUtilities.convertRectangle( page.getParent(), page.getBounds(), getViewport().getView() );
            if( bounds.intersects( view ) || ( view.isEmpty() && page.getPage() == currentPage ) ) {
                visible.add( page );
            }
        }
        return visible;
    }

    /**
     * Finds the view of a page in a list.
     * @param number the page number
     * @param pages the list of page views
     * @return the page view or null
     */
    SwingPageView findPage( int number, ArrayList pages ) {
        for( int i = 0; i < pages.size(); i++ ) {
            SwingPageView page = (SwingPageView)pages.get( i );
            if( page.getPage() == number ) {
                return page;
            }
        }
        return null;
    }

    /**
     * Finds the view of a page in a list.
     * @param number the page number
     * @param pages the list of page views
     * @return the page view or null
     */
    SwingPageView findPageView( int number, ArrayList pages ) {
        return findPage( number, pages );
    }

    /**
     * Shows a page: scrolls to it in continuous mode, else shows its row.
     * @param page the page number, 1-based
     */
    public void goToPage( int page ) {
        showPage( page, true );
    }

    /**
     * Shows a page.
     * @param page the page number, 1-based
     * @param fire true to fire the change of the current page
     */
    void showPage( final int page, final boolean fire ) {
        if( !SwingUtilities.isEventDispatchThread() ) {
            try {
                ViewerUtils.invokeAndWait( new Runnable() {
                    public void run() {
                        showPage( page, fire );
                    }
                } );
            } catch( Exception ex ) {
                ViewerUtils.printStackTrace( ex );
            }
            return;
        }
        int target = Math.max( 1, pageCount > 0 ? Math.min( page, pageCount ) : page );
        int old = currentPage;
        currentPage = target;
        pageChangeLocked = true;
        try {
            if( !isContinuous() ) {
                layoutPages();
            } else {
                pagePanel.validate();
                SwingPageView view = getOrCreatePage( target );
                if( view.getParent() == null ) {
                    layoutPages();
                    pagePanel.validate();
                }
                Point p = toViewPosition( 0, getPageOffset( target ) );
                setViewPosition( p, true );
            }
        } finally {
            pageChangeLocked = false;
        }
        if( fire && old != currentPage ) {
            getReportView().firePropertyChange( "CurrentPage", old, currentPage );
        }
        updatePageStatus();
    }

    /**
     * @param page the page number, 1-based
     * @return the distance in pixels from the top of the page area to the top of the row of the page
     */
    int getPageOffset( int page ) {
        SwingPageView view = findPage( page, getPageViews() );
        if( view != null && view.getParent() != null ) {
            return SwingUtilities.convertPoint( view.getParent(), view.getLocation(), getViewport().getView() ).y;
        }
        Dimension scaled = getScaledPageSize();
        int height = ( scaled != null ? scaled.height : (int)( DEFAULT_PAGE_SIZE.height * zoomFactor ) ) + 3 + PAGE_GAP;
        return ( ( page - 1 ) / getPagesPerRow() ) * height;
    }

    /**
     * Converts a position in the page area to a position of the viewport, kept inside the scrollable range.
     * @param x the x position in pixels
     * @param y the y position in pixels
     * @return the view position
     */
    Point toViewPosition( int x, int y ) {
        Dimension extent = getViewport().getExtentSize();
        Dimension size = getViewport().getViewSize();
        int maxX = Math.max( 0, size.width - extent.width );
        int maxY = Math.max( 0, size.height - extent.height );
        return new Point( Math.max( 0, Math.min( x, maxX ) ), Math.max( 0, Math.min( y, maxY ) ) );
    }

    /**
     * Moves the viewport.
     * @param position the new view position
     * @param track true if the current page follows the new position
     */
    void setViewPosition( Point position, boolean track ) {
        boolean locked = pageChangeLocked;
        pageChangeLocked = !track || locked;
        try {
            getViewport().setViewPosition( position );
        } finally {
            pageChangeLocked = locked;
        }
    }

    /**
     * Scrolls the page area so that a rectangle of it is visible.
     * @param rect the rectangle in the coordinates of the visible part
     */
    void scrollToVisible( Rectangle rect ) {
        pagePanel.scrollRectToVisible( SwingUtilities.convertRectangle( getViewport(), rect, pagePanel ) );
    }

    /**
     * @param x the horizontal scroll value
     * @param y the vertical scroll value
     * @return the number of the first page of the row at the top of the visible part
     */
    int getPageAt( int x, int y ) {
        if( !isContinuous() ) {
            return currentPage;
        }
        int row = getPageRowAt( x, y );
        int page = ( row - 1 ) * getPagesPerRow() + 1;
        return Math.max( 1, Math.min( page, Math.max( pageCount, 1 ) ) );
    }

    /**
     * @param x the horizontal scroll value
     * @param y the vertical scroll value
     * @return the 1-based row of pages at the top of the visible part
     */
    int getPageRowAt( int x, int y ) {
        Component[] rows = pagePanel.getComponents();
        int top = y - pagePanel.getY();
        for( int i = 0; i < rows.length; i++ ) {
            Rectangle r = rows[i].getBounds();
            if( r.height == 0 ) {
                // not laid out yet: the row of the current page stays
                return ( Math.max( currentPage, 1 ) - 1 ) / getPagesPerRow() + 1;
            }
            // the row that covers the upper third of the visible part
            if( r.y + r.height > top + getViewport().getExtentSize().height / 3 ) {
                return i + 1;
            }
        }
        return Math.max( rows.length, 1 );
    }

    /**
     * Updates the loading status after pages are loaded.
     * @param init true when loading starts
     */
    void updateLoadingState( boolean init ) {
        int oldStatus = getLoadingStatus();
        if( init ) {
            progressVisible = true;
        }
        int newStatus = getLoadingStatus();
        if( oldStatus != newStatus ) {
            getReportView().firePropertyChange( "LoadingStatus", oldStatus, newStatus );
        }
    }

    /**
     * @return the loading status, one of the STATUS constants of {@link ReportView}
     */
    int getLoadingStatus() {
        if( canceled ) {
            return ReportView.STATUS_CANCELED;
        }
        if( !firstPageLoaded ) {
            return reportData == null ? ReportView.STATUS_INITIALIZED : ReportView.STATUS_LOADING;
        }
        return progressVisible ? ReportView.STATUS_LOADING : ReportView.STATUS_FINISHED;
    }

    /**
     * Activates the pages that are visible now and loads those without data.
     */
    void updatePageStatus() {
        if( SwingUtilities.isEventDispatchThread() ) {
            activateVisiblePages();
        } else {
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    activateVisiblePages();
                }
            } );
        }
    }

    /**
     * Sets the number of pages known so far and fires its change.
     * @param count the page count
     */
    void setPageCount( int count ) {
        int old = pageCount;
        pageCount = count;
        if( old != count ) {
            getReportView().firePropertyChange( "TotalPageCount", old, count );
            SwingUtilities.invokeLater( layoutUpdater );
        }
    }

    /**
     * @return the number of pages known so far
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Zooms in or out by one step.
     * @param zoomIn true to zoom in
     */
    void zoom( boolean zoomIn ) {
        int percent = Math.round( zoomFactor * 100 );
        int next = percent;
        if( zoomIn ) {
            for( int i = 0; i < ZOOM_STEPS.length && next == percent; i++ ) {
                if( ZOOM_STEPS[i] > percent ) {
                    next = ZOOM_STEPS[i];
                }
            }
        } else {
            for( int i = ZOOM_STEPS.length - 1; i >= 0 && next == percent; i-- ) {
                if( ZOOM_STEPS[i] < percent ) {
                    next = ZOOM_STEPS[i];
                }
            }
        }
        changeZoomFactor( next / 100f );
    }

    /**
     * Sets the zoom of the pages and lays them out again.
     * @param factor the zoom factor, 1 for 100%
     */
    void changeZoomFactor( float factor ) {
        float newFactor = Math.max( ReportView.MIN_ZOOM_FACTOR, Math.min( ReportView.MAX_ZOOM_FACTOR, factor ) );
        float old = zoomFactor;
        if( old == newFactor ) {
            return;
        }
        zoomFactor = newFactor;
        highlights.clear();
        layoutPages();
        firePropertyChange( "ZoomFactor", Float.valueOf( old ), Float.valueOf( newFactor ) );
        if( isContinuous() ) {
            showPage( currentPage, false );
        }
    }

    /**
     * @return the zoom factor, 1 for 100%
     */
    public float getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Sets the view mode and lays out the pages again.
     * @param newMode one of the VIEW constants of {@link ReportView}
     */
    public void setViewMode( int newMode ) {
        int old = viewMode;
        viewMode = newMode;
        if( old != newMode ) {
            layoutPages();
            firePropertyChange( "ViewMode", old, newMode );
            showPage( currentPage, false );
        }
    }

    /**
     * @return the view mode, one of the VIEW constants of {@link ReportView}
     */
    public int getViewMode() {
        return viewMode;
    }

    /**
     * @return true if all pages are shown one below the other
     */
    boolean isContinuous() {
        return viewMode == ReportView.VIEW_SINGLE_CONTINUOUS || viewMode == ReportView.VIEW_DOUBLE_CONTINUOUS;
    }

    /**
     * @return the number of pages in a row: 2 in the double page modes, else 1
     */
    int getPagesPerRow() {
        return viewMode == ReportView.VIEW_DOUBLE_PAGE || viewMode == ReportView.VIEW_DOUBLE_CONTINUOUS ? 2 : 1;
    }

    /**
     * @return the number of page columns
     */
    int getColumnCount() {
        return getPagesPerRow();
    }

    /**
     * Sets the mouse mode and clears the selection.
     * @param newMode one of the MODE constants of {@link ReportView}
     */
    void setMouseMode( int newMode ) {
        mode = newMode;
        clearSelection();
        setCursor( getModeCursor() );
    }

    /**
     * @return the mouse mode, one of the MODE constants of {@link ReportView}
     */
    int getMode() {
        return mode;
    }

    /**
     * @return the cursor of the mouse mode
     */
    Cursor getModeCursor() {
        switch( mode ) {
            case ReportView.MODE_TEXT:
                return Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR );
            case ReportView.MODE_SNAPSHOT:
                return Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
            default:
                return Cursor.getPredefinedCursor( mousePressed ? Cursor.MOVE_CURSOR : Cursor.HAND_CURSOR );
        }
    }

    /**
     * @return the cursor over the pages
     */
    Cursor getViewCursor() {
        return getModeCursor();
    }

    /**
     * @return the listener for mouse presses and releases on the pages
     */
    MouseListener getMouseListener() {
        return mouseListener;
    }

    /**
     * @return the listener for mouse drags on the pages
     */
    MouseMotionListener getMouseMotionListener() {
        return dragListener;
    }

    /**
     * Shows the context menu of the page area with the zoom steps.
     * @param e the mouse event
     */
    void showPopupMenu( MouseEvent e ) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem zoomIn = new JMenuItem( MessageLookup.getMessage( "zoom.in" ) );
        zoomIn.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ev ) {
                zoom( true );
            }
        } );
        menu.add( zoomIn );
        JMenuItem zoomOut = new JMenuItem( MessageLookup.getMessage( "zoom.out" ) );
        zoomOut.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ev ) {
                zoom( false );
            }
        } );
        menu.add( zoomOut );
        menu.show( e.getComponent(), e.getX(), e.getY() );
    }

    /**
     * Clears the text selection and the selected rectangle.
     */
    void clearSelection() {
        selectionRect = new Rectangle();
        selectionStartPage = selectionEndPage = -1;
        selectionStartY = selectionEndY = -2f;
        repaintPages();
    }

    /**
     * Takes the pages and their vertical range under the selected rectangle as the text selection.
     */
    private void updateTextSelection() {
        Rectangle r = new Rectangle( selectionRect );
        if( r.width < 0 ) {
            r.x += r.width;
            r.width = -r.width;
        }
        if( r.height < 0 ) {
            r.y += r.height;
            r.height = -r.height;
        }
        selectionStartPage = selectionEndPage = -1;
        selectionStartY = selectionEndY = -2f;
        ArrayList pages = getPageViews();
        for( int i = 0; i < pages.size(); i++ ) {
            SwingPageView page = (SwingPageView)pages.get( i );
            if( page.getParent() == null ) {
                continue;
            }
            Rectangle bounds = SwingUtilities.convertRectangle( page.getParent(), page.getBounds(), this );
            Rectangle hit = bounds.intersection( r );
            if( hit.isEmpty() ) {
                continue;
            }
            if( selectionStartPage == -1 ) {
                selectionStartPage = page.getPage();
                selectionStartY = ( hit.y - bounds.y ) / zoomFactor;
            }
            selectionEndPage = page.getPage();
            selectionEndY = ( hit.y + hit.height - bounds.y ) / zoomFactor;
        }
        repaintPages();
    }

    /**
     * Repaints the selection and highlights of the page views.
     */
    void repaintPages() {
        if( !repaintEnabled ) {
            return;
        }
        ArrayList pages = getPageViews();
        for( int i = 0; i < pages.size(); i++ ) {
            ( (SwingPageView)pages.get( i ) ).refresh();
        }
        repaint();
    }

    /**
     * Adds a search highlight to a page.
     * @param area the highlight in page units (1/15 pixel at the current zoom)
     * @param page the page number
     */
    void addHighlight( Area area, int page ) {
        Integer key = Integer.valueOf( page );
        synchronized( highlights ) {
            Area all = (Area)highlights.get( key );
            if( all == null ) {
                highlights.put( key, new Area( area ) );
            } else {
                all.add( area );
            }
        }
    }

    /**
     * Removes the search highlights of a page.
     * @param page the page number
     */
    void clearHighlights( int page ) {
        highlights.remove( Integer.valueOf( page ) );
    }

    /**
     * @param page the page number
     * @return the search highlights of the page in page units, empty if none
     */
    Area getShadowArea( int page ) {
        Area area = (Area)highlights.get( Integer.valueOf( page ) );
        return area != null ? area : new Area();
    }

    /**
     * Shows an error of the report in the viewer; the first error of a load is shown, later ones are collected.
     * @param th the error
     */
    void showError( Throwable th ) {
        failed = true;
        boolean first = errors.isEmpty();
        errors.add( th );
        if( first && !isErrorSuppressed() ) {
            getReportView().showError( th );
        }
        int oldStatus = getLoadingStatus();
        progressVisible = false;
        getReportView().firePropertyChange( "LoadingStatus", oldStatus, getLoadingStatus() );
    }

    /**
     * Shows a message in the status bar, or clears it.
     * @param message the message or null
     */
    void showStatus( String message ) {
        StatusBar statusBar = getReportView().getStatusBar();
        if( statusBar == null ) {
            return;
        }
        if( message != null ) {
            statusBar.setInfoMessage( message );
        } else {
            statusBar.clearInfoMessage();
        }
    }

    /**
     * Takes the report options of the first page: they tell whether copying and exporting is allowed.
     * @param info the report options
     * @return true, the page is read on
     */
    boolean handleEvent( PrintJobInfo info ) {
        setReportInfo( info );
        return true;
    }

    /**
     * Takes the report options read from the first page: export is enabled if the report allows it and lists a format
     * besides the viewer's own ("java", "jra", "jar"), and the group tree of a report that has one is shown.
     * @param info the report options read from the first page
     */
    void setReportInfo( PrintJobInfo info ) {
        boolean newReport = reportInfo == null;
        this.reportInfo = info;
        ArrayList formats = new ArrayList( info.formats );
        formats.removeAll( Arrays.asList( "java", "jra", "jar" ) );
        getReportView().setExportEnabled( info.exportAllowed && ( info.formats.isEmpty() || !formats.isEmpty() ) );
        getReportView().updateGroupTreeTab( info.groupTree );
        if( newReport && info.groupTree && getReportView().hasGroupTree() ) {
            getReportView().initNavigation( reportData );
        }
    }

    /**
     * @return the report options read from the first page, null before it is loaded
     */
    PrintJobInfo getReportInfo() {
        return reportInfo;
    }

    /**
     * Hands the prompts that a page asks for to the viewer, which shows the prompt dialog and reloads with the values.
     * @param prompts the prompts
     */
    void setPrompts( PromptData[] prompts ) {
        promptPending = true;
        try {
            if( !getReportView().getReportViewer().getViewerContext().showPrompts( prompts, getReportData() ) ) {
                // the user canceled the prompt dialog: the report is not loaded
                setCanceled( true );
            } else {
                // the entered values go to the report as its prompt properties for the next request
                SwingPromptDialog.setReportProperties( getReportData(), prompts );
            }
        } finally {
            promptPending = false;
        }
    }

    /**
     * Frees the images of the pages that are not visible.
     */
    void freeMemory() {
        ArrayList visible = getVisiblePages();
        ArrayList pages = getPageViews();
        for( int i = 0; i < pages.size(); i++ ) {
            SwingPageView page = (SwingPageView)pages.get( i );
            if( !visible.contains( page ) ) {
                page.setActive( false );
            }
        }
    }

    /**
     * Forwards the keys of the page views: page up and down change the page.
     * @param e the key event
     */
    @Override
    protected void processKeyEvent( KeyEvent e ) {
        if( e.getID() == KeyEvent.KEY_PRESSED && !isContinuous() ) {
            if( e.getKeyCode() == KeyEvent.VK_PAGE_DOWN ) {
                goToPage( currentPage + getPagesPerRow() );
                e.consume();
                return;
            }
            if( e.getKeyCode() == KeyEvent.VK_PAGE_UP ) {
                goToPage( currentPage - getPagesPerRow() );
                e.consume();
                return;
            }
        }
        super.processKeyEvent( e );
    }

    /**
     * @return the data of the report
     */
    public RenderData getReportData() {
        return reportData;
    }

    /**
     * @return the report view that shows this document
     */
    SwingReportView getReportView() {
        return reportViewer;
    }

    /**
     * @return the report view that shows this document
     */
    SwingReportView getParentViewer() {
        return reportViewer;
    }

    /**
     * @return the panel that holds the rows of pages
     */
    JComponent getPagePanel() {
        return pagePanel;
    }

    /**
     * @return the visible part of the page area
     */
    JComponent getPageArea() {
        return getViewport();
    }

    /**
     * @return the fonts loaded for the pages of the report
     */
    ArrayList getFontCache() {
        return fontCache;
    }

    /**
     * @return the worker that renders the pages
     */
    RenderWorker getRenderWorker() {
        return renderWorker;
    }

    /**
     * @param worker the worker that renders the pages
     */
    void setRenderWorker( RenderWorker worker ) {
        this.renderWorker = worker;
    }

    /**
     * @param size the size of a page in pixels at zoom 1 from the page info
     */
    void setPageSize( Dimension size ) {
        Dimension old = pageSize;
        pageSize = size;
        if( old == null || !old.equals( size ) ) {
            SwingUtilities.invokeLater( layoutUpdater );
        }
    }

    /**
     * @return the size of a page in pixels at zoom 1, null before a page info was read
     */
    Dimension getPageSize() {
        return pageSize;
    }

    /**
     * @return the size of a page in pixels at the current zoom, null before a page info was read
     */
    Dimension getScaledPageSize() {
        Dimension size = pageSize;
        if( size == null ) {
            return null;
        }
        return new Dimension( (int)( size.width * zoomFactor ), (int)( size.height * zoomFactor ) );
    }

    /**
     * @return the list of the errors of the current load
     */
    List getErrors() {
        return errors;
    }

    /**
     * @param canceled true if loading was canceled
     */
    void setCanceled( boolean canceled ) {
        this.canceled = canceled;
    }

    /**
     * @return true if loading was canceled
     */
    boolean isCanceled() {
        return canceled;
    }

    /**
     * @return true if loading was canceled
     */
    boolean isCancelled() {
        return canceled;
    }

    /**
     * Stops loading further pages; the loaded pages stay.
     * @param stopped true to stop
     */
    void setStopped( boolean stopped ) {
        this.stopped = stopped;
    }

    /**
     * @return true if loading further pages was stopped
     */
    boolean isStopped() {
        return stopped;
    }

    /**
     * @return true if an error occurred while loading
     */
    boolean isFailed() {
        return failed || renderError;
    }

    /**
     * @param error true if rendering a page failed
     */
    void setRenderError( boolean error ) {
        renderError = error;
    }

    /**
     * @return true after the user canceled the loading: the errors of the stopped requests are not shown then
     */
    boolean isErrorSuppressed() {
        return canceled;
    }

    /**
     * @return true while the report is loaded again without its cached pages
     */
    boolean isForceReload() {
        return forceReload;
    }

    /**
     * @return true after the first page was loaded
     */
    boolean isLoaded() {
        return firstPageLoaded;
    }

    /**
     * @return true while the pages are put on the page panel
     */
    boolean isRebuilding() {
        return rebuilding;
    }

    /**
     * @param reloading true while the report is loaded again because the page count grew
     */
    void setReloading( boolean reloading ) {
        this.reloading = reloading;
    }

    /**
     * @return true while the prompt dialog of the report is open: a further page that asks for prompts waits for it
     */
    boolean isPromptPending() {
        return promptPending;
    }

    /**
     * @return true if the pages are painted anti-aliased
     */
    boolean isMarksVisible() {
        return marksVisible;
    }

    /**
     * @return true while the current page follows the scroll position
     */
    boolean isPageTrackingEnabled() {
        return isContinuous() && !highlighting;
    }

    /**
     * @return true while a page change by code must not be changed by the scroll listener
     */
    boolean isPageChangeLocked() {
        return pageChangeLocked;
    }

    /**
     * @return true if the mouse wheel scrolls, false while a search highlights its hits
     */
    boolean isWheelScrollAllowed() {
        return wheelScrollAllowed && !highlighting;
    }

    /**
     * @param start the time the load started, 0 when the first page is loaded
     */
    void setLoadStartTime( int start ) {
        loadStartTime = start;
    }

    /**
     * @param highlighting true while a search highlights its hits
     */
    void setHighlighting( boolean highlighting ) {
        this.highlighting = highlighting;
    }

    /**
     * @param running true while a search runs
     */
    void setSearchRunning( boolean running ) {
        searchRunning = running;
    }

    /**
     * @param enabled false to collect several changes of the highlights before they are painted
     */
    void setRepaintEnabled( boolean enabled ) {
        repaintEnabled = enabled;
    }

    /**
     * @param pressed true while the left mouse button is pressed on the pages
     */
    void setMousePressed( boolean pressed ) {
        mousePressed = pressed;
        if( mode == ReportView.MODE_HAND ) {
            setCursor( getModeCursor() );
        }
    }

    /**
     * @param x where a drag started, in the coordinates of this document
     */
    void setDragStartX( int x ) {
        dragStartX = x;
    }

    /**
     * @param y where a drag started, in the coordinates of this document
     */
    void setDragStartY( int y ) {
        dragStartY = y;
    }

    /**
     * @return where a drag started, in the coordinates of this document
     */
    int getDragStartY() {
        return dragStartY;
    }

    /**
     * @param x where the mouse was pressed on a page, for the drag and the hot regions
     */
    void setPressedX( int x ) {
        pressedX = x;
        dragStartX = x;
    }

    /**
     * @param y where the mouse was pressed on a page, for the drag and the hot regions
     */
    void setPressedY( int y ) {
        pressedY = y;
        dragStartY = y;
    }

    /**
     * @return the report view, which shows the hot regions of the pages
     */
    SwingReportView getHotRegionContext() {
        return reportViewer;
    }

    /**
     * @return the first page with a text selection, -1 if none
     */
    int getSelectionStartPage() {
        return selectionStartPage;
    }

    /**
     * @return the last page with a text selection, -1 if none
     */
    int getSelectionEndPage() {
        return selectionEndPage;
    }

    /**
     * @return the top of the text selection on its first page in pixels at zoom 1, -2 if none
     */
    float getSelectionStartY() {
        return selectionStartY;
    }

    /**
     * @return the bottom of the text selection on its last page in pixels at zoom 1, -2 if none
     */
    float getSelectionEndY() {
        return selectionEndY;
    }
}

/*
 * Shows one report page in a Swing panel and turns mouse actions on it into tooltips, link clicks,
 * drill-downs and drags. setPageData parses and stores the raw page bytes. scheduleRender then
 * queues a RenderRunnable on the viewer's shared RenderWorker, but only once the view is visible
 * and loadPage has created a renderer. The runnable draws the data through the PageRenderer into
 * the model's graphics, which captureVisibleArea points at an offscreen image covering the visible
 * part of the page plus a margin. That image becomes pageImage, with a clean copy kept in
 * backBuffer so the selection overlay can be redrawn without rendering again. paintComponent draws
 * pageImage, or schedules a new render when the visible area has moved outside the part already
 * rendered.
 */
package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

public class SwingPageView extends JPanel implements PageView, Comparable
{
    // shadow color
    private static final Color shadowColor = new Color( 0f, 0f, 0f, 0.3f );

    /**
     * Translucent dark fill that drawSelection lays over every part of the page outside the
     * selected area.
     */
    private static final Color areaFillColor = new Color( 15, 15, 15, 64 );

    private static final Color backgroundColor = Color.LIGHT_GRAY;

    private static final Color paperColor = Color.WHITE;

    private static final Color borderColor = Color.BLACK;

    private static final Color selectionColor = Color.RED;

    /**
     * Report data this page belongs to; hotspot handling copies it for drill-downs and writes sort
     * properties back into it.
     */
    private final RenderData reportData;

    /**
     * Page number; applyPageInfo replaces it with the number reported in the page info, and
     * compareTo orders views by it.
     */
    private int page;

    /**
     * Zoom factor the current pageImage was rendered for; setZoomFactor compares it with the new
     * factor to rescale the existing image.
     */
    private float zoomFactor;

    private final ReportFetchTask viewer;

    static final Cursor handCursor = new Cursor( Cursor.HAND_CURSOR );

    /**
     * Raw page bytes; null until setPageData gets readable data, and scheduleRender does nothing
     * while it is null.
     */
    private byte[] pageData;

    private PageRenderer renderer;

    private final PageModel model = new PageModel();

    /**
     * Render target built by captureVisibleArea; RenderRunnable takes it over as pageImage and
     * then sets this to null.
     */
    private BufferedImage offscreenImage;

    /**
     * Area in component pixels that the current offscreenImage covers; it becomes pageBounds once
     * rendering finishes.
     */
    private Rectangle clipRect = new Rectangle();

    /**
     * Image drawn by paintComponent, including any selection overlay; null until the first render
     * completes or after clearPageImages.
     */
    private Image pageImage;

    private static final Image notFoundImage = ViewerUtils.getImageIcon( "notfound.gif" ).getImage();

    /**
     * Area of the page covered by pageImage; an empty rectangle forces paintComponent to schedule
     * a new render because it can contain no needed area.
     */
    private Rectangle pageBounds = new Rectangle();

    /**
     * Tooltip hotspot under the pointer, or null; also suppresses the content hand cursor in
     * mouseMoved.
     */
    private Hotspot hoverHotspot = null;

    /**
     * Link hotspot under the pointer, acted on by mouseReleased when the press and release are
     * close together.
     */
    private Hotspot activeHotspot = null;

    private boolean visible;

    private Rectangle contentRect = new Rectangle();

    private boolean overContent = false;

    private boolean selectionActive = false;

    /**
     * Fixed position for the current tooltip, fifteen pixels right of and below the point where
     * the pointer entered the hotspot; null lets Swing place it.
     */
    private Point tooltipPoint = null;

    /**
     * Set once Swing has asked for the tooltip location, so later moves inside hotspots do not
     * move the tooltip.
     */
    private boolean tooltipShown;

    private MouseMotionListener mouseMotionHandler = new MouseMotionAdapter()
    {
        // Tooltip hotspots are checked first, then link hotspots, and the cursor is chosen last
        // from both results. Both lists are walked from last to first, so the last matching entry
        // in a list wins.
        @Override
        public void mouseMoved( MouseEvent event )
        {
            // Locks the list object itself, so any other code that locks the same list cannot
            // change it during the loop.
            synchronized( model.getTooltipHotspots() )
            {

                ArrayList hotspots = model.getTooltipHotspots();
                if( hotspots.size() > 0 )
                {
                    boolean foundHit = false;
                    for( int i = hotspots.size() - 1; i >= 0; i-- )
                    {

                        Hotspot hotspot = (Hotspot)hotspots.get( i );

                        // the mouse event coordinates are not based on the zoom factor 1.0
                        if( hotspot.contains( (int)( ( event.getX() * 15f ) / getViewer().getZoomFactor() ), (int)( ( ( event
                            .getY() * 15f ) / getViewer().getZoomFactor() ) ) ) )
                        {
                            foundHit = true;

                            if( hoverHotspot != hotspot )
                            {
                                hoverHotspot = hotspot;
                            }

                            // Only the first hit after leaving all hotspots sets the point, so the
                            // tooltip stays where it first appeared.
                            if( !tooltipShown )
                            {
                                tooltipPoint = event.getPoint();
                                tooltipPoint.translate( 15, 15 );
                            }

                            break;
                        }
                    }

                    // Leaving every tooltip hotspot clears the text and both tooltip flags, so the
                    // next hotspot gets a fresh position.
                    if( !foundHit )
                    {
                        setToolTipText( null );
                        tooltipPoint = null;
                        tooltipShown = false;
                        hoverHotspot = null;
                    }
                    else
                    {
                        setToolTipText( hoverHotspot.text );
                    }
                }
            }

            boolean hit = false;
            synchronized( model.getLinkHotspots() )
            {

                ArrayList hotspots = model.getLinkHotspots();
                if( hotspots.size() > 0 )
                {
                    // Reset before the loop so that a miss leaves activeHotspot null; this only
                    // happens when the list has entries.
                    activeHotspot = null;

                    for( int i = hotspots.size() - 1; i >= 0; i-- )
                    {
                        Hotspot hotspot = (Hotspot)hotspots.get( i );

                        // Link hotspots are tested with the pixel coordinates multiplied by 15,
                        // without dividing by the zoom factor.
                        if( hotspot.contains( (int)( event.getX() * 15f ), (int)( event.getY() * 15f ) ) )
                        {
                            activeHotspot = hotspot;
                            hit = true;
                            viewer.setCursor( handCursor );
                            if( hotspot.url != null )
                            {
                                getViewer().setStatusText( hotspot.text );
                            }
                            if( hotspot.command != null )
                            {
                                getViewer().setStatusText( hotspot.text );
                            }
                            break;
                        }
                    }

                    if( activeHotspot == null )
                    {
                        viewer.setCursor( viewer.getMouseCursor() );
                        getViewer().setStatusText( null );
                    }
                }
            }

            // The content hand cursor applies only over contentRect and only when no tooltip
            // hotspot is hovered; otherwise the normal cursor is restored unless a link was hit.
            if( contentRect.contains( event.getX(), event.getY() ) && hoverHotspot == null )
            {
                overContent = true;
                viewer.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            }
            else if( !hit )
            {
                viewer.setCursor( viewer.getMouseCursor() );
                overContent = false;
            }
        }

        @Override
        public void mouseDragged( MouseEvent event )
        {
            // Adds this panel's location and its parent's location to the event point, so the drag
            // handler gets coordinates in the grandparent's space.
            Point locationOnScreen = new Point( getLocation().x + getParent().getLocation().x,
                getLocation().y + getParent().getLocation().y );
            MouseEvent passEvent = new MouseEvent( (Component)event.getSource(), event.getID(), event.getWhen(), event
                .getModifiers(), event.getX() + locationOnScreen.x, event.getY() + locationOnScreen.y, event
                .getClickCount(), event.isPopupTrigger() );
            getViewer().getDragHandler().mouseDragged( passEvent );
        }

    };

    private Area pageClip = new Area();

    private MouseListener mouseHandler = new MouseAdapter()
    {
        // Press position in page-panel terms, compared with the release point to tell a click from
        // a drag.
        private Point2D.Double pressPoint = null;

        @Override
        public void mouseExited( MouseEvent e )
        {
            if( activeHotspot != null )
            {
                activeHotspot = null;
                viewer.setCursor( Cursor.getDefaultCursor() );
            }
            super.mouseExited( e );
        }

        @Override
        public void mousePressed( MouseEvent e )
        {
            // Popup triggers are passed to the viewer's own mouse handler; only left-button
            // presses start a possible click or drag here.
            if( e.isPopupTrigger() )
            {
                viewer.getMouseHandler().mousePressed( e );
            }
            else if( e.getButton() == MouseEvent.BUTTON1 )
            {

                requestFocusInWindow();
                // A zoom mode of 2 is cleared by any left-button press on the page.
                if( getViewer().getZoomMode() == 2 )
                {
                    getViewer().clearZoomMode();
                }
                invalidate();
                // Sums the event point, this panel's location, its parent's location and the page
                // panel's position, the same sum mouseReleased builds for its point.
                pressPoint = new Point2D.Double( getLocation().x + e.getX() + getParent().getLocation().x
                    + getViewer().getPagePanel().getX(),
                    getLocation().y + e.getY() + getParent().getLocation().y + getViewer().getPagePanel().getY() );
                getViewer().setPressX( (int)pressPoint.x );
                getViewer().setPressY( (int)pressPoint.y );
                getViewer().setMousePressed( true );
            }
        }

        @Override
        public void mouseReleased( MouseEvent event )
        {

            if( event.isPopupTrigger() )
            {
                viewer.getMouseHandler().mouseReleased( event );
            }
            else if( event.getButton() == MouseEvent.BUTTON1 )
            {
                // A release acts only if a link or the content area was under the pointer during
                // the last mouse move.
                if( ( activeHotspot != null || overContent ) )
                {
                    Point pressPoint2 = new Point( event.getX() + getLocation().x + getParent().getLocation().x
                        + getViewer().getPagePanel().getX(),
                        event.getY() + getLocation().y + getParent().getLocation().y + getViewer().getPagePanel().getY() );

                    // Press and release must be less than 6 pixels apart; a larger distance counts
                    // as a drag and triggers nothing.
                    if( pressPoint2.distance( pressPoint ) < 6 )
                    {
                        if( activeHotspot != null )
                        {
                            handleHotspot( activeHotspot );
                        }
                        if( overContent )
                        {
                            getViewer().getReportView().getReportViewer().openContent( getViewer().getViewerState(), reportData );
                        }
                    }
                }
                // Press coordinates are reset and the release is passed on to the viewer's handler
                // whether or not a hotspot was triggered.
                getViewer().setPressX( 0 );
                getViewer().setPressY( 0 );
                getViewer().getMouseHandler().mouseReleased( event );
            }
        }

        @Override
        public void mouseEntered( MouseEvent e )
        {
            viewer.setCursor( viewer.getMouseCursor() );
        }
    };

    private Vector listeners = new Vector();

    /** The default size if none could be fetched. */
    private static final Dimension defaultSize = ReportFetchTask.DEFAULT_PAGE_SIZE;

    /**
     * Monitor used by waitForContent to wait, and by RenderRunnable to wake it after a render.
     */
    private Object renderLock = new Object();

    /**
     * The latest queued render; older RenderRunnable instances compare themselves with it and
     * return without rendering.
     */
    private SwingPageView.RenderRunnable pendingRender;

    /**
     * Render result without the selection overlay; refreshImage copies it to redraw the overlay.
     */
    private Image backBuffer = null;

    /**
     * Page margins; applyPageInfo overwrites the fields of this same Insets object in place, and
     * updateVisibleRect divides them by 15.
     */
    private Insets margins = new Insets( 20, 20, 20, 20 );

    private PageInfo pageInfo;

    /**
     * Target rectangle for stretching the old pageImage after a zoom change; null once a render at
     * the new zoom has finished.
     */
    private Rectangle scaledBounds = null;

    private static final Rectangle emptyRect = new Rectangle();

    /**
     * Selection rectangle on this page, unscaled; the shared emptyRect instance means no part of
     * the page is selected.
     */
    private Rectangle visibleArea = emptyRect;

    private static final Stroke highlightStroke = new BasicStroke( 2.0f );

    private boolean errorShown;

    /**
     * One-shot flag: when set, the next page-count increase in applyPageInfo skips its reload and
     * clears the flag.
     */
    private boolean reloadSuppressed;

    SwingPageView( final ReportFetchTask viewer, final RenderData reportData, final int page )
    {

        // A rendering job is created if the viewer has none or the existing one has finished, the
        // same check scheduleRender makes before queuing.
        if( viewer.getRenderingJob() == null
            || viewer.getRenderingJob().isFinished() )
        {
            // Create rendering work
            RenderWorker renderingJob = ReportFetchTask.createRenderingJob( viewer.getReportView(), viewer.getReportView() );
            viewer.setRenderingJob( renderingJob );
        }

        setName( "Vpnl_SwingPageView" );
        this.viewer = viewer;
        zoomFactor = viewer.getZoomFactor();
        model.setZoomFactor( zoomFactor );
        this.reportData = reportData;
        this.page = page;
        setRequestFocusEnabled( true );
        setFocusable( true );

        setAntiAlias( viewer.isAntiAliasing() );

        // Set default size
        if( viewer.getScaledPageSize() != null )
        {
            // Three pixels are added to the scaled page size; all four size hints are set equal so
            // layouts cannot stretch or shrink the panel.
            Dimension size = new Dimension( viewer.getScaledPageSize().width + 3, viewer.getScaledPageSize().height + 3 );
            this.setSize( size );
            this.setPreferredSize( size );
            this.setMinimumSize( size );
            this.setMaximumSize( size );
        }
        else
        {
            // Without a known page size the default size is scaled by the zoom factor; at zoom 1.5
            // a width of 600 becomes 900.
            Dimension size = new Dimension( (int)( defaultSize.width * zoomFactor ),
                (int)( defaultSize.height * zoomFactor ) );
            this.setSize( size );
            this.setPreferredSize( size );
            this.setMinimumSize( size );
            this.setMaximumSize( size );
        }

        // increase tooltip delay
        ToolTipManager.sharedInstance().setInitialDelay( 800 );
        ToolTipManager.sharedInstance().setReshowDelay( 1000 );
    }

    @Override
    public Point getToolTipLocation( MouseEvent event )
    {
        // Swing asks for the location when it shows a tooltip; recording this stops mouseMoved
        // from moving tooltipPoint until the pointer leaves all hotspots.
        if( getToolTipText() != null )
        {
            tooltipShown = true;
        }
        return tooltipPoint;
    }

    /**
     * Builds a new PageRenderer on the shared model and runs it on the calling thread, so the
     * caller blocks until it returns. activeHotspot is then cleared so a later click cannot act on
     * a hotspot found before the reload.
     */
    void loadPage( boolean isMeasuringRequest )
    {
        ViewerUtils.debug( "load " + this );

        renderer = new PageRenderer( model, this, isMeasuringRequest, false );
        renderer.run();

        // clear hotspot
        activeHotspot = null;
    }

    @Override
    public void showError( Throwable exception )
    {
        getViewer().showError( exception );
    }

    @Override
    public RenderData getReportData()
    {
        return reportData;
    }

    @Override
    public int getPage()
    {
        return page;
    }

    /**
     * Rebuilds the offscreen render target for the part of the page seen through the page panel.
     * The visible rectangle is moved into this panel's coordinates, grown by 150, clipped to the
     * page, grown by 150 again and clipped again. For a 600x800 page seen at y 100 to 400, this
     * gives y 0 to 550 and then y 0 to 700. The model's old graphics are disposed and the new one
     * is handed to it.
     */
    private void captureVisibleArea()
    {
        // get page position in viewer
        Point pos = getLocation();
        Point parentPos;
        if( getParent() != null )
        {
            parentPos = getParent().getLocation();
        }
        else
        {
            parentPos = new Point( 0, 0 );
        }

        Rectangle visible = new Rectangle( getViewer().getPagePanel().getVisibleRect().x
            - ( pos.x + parentPos.x ), getViewer().getPagePanel().getVisibleRect().y - ( pos.y + parentPos.y ),
            getViewer().getPagePanel().getVisibleRect().width, getViewer().getPagePanel().getVisibleRect().height );
        if( getViewer().getScaledPageSize() != null )
        {
            visible.grow( 150, 150 );
            Rectangle intersectionVisible = visible.intersection( new Rectangle( getViewer().getScaledPageSize() ) );
            intersectionVisible.grow( 150, 150 );
            visible = intersectionVisible.intersection( new Rectangle( getViewer().getScaledPageSize() ) );
        }

        int width = visible.width;
        int height = visible.height;

        // An empty or negative area, as when the page is scrolled out of view, still gets a 1x1
        // image so the renderer has a target.
        if( width <= 0 || height <= 0 )
        {
            visible = new Rectangle( 1, 1 );
            width = 1;
            height = 1;
        }
        clipRect = visible;

        try
        {
            offscreenImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        }
        catch( OutOfMemoryError e )
        {
            // On running out of memory the viewer's caches are freed and allocation is tried once
            // more; a second OutOfMemoryError reaches the caller.
            getViewer().freeMemory();
            System.gc();
            if( offscreenImage != null )
            {
                offscreenImage.flush();
            }

            offscreenImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        }
        Graphics2D g2 = offscreenImage.createGraphics();

        g2.setClip( 0, 0, width, height );
        g2.setColor( Color.WHITE );
        g2.fillRect( 0, 0, width, height );
        // Translating by the negative origin lets the renderer draw in whole-page coordinates
        // while only the captured area lands in the image.
        g2.translate( -visible.x, -visible.y );
        if( model.getGraphics() != null )
        {
            model.getGraphics().dispose();
        }
        model.setGraphics( g2 );
    }

    /**
     * Paint onto the given <code>Graphics</code>.
     */
    @Override
    public void paintComponent( final Graphics g )
    {
        // Every paint sends the current zoom factor to the toolkit-wide property listeners
        // registered under "VIEWER_PAGE_VIEW".
        final PropertyChangeListener pageViewListeners[] =
            Toolkit.getDefaultToolkit().getPropertyChangeListeners( "VIEWER_PAGE_VIEW" );
        for( int i = 0; i < pageViewListeners.length; i++ )
        {
            pageViewListeners[i].propertyChange( new PropertyChangeEvent( this, "VIEWER_PAGE_VIEW",
                null, new Float( getViewer().getZoomFactor() ) ) );
        }

        // draw background
        g.setColor( backgroundColor );

        // Fill the passed clip area.
        ( (Graphics2D)g ).fill( g.getClip() );

        // draw paper
        g.setColor( paperColor );
        // The paper is inset by one pixel on each side, inside the border that drawBorder adds
        // later.
        g.fillRect( 1, 1, getSize().width - 2, getSize().height - 2 );

        // The area needed is the clip grown by 150 and limited to the page; if the rendered
        // pageBounds does not contain it, a forced render is queued and the old image is still
        // painted meanwhile.
        if( renderer != null )
        {
            // get visible part of the page and reload image if needed
            Rectangle visibleBounds = g.getClipBounds();
            // a little bigger
            visibleBounds.grow( 150, 150 );

            // get the page bounds
            Rectangle pageBounds;
            if( getViewer().getScaledPageSize() != null )
            {
                pageBounds = new Rectangle( getViewer().getScaledPageSize() );
            }
            else
            {
                pageBounds = getBounds();
            }

            Rectangle intersection = visibleBounds.intersection( pageBounds );

            // if the needed area is not included, reload image
            if( !this.pageBounds.contains( intersection ) )
            {
                scheduleRender( true );
            }
        }

        final Image pageImage = this.pageImage;
        if( pageImage != null )
        {
            drawPage( g, pageImage );
            // draw shadow without blurring
            drawShadow( (Graphics2D)g );
        }
        else
        {
            // The not-found image appears only when no page data arrived and the viewer has an
            // error or was stopped; otherwise an unrendered page stays blank.
            if( pageData == null && ( viewer.hasError() || viewer.isStopped() ) )
            {
                g.drawImage( notFoundImage, getSize().width / 2 - notFoundImage.getWidth( this ) / 2, getSize().height
                    / 2 - notFoundImage.getHeight( this ) / 2, this );
            }
        }

        // draw border
        drawBorder( g );
    }

    /**
     * Draws a one-pixel outline, then two one-pixel-thick rectangles along the right and bottom
     * edges that make those edges heavier.
     */
    private void drawBorder( final Graphics g )
    {
        g.setColor( borderColor );
        g.drawRect( 0, 0, getSize().width - 2, getSize().height - 2 );
        g.drawRect( getSize().width - 2, 1, 1, getSize().height );
        g.drawRect( 1, getSize().height - 2, getSize().width, 1 );
    }

    private void drawPage( final Graphics g, final Image pageImage )
    {
        // After a zoom change the old image is stretched to scaledBounds; otherwise it is drawn
        // unscaled at the rendered area's origin, offset by one pixel for the border.
        Rectangle bounds = scaledBounds;
        if( bounds != null )
        {
            g.drawImage( pageImage, bounds.x, bounds.y, bounds.width, bounds.height,
                this );
        }
        else
        {
            g.drawImage( pageImage, pageBounds.x + 1, pageBounds.y + 1, this );
        }
    }

    /**
     * Draw shadow without blurring.
     * 
     * @param g the graphics context
     */
    private void drawShadow( Graphics2D g )
    {
        g.setColor( shadowColor );
        AffineTransform currentTransform = g.getTransform();
        // Scales by 15/225, that is by one fifteenth, before filling the page shape the viewer
        // returns for this page.
        g.transform( AffineTransform.getScaleInstance( 15.0 / 225.0, 15.0 / 225.0 ) );
        g.fill( viewer.getPageShape( getPage() ) );

        // restore the transform
        g.setTransform( currentTransform );
    }

    private void flushImage( final Image image )
    {
        if( image != null )
        {
            image.flush();
        }
    }

    /**
     * Frees both images and empties pageBounds, so the next paint finds the needed area missing
     * and queues a render. Also removes the mouse listeners.
     */
    void clearPageImages()
    {
        flushImage( pageImage );
        pageImage = null;
        flushImage( backBuffer );
        backBuffer = null;
        pageBounds = new Rectangle();

        removeListeners();
    }

    /**
     * Type 0 opens a drill-down copy of the report in a new view; type 2 stores a sort order and
     * reloads; type 1 opens the hotspot's URL; any other type is ignored.
     */
    private void handleHotspot( final Hotspot hotspot )
    {
        switch( hotspot.type )
        {
            case 0 :
            case 2 :
                // A null copy means the report cannot be opened again; in that case an error is
                // shown and types 0 and 2 both stop here.
                final RenderData reportData = this.reportData.getCopy();

                if( reportData == null )
                {
                    // this can be null if we are in offline mode
                    getViewer().showError(
                        new Exception( com.inet.viewer.i18n.Messages.getMsg( "error.link_not_available_in_offline" ) ) );
                    return;
                }

                if( hotspot.type == 2 )
                {
                    // The first eight characters of the command are dropped, and the property is
                    // set on this view's own report data rather than on the copy.
                    this.reportData.setReportProperty( "reorder", hotspot.command.substring( 8 ) );
                    getViewer().reload();
                    return;
                }

                // The "subreport" property is removed from the copy and the hotspot command stored
                // as "subreport_ondemand", so the new view loads the drill-down target.
                reportData.getProperties().remove( "subreport" );
                reportData.setReportProperty( "subreport_ondemand", hotspot.command );
                reportData.setReportTitle( hotspot.title );

                if( getViewer().getReportView().getReportViewer() != null )
                {
                    getViewer().getReportView().getReportViewer().addNewReportView( reportData );
                }
                break;
            case 1 :
                try
                {
                    // Any exception from resolving or showing the URL is reported through
                    // showError instead of reaching the mouse handler.
                    getViewer().getReportView().getReportViewer().getViewerContext().showUrl( hotspot.url.toExternalForm(), null );
                    break;
                }
                catch( Exception e )
                {
                    showError( e );
                }
                break;
            default :
                break;
        }
    }

    @Override
    public String toString()
    {
        return "Page #" + page;
    }

    /**
     * Set the page data. The data must be according to the protocol.
     * 
     * @param data page data from a viewer application.
     */
    @Override
    public void setPageData( byte[] data )
    {
        // Old data is dropped first; if the parse below throws, pageData stays null and no render
        // is queued.
        if( pageData != null )
        {
            pageData = null;
        }
        if( data != null )
        {
            // The bytes are parsed by TokenData.readTokens before they are stored, so data that
            // fails to parse is never kept.
            TokenData tokenData = new TokenData();
            tokenData.data = data;
            tokenData.readTokens();
            pageData = data;
            scheduleRender( true );

        }
    }

    /**
     * Queues a render only if the view is visible, has a renderer and has page data. Without
     * force, an existing pageImage is kept. Each call replaces pendingRender, so if several are
     * queued before the worker runs, only the newest renders.
     */
    void scheduleRender( boolean force )
    {
        if( !visible || renderer == null || pageData == null )
        {
            return;
        }

        if( !force && pageImage != null )
        {
            return;
        }

        pendingRender = new RenderRunnable();

        if( getViewer().getRenderingJob() == null
            || getViewer().getRenderingJob().isFinished() )
        {
            // Create rendering work
            RenderWorker renderingJob = ReportFetchTask.createRenderingJob( getViewer()
                .getReportView(), getViewer().getReportView() );

            getViewer().setRenderingJob( renderingJob );
        }
        getViewer().getRenderingJob().addTask( pendingRender );
    }

    /**
     * Return the page data. The data are according to the protocol.
     * 
     * @return the page or null if the page data are not yet available.
     */
    @Override
    public byte[] getPageData()
    {
        return pageData;
    }

    @Override
    public boolean handleEvent( ViewerAction event )
    {
        return getViewer().handleEvent( event );
    }

    /**
     * Applies the page's reported number, margins and size. Unscaled size is the page plus its
     * margins divided by 15: width 8000 with margins of 500 each gives 9000 / 15 = 600 pixels. It
     * then rebuilds the render target. If the report now has more pages than the viewer knows, the
     * viewer reloads unless reloadSuppressed is set, and records the new total either way. It
     * always returns true.
     */
    @Override
    public boolean applyPageInfo( PageInfo info )
    {
        this.pageInfo = info;
        this.page = info.getPageNumber();

        Insets margins = getMargins();
        margins.right = info.getRightMargin();
        margins.left = info.getLeftMargin();
        margins.top = info.getTopMargin();
        margins.bottom = info.getBottomMargin();

        int w = (int)( ( info.getWidth() + info.getLeftMargin() + info.getRightMargin() ) / 15f );
        int h = (int)( ( info.getHeight() + info.getTopMargin() + info.getBottomMargin() ) / 15f );
        Dimension dim = new Dimension( w, h );
        getViewer().setUnscaledPageSize( dim );
        captureVisibleArea();

        if( getViewer().getTotalPages() < info.getTotalPages() )
        {
            if( !reloadSuppressed )
            {
                getViewer().reload();
            }
            else
            {
                reloadSuppressed = false;
            }
            getViewer().setPageCountChanged( true );

            getViewer().setTotalPages( info.getTotalPages() );
        }

        return true;
    }

    @Override
    public boolean isPrintable()
    {
        return viewer.isPrintable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPrompts( PromptData[] prompts )
    {
        getViewer().setPrompts( prompts );
    }

    /**
     * Showing the view re-registers the mouse listeners; removing them first keeps them from being
     * added twice. If no image exists yet, it syncs the zoom and forces a render. Hiding the view
     * frees its images.
     */
    void setPageVisible( boolean visible )
    {
        this.visible = visible;

        if( visible )
        {
            removeListeners();
            addMouseListener( mouseHandler );
            addMouseMotionListener( mouseMotionHandler );
            if( pageImage == null && model != null )
            {
                if( getViewer().getZoomFactor() != zoomFactor )
                {
                    setZoomFactor( getViewer().getZoomFactor() );
                }
                scheduleRender( true );
            }
        }
        else
        {
            clearPageImages();
        }
    }

    /**
     * Until a new render finishes, the old image is stretched by the ratio of new to old zoom. For
     * example, a 600-pixel-wide image at zoom 1.0 gets a 900-wide scaledBounds at 1.5, and a
     * second change to 2.0 scales from 900 to 1200. A render is queued only if an image already
     * exists.
     */
    void setZoomFactor( float newZoomFactor )
    {
        float factor = newZoomFactor / zoomFactor;

        if( zoomFactor != newZoomFactor )
        {
            // enable re-scale if image could exist
            Image p_pageImage = pageImage;
            if( getViewer().getUnscaledPageSize() != null && p_pageImage != null )
            {
                int scaledWidth;
                int scaledHeight;

                if( scaledBounds == null )
                {
                    scaledWidth = p_pageImage.getWidth( null );
                    scaledHeight = p_pageImage.getHeight( null );
                }
                else
                {
                    scaledWidth = scaledBounds.width;
                    scaledHeight = scaledBounds.height;
                }

                scaledBounds = new Rectangle( pageBounds.x + 1, pageBounds.y
                    + 1, (int)( scaledWidth * factor ), (int)( scaledHeight * factor ) );
            }

            zoomFactor = newZoomFactor;

            if( pageImage != null )
            {
                scheduleRender( true );
            }
        }
    }

    /**
     * Computes the selection rectangle in unzoomed units relative to the rendered area. xPos and
     * yPos serve as its vertical start and end, both shifted by pageBounds.y divided by zoom. At
     * zoom 2 with pageBounds.y 100, positions 300 and 500 give y 250 and height 200. The width
     * spans the page minus the left and right margins, each at least one zoomed pixel.
     */
    private void updateVisibleRect( float xPos, float yPos )
    {
        // -1 stands for the start or the end of the printable page area
        Insets margin = getMargins();
        int topMargin = margin.top;
        int botMargin = margin.bottom;
        int rightMargin = margin.right;
        int leftMargin = margin.left;

        if( xPos == -1.0f )
        {
            xPos = topMargin / 15f;
        }

        if( yPos == -1.0f )
        {
            yPos = getViewer().getUnscaledPageSize().height - botMargin / 15f;
        }

        float begXPos = xPos - pageBounds.y / zoomFactor;
        float endXPos = yPos - pageBounds.y / zoomFactor;

        float xOffset = -( pageBounds.x / zoomFactor );

        float szXOff = Math.max( leftMargin / 15f, 1 / zoomFactor );

        float endXOffset = Math.max( rightMargin / 15f, 1 / zoomFactor );

        int tmp_x = (int)( szXOff + xOffset );
        int tmp_y = (int)begXPos;
        int tmp_w = (int)( getViewer().getUnscaledPageSize().width - endXOffset - szXOff );
        int tmp_h = (int)( endXPos - begXPos );

        visibleArea = new Rectangle( tmp_x, tmp_y, tmp_w, tmp_h );
    }

    /**
     * Rebuilds pageImage from the clean backBuffer with the current selection drawn on top,
     * without rendering the page again. When no backBuffer exists it only repaints.
     */
    void refreshImage()
    {
        if( !needsRefresh() )
        {
            return;
        }

        final Image pageImage = this.pageImage;
        final Image backImage = this.backBuffer;

        if( backImage != null )
        {
            updateVisibleArea();

            Image p_image = new BufferedImage( backImage.getWidth( null ), backImage.getHeight( null ),
                BufferedImage.TYPE_INT_RGB );
            Graphics2D g2 = (Graphics2D)p_image.getGraphics();

            g2.drawImage( backImage, 0, 0, null );
            drawSelection( g2 );

            g2.dispose();

            this.pageImage = p_image;

        }

        repaint();
    }

    /**
     * Checks whether the current page image has to be updated, e. g. because the selection changed.
     * 
     * @return <code>true</code>, if an update is needed, <code>false</code> otherwise
     */
    private boolean needsRefresh()
    {
        Rectangle cachedArea = this.visibleArea;
        updateVisibleArea();

        // The overlay is out of date when its state differs from the viewer's selection. With both
        // positions -2 and an overlay still drawn it must be removed; with a selection and no
        // overlay it must be drawn.
        int useWholeHVector = 0;

        if( getViewer().getSelectionStart() == -2.0f && getViewer().getSelectionEnd() == -2.0f )
        {
            useWholeHVector = selectionActive ? 1 : 0;
        }
        else
        {
            useWholeHVector = selectionActive ? 0 : 1;
        }

        return !cachedArea.equals( visibleArea ) || ( useWholeHVector == 1 );
    }

    /**
     * Updates the current visible area for the page image.
     */
    private void updateVisibleArea()
    {
        // positions of the selection
        float xPos = (float)getViewer().getSelectionStart();
        float yPos = (float)getViewer().getSelectionEnd();

        // first and last page of the selection
        int page1 = getViewer().getSelectionStartPage();
        int page2 = getViewer().getSelectionEndPage();

        // the first and the last point lie on this page
        if( page == page1 && page == page2 )
        {
            updateVisibleRect( xPos, yPos );
        }
        else if( page == page1 )
        {
            updateVisibleRect( xPos, -1 );
        }
        else if( page == page2 )
        {
            updateVisibleRect( -1, yPos );
        }
        else
            // this page lies between the first and the last page
            if( page > page1 && page < page2 )
            {
                updateVisibleRect( -1, -1 );
            }
            else
            {

                visibleArea = emptyRect;
            }
    }

    /**
     * Records whether a selection exists, then darkens the whole page outside the selection,
     * zoomed by zoomFactor, and outlines the selection with a 2-pixel red stroke.
     */
    private void drawSelection( Graphics2D g2d )
    {
        selectionActive = getViewer().getSelectionStart() != -2.0f && getViewer().getSelectionEnd() != -2.0f;

        if( selectionActive )
        {
            g2d.setColor( areaFillColor );

            // mark the visible area
            Area areaAll = new Area( getViewer().getScaledPageSize() != null ? new Rectangle( getViewer().getScaledPageSize() ) : new Rectangle(
                getBounds() ) );
            Area areaVis = new Area( this.visibleArea );
            areaVis.transform( AffineTransform.getScaleInstance( zoomFactor, zoomFactor ) );

            areaAll.subtract( areaVis );
            g2d.fill( areaAll );

            // draw the border
            g2d.setColor( selectionColor );
            g2d.setStroke( highlightStroke );

            g2d.draw( areaVis );

            if( this.visibleArea == emptyRect )
            {
                return;
            }
        }
    }

    /**
     * Blocks the caller until a page image exists, the viewer has an error or the viewer is
     * stopped, checking every 100 ms or when RenderRunnable notifies. With an empty task queue it
     * loads the page if needed and makes the view visible, which queues a render. With tasks left
     * on a finished job it runs the next task on this thread.
     */
    void waitForContent() throws InterruptedException
    {
        synchronized( renderLock )
        {
            while( pageImage == null && !getViewer().hasError() &&  !getViewer().isStopped() )
            {
                boolean queueIsEmpty = getViewer().getRenderingJob().getTaskQueue().size() == 0;
                if( queueIsEmpty )
                {
                    // ensure page data was loaded and renderer exists ...
                    if( pageData == null )
                    {
                        loadPage( false );
                    }
                    setPageVisible( true );

                }
                else if( getViewer().getRenderingJob().isFinished() )
                {
                    runPendingJob( getViewer().getRenderingJob() );
                }
                renderLock.wait( 100 );
            }
        }
    }

    /**
     * Takes the first queued task off the job's queue, records it as the job's current task and
     * runs it on the calling thread.
     */
    private void runPendingJob( RenderWorker job )
    {
        List taskQueue = job.getTaskQueue();
        if( taskQueue.size() > 0 )
        {
            job.currentTask = (Runnable)taskQueue.remove( 0 );
            job.currentTask.run();
        }
    }

    @Override
    public void addNotify()
    {
        // Listeners are removed before being added so repeated addNotify calls do not register
        // them twice.
        removeListeners();
        addMouseListener( mouseHandler );
        addMouseMotionListener( mouseMotionHandler );
        super.addNotify();
    }

    void removeListeners()
    {
        removeMouseListener( mouseHandler );
        removeMouseMotionListener( mouseMotionHandler );
    }

    @Override
    public void removeNotify()
    {
        // While the viewer is laying out again the listeners stay registered, so a page that is
        // removed and re-added keeps responding.
        if( !getViewer().isRelayout() )
        {
            removeListeners();
        }
        super.removeNotify();
    }

    @Override
    protected void processKeyEvent( KeyEvent e )
    {
        viewer.processKeyEvent( e );
    }

    /**
     * Returns the localized font for the given style and size.
     * 
     * @param fontStyle style of the font
     * @param fontSize size of the font
     * @return a font
     */
    @Override
    public Font createFont( int fontStyle, int fontSize )
    {
        return ViewerUtils.getFont( getViewer().getCache(), fontStyle, fontSize, reportData );
    }

    /**
     * Orders views by page number; any object that is not a SwingPageView compares as smaller than
     * this view.
     */
    @Override
    public int compareTo( Object obj )
    {
        if( !( obj instanceof SwingPageView ) )
        {
            return -1;
        }

        SwingPageView other = (SwingPageView)obj;
        return page - other.page;
    }

    ReportFetchTask getViewer()
    {
        return viewer;
    }

    /**
     * One render request; only the instance currently stored in pendingRender does any work.
     */
    class RenderRunnable implements Runnable
    {
        RenderRunnable()
        {
        }

        /**
         * Renders the page data into the offscreen image and takes it as the new page image.
         */
        @Override
        public void run()
        {
            try
            {
                if( pendingRender != this )
                {
                    // old render request, ignore
                    return;
                }

                // render report

                // set for the model the actual zoomfactor and pass these value to the new raw renderer
                model.setZoomFactor( getViewer().getZoomFactor() );

                // Draws the page data through the renderer into the model's graphics, which
                // captureVisibleArea points at offscreenImage.
                getRenderer().render( pageData );

                Image p_offscreenImage = offscreenImage;
                if( p_offscreenImage != null )
                {
                    Image p_image = p_offscreenImage;

                    // now generate back buffer
                    Image p_backBuffer = backBuffer;

                    flushImage( p_backBuffer );

                    // backBuffer gets an unmarked copy of the render before the selection is drawn
                    // onto the image, so refreshImage can later redraw the overlay from it.
                    try
                    {
                        p_backBuffer = new BufferedImage( p_image.getWidth( null ), p_image.getHeight( null ),
                            BufferedImage.TYPE_INT_RGB );
                        Graphics2D g2d = (Graphics2D)p_backBuffer.getGraphics();
                        g2d.drawImage( p_image, 0, 0, null );
                        g2d.dispose();
                        backBuffer = p_backBuffer;
                    }
                    catch( OutOfMemoryError e )
                    {
                        // If the copy cannot be allocated, caches are freed and backBuffer is left
                        // null; the page still shows, but refreshImage can then only repaint.
                        if( p_backBuffer != null )
                        {
                            // flush internal cache
                            getViewer().freeMemory();
                            System.gc();
                            p_backBuffer.flush();

                            backBuffer = null;
                        }
                    }

                    // The offscreen image itself becomes pageImage, and pageBounds records which
                    // part of the page it covers.
                    pageBounds = clipRect;
                    pageImage = p_image;
                    updateVisibleArea();

                    // now draw selection
                    Graphics2D g2d = (Graphics2D)p_image.getGraphics();
                    drawSelection( g2d );
                    g2d.dispose();

                    p_offscreenImage.flush();
                    offscreenImage = null;
                }

                // Save pageBounds for later use.
                pageBounds = clipRect;

                // Clearing scaledBounds makes drawPage stop stretching and draw the fresh image at
                // its true size.
                scaledBounds = null;

                if( model != null )
                {
                    if( model.getGraphics() != null )
                    {
                        model.getGraphics().dispose();
                        model.clearGraphics();
                    }
                }
                repaint();

                // Wakes a thread blocked in waitForContent; this only happens after a render
                // without errors.
                synchronized( renderLock )
                {
                    renderLock.notify();
                }
            }
            catch( Throwable targetException )
            {
                // Any failure is reported through the viewer and the viewer is marked with a
                // render error. If ViewerUtils reports a newer protocol version, the exception is
                // first wrapped with a note saying so.
                if( !errorShown )
                {
                    if( ViewerUtils.isNewerProtocolVersion() )
                    {
                        targetException = new ViewerException( "The report seems to use a newer version of "
                            + "the Viewer protocol (version " + ViewerUtils.getProtocolVersion() + "), "
                            + "this may cause problems...", targetException );
                    }
                    SwingPageView.this.showError( targetException );
                    getViewer().setRenderError( true );
                }
            }
        }

        @Override
        public String toString()
        {
            return "RenderRunnable for page #" + page;
        }
    }

    @Override
    public Cursor getCursor()
    {
        return viewer.getCursor();
    }

    void setReloadSuppressed( boolean status )
    {
        this.reloadSuppressed = status;
    }

    PageRenderer getRenderer()
    {
        return renderer;
    }

    /**
     * Waits for content when no page info has arrived; after an interruption the stack trace is
     * printed and the result can still be null.
     */
    PageInfo getPageInfo()
    {
        if( pageInfo == null )
        {
            try
            {
                waitForContent();
            }
            catch( InterruptedException e )
            {
                ViewerUtils.printStackTrace( e );
            }
        }
        return pageInfo;
    }

    /**
     * Clears the cache of the viewer.
     */
    @Override
    public void clearPageCache()
    {
        getViewer().getCache().clear();
    }

    /**
     * Sets whether anti-aliasing should be used.
     * 
     * @param enable whether anti-aliasing is enabled
     */
    void setAntiAlias( boolean enable )
    {
        model.setAntiAlias( enable );
    }

    /**
     * Returns the listeners.
     * 
     * @return the listeners
     */
    public Vector getListeners()
    {
        return listeners;
    }

    /**
     * Returns the live Insets object, so callers that change it change this view's margins.
     */
    Insets getMargins()
    {
        return margins;
    }

}// SwingPageView

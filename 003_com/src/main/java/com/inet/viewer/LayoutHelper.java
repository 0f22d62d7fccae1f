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

/**
 * This class is a panel that represents a single report page. The page data is
 * rendered into an offscreen image, which is drawn whenever the panel is repainted.
 * A translucent mask can be painted over the page to highlight a region.
 */

public class LayoutHelper extends JPanel implements ReportHost, Comparable
{

	/**
	 * Shadow color (grey)
	 */
	private final static Color shadowColor = new Color( .0f, .0f, .0f, .3f );
	/**
	 * Mask color (RGB)
	 */
	private final static Color maskColor = new Color( 15, 15, 15, 64 );

	/**
	 * Background color (grey)
	 */
	private final static Color backgroundColor = Color.LIGHT_GRAY;

	/**
	 * Page color (white)
	 */
	private final static Color pageColor = Color.WHITE;

	/**
	 * Border (=frame) color (black)
	 */
	private final static Color borderColor = Color.BLACK;
	/**
	 * Color used for the hotspot border
	 */
	private final static Color outlineColor = Color.RED;
	/**
	 * ReportData object containing the data for this object
	 */
	private final RenderData reportData;
	/**
	 * The page number this component represents
	 */
	private int pageNumber;
	/**
	 * The current zoom factor
	 */
	private float zoomFactor;

	/**
	 * The report viewer component
	 */
	private final ReportScrollPane viewer;
	/**
	 * The hand cursor used for hotspots
	 */
	final static Cursor handCursor = new Cursor( Cursor.HAND_CURSOR );

	/**
	 * The server side page data
	 */
	private byte[] pageData;
	/**
	 * The page loader task
	 */
	private PageRenderTask2 pageLoader;
	/**
	 * The Graphics Control object used to paint the page
	 */
	private final GraphicsCanvas renderer = new GraphicsCanvas();
	/**
	 * The offscreen image the page is rendered into
	 */
	private BufferedImage offscreenImage;

	/**
	 * The visible area covered by the offscreen image
	 */
	private Rectangle visibleRect = new Rectangle();
	/**
	 * The page image to display once rendering has finished
	 */
	private Image pageImage;

	/**
	 * The image icon that is drawn if loading was stopped or canceled
	 */
	private static final Image notFoundImage = ViewerUtils.getImageIcon( "notfound.gif" ).getImage();

	/**
	 * The rectangle the image fills, this may be larger than the visible area if the
	 * user scrolls the panel horizontally
	 */
	private Rectangle imageBounds = new Rectangle();

	/**
	 * The visual item the mouse is currently hovering over
	 */
	private PageClip hoverItem = null;

	/**
	 * The clickable item the mouse is currently over
	 */
	private PageClip clickedItem = null;

	/**
	 * True if this page is active
	 */
	private boolean active;

	/**
	 * Area of the page in which a click is passed on to the report viewer
	 */
	private Rectangle tooltipBounds = new Rectangle();
	/**
	 * True if the mouse is inside the tooltip bounds
	 */
	private boolean subreportPending = false;

	/**
	 * True if the hotspot overlay is visible
	 */
	private boolean maskShown = false;

	/**
	 * The location in pixels the current tooltip is to display at
	 */
	private Point tooltipPoint = null;
	/**
	 * Used to keep track of the tooltip display
	 */
	private boolean tooltipShown;
	/**
	 * The mouse listener to react on hovered visual items
	 */
	private MouseMotionListener mouseMotionHandler = new MouseMotionAdapter()
	{
		public void mouseMoved( MouseEvent e )
		{
			synchronized( renderer.getPrimitives() )
			{
				ArrayList primitives = renderer.getPrimitives();
				if( primitives.size() > 0 )
				{
					boolean isSelected = false;
					// The list is scanned from the end, so where items overlap, the one added last
					// wins.
					for( int i = primitives.size() - 1; i >= 0; i-- )
					{
						PageClip rectangle = ( PageClip )primitives.get( i );
						// Hover primitives are in unzoomed page units at 15 per pixel. For
						// example, x = 100 at zoom 2 gives 100 * 15 / 2 = 750.
						if( rectangle.contains( ( int )( e.getX() * 15 / getViewer().getZoomFactor() ),
							( int )( e.getY() * 15 / getViewer().getZoomFactor() ) ) )
						{
							if( hoverItem != rectangle )
							{
								hoverItem = rectangle;
							}
							// The tooltip point is fixed while the tooltip is showing, so the
							// tooltip does not follow the mouse. getToolTipLocation sets
							// tooltipShown once a text is shown.
							if( !tooltipShown )
							{
								tooltipPoint = e.getPoint();
								tooltipPoint.translate( 15, 15 );
							}
							isSelected = true;
							break;
						}
					}
					if( !isSelected )
					{
						setToolTipText( null );
						tooltipPoint = null;
						tooltipShown = false;
						hoverItem = null;
					}
					else
					{
						setToolTipText( hoverItem.toolTip );
					}
				}
			}
			boolean isSelected = false;
			synchronized( renderer.getScaledItems() )
			{
				ArrayList rectangles = renderer.getScaledItems();
				if( rectangles.size() > 0 )
				{
					clickedItem = null;
					for( int i = rectangles.size() - 1; i >= 0; i-- )
					{
						PageClip rectangle = ( PageClip )rectangles.get( i );
						// Scaled items are already zoomed, so only the 15-units-per-pixel factor
						// is applied here, without the zoom.
						if( rectangle.contains( ( int )( e.getX() * 15 ), ( int )( e.getY() * 15 ) ) )
						{
							clickedItem = rectangle;
							isSelected = true;
							getViewer().setCursor( handCursor );

							if( clickedItem.url != null )
							{
								getViewer().showInfoMessage( clickedItem.url.toString() );
							}
							if( clickedItem.subReport != null )
							{
								getViewer().showInfoMessage( clickedItem.toolTip );
							}
							break;
						}
					}
					if( clickedItem == null )
					{
						getViewer().setCursor( getViewer().getCursorForMode() );
						getViewer().showInfoMessage( null );
					}
				}
			}
			// The tooltip bounds only open a subreport when no visual item is hovered.
			if( tooltipBounds.contains( e.getX(), e.getY() ) && hoverItem == null )
			{
				subreportPending = true;
				getViewer().setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
			}
			else if( !isSelected )
			{
				getViewer().setCursor( getViewer().getCursorForMode() );
				subreportPending = false;
			}
		}
		public void mouseDragged( MouseEvent e )
		{
			Point locationOnScreen = new Point( getLocation().x + getParent().getLocation().x, getLocation().y
				+ getParent().getLocation().y );

			// The drag point is rebased by the page and parent offsets before the viewer's
			// selection handler receives it.
			e = new MouseEvent( ( Component )e.getSource(), e.getID(), e.getWhen(), e.getModifiers(), e.getX()
				+ locationOnScreen.x, e.getY() + locationOnScreen.y, e.getClickCount(), e.isPopupTrigger() );

			getViewer().getSelectionMouseHandler().mouseDragged( e );
		}
	};
	/**
	 * The clipping area for this page.
	 */
	private Area clipArea = new Area();
	/**
	 * The mouse listener that handles hotspot clicks.
	 */
	private MouseListener mouseHandler = new MouseAdapter()
	{

		private Point2D.Double pressPoint = null;

		public void mouseExited( MouseEvent e )
		{
			if( clickedItem != null )
			{
				// Leaving the page resets the cursor only when a clickable item was under the
				// mouse.
				clickedItem = null;
				getViewer().setCursor( Cursor.getDefaultCursor() );
			}
			super.mouseExited( e );
		}
		public void mousePressed( MouseEvent e )
		{
			if( e.isPopupTrigger() )
			{
				getViewer().getMouseListener().mousePressed( e );
				return;
			}
			if( e.getButton() == MouseEvent.BUTTON1 )
			{
				// Focus is requested so that key presses reach processKeyEvent and from there the
				// viewer.
				requestFocusInWindow();
				if( getViewer().getMode() == 2 )
				{
					getViewer().clearSelection();
				}
				invalidate();

				// The press point is kept in viewport-panel coordinates so that mouseReleased can
				// compare it with the release point in the same space.
				pressPoint = new Point2D.Double( getLocation().x + e.getX() + getParent().getLocation().x
					+ getViewer().getViewportPanel().getX(), getLocation().y + e.getY() + getParent().getLocation().y
					+ getViewer().getViewportPanel().getY() );
				getViewer().setDragStartX( ( int )pressPoint.x );
				getViewer().setDragStartY( ( int )pressPoint.y );
				getViewer().updateScrollIncrements( true );
			}
		}
		public void mouseReleased( MouseEvent e )
		{
			if( e.isPopupTrigger() )
			{
				getViewer().getMouseListener().mouseReleased( e );
				return;
			}
			if( e.getButton() != MouseEvent.BUTTON1 )
			{
				return;
			}
			if( clickedItem != null || subreportPending )
			{
				Point2D p = new Point2D.Double( e.getX() + getLocation().x + getParent().getLocation().x
					+ getViewer().getViewportPanel().getX(), e.getY() + getLocation().y + getParent().getLocation().y
					+ getViewer().getViewportPanel().getY() );
				// A press and release less than 6 px apart counts as a click. Longer moves are
				// treated as drags and follow no link.
				if( p.distance( pressPoint ) < 6 )
				{
					if( clickedItem != null )
					{
						followLink( clickedItem );
					}
					if( subreportPending )
					{
						getViewer().getReportView().getReportViewer().openReport(
							getViewer().getSearchResult(), reportData );
					}
				}
			}
			// The drag origin is reset before the release is forwarded to the viewer's listener.
			getViewer().setDragStartX( 0 );
			getViewer().setDragStartY( 0 );
			getViewer().getMouseListener().mouseReleased( e );
		}
		public void mouseEntered( MouseEvent e )
		{
			getViewer().setCursor( getViewer().getCursorForMode() );
		}
	};

	/**
	 * A vector containing all hotspot objects on this page
	 */
	private Vector hotspots = new Vector();

	/**
	 * Default page size, used if no scaled page size is known.
	 */
	private static final Dimension pageSize = ReportScrollPane.DEFAULT_PAGE_SIZE;
	/**
	 * Lock object used to wait until the page image has been rendered.
	 */
	private Object lock = new Object();

	/**
	 * The task that is used to render the current page's data
	 */
	private RenderTask renderTask;

	/**
	 * A copy of the rendered page without the hotspot mask
	 */
	private Image sourceImage = null;

	/**
	 * The page margins.
	 */
	private Insets margins = new Insets( 20, 20, 20, 20 );

	/**
	 * The low level page attributes, storing such information as page margins and offsets
	 */
	private PageMetadata pageAttributes;

	/**
	 * The bounds the page image is drawn scaled to after a zoom change until it is
	 * rendered again, or null to draw it unscaled
	 */
	private Rectangle scaledBounds = null;
	/**
	 * Empty bounds, used if no hotspot is on this page
	 */
	private static final Rectangle emptyBounds = new Rectangle();
	/**
	 * Stores the region of the page that is left out of the mask
	 */
	private Rectangle hotspotBounds = emptyBounds;

	/**
	 * The visual marker for hotspots is a red rectangle, this is the marker's stroke.
	 */
	private static final Stroke outlineStroke = new BasicStroke( 2.0f );

	/**
	 * If set, errors of the render task are not reported
	 */
	private boolean initialized;

	/**
	 * If set, the next reload on a newer timestamp is skipped
	 */
	private boolean reloadPending;

	/**
	 * Inits a new page view.
	 *
	 * @param scrollPane
	 *            the viewer component
	 * @param reportData
	 *            ReportData object covering the page
	 * @param pageIdx
	 *            the page number
	 */
	LayoutHelper( ReportScrollPane scrollPane, RenderData reportData, int pageIdx )
	{
		Progress worker = scrollPane.getPaintWorker();
		// A live paint worker must exist before this page can enqueue render tasks.
		if( worker == null || worker.isFinished() )
		{
			scrollPane.setPaintWorker( ReportScrollPane.createPainterWorker( scrollPane.getReportView(),
				scrollPane.getReportView() ) );
		}

		setName( "Vpnl_SwingPageView" );
		viewer = scrollPane;
		zoomFactor = viewer.getZoomFactor();
		renderer.setZoomFactor( zoomFactor );
		this.reportData = reportData;
		this.pageNumber = pageIdx;
		setRequestFocusEnabled( true );
		setFocusable( true );
		setRendererFlag( viewer.isTextSelectionReady() );
		if( viewer.getScaledPageSize() != null )
		{
			// The 3 extra pixels hold the frame and the right and bottom edge lines drawn by
			// drawBorder.
			Dimension newSize = new Dimension( viewer.getScaledPageSize().width + 3,
				viewer.getScaledPageSize().height + 3 );
			setSize( newSize );
			setPreferredSize( newSize );
			setMinimumSize( newSize );
			setMaximumSize( newSize );
		}
		else
		{
			final Dimension size = new Dimension( ( int )( pageSize.width * zoomFactor ),
				( int )( pageSize.height * zoomFactor ) );
			setSize( size );
			setPreferredSize( size );
			setMinimumSize( size );
			setMaximumSize( size );
		}

		ToolTipManager.sharedInstance().setInitialDelay( 800 );
		ToolTipManager.sharedInstance().setReshowDelay( 1000 );
	}

	public Point getToolTipLocation( MouseEvent event )
	{
		if( getToolTipText() != null )
		{
			tooltipShown = true;
		}
		return tooltipPoint;
	}
	/**
	 * Creates the page loader for the wrapped page and runs it.
	 *
	 * @param repaint
	 *            passed on to the page loader
	 */
	void startLoading( boolean repaint )
	{
		ViewerUtils.debug( "load " + this );
		pageLoader = new PageRenderTask2( renderer, this, repaint, false );
		pageLoader.run();
	}

	public void showError( Throwable e )
	{
		getViewer().showError( e );
	}

	public RenderData getReportData()
	{
		return reportData;
	}
	public int getPageNumber()
	{
		return pageNumber;
	}

	/**
	 * Creates an offscreen image for the visible region of the page and attaches it
	 * to the renderer.
	 */
	private void renderVisibleArea()
	{
		Point point = getLocation();
		Component component = getParent();
		Point point2;
		if( component != null )
		{
			point2 = component.getLocation();
		}
		else
		{
			point2 = new Point( 0, 0 );
		}

		Rectangle rectangle = new Rectangle( getViewer().getViewportPanel().getVisibleRect().x
			- ( point.x + point2.x ), getViewer().getViewportPanel().getVisibleRect().y - ( point.y + point2.y ), getViewer()
			.getViewportPanel().getVisibleRect().width, getViewer().getViewportPanel().getVisibleRect().height );

		if( getViewer().getScaledPageSize() != null )
		{
			// The visible rect is grown by 150 px, clamped to the page, then grown and clamped
			// again. A side cut off by the page edge gives its margin to the opposite side. For
			// example, with a view at the page top spanning y 0..600, the first pass gives 0..750
			// and the second gives 0..900.
			rectangle.grow( 150, 150 );
			Rectangle rectangle2 = rectangle.intersection( new Rectangle( getViewer().getScaledPageSize() ) );
			rectangle2.grow( 150, 150 );
			rectangle = rectangle2.intersection( new Rectangle( getViewer().getScaledPageSize() ) );
		}
		int w = rectangle.width;
		int h = rectangle.height;
		// BufferedImage rejects a width or height of zero or less. When the page is fully scrolled
		// out of view, a 1x1 image is used instead.
		if( w <= 0 || h <= 0 )
		{
			rectangle = new Rectangle( 1, 1 );
			w = 1;
			h = 1;
		}
		visibleRect = rectangle;

		try
		{
			offscreenImage = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		}
		catch( OutOfMemoryError oom )
		{
			getViewer().releaseUnusedPages();
			System.gc();
			if( offscreenImage != null )
			{
				offscreenImage.flush();
			}
			offscreenImage = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		}
		Graphics2D g = offscreenImage.createGraphics();
		g.setClip( 0, 0, w, h );
		g.setColor( Color.WHITE );
		g.fillRect( 0, 0, w, h );
		// The renderer draws in page pixel coordinates, so the graphics are shifted to put the
		// visible rect's corner at the image origin.
		g.translate( -rectangle.x, -rectangle.y );

		if( renderer.getGraphics2D() != null )
		{
			renderer.getGraphics2D().dispose();
		}
		renderer.attach( g );
	}

	public void paintComponent( Graphics g )
	{

		PropertyChangeListener[] l = Toolkit.getDefaultToolkit().getPropertyChangeListeners(
			"VIEWER_PAGE_VIEW" );

		for( int i = 0; i < l.length; i++ )
		{
			l[i].propertyChange( new PropertyChangeEvent( this, "VIEWER_PAGE_VIEW", null, new Float( getViewer()
				.getZoomFactor() ) ) );
		}

		g.setColor( backgroundColor );
		( ( Graphics2D )g ).fill( g.getClip() );

		g.setColor( pageColor );
		g.fillRect( 1, 1, getSize().width - 2, getSize().height - 2 );

		if( pageLoader != null )
		{
			Rectangle clip = g.getClipBounds();
			clip.grow( 150, 150 );
			Rectangle pb;

			if( getViewer().getScaledPageSize() != null )
			{
				pb = new Rectangle( getViewer().getScaledPageSize() );
			}
			else
			{
				pb = getBounds();
			}

			Rectangle b = clip.intersection( pb );
			// The page is re-rendered when the repainted area, plus a 150 px margin and clamped to
			// the page, is not covered by the current image.
			if( !imageBounds.contains( b ) )
			{
				requestRender( true );
			}
		}

		// The field is read once so that the null check and the draw use the same image.
		Image pageImage = this.pageImage;
		if( pageImage != null )
		{
			drawPageImage( g, pageImage );
			drawClipShadow( ( Graphics2D )g );
		}
		// Draw error image if loading was stopped or canceled
		else
		{
			if( pageData == null && ( viewer.isLoadingStopped() || viewer.isCanceled() ) )
			{
				g.drawImage( notFoundImage, getSize().width / 2 - notFoundImage.getWidth( this ) / 2, getSize().height
					/ 2 - notFoundImage.getHeight( this ) / 2, this );
			}
		}
		drawBorder( g );
	}

	private void drawBorder( Graphics g )
	{
		g.setColor( borderColor );
		g.drawRect( 0, 0, getSize().width - 2, getSize().height - 2 );
		g.drawRect( getSize().width - 2, 1, 1, getSize().height );
		g.drawRect( 1, getSize().height - 2, getSize().width, 1 );
	}

	private void drawPageImage( Graphics g, Image image )
	{
		Rectangle b = scaledBounds;
		if( b != null )
		{
			// After a zoom change, the old image is stretched to scaledBounds until RenderTask
			// replaces it and clears scaledBounds.
			g.drawImage( image, b.x + imageBounds.x, b.y + imageBounds.y, b.width, b.height, this );
		}
		else
		{
			g.drawImage( image, imageBounds.x + 1, imageBounds.y + 1, this );
		}
	}

	private void drawClipShadow( Graphics2D g )
	{
		// paint cast shadow
		g.setColor( shadowColor );

		AffineTransform tr = g.getTransform();
		// The clip area is in page units, so it is scaled by 1/15 to pixels. The transform is
		// restored afterwards so later drawing is unaffected.
		g.transform( AffineTransform.getScaleInstance( 1.0 / 15, 1.0 / 15 ) );
		g.fill( getClipArea() );
		g.setTransform( tr );
	}

	private void flushImage( Image image )
	{
		if( image != null )
		{
			image.flush();
		}
	}

	/**
	 * Clears the page and source images and removes the input listeners.
	 */
	void clearImages()
	{
		// clearImages also removes the input listeners. An inactive page therefore reacts to no
		// mouse input until addNotify registers them again.
		flushImage( pageImage );
		pageImage = null;
		flushImage( sourceImage );
		sourceImage = null;
		imageBounds = new Rectangle();
		removeInputListeners();
	}

	/**
	 * Handles a click on a link object. If the object contains a hyperlink, it is
	 * passed to the viewer context to be shown. Otherwise, a copy of the report data
	 * for the subreport is opened in a new report view.
	 *
	 * @param link
	 *            The visual item that the user touched
	 */
	private void followLink( PageClip link )
	{
		// For link type 1, the tooltip text is passed on as the URL. Any other type opens the
		// subreport.
		if( link.linkType == 1 )
		{
			try
			{
				getViewer().getReportView().getReportViewer().getViewerContext().showUrl( link.toolTip, null );
			}
			catch( Exception e )
			{
				showError( e );
			}
		}
		else
		{
			// A copy is used so that this page's report data keeps its own properties.
			RenderData newObj = reportData.getCopy();
			newObj.getProperties().remove( "subreport" );
			newObj.setReportProperty( "subreport_ondemand", link.subReport );
			newObj.setReportTitle( link.altText );
			if( getViewer().getReportView().getReportViewer() != null )
			{
				getViewer().getReportView().getReportViewer().addNewReportView( newObj );
			}
		}
	}

	public String toString()
	{
		return "Page #" + pageNumber;
	}

	/**
	 * Clears the current page data if any, and replaces it with the given data.
	 * Requests a new rendering of the page.
	 *
	 * @param data
	 *            The page data
	 */
	public void setPageData( byte[] data )
	{
		if( pageData != null )
		{
			pageData = null;
		}
		if( data != null )
		{
			// pageData was already cleared above. If readTokens throws, the page stays without
			// data and no render is requested.
			final Loader loader = new Loader();
			loader.data = data;
			loader.readTokens();
			pageData = data;

			requestRender( true );
		}
	}

	/**
	 * Enqueues a new rendering request for this page if the page is active and its
	 * data has been loaded.
	 *
	 * @param scrolled
	 *            If false, a request is only made if there is no page image yet.
	 */
	void requestRender( boolean scrolled )
	{

		// A render needs an active page, an existing loader and loaded data. When scrolled is
		// false, the page also must not have an image yet.
		if( active && pageLoader != null && pageData != null && ( scrolled || pageImage == null ) )
		{
			renderTask = new RenderTask();
			// create a new paint worker if there is none or it has finished
			if( getViewer().getPaintWorker() == null || getViewer().getPaintWorker().isFinished() )
			{
				getViewer().setPaintWorker(
					ReportScrollPane.createPainterWorker( getViewer().getReportView(), getViewer().getPaintWorker().component2 ) );
			}
			getViewer().getPaintWorker().enqueue( renderTask );
		}
	}

	/**
	 * Returns the data that the page represents. May be null if no data has been set.
	 *
	 * @return A raw byte array holding the data
	 */
	public byte[] getCachedPageData()
	{
		return pageData;
	}

	public boolean acceptReportInfo( ReportProperties2 prop )
	{
		return getViewer().applyRenderState( prop );
	}

	public boolean acceptPageMetadata( PageMetadata metaData )
	{
		pageAttributes = metaData;
		pageNumber = metaData.getPageNumber();
		Insets margins = getMargins();
		margins.right = metaData.getOffsetX();
		margins.left = metaData.getLeft();
		margins.top = metaData.getTop();
		margins.bottom = metaData.getOffsetY();
		// The page size is converted from page units to pixels at 15 per pixel. For example, left
		// 0 + width 12240 + offset 0 gives 816.
		int w = ( int )( ( metaData.getLeft() + metaData.getWidth() + metaData.getOffsetX() ) / 15f );
		int h = ( int )( ( metaData.getTop() + metaData.getHeight() + metaData.getOffsetY() ) / 15f );
		final Dimension dim = new Dimension( w, h );
		getViewer().setPageSize( dim );
		renderVisibleArea();
		// A newer server timestamp triggers a reload, unless a pending reload flag is set. That
		// flag is consumed once here. Storing the timestamp afterwards ensures this fires only
		// once per timestamp.
		if( getViewer().getTimestamp() < metaData.getTimestamp() )
		{
			if( !reloadPending )
			{
				getViewer().reload();
			}
			else
			{
				reloadPending = false;
			}
			getViewer().refreshGroupTree( true );
			getViewer().setTimestamp( metaData.getTimestamp() );
		}
		return true;
	}

	public boolean isBusy()
	{
		return viewer.isPromptsShowing();
	}

	public void showPrompts( PromptData[] prompts )
	{
		getViewer().runPrompts( prompts );
	}

	/**
	 * Marks the page as active or inactive. An active page without an image requests
	 * a rendering, an inactive page clears its images.
	 *
	 * @param active
	 *            true to activate the page
	 */
	void setActive( boolean active )
	{
		this.active = active;
		if( active )
		{
			if( pageImage == null && renderer != null )
			{
				if( getViewer().getZoomFactor() != zoomFactor )
				{
					setZoomFactor( getViewer().getZoomFactor() );
				}
				requestRender( true );
			}
		}
		else
		{
			clearImages();
		}
	}

	/**
	 * Sets the zoom factor for the page.
	 *
	 * @param zoomFactor
	 *            The new zoom factor (1=100%)
	 */
	void setZoomFactor( float zoomFactor )
	{
		// The ratio must be taken before this.zoomFactor is overwritten. For example, going from
		// 1.0 to 1.5 gives 1.5.
		final float diffFactor = zoomFactor / this.zoomFactor;
		if( this.zoomFactor != zoomFactor )
		{
			if( getViewer().getReportPageSize() != null )
			{
				Image pageData = pageImage;
				if( pageData != null )
				{
					final int h;
					final int w;
					// Successive zooms without a render in between chain from the last scaled
					// size. For example, 800 px at ratio 1.5 gives 1200, and a further ratio of
					// 0.5 gives 600.
					if( scaledBounds == null )
					{
						w = pageData.getWidth( null );
						h = pageData.getHeight( null );
					}
					else
					{
						w = scaledBounds.width;
						h = scaledBounds.height;
					}
					scaledBounds = new Rectangle( imageBounds.x + 1, imageBounds.y + 1, ( int )( w * diffFactor ),
						( int )( h * diffFactor ) );
				}
			}
			this.zoomFactor = zoomFactor;
			// A re-render is only requested if an image was already showing.
			if( pageImage != null )
			{
				requestRender( true );
			}
		}
	}

	/**
	 * Computes the bounds of the hotspot area, i.e. the region that is left out of the
	 * search mask.
	 */
	private void computeHotspotBounds( float startRow, float endRow )
	{
		Rectangle bounds = null;
		Insets margins = getMargins();
		int topMargin = margins.top;
		int bottomMargin = margins.bottom;
		int rightMargin = margins.right;
		int leftMargin = margins.left;

		// -1 means: use the page margin
		float top = startRow == -1 ? topMargin / 15f : startRow;
		float bottom = endRow == -1 ? getViewer().getReportPageSize().height - bottomMargin / 15f : endRow;
		// The bounds are made relative to the image origin in unzoomed pixels. drawHotspotMask
		// scales them by the zoom factor.
		float dy1 = top - imageBounds.y / zoomFactor;
		float dy2 = bottom - imageBounds.y / zoomFactor;
		float dx = -( imageBounds.x / zoomFactor );

		// Left and right are at least 1/zoom, which is one pixel after scaling.
		float left = Math.max( leftMargin / 15f, 1f / zoomFactor );
		float right = Math.max( rightMargin / 15f, 1f / zoomFactor );

		int x = ( int )( left + dx );
		int y = ( int )( dy1 );
		int width = ( int )( getViewer().getReportPageSize().width - right - left );
		int height = ( int )( dy2 - dy1 );
		bounds = new Rectangle( x, y, width, height );
		hotspotBounds = bounds;
	}

	/**
	 * Redraws the page image from the source image with the current hotspot mask.
	 */
	void rescaleImage()
	{
		// The image is only redrawn when the hotspot bounds moved or the mask has to appear or
		// disappear.
		if( !isHotspotChanged() )
		{
			return;
		}

		BufferedImage bmp;
		Image pageImage = this.pageImage;
		Image sourceImage = this.sourceImage;
		// The mask is drawn onto a fresh copy of the unmasked source image, so earlier masks do
		// not pile up.
		if( sourceImage != null )
		{
			updateHotspotBounds();
			final int w1 = sourceImage.getWidth( null );
			final int h1 = sourceImage.getHeight( null );
			bmp = new BufferedImage( w1, h1, BufferedImage.TYPE_INT_RGB );
			Graphics2D g = ( Graphics2D )bmp.getGraphics();
			g.drawImage( sourceImage, 0, 0, null );

			drawHotspotMask( g );
			g.dispose();

			this.pageImage = bmp;
		}
		repaint();
	}

	private boolean isHotspotChanged()
	{
		Rectangle bounds = hotspotBounds;
		// This also updates hotspotBounds as a side effect. The old value is compared afterwards.
		updateHotspotBounds();

		boolean maskVisible;
		// Highlight offsets of -2 on both axes mean no highlight.
		if( getViewer().getHighlightOffsetX() == -2f && getViewer().getHighlightOffsetY() == -2f )
		{
			// clear
			maskVisible = maskShown;
		}
		else
		{
			// apply hotspot
			maskVisible = !maskShown;
		}
		return !bounds.equals( hotspotBounds ) || maskVisible;
	}

	/**
	 * Updates the hotspot bounds.
	 */
	private void updateHotspotBounds()
	{
		float startMargin = getViewer().getHighlightOffsetX();
		float endMargin = getViewer().getHighlightOffsetY();
		int startPageIndex = getViewer().getHighlightStart();
		int endPageIndex = getViewer().getHighlightEnd();
		// A page between the start and end pages is masked margin to margin. The start page is
		// open at the bottom and the end page is open at the top. Any other page gets empty
		// bounds.
		if( pageNumber == startPageIndex && pageNumber == endPageIndex )
		{
			computeHotspotBounds( startMargin, endMargin );
		}
		else if( pageNumber == startPageIndex )
		{
			computeHotspotBounds( startMargin, -1 );
		}
		else if( pageNumber == endPageIndex )
		{
			computeHotspotBounds( -1, endMargin );
		}
		else if( pageNumber > startPageIndex && pageNumber < endPageIndex )
		{
			computeHotspotBounds( -1, -1 );
		}
		else
		{
			hotspotBounds = emptyBounds;
		}
	}

	/**
	 * Lets the page draw the search mask (=a translucent, dark overlay) onto the current
	 * page image (if any).
	 *
	 * @param g
	 *            The Graphics2D object to draw with
	 */
	private void drawHotspotMask( Graphics2D g )
	{
		// maskShown records whether a mask is on the current image. isHotspotChanged reads it.
		maskShown = getViewer().getHighlightOffsetX() != -2f && getViewer().getHighlightOffsetY() != -2f;
		if( maskShown )
		{
			g.setColor( maskColor );
			Area area = new Area( getViewer().getScaledPageSize() != null ? new Rectangle( getViewer().getScaledPageSize() )
				: new Rectangle( getBounds() ) );
			Area visibleArea = new Area( hotspotBounds );
			// The hotspot is scaled by the zoom factor to match the image pixels, then cut out of
			// the full-page mask.
			visibleArea.transform( AffineTransform.getScaleInstance( zoomFactor, zoomFactor ) );
			area.subtract( visibleArea );
			g.fill( area );
			g.setColor( outlineColor );
			g.setStroke( outlineStroke );
			g.draw( visibleArea );
		}
	}

	/**
	 * Makes the calling thread sleep until the offscreen image has been rendered onto
	 * the page, i.e. until the page can be displayed.
	 *
	 * @throws InterruptedException
	 *             if the waiting thread is interrupted
	 */
	void waitForPage() throws InterruptedException
	{
		synchronized( lock )
		{
			// The loop polls every 100 ms and exits once an image exists or loading is stopped or
			// canceled. RenderTask notifies the lock when it finishes.
			while( pageImage == null && !getViewer().isLoadingStopped() && !getViewer().isCanceled() )
			{
				// With an empty queue, loading is started if no data is present, and the page is
				// activated so that a render gets queued.
				if( getViewer().getPaintWorker().getQueue().size() == 0 )
				{
					if( pageData == null )
					{
						startLoading( false );
					}
					setActive( true );
				}
				else if( getViewer().getPaintWorker().isFinished() )
				{
					// If the worker has finished but tasks remain, the next task runs on the
					// waiting thread.
					runNextTask( getViewer().getPaintWorker() );
				}
				lock.wait( 100 );
			}
		}
	}

	private void runNextTask( WorkerThread worker )
	{
		List queue = worker.getQueue();
		if( queue.size() > 0 )
		{
			// The head task is removed and run synchronously on the calling thread.
			worker.currentTask = ( Runnable )queue.remove( 0 );
			worker.currentTask.run();
		}
	}

	public void addNotify()
	{
		// The listeners are removed first so that repeated addNotify calls never register them
		// twice.
		removeInputListeners();
		addMouseListener( mouseHandler );
		addMouseMotionListener( mouseMotionHandler );
		super.addNotify();
	}

	void removeInputListeners()
	{
		removeMouseListener( mouseHandler );
		removeMouseMotionListener( mouseMotionHandler );
	}

	public void removeNotify()
	{
		// The listeners are kept while the group tree is shown.
		if( !getViewer().isGroupTreeShown() )
		{
			removeInputListeners();
		}
		super.removeNotify();
	}

	protected void processKeyEvent( KeyEvent event )
	{
		// pass all key presses directly to the viewer
		getViewer().processKeyEvent( event );
	}

	/**
	 * Gets a font by id and style.
	 *
	 * @param fontId
	 *            The font id
	 * @param style
	 *            The font style
	 * @return A font object for the given id and style
	 */
	public Font getFontFor( int fontId, int style )
	{
		return ViewerUtils.getFont( getViewer().getPendingPageViews(), fontId, style, reportData );
	}

	public int compareTo( Object obj )
	{
		// An object that is not a LayoutHelper is always ordered after this page.
		if( !( obj instanceof LayoutHelper ) )
		{
			return -1;
		}
		LayoutHelper o = ( LayoutHelper )obj;
		return pageNumber - o.pageNumber;
	}

	/**
	 * @return the viewer
	 */
	ReportScrollPane getViewer()
	{
		return viewer;
	}

	public Cursor getCursor()
	{
		return viewer.getCursor();
	}

	/**
	 * @param reloadPending
	 *            the reloadPending to set
	 */
	void setReloadPending( boolean reloadPending )
	{
		this.reloadPending = reloadPending;
	}

	/**
	 * @return the pageLoader
	 */
	PageRenderTask2 getPageLoader()
	{
		return pageLoader;
	}

	PageMetadata getPageAttributes()
	{
		// Missing attributes may block until the page is rendered. On interrupt, the trace is
		// logged and null can be returned.
		if( pageAttributes == null )
		{
			try
			{
				waitForPage();
			}
			catch( InterruptedException e )
			{
				ViewerUtils.printStackTrace( e );
			}
		}
		return pageAttributes;
	}
	public void onRefreshDone()
	{
		getViewer().getPendingPageViews().clear();
	}

	void setRendererFlag( boolean textSelectionReady )
	{
		renderer.setAutoFit( textSelectionReady );
	}

	void setClipArea( Area clipArea1 )
	{
		clipArea = clipArea1;
	}

	Area getClipArea()
	{
		return clipArea;
	}

	public Vector getHotspots()
	{
		return hotspots;
	}

	Insets getMargins()
	{
		return margins;
	}

	class RenderTask implements Runnable
	{

		/**
		 * Renders the current page's instruction data onto the page image if available.
		 */

		public void run()
		{
			try
			{
				// Return if someone has fired a new rendering request before we got to run
				if( renderTask != this )
				{
					return;
				}
				renderer.setZoomFactor( getViewer().getZoomFactor() );
				pageLoader.onPageData( pageData );
				Image offscreenImage = LayoutHelper.this.offscreenImage;
				if( offscreenImage != null )
				{
					Image img = offscreenImage;
					// An unmasked copy is kept in sourceImage so that rescaleImage can redraw the
					// mask later. If memory runs out, sourceImage becomes null and rescaleImage
					// then leaves the image unchanged.
					Image tmp = sourceImage;
					flushImage( tmp );
					final int h;
					final int w;
					try
					{
						w = img.getWidth( null );
						h = img.getHeight( null );
						tmp = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
						Graphics2D g = ( Graphics2D )tmp.getGraphics();
						g.drawImage( img, 0, 0, null );
						g.dispose();
						sourceImage = tmp;
					}
					catch( OutOfMemoryError oom )
					{
						if( tmp != null )
						{
							getViewer().releaseUnusedPages();
							System.gc();
							tmp.flush();
							sourceImage = null;
						}
					}
					imageBounds = visibleRect;
					pageImage = img;
					updateHotspotBounds();
					Graphics2D g1 = ( Graphics2D )img.getGraphics();
					drawHotspotMask( g1 );
					g1.dispose();
					offscreenImage.flush();
					// The offscreen image now belongs to pageImage. Clearing the field lets
					// renderVisibleArea create a fresh image next time.
					LayoutHelper.this.offscreenImage = null;
				}
				imageBounds = visibleRect;
				scaledBounds = null;
				if( renderer != null && renderer.getGraphics2D() != null )
				{
					renderer.getGraphics2D().dispose();
					renderer.detach();
				}
				repaint();
				// We are ready now.
				synchronized( lock )
				{
					// This wakes any thread blocked in waitForPage.
					lock.notify();
				}
			}
			catch( Throwable ex )
			{
				Throwable thr = ex;
				// Render errors are only reported while initialized is false.
				if( !initialized )
				{
					if( ViewerUtils.isProtocolMismatch() )
					{
						thr = new ViewerException( "The report seems to use a newer version of the Viewer protocol"
							+ " (version " + ViewerUtils.getProtocolVersion() + "), this" + " may " + "cause problems...",
							ex );
					}
					showError( thr );
					getViewer().setLoading( true );
				}
			}
		}

		public String toString()
		{
			return "RenderRunnable for page #" + LayoutHelper.this.pageNumber;
		}

	}

}

/*
 * Displays one report page as a fixed-size Swing panel. Raw page bytes arrive through onPageData,
 * and a PageRenderer draws them through pageModel into an off-screen image that covers only the
 * visible part of the page plus a margin. Each render runs as a RenderRunnable queued on the
 * viewer's shared RenderWorker. The task keeps an unhighlighted backup copy, draws the selection
 * mask, publishes renderedImage for paintComponent and notifies renderLock so waitForRender can
 * return. The mouse listeners hit-test pageModel for tooltips and links and forward presses, drags
 * and releases to the viewer in page-panel coordinates. Rendering needs load to create the
 * renderer, setActive(true) and page data, in any order, before requestRender queues work.
 */
package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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

import com.inet.viewer.i18n.MessageLookup;

/**
 * A rendered page, which paints itself into <code>Swing</code> components.
 */
public class SwingPageView extends JPanel implements PageView, Comparable {

  /**
   * Black at 30% alpha, filled over the viewer's shadow area for this page after the page image is
   * drawn.
   */
  private static final Color SHADOW_COLOR = new Color( 0, 0, 0, 0.3f );

  /**
   * Translucent dark gray painted over every part of the page outside the selected rectangle.
   */
  private static final Color MASK_COLOR = new Color( 15, 15, 15, 64 );

  private static final Color BACKGROUND_COLOR = Color.LIGHT_GRAY;

  private static final Color PAGE_COLOR = Color.WHITE;

  private static final Color BORDER_COLOR = Color.BLACK;

  /**
   * Outline colour of the selected rectangle, drawn with BORDER_STROKE.
   */
  private static final Color SELECTION_COLOR = Color.RED;

  /**
   * Copied for sub-report link clicks and passed to font loading; the reference never changes
   * after construction.
   */
  private final RenderData reportData;

  /**
   * Starts as the constructor argument and is overwritten by acceptBoxFormat; it drives the
   * selection page tests in computeVisibleArea and the order in compareTo.
   */
  private int pageNumber;

  /**
   * Zoom the current image belongs to; setZoomFactor divides the new zoom by it to stretch the old
   * image until a new render arrives.
   */
  private float zoomFactor;

  private final ReportDocument viewer;

  /**
   * Shown while the mouse is over an entry of the page model's scaled items.
   */
  static final Cursor HAND_CURSOR = new Cursor( Cursor.HAND_CURSOR );

  /**
   * Bytes last accepted by onPageData; while null, requestRender queues nothing and paintComponent
   * may show the not-found image.
   */
  private byte[] pageData;

  /**
   * Created by load; requestRender and the re-render check in paintComponent both do nothing while
   * it is null.
   */
  private PageRenderer renderer;

  private final PageModel pageModel = new PageModel();

  /** The image, on which the page is drawn */
  private BufferedImage pageImage;

  /** Offset of the page image */
  private Rectangle imageBounds = new Rectangle();

  /** The page after we drew it */
  private Image renderedImage;

  /** A placeholder image, which is displayed if the page could not be loaded */
  private static final Image NOT_FOUND_IMAGE = ViewerUtils.getImageIcon( "notfound.gif" ).getImage();

  /**
   * Offset of the currently displayed image. This is the area, in which the
   * result of the pageModel was drawn. We use it to check, if the page must be
   * rendered again.
   */
  private Rectangle imageOffset = new Rectangle();

  /**
   * The current link, for which the tool tip is shown.
   */
  private Hotspot tooltipLink = null;

  /**
   * The current link, where a click must be notified or the current cursor must
   * be Cursor.HAND_CURSOR.
   */
  private Hotspot activeLink = null;

  /**
   * Set by setActive; requestRender queues work only while this is true, and deactivating frees
   * the images.
   */
  private boolean active;

  /**
   * The area of the hot region
   */
  private Rectangle hotRegion = new Rectangle();

  /** Flag to check if we are in the HotRegion */
  private boolean overHotRegion = false;

  /**
   * Flag to determine, if the selection mask was drawn
   */
  private boolean maskChanged = false;

  /**
   * Location returned to Swing for the tooltip; it is fixed 15 pixels right of and below the first
   * hover point until the tooltip has been shown, so the tip does not follow the mouse.
   */
  private Point tooltipPoint = null;

  /**
   * Set in getToolTipLocation once Swing asks for a location; cleared when the mouse leaves every
   * shape.
   */
  private boolean tooltipShown;

  private MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {

    // Runs three checks in order: tooltip shapes, then link items for the hand cursor and status
    // text, then the hot region. The flag from the second check keeps the third from resetting a
    // link cursor.
    public void mouseMoved( MouseEvent e ) {
      // Holds the list's monitor while iterating, so code that also synchronizes on this list
      // cannot run during the search.
      synchronized( pageModel.getShapes() ) {
        ArrayList set = pageModel.getShapes();
        if( set.size() > 0 ) {
          boolean tooltipLinkFound = false;
          // Searches from last to first, so where shapes overlap the one added last wins.
          for( int i = set.size() - 1; i >= 0; i-- ) {
            Hotspot link = (Hotspot)set.get( i );
            // Mouse pixels are converted into shape coordinates by multiplying by 15 and dividing
            // by the zoom; for example x = 30 at zoom 1.5 gives 30 * 15 / 1.5 = 300.
            if( link.contains( (int)( e.getX() * 15.0f / getViewer().getZoomFactor() ), (int)( e
              .getY()
              * 15.0f / getViewer().getZoomFactor() ) ) ) {
              if( tooltipLink != link ) {
                tooltipLink = link;
              }
              // The point is captured only while no tooltip is showing, so moving within a shape
              // leaves an open tooltip where it is.
              if( !tooltipShown ) {
                tooltipPoint = e.getPoint();
                tooltipPoint.translate( 15, 15 );
              }

              tooltipLinkFound = true;
              break;
            }
          }
          // Leaving every shape clears the tooltip state, so the next shape hovered gets a fresh
          // location.
          if( !tooltipLinkFound ) {
            setToolTipText( null );
            tooltipPoint = null;
            tooltipShown = false;
            tooltipLink = null;
          } else {
            setToolTipText( tooltipLink.toolTip );
          }

        }
      }

      boolean foundHandCursorLink = false;

      // Unlike the shapes above, scaled items are tested with pixel coordinates times 15 and no
      // division by the zoom factor.
      synchronized( pageModel.getScaledItems() ) {
        ArrayList set = pageModel.getScaledItems();
        if( set.size() > 0 ) {
          // Cleared before the search, so a click after moving off a link does nothing.
          activeLink = null;
          for( int i = set.size() - 1; i >= 0; i-- ) {
            Hotspot link = (Hotspot)set.get( i );
            if( link.contains( (int)( e.getX() * 15.0f ), (int)( e.getY()
              * 15.0f ) ) ) {
              activeLink = link;
              foundHandCursorLink = true;
              viewer.setCursor( HAND_CURSOR );
              // URL links and sub-report links both put their tooltip text into the status line.
              if( link.url != null ) {
                getViewer().showStatus( link.toolTip );
              }
              if( link.subReport != null ) {
                getViewer().showStatus( link.toolTip );
              }
              break;
            }
          }
          // Only reached when the list is non-empty; an empty list leaves the cursor and status
          // unchanged here.
          if( activeLink == null ) {
            viewer.setCursor( viewer.getViewCursor() );
            getViewer().showStatus( null );
          }
        }
      }

      // The hot region uses raw pixel coordinates and only applies when no tooltip shape is under
      // the mouse.
      if( hotRegion.contains( e.getX(), e.getY() ) && tooltipLink == null ) {
        overHotRegion = true;
        viewer.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
      } else {
        if( !foundHandCursorLink ) {
          viewer.setCursor( viewer.getViewCursor() );
          overHotRegion = false;
        }
      }

    }

    // Converts the event into the parent's parent coordinates by adding this panel's and its
    // parent's locations, then forwards it to the viewer's drag handling. For example, a panel at
    // (10, 500) inside a parent at (5, 0) turns (20, 30) into (35, 530).
    public void mouseDragged( MouseEvent e ) {
      Point containerBounds = new Point( getLocation().x + getParent().getLocation().x, getLocation().y
        + getParent().getLocation().y );
      MouseEvent moveEvent = new MouseEvent( (Component)e.getSource(), e.getID(), e.getWhen(), e
        .getModifiers(), e.getX()
        + containerBounds.x, e.getY() + containerBounds.y, e.getClickCount(), e.isPopupTrigger() );
      getViewer().getMouseMotionListener().mouseDragged( moveEvent );
    }

  };

  /**
   * The clipped area.
   */
  private Area clipArea = new Area();

  private MouseListener mouseListener = new MouseAdapter() {

    // Press location in page-panel coordinates, kept until release to tell a click from a drag.
    private Point2D.Double pressPoint = null;

    // Clearing the link on exit keeps a release outside the page from opening the last hovered
    // link.
    public void mouseExited( MouseEvent event ) {
      if( activeLink != null ) {
        activeLink = null;
        viewer.setCursor( Cursor.getDefaultCursor() );
      }
      super.mouseExited( event );
    }

    /**
     * Forwards popup triggers to the viewer. On a left click the press point is
     * stored and passed to the viewer.
     */
    public void mousePressed( MouseEvent event ) {
      // Popup triggers go to the viewer's listener unchanged; only button 1 is handled here.
      if( event.isPopupTrigger() ) {
        viewer.getMouseListener().mousePressed( event );
      } else {
        if( event.getButton() == MouseEvent.BUTTON1 ) {

          // Taking focus lets key events reach processKeyEvent, which passes them to the viewer.
          requestFocusInWindow();

          // In viewer mode 2, a new press first clears the existing selection.
          if( getViewer().getMode() == 2 ) {
            getViewer().clearSelection();
          }
          invalidate();

          // Sums this panel's location, its parent's location and the page panel's position to get
          // coordinates comparable across pages.
          pressPoint = new Point2D.Double( getLocation().x + event.getX() + getParent().getLocation().x
            + getViewer().getPagePanel().getX(), getLocation().y + event.getY() + getParent().getLocation().y
            + getViewer().getPagePanel().getY() );

          getViewer().setPressedX( (int)pressPoint.x );
          getViewer().setPressedY( (int)pressPoint.y );
          getViewer().setMousePressed( true );
        }
      }
    }

    /**
     * On release, a click on a link or the hot region is handled and the
     * viewer is notified.
     */
    public void mouseReleased( MouseEvent event ) {
      if( event.isPopupTrigger() ) {
        viewer.getMouseListener().mouseReleased( event );
      } else {
        if( event.getButton() == MouseEvent.BUTTON1 ) {

          // The link is opened only if the release is less than 6 pixels from the press; for
          // example, press (100, 100) and release (103, 104) are 5 apart and count as a click,
          // while (106, 100) is 6 apart and does not.
          if( activeLink != null || overHotRegion ) {
            Point pressedPoint = new Point( event.getX() + getLocation().x + getParent().getLocation().x
              + getViewer().getPagePanel().getX(), event.getY() + getLocation().y
              + getParent().getLocation().y
              + getViewer().getPagePanel().getY() );

            if( pressedPoint.distance( pressPoint ) < 6 ) {
              if( activeLink != null ) {
                handleLinkClick( activeLink );
              }
              // overHotRegion: the hot region is never set in this page view, and no viewer shows hot regions
            }
          }
          // The stored press position is reset and the release is forwarded to the viewer whether
          // or not a link was clicked.
          getViewer().setPressedX( 0 );
          getViewer().setPressedY( 0 );
          getViewer().getMouseListener().mouseReleased( event );
        }
      }
    }

    // Restores the viewer's current view cursor whenever the mouse enters the page.
    public void mouseEntered( MouseEvent e ) {
      viewer.setCursor( viewer.getViewCursor() );
    }

  };

  private Vector pendingItems = new Vector();

  /** The normal page width, used if the width of the report is undefined */
  private static final Dimension DEFAULT_PAGE_SIZE = ReportDocument.DEFAULT_PAGE_SIZE;

  /**
   * Monitor that RenderRunnable notifies after finishing and that waitForRender waits on.
   */
  private Object renderLock = new Object();

  /**
   * Newest queued task; a task finds it has been replaced and does nothing, so only the latest
   * request renders.
   */
  private RenderRunnable renderTask;

  /**
   * Copy of the last rendered image taken before the highlight is drawn; refresh redraws selection
   * changes from it without rendering again.
   */
  private Image backupImage = null;

  /**
   * The starting 20s are replaced in acceptBoxFormat; updateVisibleArea divides these values by
   * 15.
   */
  private Insets margins = new Insets( 20, 20, 20, 20 );

  private PageInfo pageInfo;

  /**
   * When set, drawPageImage stretches the old image to these bounds after a zoom change; each
   * finished render clears it.
   */
  private Rectangle scaledBounds = null;

  /**
   * Compared by identity in drawHighlight to detect that this page has no selected part.
   */
  private static final Rectangle EMPTY_BOUNDS = new Rectangle();

  /**
   * Selected part of this page in unzoomed coordinates; drawHighlight scales it by zoomFactor
   * before drawing.
   */
  private Rectangle visibleArea = EMPTY_BOUNDS;

  private static final Stroke BORDER_STROKE = new BasicStroke( 2f );

  /**
   * While true, render failures are neither shown nor flagged on the viewer.
   */
  private boolean errorReported;

  /**
   * When set, acceptBoxFormat skips its next reload and clears the flag.
   */
  private boolean reloadPending;

  class RenderRunnable implements Runnable {

    public void run() {
      try {
        // Stale check: a newer request replaces renderTask, so this older task skips all work.
        if( renderTask == this ) {
          pageModel.setZoomFactor( getViewer().getZoomFactor() );
          // The renderer draws into pageModel's graphics, which updateImage attached to pageImage;
          // that image is read next.
          getRenderer().renderPage( pageData );
          Image image = pageImage;
          if( image != null ) {

            Image scaledImage = image;
            Image backupImage2 = backupImage;
            // The previous backup is flushed before its replacement is allocated, to lower memory
            // use.
            flushImage( backupImage2 );
            try {
              backupImage2 = new BufferedImage( scaledImage.getWidth( null ), scaledImage.getHeight( null ),
                BufferedImage.TYPE_INT_RGB );
              Graphics2D backupGraphics = (Graphics2D)backupImage2.getGraphics();
              backupGraphics.drawImage( scaledImage, 0, 0, null );
              backupGraphics.dispose();
              backupImage = backupImage2;
            } catch( OutOfMemoryError e ) {
              if( backupImage2 != null ) {
                getViewer().freeMemory();
                System.gc();
                backupImage2.flush();
                backupImage = null;
              }
            }

            // Records the area the new image covers, so paintComponent can tell when scrolling
            // leaves it and needs another render.
            imageOffset = imageBounds;
            renderedImage = scaledImage;
            computeVisibleArea();
            // The highlight goes onto the displayed image only after the backup copy was made, so
            // the backup stays unhighlighted.
            Graphics2D imageGraphics = (Graphics2D)scaledImage.getGraphics();
            drawHighlight( imageGraphics );
            imageGraphics.dispose();
            image.flush();
            // Cleared so the next render needs a new image from updateImage.
            pageImage = null;
          }
          imageOffset = imageBounds;
          // The new image matches the current zoom, so it is drawn at its own size instead of
          // stretched.
          scaledBounds = null;
          if( pageModel != null ) {
            if( pageModel.getGraphics() != null ) {
              pageModel.getGraphics().dispose();
              pageModel.releaseGraphics();
            }
          }
          repaint();
          // Wakes any thread in waitForRender without waiting out its 100 ms timeout.
          synchronized( renderLock ) {
            renderLock.notify();
          }
        }
      } catch( Throwable t ) {
        // When the report looks outdated, the error is wrapped with a protocol version message
        // before it is shown and the viewer is flagged.
        if( !errorReported ) {
          if( ViewerUtils.isReportOutdated() ) {
            t = new ViewerException( "The report seems to use a newer version of the Viewer protocol (version "
              + ViewerUtils.getProtocolVersion()
              + "), this"
              + " may "
              + "cause problems...",
              t );
          }
          showError( t );
          getViewer().setRenderError( true );
        }
      }
    }

    public String toString() {
      return "RenderRunnable for page #" + pageNumber;
    }
  }

  /**
   * Constructor.
   * 
   * @param viewer the viewer
   * @param reportData the data for the report
   * @param pageNumber the number of this page in the viewer
   */
  SwingPageView( ReportDocument viewer, RenderData reportData, int pageNumber ) {
    // Makes sure a live render worker exists before any render can be requested.
    RenderWorker worker = viewer.getRenderWorker();
    if( worker == null || worker.isFinished() ) {
      viewer.setRenderWorker( ReportDocument.createRenderWorker( viewer.getReportView(), viewer
        .getReportView() ) );
    }

    setName( "Vpnl_SwingPageView" );

    this.viewer = viewer;
    this.zoomFactor = viewer.getZoomFactor();
    this.pageModel.setZoomFactor( zoomFactor );
    this.reportData = reportData;
    this.pageNumber = pageNumber;

    setRequestFocusEnabled( true );
    setFocusable( true );

    setMarksVisible( viewer.isMarksVisible() );


    // Minimum, maximum and preferred are all set to one size, so layouts cannot resize the page;
    // the 3 extra pixels hold the lines drawn by drawBorder.
    if( viewer.getScaledPageSize() != null ) {
      Dimension size = new Dimension( viewer.getScaledPageSize().width + 3, viewer.getScaledPageSize().height + 3 );
      setSize( size );
      setPreferredSize( size );
      setMinimumSize( size );
      setMaximumSize( size );
    } else {
      // Without a known page size the default size is scaled by the zoom; for example, a default
      // width of 600 at zoom 1.5 would give 900.
      Dimension size = new Dimension( (int)( DEFAULT_PAGE_SIZE.width * zoomFactor ),
        (int)( DEFAULT_PAGE_SIZE.height * zoomFactor ) );
      setSize( size );
      setPreferredSize( size );
      setMinimumSize( size );
      setMaximumSize( size );
    }
    // These delays are set on Swing's shared tooltip manager, so they apply to every tooltip in
    // the application: 800 ms before the first tip and 1000 ms to reshow.
    ToolTipManager.sharedInstance().setInitialDelay( 800 );
    ToolTipManager.sharedInstance().setReshowDelay( 1000 );
  }

  /**
   * Swing asks for this location when it shows the tooltip, which marks it shown; a null point
   * lets Swing use its default location.
   */
  public Point getToolTipLocation( MouseEvent e ) {
    if( getToolTipText() != null ) {
      tooltipShown = true;
    }
    return tooltipPoint;
  }

  /**
   * Runs the new renderer on the calling thread, not on the render worker, then clears the hovered
   * link.
   */
  void load( boolean performScale ) {
    ViewerUtils.debug( "load " + this );
    renderer = new PageRenderer( pageModel, this, performScale, false );
    renderer.run();
    activeLink = null;
  }

  /**
   * Shows an error message in the viewer.
   * 
   * @param throwable the exception
   */
  public void showError( Throwable throwable ) {
    getViewer().showError( throwable );
  }

  /**
   * Returns the RenderData Object currently used for this page
   * 
   * @return RenderData, the retrieved data
   */
  public RenderData getReportData() {
    return reportData;
  }

  /**
   * Gets the number of this page
   * 
   * @return the page number
   */
  public int getPage() {
    return pageNumber;
  }

  /**
   * Computes the part of the page panel's visible rectangle that falls on this page, grown by 150
   * pixels and clipped to the page. For example, a visible rectangle starting at y = 1200 over a
   * page placed at y = 1000 starts at y = 200, grows to y = 50 with height plus 300, then is
   * clipped. It then creates the off-screen image for that area and attaches its graphics to
   * pageModel.
   */
  private void updateImage() {
    Point locationPoint = getLocation();
    Container parent = getParent();
    Point offsetPoint;
    if( parent != null ) {
      offsetPoint = parent.getLocation();
    } else {
      offsetPoint = new Point( 0, 0 );
    }

    Rectangle areaBounds = new Rectangle( getViewer().getPagePanel().getVisibleRect().x
      - ( locationPoint.x + offsetPoint.x ), getViewer().getPagePanel().getVisibleRect().y
      - ( locationPoint.y + offsetPoint.y ), getViewer().getPagePanel().getVisibleRect().width, getViewer().getPagePanel()
      .getVisibleRect().height );

    if( getViewer().getScaledPageSize() != null ) {
      areaBounds.grow( 150, 150 );
      Rectangle parentBounds = new Rectangle( getViewer().getScaledPageSize() );
      areaBounds = areaBounds.intersection( parentBounds );
      areaBounds.grow( 150, 150 );
      parentBounds = new Rectangle( getViewer().getScaledPageSize() );
      areaBounds = areaBounds.intersection( parentBounds );

    }

    int newWidth = areaBounds.width;
    int newHeight = areaBounds.height;

    // An empty or negative area becomes 1 by 1, because BufferedImage rejects zero sizes.
    if( newWidth <= 0 || newHeight <= 0 ) {
      areaBounds = new Rectangle( 1, 1 );
      newWidth = 1;
      newHeight = 1;
    }
    imageBounds = areaBounds;
    try {
      pageImage = new BufferedImage( newWidth, newHeight, BufferedImage.TYPE_INT_RGB );
    } catch( OutOfMemoryError e ) {
      getViewer().freeMemory();
      System.gc();
      if( pageImage != null ) {
        pageImage.flush();
      }
      pageImage = new BufferedImage( newWidth, newHeight, BufferedImage.TYPE_INT_RGB );
    }
    Graphics2D pageGraphics = pageImage.createGraphics();
    // White fill first, then a shift by the area's origin, so drawing in page coordinates lands in
    // the right place in the smaller image.
    pageGraphics.setClip( 0, 0, newWidth, newHeight );
    pageGraphics.setColor( PAGE_COLOR );
    pageGraphics.fillRect( 0, 0, newWidth, newHeight );
    pageGraphics.translate( -areaBounds.x, -areaBounds.y );
    // The old graphics are disposed before pageModel receives the new one.
    if( pageModel.getGraphics() != null ) {
      pageModel.getGraphics().dispose();
    }
    pageModel.attach( pageGraphics );
  }

  /**
   * @see javax.swing.JComponent#paintComponent(Graphics)
   */
  public void paintComponent( Graphics g ) {

    // Every paint tells property listeners registered on the toolkit for this page-view key the
    // current zoom.
    PropertyChangeListener[] listeners = Toolkit.getDefaultToolkit().getPropertyChangeListeners(
      "VIEWER_PAGE_VIEW" );
    for( int i = 0; i < listeners.length; i++ ) {
      listeners[i].propertyChange( new PropertyChangeEvent( this, "VIEWER_PAGE_VIEW", null,
        new Float( getViewer().getZoomFactor() ) ) );
    }

    g.setColor( BACKGROUND_COLOR );
    ( (Graphics2D)g ).fill( g.getClip() );

    g.setColor( PAGE_COLOR );
    g.fillRect( 1, 1, getSize().width - 2, getSize().height - 2 );
    // Once a renderer exists, the clip grown by 150 pixels and clipped to the page must lie inside
    // the rendered area; otherwise a new render is queued. For example, scrolling so the clip
    // reaches past imageOffset's bottom triggers one.
    if( renderer != null ) {
      Rectangle mask = g.getClipBounds();
      mask.grow( 150, 150 );
      Rectangle field;
      if( getViewer().getScaledPageSize() != null ) {
        field = new Rectangle( getViewer().getScaledPageSize() );

      } else {
        field = getBounds();
      }
      mask = mask.intersection( field );

      if( !imageOffset.contains( mask ) ) {
        requestRender( true );
      }
    }
    Image displayed = renderedImage;
    // Without a rendered image, the placeholder is shown only when there is no data and the viewer
    // was cancelled or failed; otherwise only the white page shows.
    if( displayed != null ) {
      drawPageImage( g, displayed );
      drawShadow( (Graphics2D)g );
    } else {
      if( pageData == null && ( viewer.isCancelled() || viewer.isFailed() ) ) {
        g.drawImage( NOT_FOUND_IMAGE, getSize().width / 2 - NOT_FOUND_IMAGE.getWidth( this ) / 2,
          getSize().height / 2 - NOT_FOUND_IMAGE.getHeight( this ) / 2, this );
      }
    }
    drawBorder( g );
  }

  /**
   * An outline plus one extra line on the right and one at the bottom, which makes those two edges
   * thicker.
   */
  private void drawBorder( Graphics g ) {
    // draw border line
    g.setColor( BORDER_COLOR );
    g.drawRect( 0, 0, getSize().width - 2, getSize().height - 2 );
    g.drawRect( getSize().width - 2, 1, 1, getSize().height );
    g.drawRect( 1, getSize().height - 2, getSize().width, 1 );
  }

  /**
   * Stretched to scaledBounds after a zoom change; otherwise drawn at imageOffset, shifted one
   * pixel inside the border.
   */
  private void drawPageImage( Graphics g, Image displayed ) {
    Rectangle bounds = scaledBounds;
    if( bounds != null ) {
      g.drawImage( displayed, bounds.x, bounds.y, bounds.width,
        bounds.height, this );
    } else {
      g.drawImage( displayed, imageOffset.x + 1, imageOffset.y + 1, this );
    }
  }

  /**
   * The shadow area is given in page units; scaling by 1/15 turns it into pixels, and the original
   * transform is restored after the fill.
   */
  private void drawShadow( Graphics2D g ) {
    g.setColor( SHADOW_COLOR );
    AffineTransform transform = g.getTransform();
    g.transform( AffineTransform.getScaleInstance( 1 / 15.0, 1 / 15.0 ) );
    g.fill( viewer.getShadowArea( getPage() ) );
    g.setTransform( transform );
  }

  private void flushImage( Image image ) {
    if( image != null ) {
      image.flush();
    }
  }

  /**
   * Also resets imageOffset to empty, so the next paint finds its area uncovered and queues a
   * render once the page is active.
   */
  void reset() {
    flushImage( renderedImage );
    renderedImage = null;
    flushImage( backupImage );
    backupImage = null;

    imageOffset = new Rectangle();

    detachListeners();
  }

  /**
   * Type 1 opens the URL through the viewer context. Types 0 and 2 need a copy of the report data
   * and report an offline error without one. Type 2 stores the sub-report text minus its first 8
   * characters as the "reorder" property on the current data and reloads. Type 0 opens the copy as
   * a new report view. Other types are ignored.
   */
  private void handleLinkClick( Hotspot region ) {
    switch( region.linkType ) {
      case 0:
      case 2: {
        RenderData data = reportData.getCopy();
        if( data == null ) {
          getViewer().showError( new Exception( MessageLookup.getMessage( "error.link_not_available_in_offline" ) ) );
          return;
        }
        if( region.linkType == 2 ) {
          reportData.setReportProperty( "reorder", region.subReport.substring( 8 ) );
          getViewer().reload();
          break;
        }
        data.getProperties().remove( "subreport" );
        data.setReportProperty( "subreport_ondemand", region.subReport );
        data.setReportTitle( region.tabName );
        // With no report viewer present, a type 0 click does nothing after the copy is made.
        if( getViewer().getReportView().getReportViewer() != null ) {
          getViewer().getReportView().getReportViewer().addNewReportView( data );
        }
        break;
      }
      case 1:
        try {
          getViewer().getReportView().getReportViewer().getViewerContext().showUrl( region.url.toExternalForm(), null );
        } catch( Exception ex ) {
          showError( ex );
        }
        break;
      default:
        break;
    }
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "Page #" + pageNumber;
  }

  public void onPageData( byte[] data ) {
    // Old data is dropped before parsing, so if readTokens throws, or data is null, the page stays
    // without data.
    if( pageData != null ) {
      pageData = null;
    }
    if( data != null ) {

      Loader loader = new Loader();
      loader.data = data;
      loader.readTokens();
      pageData = data;

      // A scaled render is requested right away; it is queued only if the page is active and has a
      // renderer.
      requestRender( true );
    }
  }

  void requestRender( final boolean performScale ) {
    // performScale forces a new render even when an image is already shown; without it, a render
    // happens only while none exists.
    if( active && renderer != null && pageData != null ) {
      if( performScale || renderedImage == null ) {
        renderTask = new RenderRunnable();
        // A finished worker cannot take tasks, so a new one is created before enqueuing.
        if( getViewer().getRenderWorker() == null || getViewer().getRenderWorker().isFinished() ) {
          getViewer().setRenderWorker( ReportDocument.createRenderWorker( getViewer().getReportView(), getViewer()
            .getReportView() ) );
        }
        getViewer().getRenderWorker().enqueue( renderTask );
      }
    }
  }

  public byte[] getCachedPageData() {
    return pageData;
  }

  public boolean acceptOptions( PrintJobInfo response ) {
    return getViewer().handleEvent( response );
  }

  /**
   * Copies the page info values into pageNumber, the margins and the viewer's page size, with
   * sizes divided by 15; for example, values summing to 12000 for the width give 800. It then
   * prepares a fresh off-screen image.
   */
  public boolean acceptBoxFormat( PageInfo pageInfo ) {
    this.pageInfo = pageInfo;
    pageNumber = pageInfo.getBorderLeft();
    Insets margins = getMargins();
    margins.right = pageInfo.getPaddingTop();
    margins.left = pageInfo.getBorderBottom();
    margins.top = pageInfo.getPaddingLeft();
    margins.bottom = pageInfo.getPaddingRight();
    int width = (int)( ( pageInfo.getBorderTop() + pageInfo.getBorderBottom() + pageInfo.getPaddingTop() ) / 15.0f );
    int height = (int)( ( pageInfo.getBorderRight() + pageInfo.getPaddingLeft() + pageInfo.getPaddingRight() ) / 15.0f );
    Dimension totalSize = new Dimension( width, height );
    getViewer().setPageSize( totalSize );

    updateImage();
    // If the info reports more pages than the viewer knows, the viewer reloads, unless a reload is
    // already pending, which is consumed instead. Either way the new count is stored.
    if( getViewer().getPageCount() < pageInfo.getPaddingBottom() ) {
      if( !reloadPending ) {
        getViewer().reload();
      } else {
        reloadPending = false;
      }
      getViewer().setReloading( true );
      getViewer().setPageCount( pageInfo.getPaddingBottom() );
    }
    return true;
  }

  public boolean isPromptPending() {
    return viewer.isPromptPending();
  }

  public void showPrompts( PromptData[] prompts ) {
    getViewer().setPrompts( prompts );
  }

  /**
   * Activating re-attaches the mouse listeners and, if no image exists yet, catches up with the
   * viewer's zoom and requests a render; deactivating frees the images via reset.
   */
  void setActive( boolean active ) {
    this.active = active;
    if( active ) {
      attachListeners();
      if( renderedImage == null && pageModel != null ) {
        if( getViewer().getZoomFactor() != zoomFactor ) {
          setZoomFactor( getViewer().getZoomFactor() );
        }
        requestRender( true );
      }
    } else {
      reset();
    }
  }

  /**
   * Until the new render arrives, the old image is stretched by the zoom ratio from imageOffset.
   * For example, going from zoom 1 to 2 turns a 600 by 800 image into 1200 by 1600. Repeated zooms
   * scale the previous stretched size, not the image's own size.
   */
  void setZoomFactor( float zoomFactor ) {
    float scale = zoomFactor / this.zoomFactor;
    if( this.zoomFactor != zoomFactor ) {
      // Stretching only happens once the viewer knows the page size; otherwise only the stored
      // zoom changes.
      if( getViewer().getPageSize() != null ) {
        Image displayed = renderedImage;
        if( displayed != null ) {
          int imgWidth, imgHeight;
          if( scaledBounds == null ) {
            imgWidth = displayed.getWidth( null );
            imgHeight = displayed.getHeight( null );
          } else {
            imgWidth = scaledBounds.width;
            imgHeight = scaledBounds.height;
          }
          scaledBounds = new Rectangle( imageOffset.x + 1, imageOffset.y + 1, (int)( imgWidth * scale ),
            (int)( imgHeight * scale ) );
        }
      }
      this.zoomFactor = zoomFactor;
      if( this.renderedImage != null ) {
        requestRender( true );
      }
    }
  }

  /**
   * A start or end of -1 means this page's top or bottom margin. Values are shifted by the
   * rendered area's offset divided by the zoom, and the width runs from the left margin to the
   * page width minus both margins, with each margin at least 1 / zoom. For example, a top margin
   * of 300 gives a start of 20.
   */
  private void updateVisibleArea( float selectionStartY, float selectionEndY ) {
    Insets margins = getMargins();
    int top = margins.top;
    int bottom = margins.bottom;
    int right = margins.right;
    int left = margins.left;
    float startY = selectionStartY == -1f ? top / 15.0f : selectionStartY;
    float endY = selectionEndY == -1f ? getViewer().getPageSize().height - bottom / 15.0f : selectionEndY;

    float scaledStartY = startY - imageOffset.y / zoomFactor;
    float scaledEndY = endY - imageOffset.y / zoomFactor;

    float startX = -( imageOffset.x / zoomFactor );

    float leftMargin = Math.max( left / 15.0f, 1 / zoomFactor );
    float rightMargin = Math.max( right / 15.0f, 1 / zoomFactor );
    float endX = startX + leftMargin;
    int scaledLeftX = (int)( endX );

    int scaledRightX = (int)( getViewer().getPageSize().width - rightMargin - leftMargin );
    visibleArea = new Rectangle( scaledLeftX, (int)scaledStartY, scaledRightX, (int)( scaledEndY - scaledStartY ) );
  }

  /**
   * Skips work unless the selection moved, and rebuilds the displayed image from the unhighlighted
   * backup; without a backup it only repaints.
   */
  void refresh() {
    if( !needsRefresh() ) {
      return;
    }
    Image displayed = renderedImage;
    Image backupImage2 = backupImage;
    Image newImage = null;
    if( backupImage2 != null ) {
      // redraw highlighting in an image
      computeVisibleArea();
      newImage = new BufferedImage( backupImage2.getWidth( null ), backupImage2.getHeight( null ),
        BufferedImage.TYPE_INT_RGB );
      Graphics2D imageGraphics = (Graphics2D)newImage.getGraphics();
      imageGraphics.drawImage( backupImage2, 0, 0, null );
      drawHighlight( imageGraphics );
      imageGraphics.dispose();
      renderedImage = newImage;
    }
    repaint();
  }


  /**
   * Detects, if the image needs a refresh. This is, if the selection has been
   * changed.
   * 
   * @return true if the image needs a repaint, else false.
   */
  private boolean needsRefresh() {
    Rectangle oldVisibleArea = visibleArea;
    computeVisibleArea();
    boolean maskChange = false;
    // Selection values of -2 mean no selection. The mask needs redrawing when a selection appears
    // while none was drawn, or disappears while one was.
    if( ( getViewer().getSelectionStartY() != -2f || getViewer().getSelectionEndY() != -2f ) ) {
      if( !maskChanged ) {
        maskChange = true;
      }
    } else {
      if( maskChanged ) {
        maskChange = true;
      }
    }
    return !oldVisibleArea.equals( visibleArea ) || maskChange;
  }

  /**
   * Updates the private field visibleArea according to the selection.
   */
  private void computeVisibleArea() {
    // Four cases: the selection starts and ends on this page, starts here, ends here, or passes
    // through it; any other page gets EMPTY_BOUNDS. For example, with a selection from page 2 to
    // page 5, page 3 is covered from top margin to bottom margin.
    float selectionStartY = getViewer().getSelectionStartY();
    float selectionEndY = getViewer().getSelectionEndY();
    int selectionStartPage = getViewer().getSelectionStartPage();
    int selectionEndPage = getViewer().getSelectionEndPage();

    if( pageNumber == selectionStartPage && pageNumber == selectionEndPage ) {
      updateVisibleArea( selectionStartY, selectionEndY );
    } else if( pageNumber == selectionStartPage ) {
      updateVisibleArea( selectionStartY, -1 );
    } else if( pageNumber == selectionEndPage ) {
      updateVisibleArea( -1, selectionEndY );
    } else if( pageNumber > selectionStartPage && pageNumber < selectionEndPage ) {
      updateVisibleArea( -1, -1 );
    } else {
      visibleArea = EMPTY_BOUNDS;
    }
  }

  /**
   * draw the highlight for textselection on the specified graphics object.
   * 
   * @param g the graphics object to draw with
   */
  private void drawHighlight( Graphics2D g ) {
    // Records whether a mask is drawn now, which needsRefresh later compares against.
    maskChanged = getViewer().getSelectionStartY() != -2f && getViewer().getSelectionEndY() != -2f;
    if( maskChanged ) {
      g.setColor( MASK_COLOR );
      // Darkens the whole page except the zoomed selected rectangle, then outlines that rectangle.
      Area area = new Area( getViewer().getScaledPageSize() != null ? new Rectangle( getViewer().getScaledPageSize() ) : new Rectangle(
        getBounds() ) );
      Area visibleArea2 = new Area( visibleArea );
      visibleArea2.transform( AffineTransform.getScaleInstance( zoomFactor, zoomFactor ) );
      area.subtract( visibleArea2 );
      g.fill( area );
      g.setColor( SELECTION_COLOR );
      g.setStroke( BORDER_STROKE );
      g.draw( visibleArea2 );
      if( visibleArea == EMPTY_BOUNDS ) {
        return;
      }
    }
  }

  /**
   * Must hold renderLock to wait on it. Each round either loads and activates the page when the
   * worker's queue is empty, or runs a queued task on this thread when the worker has finished. It
   * then waits up to 100 ms or until a render notifies. It stops once an image exists or the
   * viewer is cancelled or failed.
   */
  void waitForRender() throws InterruptedException {
    synchronized( renderLock ) {
      while( renderedImage == null && !getViewer().isCancelled() && !getViewer().isFailed() ) {
        if( viewer.getRenderWorker().getQueue().size() == 0 ) {
          if( pageData == null ) {
            load( false );
          }
          setActive( true );
        } else {
          if( getViewer().getRenderWorker().isFinished() ) {
            runPendingTask( getViewer().getRenderWorker() );
          }
        }

        renderLock.wait( 100 );
      }
    }
  }

  /**
   * Runs only the first queued task, on the calling thread, and records it as the worker's current
   * task.
   */
  private void runPendingTask( RenderWorker worker ) {
    List queue = worker.getQueue();

    // Runs the next queued task, if any
    if( queue.size() > 0 ) {
      worker.current = (Runnable)queue.remove( 0 );
      worker.current.run();
    }
  }

  @Override
  public void addNotify() {
    // Listeners are attached whenever the panel joins a component hierarchy.
    attachListeners();
    super.addNotify();
  }

  private void attachListeners() {
    // Removing first keeps the listeners from being registered twice.
    detachListeners();
    addMouseListener( mouseListener );
    addMouseMotionListener( mouseMotionListener );
  }

  void detachListeners() {
    removeMouseListener( mouseListener );
    removeMouseMotionListener( mouseMotionListener );
  }

  @Override
  public void removeNotify() {
    // While the viewer is rebuilding, the listeners stay attached through the removal.
    if( !getViewer().isRebuilding() ) {
      detachListeners();
    }
    super.removeNotify();
  }

  /**
   * All key events go to the viewer instead of this panel's own handling.
   */
  protected void processKeyEvent( KeyEvent e ) {
    getViewer().processKeyEvent( e );
  }

  /**
   * Gets a font from the font cache of the viewer.
   * 
   * @param size the first font parameter
   * @param style the second font parameter
   * @return Font font handle
   */
  public Font getFont( int size, int style ) {
    return ViewerUtils.loadFont( getViewer().getFontCache(), size, style, reportData );
  }

  /**
   * Compares this object with the specified object for order by the page
   * number. Returns -1 if the specified object is not a page view.
   * 
   * @param page the page to compare to.
   * @return a negative integer, zero, or a positive integer as this object is
   *         less than, equal to, or greater than the specified object.
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo( Object page ) {
    if( !( page instanceof SwingPageView ) ) {
      return -1;
    }
    SwingPageView other = (SwingPageView)page;
    return pageNumber - other.pageNumber;
  }

  /**
   * Gets the viewer instance, to which the view belongs.
   * 
   * @return Returns the viewer.
   */
  ReportDocument getViewer() {
    return viewer;
  }

  /**
   * The panel reports the viewer's cursor, not its own.
   */
  public Cursor getCursor() {
    return viewer.getCursor();
  }

  /**
   * @param retry The retry to set.
   */
  void setReloadPending( boolean retry ) {
    reloadPending = retry;
  }

  /**
   * Gets the rendering component. This class uses a single rendering
   * component per page view.
   * 
   * @return the rendering component.
   */
  PageRenderer getRenderer() {
    return renderer;
  }

  /**
   * Blocks through waitForRender while no page info has arrived; after an interruption, which is
   * only printed, it may return null.
   */
  PageInfo awaitPageInfo() {
    if( pageInfo == null ) {
      try {
        waitForRender();
      } catch( InterruptedException e ) {
        ViewerUtils.printStackTrace( e );
      }
    }
    return pageInfo;
  }

  /**
   * Empties the font cache.
   */
  public void onPageRefreshed() {
    getViewer().getFontCache().clear();
  }

  /**
   * @param marksVisible passed to the page model
   */
  void setMarksVisible( boolean marksVisible ) {
    // The marks-visible flag is passed to the page model as its anti-alias setting.
    pageModel.setAntiAlias( marksVisible );
  }

  public Vector getPendingItems() {
    return pendingItems;
  }

  /**
   * Returns the field itself, not a copy, so callers that change it, such as acceptBoxFormat and
   * updateVisibleArea, share one object.
   */
  Insets getMargins() {
    return margins;
  }
}

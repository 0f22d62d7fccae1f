/*
 * Shows a report's pages as SwingPageView components, in rows of one or two, inside a scroll pane,
 * and loads and renders those pages in the background. init binds the keys, creates the paint and
 * render workers and calls reload. reload queues pageRenderTask, which loads page 1 and then
 * queues pageCountTask (which may show prompts) and cachePrefetchTask. Scrolling, resizing,
 * zooming and view-mode changes all end in layoutPages. It rebuilds only the visible rows, taking
 * views from pageViewCache or creating them and queuing a PageRenderTask for each new one. The
 * steps share currentPage, pageCount (Integer.MAX_VALUE while unknown), zoomFactor, pageHeight and
 * pageGap, plus the flags programmaticScroll, scrollInProgress, zoomBusy and layoutInProgress,
 * which stop handlers from re-entering while the class moves its own scroll bars.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.Messages;
import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.SettingsStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * This class is employed by SwingReportView to contain the page views in
 * such a way that scrolling, layouts and pages on demand can be achieved.
 */
public class ReportScrollPane extends JScrollPane implements PropertyChangeSource {

  /**
   * Translucent dark-blue outline for the drag rectangle. In zoom mode it is the only thing
   * paintSelection draws.
   */
  private static final Color selectionColor = new Color( 0, 0, 0.2f, 0.4f );
  /**
   * Lighter fill drawn under the outline of a text selection rectangle while no selection is
   * flagged active.
   */
  private static final Color selectionBackgroundColor = new Color( 0, 0, 0.2f, 0.2f );

  /**
   * The owning view. Property-change events, status bar access, navigation and the viewer's action
   * pool all go through it.
   */
  private final SwingReportView reportView;
  /**
   * True only while runPrompts has the prompt dialog open; refreshWithPrompts refuses to start
   * during that time.
   */
  private boolean promptsShowing;

  /**
   * Resolved once in the constructor from the UIManager key "Viewer.scrollPaneBackground", falling
   * back to SCROLL_BACKGROUND_DEFAULT. It is painted behind pagesPanel and every row panel.
   */
  private final Color backgroundColor;
  /** Default background color of the scroll pane. */
  private static final Color SCROLL_BACKGROUND_DEFAULT = Color.LIGHT_GRAY;
  /** Color for drag selection background and frame. */
  private static final Color dragSelectionColor = new Color( 0, 0, 0, 0.6f );

  /** First and last page of the search highlight. */
  private int highlightStart = -2, highlightEnd = -2;
  /** Offsets of the search highlight start and end. */
  private float highlightOffsetX = -2, highlightOffsetY = -2;
  /** True if text selection is ready. */
  private boolean textSelectionReady;

  /**
   * Static, so the four lazily created mode cursors are shared by every instance; indexed by the
   * cursor type computed in getCursorForMode.
   */
  private static Cursor[] cursorCache = new Cursor[4];

  /**
   * Snapshot of the page views that were laid out before the current rebuild. layoutPages fills
   * it, fillRow searches it to reuse views, and it is cleared after applyLayout.
   * releaseUnusedPages spares the views it holds.
   */
  private ArrayList currentPageViews = new ArrayList();
  /**
   * Maps a 1-based page number (as an Integer) to its SwingPageView. init wraps it with
   * Collections.synchronizedMap because render tasks and the event thread both use it. Being a
   * WeakHashMap, entries may drop out, so each lookup in this class checks for null.
   */
  private Map pageViewCache = new WeakHashMap();

  /**
   * Set by applyRenderState from a loading thread. waitForRenderState blocks on renderLock until
   * it becomes non-null.
   */
  private ReportProperties2 renderState;
  /**
   * 1-based page the view is positioned on. layoutPages temporarily aligns it to the first page of
   * its row and restores it afterwards.
   */
  private int currentPage;

  private RenderData reportData;
  /**
   * Integer.MAX_VALUE means the count is not known yet. fillRow then shows only the current page,
   * getTotalRowCount returns 1 and goToLastPage does nothing. reload resets it to this value.
   */
  private int pageCount = Integer.MAX_VALUE;

  /**
   * Used only as the refreshTimer delay, which makes that timer fire every 300000 ms.
   */
  private static int cacheSizeLimit = 300000;

  /**
   * Number of page slots layoutPages builds, recomputed by updateVisiblePageCount from the
   * viewport height and the row pitch.
   */
  private int visiblePageCount = 1;
  /**
   * Pages per row in the two double-page modes; getPagesPerRow returns 1 in every other mode.
   */
  private int pagesPerSpread = 2;
  /**
   * View mode code, as mapped in applyDefaultSettings: 1 single page, 2 double page, 4 single page
   * continuous, 8 double page continuous.
   */
  private int viewModeFlags = 1;
  /**
   * Interaction modes that decide what a left-button drag or a release does in the mouse handlers.
   */
  private static final int MODE_MOVE = 1, MODE_SELECT_TEXT = 2, MODE_ZOOM = 3;
  private int mode = MODE_MOVE;
  /**
   * Page size in pixels at zoom 1, used until updatePageSize reports the report's real size; the
   * fit-zoom methods also fall back to it.
   */
  static final Dimension DEFAULT_PAGE_SIZE = new Dimension( 819, 1059 );

  /**
   * Last pointer position in visible-area coordinates. It is set on press and, in move mode,
   * advanced after every drag step so each step scrolls only by the new movement.
   */
  private int dragStartX, dragStartY;
  /**
   * Subtracted from the highlight offset in setSearchHighlight, so the suggested scroll position
   * lands coeff unscaled units above the hit.
   */
  private final static int coeff = 5;

  /**
   * Set during a zoom change and during a view-mode change; setZoomFactor ignores requests while
   * it is set.
   */
  private boolean zoomBusy;
  /**
   * Set under synchronized(this) at the start of layoutPages and cleared in applyLayout, so only
   * one layout runs at a time; setZoomFactor also refuses to run while it is set.
   */
  private boolean layoutInProgress = false;
  /**
   * True while a layout or page jump driven by this class is pending. The scroll handlers skip
   * their page updates and goToPageInternal skips its own updateView during that time.
   */
  private boolean scrollInProgress = false;
  /**
   * True only while layoutPages empties pagesPanel.
   */
  private boolean refreshPending;

  /**
   * Lazily created by runPrompts. Keys are lower-cased prompt names or position strings such as
   * "0"; values are either PromptValue objects or raw property strings.
   */
  private HashMap promptValues = null;

  /**
   * Runs page loading, the page count, prefetch and search tasks. A worker that has finished is
   * replaced through createRenderWorker before anything new is queued.
   */
  private RenderWorker renderWorker;
  /**
   * Runs page-image tasks. setZoomFactor empties its queue and refreshPageViews queues rescale
   * jobs on it.
   */
  private WorkerThread paintWorker;

  /**
   * Mirror of the Ctrl key state kept by updateScrollIncrements. While it is set the wheel zooms,
   * the arrow and page keys are consumed, and move mode uses the Ctrl cursor.
   */
  private boolean ctrlPressed;
  /**
   * Set while the Ctrl key binding has turned wheel scrolling off, so updateScrollIncrements does
   * not turn it back on early.
   */
  private boolean wheelScrollLocked;
  /**
   * Height of one page cell in pixels at the current zoom. Together with pageGap it gives the row
   * pitch (pageHeight + pageGap) used in all scroll-to-page arithmetic.
   */
  private int pageHeight = DEFAULT_PAGE_SIZE.height;
  /**
   * Total panel height for continuous mode: all rows plus the gaps between them. It is the height
   * of a single page otherwise.
   */
  private int contentHeightLimit = Integer.MAX_VALUE;
  /**
   * Vertical and horizontal space between pages: 8 pixels at zoom 1, reset to 8 times the zoom
   * factor on every zoom change.
   */
  private double pageGap = 8;
  private float zoomFactor = 1.0f;
  /**
   * Scroll target in viewport-panel coordinates. layoutPages reads it instead of the scroll bars,
   * and applyLayout applies it and then clears it.
   */
  private Rectangle pendingScrollRect = null;

  /** Panel that holds the rows of page views and paints the drag selection. */
  private JPanel pagesPanel = new JPanel() {
    // Paints the page rows first and the drag rectangle last, so the rectangle overlays the pages.
    public void paint( Graphics g ) {
      super.paint( g );
      paintSelection( g );
    }
  };
  /**
   * View of the scroll pane. pagesPanel fills its center, and its location inside the viewport is
   * minus the scroll offset, which the mouse code uses to convert coordinates.
   */
  private JPanel viewportPanel = new JPanel();

  /** The scrollable panel that contains {@link #pagesPanel} */
  JPanel getViewportPanel() {
    return viewportPanel;
  }

  /**
   * Unscaled page size. updatePageSize replaces it when a page reports a different size.
   */
  private Dimension reportPageSize = DEFAULT_PAGE_SIZE;
  /**
   * Page size at the current zoom, at least 1x1. It stays null until the first zoom change,
   * page-size update or page jump computes it.
   */
  private Dimension scaledPageSize = null;
  /**
   * Scaled page size plus 3 pixels in each direction. Every page view is sized to it, and its
   * height becomes pageHeight.
   */
  private Dimension pageCellSize = reportPageSize;

  /**
   * True while the ZoomFactor change event is being fired; setZoomFactor returns at once
   * meanwhile, so a listener calling back cannot recurse.
   */
  private boolean zoomNotifying;
  /**
   * Serializes the body of setZoomFactor.
   */
  private Object zoomLock = new Object();

  /**
   * 0 means a manual zoom. 1 fits the page width, 2 fits the page height and 3 fits the whole
   * page; the resize handler re-applies it.
   */
  private int automaticZoomType;
  /**
   * Tells setZoomFactor that the change comes from setAutomaticZoomType, so it must not reset the
   * automatic type to 0.
   */
  private boolean applyingAutoZoom = false;

  /**
   * Drag rectangle in visible-area coordinates. Width and height are negative when the drag goes
   * left or up, and paintSelection normalizes them.
   */
  private Rectangle selectionRect = new Rectangle();
  private boolean selectionActive = false;
  /**
   * Drag handler on the viewport panel. Move mode scrolls, zoom mode stretches the zoom rectangle,
   * and text mode recomputes the selected text runs on every visible page at each mouse move.
   */
  private MouseMotionAdapter selectionMotionHandler = new MouseMotionAdapter() {

    public void mouseDragged( MouseEvent e ) {
      // Only left-button drags count; a right press opens the context menu instead.
      if( !SwingUtilities.isLeftMouseButton( e ) ) {
        return;
      }

      // Adds the viewport panel's location (minus the scroll offset) to the event point, giving
      // visible-area coordinates that match dragStartX and dragStartY.
      int textSelEndX = e.getX() + (int)getViewportPanel().getLocation().getX();
      int textSelEndY = e.getY() + (int)getViewportPanel().getLocation().getY();

      // dragScroll moves the view by the distance since the last event; storing the new point
      // makes the next step incremental.
      if( getMode() == MODE_MOVE ) {
        dragScroll( e, getDragStartX(), getDragStartY() );
        setDragStartX( textSelEndX );
        setDragStartY( textSelEndY );
        repaint();
      } else if( getMode() == MODE_ZOOM ) {
        // The rectangle is kept unnormalized; paintSelection fixes the sign and mouseReleased
        // measures its size.
        int x = getDragStartX();
        int y = getDragStartY();
        int width = textSelEndX - getDragStartX();
        int height = textSelEndY - getDragStartY();

        selectionRect = new Rectangle( x, y, width, height );
        getViewportPanel().repaint();

      } else if( getMode() == MODE_SELECT_TEXT ) {
        int x = getDragStartX();
        int y = getDragStartY();
        int width = textSelEndX - getDragStartX();
        int height = textSelEndY - getDragStartY();

        // The raw rectangle is stored for painting, while the normalized copy visSelRect is used
        // for hit testing below.
        selectionRect = new Rectangle( x, y, width, height );

        //if user drags up(drag selection) switch x/y to draw rectangle.
        if( width < 0 ) {
          x += width;
          width = Math.abs( width );
        }
        if( height < 0 ) {
          y += height;
          height = Math.abs( height );
        } else if( height == 0 ) { // if excluded, selection can't be seen on pages with empty lines.
          height = 1;
        }

        Rectangle visSelRect = new Rectangle( x, y, width, height );

        //loop through each visible page view and check if the selection intersects it
        updateVisiblePageCount();

        ArrayList visPages = getVisiblePageViews();

        // Scans visiblePageCount pages starting at the page under the current scroll position.
        int startPageIndex = pageAtScrollPosition( getHorizontalScrollBar().getValue(),
            getVerticalScrollBar().getValue() );

        for( int i = startPageIndex; i < startPageIndex + visiblePageCount; i++ ) {

          // Tries the cache first, then the page views placed in the rows, for pages missing from
          // the cache.
          SwingPageView spv = (SwingPageView)pageViewCache.get( new Integer( i ) );

          if( spv == null ) { //offline page?
            for( int v = 0; v < visPages.size(); v++ ) {
              Object o = visPages.get( v );

              if( ( (SwingPageView)o ).getPageIndex() == i ) {
                spv = (SwingPageView)o;
                break;
              }
            }
          }

          // Clears each page's previous highlight and hotspots before rebuilding them from the
          // current rectangle; pages without a loader have no text runs and are skipped.
          if( spv != null && spv.getPageLoader() != null ) {
            spv.setClipArea( new Area() );
            spv.getHotspots().clear();
          } else {
            continue;
          }

          //calculate where the page view is in ReportPanel coordinates
          int spvSpX = spv.getX() + spv.getParent().getX()
              - getHorizontalScrollBar().getModel().getValue();
          int spvSpY = spv.getY() + spv.getParent().getY()
              - getVerticalScrollBar().getModel().getValue();
          // spvSpX and spvSpY place the page in visible-area coordinates: its offset in the row
          // panel plus the row panel's offset, minus the scroll values.
          Rectangle spvRect = new Rectangle(
              spvSpX, spvSpY, spv.getWidth(), spv.getHeight() );

          if( spvRect.intersects( visSelRect ) ) {

            // Only runs whose offset equals this page index are considered.
            for( int c = 0; c < spv.getPageLoader().textRuns.size(); c++ ) {
              TextRun run = (TextRun)spv.getPageLoader().textRuns.get( c );

              if( run.offset != i ) {
                continue;
              }

              //Convert the model coords(TextRun) to view coords
              int viewPageX = ( spv.getX() + spv.getParent().getX() ) * 15;
              // Page origin in view pixels multiplied by 15, the factor this method uses between
              // pixels and text-run units; the translation below divides it by 15.0 again.
              int viewPageY = ( spv.getY() + spv.getParent().getY() ) * 15;
              TextRun hotspot = run;
              Rectangle intersect = new Rectangle();

              // Works on a clone, then removes the run's rotation, so getScaleX and getScaleY
              // return the unrotated glyph scale.
              AffineTransform at = (AffineTransform)hotspot.getTransform().clone();
              double angle = TransformUtils.getRotation( at );
              at.concatenate( AffineTransform.getRotateInstance( -angle ) );

              double x2 = at.getScaleX(), y2 = at.getScaleY();

              double x3 = x2 * 15; // transform scale to viewer scale
              double y3 = y2 * 15;

              // Highlight shape of the whole run, moved to the run's position at the current zoom
              // and scaled by 15 times the zoom. Its bounds give the width used to pick the
              // rotation center when the style is 180.
              Area txtBg = new Area( hotspot.getLogicalHighlightShape( 0, hotspot.text.length() ) );
              AffineTransform tfrmTxtBg = AffineTransform.getTranslateInstance( run.x
                  * getZoomFactor(), run.y * getZoomFactor() );
              tfrmTxtBg.scale( 15f * getZoomFactor(), 15f * getZoomFactor() );
              txtBg.transform( tfrmTxtBg );
              Rectangle bgTest = txtBg.getBounds();
              if( run.style != 0 ) { // 0 == unrotated
                // consider TextRun style transform
                txtBg.transform( AffineTransform.getRotateInstance( ( -(float)run.style / 180f )
                    * Math.PI,
                    run.x * getZoomFactor()
                        + ( run.style == 180 ? bgTest.width / 2 : 0 ),
                    run.y * getZoomFactor() ) );
              }
              Rectangle bg = txtBg.getBounds();

              int b1 = 0;

              int b2 = 0;
              // Moves the selection to page-local coordinates and scales it by 15. Subtracting the
              // viewport panel's x (minus the scroll) gives panel coordinates, and subtracting the
              // page origin makes them page-relative.
              Area area = new Area( visSelRect );

              AffineTransform tf = AffineTransform.getScaleInstance( 15, 15 );
              tf.translate( -getViewportPanel().getX() - viewPageX / 15.0,
                  -getViewportPanel().getY() - viewPageY / 15.0 );
              area.transform( tf );
              Rectangle rect = area.getBounds();

              Area areaT = new Area( rect );
              // Only the part of the selection bounds that overlaps this run's background is used
              // to find characters.
              areaT.intersect( txtBg );

              if( !areaT.isEmpty() ) {
                try {
                  //Convert ViewerCoords to Text model coords
                  AffineTransform affineTF = AffineTransform.getRotateInstance( -TransformUtils.getRotation( run.getTransform() )
                      + ( (float)run.style / 180f ) * Math.PI, run.x * getZoomFactor()
                      + ( run.style == 180 ? bg.width / 2 : 0 ), run.y * getZoomFactor() );
                  Area unrotateRect = new Area( affineTF.createTransformedShape( areaT ) );
                  Rectangle2D.Double hitRect = new Rectangle2D.Double();
                  hitRect.setRect( unrotateRect.getBounds2D() );
                  // Converts the corners of the hit box to run-local units: subtract the run
                  // origin times the zoom, then divide by x3 or y3 and by the zoom. Example: zoom
                  // 1, scale 1, run.x 100, hitRect.x 250 gives (250 - 100) / 15 = 10.
                  b1 = hotspot.hitIndex( (float)( ( hitRect.x - run.x * getZoomFactor() )
                      / x3 / getZoomFactor() ), (float)( ( hitRect.y - run.y * getZoomFactor() )
                      / y3 / getZoomFactor() ) );
                  b2 = hotspot.hitIndex( (float)( ( hitRect.x - run.x * getZoomFactor() + hitRect.width ) / x3 / getZoomFactor() ),
                      (float)( ( hitRect.y - run.y * getZoomFactor() + hitRect.height ) / y3 / getZoomFactor() ) );

                  // Highlight shape for the chosen character range, transformed like txtBg above;
                  // it is added to the page's clip area, which the page paints as selection.
                  Area g = new Area( hotspot.getLogicalHighlightShape( b1, b2 ) );
                  AffineTransform tfrmBg = AffineTransform.getTranslateInstance( run.x * getZoomFactor(),
                      run.y * getZoomFactor() );
                  tfrmBg.scale( 15f * getZoomFactor(), 15f * getZoomFactor() );
                  g.transform( tfrmBg );
                  if( run.style != 0 ) { // 0 == unrotated
                    // consider TextRun style transform
                    g.transform( AffineTransform.getRotateInstance( ( -(float)run.style / 180f )
                        * Math.PI,
                        run.x * getZoomFactor()
                            + ( run.style == 180 ? bg.width / 2 : 0 ),
                        run.y * getZoomFactor() ) );
                  }
                  // swap if b1 is greater
                  if( b1 > b2 ) {
                    // A drag from right to left can return b1 > b2, and substring needs them in
                    // ascending order.
                    int temp = b1;
                    b1 = b2;
                    b2 = temp;
                  }

                  // Copy of the run holding only the selected characters; getSelectedText later
                  // joins these hotspots in reading order.
                  TextRun newHotspot = new TextRun( run.getKind(), (AffineTransform)run.getTransform().clone(),
                      run.x, run.y, run.offset, run.text.substring( b1, b2 ), run.style,
                      run.getTextLayout() );

                  spv.getHotspots().add( newHotspot );
                  spv.getClipArea().add( g );
                } catch( RuntimeException e2 ) {
                  // Runtime failures only print a stack trace; checked ones log the character
                  // indexes. Either way this run is skipped and the others stay selected.
                  ViewerUtils.printStackTrace( e2 );
                } catch( Exception e1 ) {
                  ViewerUtils.error( "Text Selection: indexes: " + b1 + "    " + b2 );
                }

              }

            }

          }

        }

        getViewportPanel().repaint();

      }
    }

  };

  void setDragStartX( int x ) {
    dragStartX = x;
  }

  int getDragStartX() {
    return dragStartX;
  }

  void setDragStartY( int y ) {
    dragStartY = y;
  }

  int getDragStartY() {
    return dragStartY;
  }

  /**
   * Normalizes a rectangle dragged left or up. It then subtracts the viewport panel's location to
   * get back to panel coordinates, because this paints into pagesPanel.
   */
  private void paintSelection( Graphics g ) {
    int startX = selectionRect.x, startY = selectionRect.y;
    int width = selectionRect.width, height = selectionRect.height;
    if( width < 0 ) {
      startX += width;
      width = Math.abs( width );
    }
    if( height < 0 ) {
      startY += height;
      height = Math.abs( height );
    }
    // Active selections use the darker drag colour; the zoom rectangle is only outlined; a text
    // selection gets the light fill plus the outline.
    if( selectionActive ) {
      g.setColor( dragSelectionColor );
    } else {
      if( getMode() == MODE_ZOOM ) {
        g.setColor( selectionColor );
        g.drawRect( startX - getViewportPanel().getX(), startY - getViewportPanel().getY(),
            width, height );
        return;
      }
      g.setColor( selectionBackgroundColor );
    }
    g.fillRect( startX - getViewportPanel().getX(), startY - getViewportPanel().getY(),
        width, height );
    g.setColor( selectionColor );
    g.drawRect( startX - getViewportPanel().getX(), startY - getViewportPanel().getY(),
        width, height );
  }

  /**
   * Press and release handling on the viewport panel; dragging is handled by
   * selectionMotionHandler.
   */
  private MouseListener mouseHandler = new MouseAdapter() {

    /**
     * Handles right-click for context menu.
     *
     * @param e
     *            Contains the event information.
     */
    public void mousePressed( MouseEvent e ) {
      // Stores the press point in visible-area coordinates, the same conversion the drag handler
      // uses, so the first drag step measures from here.
      setDragStartX( e.getX() + (int)getViewportPanel().getLocation().getX() );
      setDragStartY( e.getY() + (int)getViewportPanel().getLocation().getY() );
      if( SwingUtilities.isRightMouseButton( e ) ) {
        showContextMenu( e );
      }
    }

    /**
     * Executes actions when mouse is released. For example in selectionMode this will Select
     * text, and in MoveMode it will stop showing the "Hand" cursor.
     *
     * @param e
     *            Event information
     */
    public void mouseReleased( MouseEvent e ) {

      // Right-button releases end here, because the press already opened the context menu.
      if( SwingUtilities.isRightMouseButton( e ) ) {
        return;
      }

      // check if mouse has been dragged
      if( getMode() == MODE_SELECT_TEXT ) {
        // Text mode only drops the rectangle; the hotspots and clip areas built during the drag
        // stay until clearSelection.
        selectionRect = new Rectangle();
      } else if( getMode() == MODE_MOVE ) {
        // Restores the hand cursor that dragScroll swapped for the mode cursor.
        if( e.getClickCount() > 0 ) {
          setCursor( SwingPageView.handCursor ); // change cursor back to moving hand
        }
      } else if( getMode() == MODE_ZOOM && selectionRect != null ) {
        // Zoom clicks and rectangles count only when released on the viewport panel itself.
        if( e.getSource() == getViewportPanel() ) {
          // Zooms so the rectangle fills the view: each ratio of visible size to rectangle size is
          // multiplied by the current zoom and the smaller one wins. Example: view 800x600,
          // rectangle 200x100, zoom 1 gives 4 and 6, so 4.
          if( selectionRect.width >= 10 && selectionRect.height >= 10 ) {
            float heightRatio = ( (float)getVisibleRect().height / (float)selectionRect.height )
                * getZoomFactor();
            float widthRatio = ( (float)getVisibleRect().width / (float)selectionRect.width )
                * getZoomFactor();
            setZoomFactor( Math.min( heightRatio, widthRatio ) );
          } else {
            //single click!
            stepZoom( !e.isShiftDown() );
          }
          selectionRect = new Rectangle();
        }
      }
    }
  };

  /**
   * Zoom steps in percent, largest first; index 0 is the maximum and the last index the minimum.
   */
  private static final int[] ZOOM_LEVELS = new int[] {
      12800, 6400, 3200, 1600, 800, 400, 200, 150, 100, 75, 50, 25, 10, 5, 2, 1
  };

  /**
   * Finds the first level at or below the current percentage. Zooming in takes the level before
   * it; zooming out takes the next level only on an exact match, since otherwise the found level
   * is already lower. Example: 120% stops at 100, so in gives 150% and out gives 100%; exactly
   * 100% zooms out to 75%.
   */
  void stepZoom( boolean zoomIn ) {
    int level = 0;

    while( level < ZOOM_LEVELS.length - 1 && zoomFactor * 100f < (float)ZOOM_LEVELS[level] ) {
      level++;
    }
    if( zoomIn ) {
      level--;
    } else if( Math.abs( zoomFactor * 100 - (float)ZOOM_LEVELS[level] ) < 0.0001f ) {
      level++;
    }
    // Clamps to the table, so zooming in from 12800% or out from 1% keeps the same factor.
    if( level < 0 ) {
      level = 0;
    } else if( level >= ZOOM_LEVELS.length ) {
      level = ZOOM_LEVELS.length - 1;
    }
    setZoomFactor( ZOOM_LEVELS[level] / 100f );
  }

  /**
   * addNotify places it ahead of the scroll pane's default wheel listener. A wheel rotation below
   * 0 zooms in while Ctrl is held; otherwise it does nothing here.
   */
  private MouseWheelListener wheelHandler = new MouseWheelListener() {
    public void mouseWheelMoved( MouseWheelEvent e ) {
      if( isCtrlPressed() ) {
        // change zoom level instead of scrolling
        stepZoom( e.getWheelRotation() < 0 );
      }
    }
  };

  private int pendingRenderCount = 0;
  /**
   * Set in the finally block of pageCountTask, even on failure. It ends the cachePrefetchTask loop
   * and allows loading status 2.
   */
  private boolean pageCountLoaded;
  /**
   * Runs on the render worker after page 1 is loaded. It asks the render data for the page count,
   * shows prompts if the server needs them, publishes TotalPageCount and schedules a layout with
   * the new count.
   */
  private Runnable pageCountTask = new Runnable() {
    public void run() {
      try {
        int oldPageCount = pageCount;
        try {
          // May throw a ViewerException that asks for prompts; that case is handled by the inner
          // catch.
          pageCount = reportData.getPageCount();
          if( isLoadingStopped() ) {
            return;
          }
          // A count below 1 means it is still unknown, shown by the Integer.MAX_VALUE marker.
          if( pageCount < 1 ) {
            pageCount = Integer.MAX_VALUE;
          }
          // A one-page report is forced back to single-page mode; setViewMode refuses any other
          // mode while pageCount is 1.
          if( pageCount == 1 && getViewMode() != 1 ) {
            setViewMode( 1 );
          }
          getReportView().firePropertyChange( "TotalPageCount", oldPageCount, pageCount );
        } catch( ViewerException ve ) {
          // request prompts
          if( ve.isNeedPrompts() ) {
            // runPrompts shows the dialog and applies the answers, then the count is requested
            // again. If the user cancels, it throws a ViewerException that reaches the outer
            // catch.
            PromptData[] promptData = ve.getPrompts();
            if( promptData != null ) {
              runPrompts( promptData );

              if( isLoadingStopped() ) {
                return;
              }
              pageCount = reportData.getPageCount();
              getReportView().firePropertyChange( "TotalPageCount", oldPageCount, pageCount );
            }
          } else {
            throw ve;
          }
        }
        // Lays out again on the event thread now that rows and the content height can be computed.
        SwingUtilities.invokeLater( updateViewTask );
        getReportView().setPageLimitExceeded( reportData.isPageLimitExceeded() );
        getReportView().firePropertyChange( "TotalPageCount", oldPageCount, pageCount );
      } catch( ViewerException e ) {
        // A stopped or interrupted render is told apart from a real error by its message text; it
        // is only logged at debug level.
        if( e.getMessage().indexOf( "interrupted" ) != -1 || e.getMessage().indexOf( "Rendering was stopped" ) != -1 ) {
          ViewerUtils.debug( "GetPageCount interrupted" );
        } else {
          ViewerUtils.error( e.getMessage() );
          // No error dialog once loading is already canceled, so one failure is reported only
          // once.
          if( !isCanceled() ) {
            showError( e );
          }
        }
      } catch( Exception e ) {
        ViewerUtils.error( e.getMessage() );
      } finally {
        // Reads the status before marking the count loaded, so the LoadingStatus event carries
        // both the old and new values.
        int nOldStatus = getLoadingStatus();
        pageCountLoaded = true;
        getReportView().firePropertyChange( "LoadingStatus", nOldStatus, getLoadingStatus() );
      }
    }
  };

  /**
   * Set by showError and by a failed prompt round. setCanceled(true) also wakes
   * waitForRenderState.
   */
  private boolean renderCanceled;

  /**
   * Changed only through setLoading. Most tasks check it and return early, and getLoadingStatus
   * reports -1 while it is set.
   */
  private boolean loadingStopped;
  private boolean groupTreeShown;

  /**
   * Shared runnable posted to the event thread by every path that needs a layout with page
   * fetching.
   */
  private final Runnable updateViewTask = new Runnable() {
    public void run() {
      updateView();
    }
  };

  /**
   * Lays out without fetching; queued right after page 1 is loaded, before the page count is
   * known.
   */
  private final Runnable relayoutTask = new Runnable() {

    @Override
    public void run() {
      layoutPages( false );
    }
  };

  /**
   * Run after every layout. It recomputes the current page from the scroll position and fires
   * CurrentPage only when the page changed.
   */
  private Runnable currentPageTask = new Runnable() {
    public void run() {
      int oldPage = currentPage;
      currentPage = pageAtPoint( getHorizontalScrollBar().getValue(), getVerticalScrollBar().getValue() );
      if( currentPage != oldPage ) {
        getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
      }
    }
  };

  /**
   * Set once page 1 has loaded; layoutPages does nothing before that and getLoadingStatus reports
   * 0.
   */
  private boolean reportLoaded;
  /**
   * Built for page 1 in init and loaded on the render worker by pageRenderTask before anything
   * else.
   */
  private SwingPageView firstPageView;

  /**
   * Picks the page that takes up most of the viewport. In continuous mode it walks the visible
   * rows from the one at the top: the first row shown at full height wins, otherwise the row with
   * the tallest visible slice. Example: pageHeight 1000, gap 8, viewport 600, sy 900: row 0 shows
   * 104 px and row 1 shows 492, so page 2.
   */
  int pageAtPoint( int sx, int sy ) {
    // sx, sy = screen x,y
    int page;
    double centerX = sx + viewport.getWidth() / 2;
    if( isContinuousMode() ) {
      int sPage = pageAtScrollPosition( sx, sy );
      int vRows = getVisibleRowCount();
      int bestRow = 0;
      int bestRowHeight = 0;
      int rowCursor = sPage;
      for( int row = 0; row < vRows; row++ ) {
        int rowY = rowYOffset( rowCursor );
        int sRowTop = Math.max( rowY, sy );
        int sRowBottom = Math.min( rowY + pageHeight + (int)( pageGap / 2 ),
            sy + viewport.getHeight() );
        int rowHeight = sRowBottom - sRowTop;
        if( rowHeight == pageHeight ) {
          bestRow = row;
          break;
        }
        if( rowHeight > bestRowHeight ) {
          bestRowHeight = rowHeight;
          bestRow = row;
        }
        rowCursor += getPagesPerRow();
      }
      // Turns the zero-based row into its first page; in rows of several pages the column under
      // the viewport's horizontal center is added.
      page = ( rowOfPage( sPage ) + bestRow + 1 ) * getPagesPerRow() - ( getPagesPerRow() - 1 );
      if( getPagesPerRow() > 1 && sx > 0 ) {
        page += Math.min( (int)( centerX / ( getPageCellSize().width
            + (int)( pageGap / 2 ) ) ), getPagesPerRow() - 1 );
      }
      if( page > pageCount && pageCount != -1 ) {
        page = pageCount;
      }
    } else {
      // In paged modes the page comes from currentPage, aligned to its row start, plus the column
      // under the center when the row is wider than the view.
      page = currentPage;
      if( getPagesPerRow() > 1 ) {
        page = page - ( currentPage - 1 ) % getPagesPerRow();
        if( getHorizontalScrollBar().isVisible() ) {
          page = (int)( page + centerX / ( getPageCellSize().width + (int)( pageGap / 2 ) ) );
        }
      }
    }
    // Clamps the result to 1..pageCount, which also limits it while pageCount still holds
    // Integer.MAX_VALUE.
    if( page < 1 ) {
      page = 1;
    }
    if( page > pageCount ) {
      page = pageCount;
    }
    return page;
  }

  /**
   * Zero-based row of a 1-based page: (page - 1) / pagesPerRow, e.g. page 5 with two per row is
   * row 2.
   */
  private int rowOfPage( int page ) {
    int pageRow;
    int pagesPerRow = getPagesPerRow();
    if( pagesPerRow == 1 ) {
      pageRow = page - 1;
    } else {
      pageRow = ( page - 1 ) / pagesPerRow;
    }
    return pageRow;
  }

  /**
   * Page at the top-left of a scroll position. In continuous mode the row comes from sy divided by
   * the row pitch and the column from sx divided by the cell width plus half the gap. Example:
   * pitch 1008, two per row, sy 2100 gives row 2, page 5; sx 900 with an 804 column step adds one,
   * giving page 6.
   */
  int pageAtScrollPosition( int sx, int sy ) {
    int page;
    if( isContinuousMode() ) {
      page = ( sy / ( pageHeight + (int)pageGap ) + 1 ) * getPagesPerRow()
          - ( getPagesPerRow() - 1 );
      if( getPagesPerRow() > 1 && sx > 0 ) {
        page += Math.min( sx
            / ( getPageCellSize().width + (int)( pageGap / 2 ) ), getPagesPerRow() - 1 );
      }
      if( page > pageCount && pageCount != -1 ) {
        page = pageCount;
      }
    } else {
      page = currentPage;
      if( getPagesPerRow() > 1 ) {
        page = page - ( currentPage - 1 ) % getPagesPerRow()
            + sx / ( getPageCellSize().width + (int)( pageGap / 2 ) );
      }
    }
    if( page < 1 ) {
      page = 1;
    }
    if( page > pageCount ) {
      page = pageCount;
    }
    return page;
  }

  /**
   * Does nothing for an empty selection. When the render state forbids copying, it only logs and
   * shows a status message.
   */
  void copySelectionToClipboard() {
    if( clipboardCopyEnabled ) {
      String content = getSelectedText();
      if( content.length() > 0 ) {
        StringSelection ss = new StringSelection( content );
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( ss, null );
      }
    } else {
      ViewerUtils.debug(
          "Tried to copy to clipboard, but copying to clipboard is disabled for this report" );
      SwingReportView reportView = getReportView();
      viewerContext.showStatusMessage( reportView, "Tried to copy to clipboard, but copying to clipboard is disabled for this report",
          true );
    }
  }

  /**
   * Assembles a list of TextRun objects from the selection on the page(s).
   *
   * @return the selected text.
   */
  private String getSelectedText() {
    // Sorts all page views, then uses insertion sort to put each page's hotspots in reading order.
    // Runs whose y is within half the other run's ascent share a line and are ordered by x; a run
    // above an existing one goes before it. TextRun.EMPTY marks the end of a page that has more
    // pages after it in the list.
    Vector allTextRuns = new Vector();
    StringBuffer tmp = new StringBuffer();
    int lastY = -1;
    updateVisiblePageCount();
    ArrayList visPages = getAllPageViews();
    Collections.sort( visPages );
    for( int i = 0; i < visPages.size(); i++ ) {
      SwingPageView spv = (SwingPageView)visPages.get( i );
      if( spv == null || spv.getHotspots().size() == 0 ) {
        continue;
      }
      //populate line with hotspots from PageView and add \n when line is done
      Vector line = new Vector();
      for( int hs = 0; hs < spv.getHotspots().size(); hs++ ) {
        TextRun hotspot = (TextRun)spv.getHotspots().get( hs );
        //Insertion sort run into line(Vector)
        int addAt = 0;
        for( int L = 0; L < line.size(); L++ ) {
          TextRun other = (TextRun)line.get( L );
          // Y-Values are calculated with a given accuracy (because several
          // x-lines can be aligned in a row (side by side).

          if( hotspot.y >= other.y - ( other.getAscent() / 2f )
              && hotspot.y <= other.y + ( other.getAscent() / 2f )
              && hotspot.x < other.x ) {
            break;
          }

          if( hotspot.y < other.y - ( other.getAscent() / 2f ) ) {
            break;
          }

          addAt++;

        }
        line.add( addAt, hotspot );
      }

      if( line.size() > 0 ) {
        allTextRuns.addAll( line );
        if( i < visPages.size() - 1 ) {
          allTextRuns.add( TextRun.EMPTY );
        }
      }
    }
    for( int i = 0; i < allTextRuns.size(); i++ ) {
      TextRun tr = (TextRun)allTextRuns.get( i );
      if( tr == TextRun.EMPTY ) {
        tmp.append( "\n" );
        lastY = -1;
      } else {

        // A run more than half its ascent below the last one starts a new line; otherwise a space
        // joins them. Example: last y 100, next y 101 with ascent 10 gives a space, next y 120
        // gives a newline.
        if( lastY < tr.y - ( tr.getAscent() / 2f ) && lastY >= 0 ) {
          tmp.append( "\n" );
        } else if( lastY >= 0 ) {
          tmp.append( " " );
        }
        lastY = tr.y;
        tmp.append( tr.text );
      }
    }
    return tmp.toString();
  }

  /**
   * Clears the area selected by dragging the mouse.
   * Also removes the hotspots from the page view(s)
   *
   */
  void clearSelection() {
    // Covers cached views and views only placed in rows, so no page keeps an old highlight.
    ArrayList visPages = getAllPageViews();
    for( int i = 0; i < visPages.size(); i++ ) {
      SwingPageView spv = (SwingPageView)visPages.get( i );
      spv.setClipArea( new Area() );
      spv.getHotspots().clear();
    }
  }

  /**
   * Stop any activity and display an error message to the user.
   * @param t
   * the error to show
   */
  public void showError( Throwable t ) {
    // don't show errors if we've already stopped loading ...
    if( !isLoadingStopped() ) {
      // Marks the load canceled first, so the status event reports -1 and any thread in
      // waitForRenderState wakes up. Errors are ignored once loading has been stopped.
      final Throwable finalException = t;
      int nOldStatus = getLoadingStatus();
      setCanceled( true );
      SwingReportView reportView = getReportView();
      reportView.firePropertyChange( "LoadingStatus", nOldStatus, getLoadingStatus() );
      setGroupTreeShown( false );

      viewerContext.showStatusMessage( reportView, finalException.getMessage(), true );
      reportView.showError( finalException );

    }
  }

  public RenderData getReportData() {
    return reportData;
  }

  /**
   * Makes sure the periodic change check runs again, then reloads.
   */
  public void refresh() {
    setGroupTreeShown( true );
    if( !refreshTimer.isRunning() ) {
      refreshTimer.start();
    }
    reload();
  }

  /**
   * A timestamp of 0 means none has been stored yet, so the first report timestamp never triggers
   * a reload. Returns true only when a reload was started.
   */
  boolean reloadIfNewer( long timestamp ) {
    if( getTimestamp() < timestamp && getTimestamp() != 0 ) {
      setTimestamp( timestamp );
      reload();
      return true;
    }
    return false;
  }

  /**
   * Resets the page count and the cancel and stop flags, replaces a finished render worker and
   * clears selection, status and search highlight. Then it queues pageRenderTask, but only if that
   * task is neither queued nor running, so repeated calls start one load.
   */
  public void reload() {
    pageCount = Integer.MAX_VALUE;
    setCanceled( false );
    clearSelection();
    if( renderWorker.isFinished() ) {
      renderWorker = createRenderWorker( renderWorker.context );
    }
    setLoading( false );
    getReportView().getStatusBar().clearStatusMessage();
    setSearchHighlight( null );
    if( !renderWorker.getWaitingTasks().contains( pageRenderTask ) && renderWorker.runningTask != pageRenderTask ) {
      // Cancels queued page renders from the previous load before the new load starts.
      registerRenderTaskClass();
      int nOldStatus = getLoadingStatus();
      getReportView().firePropertyChange( "LoadingStatus", nOldStatus, 1 );
      renderWorker.enqueue( pageRenderTask );
    }
  }

  /**
   * Builds the group tree navigation only on initial load and only when the view has a visible
   * group tree.
   */
  void updateNavigation( boolean init ) {
    if( init && reportView.hasGroupTree() && reportView.isGroupTreeVisible() ) {
      getReportView().initNavigation( reportData );
    }
  }

  /**
   * Null clears the status bar's info message.
   */
  public void showInfoMessage( String message ) {
    if( message != null ) {
      getReportView().getStatusBar().setInfoMessage( message );
    } else {
      getReportView().getStatusBar().clearInfoMessage();
    }
  }

  private final SettingsStore viewerSettings;
  private final ViewerContext viewerContext;

  /**
   * Scroll bars keep the default cursor even while the pane shows a mode cursor. init must run
   * before reload or any layout, because the workers and key bindings are created there.
   */
  ReportScrollPane( SwingReportView reportView, SettingsStore settings, ViewerContext viewerContext ) {
    getHorizontalScrollBar().setCursor( Cursor.getDefaultCursor() );
    getVerticalScrollBar().setCursor( Cursor.getDefaultCursor() );

    this.reportView = reportView;
    this.viewerSettings = settings;
    this.viewerContext = viewerContext;

    Color backgroundColor_ = UIManager.getColor( "Viewer.scrollPaneBackground" );
    if( backgroundColor_ != null ) {
      backgroundColor = backgroundColor_;
    } else {
      backgroundColor = SCROLL_BACKGROUND_DEFAULT;
    }

    applyDefaultSettings();

    setViewportView( getViewportPanel() );
    setMinimumSize( new Dimension( 30, 30 ) );
  }

  /**
   * Without a settings store the field defaults stay: single-page mode and manual zoom. Any
   * unrecognized setting also falls back to those.
   */
  private void applyDefaultSettings() {
    if( viewerSettings == null ) {
      return;
    }

    DefaultSetting viewModeSetting = viewerSettings.get( DefaultSetting.DEFAULT_VIEW_MODE );
    if( viewModeSetting == DefaultSetting.VALUE_VIEW_MODE_DOUBLE_PAGE ) {
      setViewMode( 2 );
    } else if( viewModeSetting == DefaultSetting.VALUE_VIEW_MODE_SINGLE_PAGE_CONTINUOUS ) {
      setViewMode( 4 );
    } else if( viewModeSetting == DefaultSetting.VALUE_VIEW_MODE_DOUBLE_PAGE_CONTINUOUS ) {
      setViewMode( 8 );
    } else {
      setViewMode( 1 );
    }

    DefaultSetting zoomSetting = viewerSettings.get( DefaultSetting.DEFAULT_ZOOM );
    if( zoomSetting == DefaultSetting.VALUE_ZOOM_PAGE_WIDTH ) {
      setAutomaticZoomType( 1 );
    } else if( zoomSetting == DefaultSetting.VALUE_ZOOM_PAGE_HEIGHT ) {
      setAutomaticZoomType( 2 );
    } else if( zoomSetting == DefaultSetting.VALUE_ZOOM_WHOLE_PAGE ) {
      setAutomaticZoomType( 3 );
    } else {
      setAutomaticZoomType( 0 );
    }

  }

  /**
   * Binds each shortcut in both the focused-window and ancestor input maps, so it works wherever
   * focus is in the window; copy is bound only in the ancestor map. The page-1 view is created
   * before reload because pageRenderTask loads that view.
   */
  void init( RenderData data ) {
    pageViewCache = Collections.synchronizedMap( pageViewCache );
    setRequestFocusEnabled( true );
    InputMap windowInputMap = getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
    InputMap ancestorInputMap = getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    windowInputMap.put( numpadPlusKey, "zoomIn" );
    windowInputMap.put( plusKey, "zoomIn" );
    ancestorInputMap.put( numpadPlusKey, "zoomIn" );
    ancestorInputMap.put( plusKey, "zoomIn" );
    getActionMap().put( "zoomIn", zoomInAction );
    windowInputMap.put( numpadMinusKey, "zoomOut" );
    windowInputMap.put( minusKey, "zoomOut" );
    ancestorInputMap.put( numpadMinusKey, "zoomOut" );
    ancestorInputMap.put( minusKey, "zoomOut" );
    getActionMap().put( "zoomOut", zoomOutAction );
    windowInputMap.put( endKey, "goToEnd" );
    ancestorInputMap.put( endKey, "goToEnd" );
    getActionMap().put( "goToEnd", lastPageAction );
    windowInputMap.put( homeKey, "goToFirst" );
    ancestorInputMap.put( homeKey, "goToFirst" );
    getActionMap().put( "goToFirst", firstPageAction );
    windowInputMap.put( pageDownKey, "pageDown" );
    ancestorInputMap.put( pageDownKey, "pageDown" );
    getActionMap().put( "pageDown", pageDownAction );
    windowInputMap.put( pageUpKey, "pageUp" );
    ancestorInputMap.put( pageUpKey, "pageUp" );
    getActionMap().put( "pageUp", pageUpAction );
    windowInputMap.put( downKey, "down" );
    ancestorInputMap.put( downKey, "down" );
    getActionMap().put( "down", scrollDownAction );
    windowInputMap.put( upKey, "up" );
    ancestorInputMap.put( upKey, "up" );
    getActionMap().put( "up", scrollUpAction );
    windowInputMap.put( rightKey, "right" );
    ancestorInputMap.put( rightKey, "right" );
    getActionMap().put( "right", scrollRightAction );
    windowInputMap.put( leftKey, "left" );
    ancestorInputMap.put( leftKey, "left" );
    getActionMap().put( "left", scrollLeftAction );
    windowInputMap.put( ctrlPressedKey, "ctrld" );
    ancestorInputMap.put( ctrlPressedKey, "ctrld" );
    getActionMap().put( "ctrld", wheelScrollDisableAction );
    windowInputMap.put( ctrlReleasedKey, "ctrl_up" );
    ancestorInputMap.put( ctrlReleasedKey, "ctrl_up" );
    getActionMap().put( "ctrl_up", wheelScrollEnableAction );
    ancestorInputMap.put( copyKey, "copy" );
    getActionMap().put( "copy", copyAction );
    this.reportData = data;
    setPaintWorker( createPainterWorker( getReportView(), getReportView() ) );
    renderWorker = createRenderWorker( getReportView() );
    // URL-based render data is prepared before the first page is requested.
    if( data instanceof URLRenderData ) {
      ( (URLRenderData)data ).prepare();
    }
    firstPageView = new SwingPageView( this, data, 1 );
    reload();
    pagesPanel.setBackground( backgroundColor );
    pagesPanel.setLayout( new AutoInvalidatingBoxLayout( pagesPanel, BoxLayout.PAGE_AXIS ) );
    getViewportPanel().setLayout( new BorderLayout() );
    getViewportPanel().add( pagesPanel, BorderLayout.CENTER );
    // Unit increment 11 pixels for arrows and wheel; updateScrollIncrements uses the same value.
    getVerticalScrollBar().setUnitIncrement( 11 );
    getHorizontalScrollBar().setUnitIncrement( 11 );
    refreshTimer.addActionListener( refreshTimerHandler );
    refreshTimer.start();
  }

  private ComponentAdapter resizeHandler = new ComponentAdapter() {

    // Re-applies the automatic zoom so fit-width or fit-page follows the new size; an unknown type
    // is ignored here. The layout then refreshes.
    public void componentResized( ComponentEvent e ) {
      try {
        setAutomaticZoomType( automaticZoomType );
      } catch( ViewerException ve ) {
        // ignore
      }

      updateView();
    }

  };

  private long lastScrollTime;

  /**
   * Fires every 150 ms while scrolling. Once 150 ms have passed since the last vertical scroll
   * event, it posts one final layout so pages skipped during fast scrolling get loaded, then stops
   * and detaches itself.
   */
  private ActionListener scrollSettleHandler = new ActionListener() {
    public void actionPerformed( ActionEvent e ) {
      // make sure all pages in the viewport have been updated
      // after rapid scrolling ended
      long tDiff = System.currentTimeMillis() - lastScrollTime;
      if( tDiff > 150 ) {
        SwingUtilities.invokeLater( updateViewTask );
        scrollSettleTimer.stop();
        scrollSettleTimer.removeActionListener( this );
      }
    }
  };

  /** Reload the report if changed. */
  private ActionListener refreshTimerHandler = new ActionListener() {

    // Checks only URL-based reports, and only while nothing is rendering and loading is active.
    public void actionPerformed( ActionEvent e ) {
      if( isLoadingStopped() || isPageRendering() || !( reportData instanceof URLRenderData ) ) {
        return;
      }
      reloadIfNewer( ( (URLRenderData)reportData ).getReportTimestamp() );
    }
  };

  /** Updates the current page number according to the horizontal scroll position. */
  private AdjustmentListener horizontalScrollHandler = new AdjustmentListener() {

    // Matters only with several pages per row, where horizontal scrolling changes which page is
    // current. programmaticScroll is held while CurrentPage fires so listener-driven scrolls are
    // ignored.
    public void adjustmentValueChanged( AdjustmentEvent e ) {
      if( getPagesPerRow() > 1 && !isScrolling() && !programmaticScroll ) {
        int hValue = getHorizontalScrollBar().getValue();
        int vValue = getVerticalScrollBar().getValue();
        int newPage = pageAtPoint( hValue, vValue );
        programmaticScroll = true;
        int oldPage = currentPage;
        currentPage = newPage;
        getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
        programmaticScroll = false;
        updateView();
      }
    }
  };

  /**
   * True while this class moves the scroll bars itself. The scroll handlers then do nothing, and
   * updateView lays out without fetching pages.
   */
  private boolean programmaticScroll;
  private boolean atEndOfReport;
  /**
   * 150 ms tick used by scrollSettleHandler to detect the end of fast scrolling.
   */
  private final javax.swing.Timer scrollSettleTimer = new javax.swing.Timer( 150, null );
  /**
   * Delay comes from cacheSizeLimit, so the report timestamp is checked every 300000 ms.
   */
  private final javax.swing.Timer refreshTimer = new javax.swing.Timer( cacheSizeLimit, null );

  /**
   * Publishes ViewIsAtEndOfReport after a layout when updateAtEndOfReport's answer differs from
   * the stored flag.
   */
  private Runnable scrollStatusTask = new Runnable() {
    public void run() {
      boolean atEndOld = atEndOfReport;
      boolean atEndNew = updateAtEndOfReport();
      if( atEndOld != atEndNew ) {
        getReportView().firePropertyChange( "ViewIsAtEndOfReport", atEndOld, atEndNew );
        atEndOfReport = atEndNew;
      }
    }
  };

  /**
   * Update the current page when the vertical scrollbar changes.
   */
  private AdjustmentListener verticalScrollHandler = new AdjustmentListener() {

    // In continuous mode the current page becomes the first page of the row at the top of the
    // view. Example: pitch 1008, two per row, value 3100 is row 3, so page 7.
    public void adjustmentValueChanged( AdjustmentEvent e ) {
      if( programmaticScroll || isScrolling() ) {
        return;
      }

      int vValue = getVerticalScrollBar().getValue();

      if( isContinuousMode() ) {
        int oldPage = currentPage;
        currentPage = ( vValue / ( pageHeight + (int)pageGap ) + 1 ) * getPagesPerRow()
            - ( getPagesPerRow() - 1 );

        currentPage -= ( currentPage - 1 ) % getPagesPerRow();

        if( currentPage != oldPage ) {
          getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
        }
      }

      updateView();

      // Each scroll event pushes back the moment scrollSettleHandler treats as the end of
      // scrolling.
      lastScrollTime = System.currentTimeMillis();

      // The settle handler is attached only when the timer starts, because it detaches itself when
      // it stops.
      if( !scrollSettleTimer.isRunning() ) {
        scrollSettleTimer.addActionListener( scrollSettleHandler );
        scrollSettleTimer.start();
      }

    }
  };

  /**
   * Uses the platform's menu shortcut modifier, like the zoom and Home/End keys below.
   */
  private static final KeyStroke copyKey =
      KeyStroke.getKeyStroke( KeyEvent.VK_C, ViewerUtils.getMenuShortcutKeyMask() );

  private AbstractAction copyAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      copySelectionToClipboard();
    }

  };

  private static final KeyStroke numpadMinusKey =
      KeyStroke.getKeyStroke( KeyEvent.VK_SUBTRACT, ViewerUtils.getMenuShortcutKeyMask() );

  private static final KeyStroke minusKey =
      KeyStroke.getKeyStroke( KeyEvent.VK_MINUS, ViewerUtils.getMenuShortcutKeyMask() );

  /**
   * A ViewerException from the zoom change is only logged at debug level.
   */
  private AbstractAction zoomOutAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      try {
        stepZoom( false );
      } catch( ViewerException ve ) {
        ViewerUtils.debug( ve.toString() + " - zoomOut Keystroke" );
      }
    }

  };

  private static final KeyStroke numpadPlusKey =
      KeyStroke.getKeyStroke( KeyEvent.VK_ADD, ViewerUtils.getMenuShortcutKeyMask() );

  private static final KeyStroke plusKey = KeyStroke.getKeyStroke( KeyEvent.VK_PLUS, ViewerUtils.getMenuShortcutKeyMask() );

  private AbstractAction zoomInAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      try {
        stepZoom( true );
      } catch( ViewerException ve ) {
        ViewerUtils.debug( ve.toString() + " - zoomIn Keystroke" );
      }
    }

  };

  private static final KeyStroke homeKey = KeyStroke.getKeyStroke( KeyEvent.VK_HOME, ViewerUtils.getMenuShortcutKeyMask() );

  /**
   * Bound to the menu-shortcut Home key; End goes to the last page the same way.
   */
  private AbstractAction firstPageAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      goToPage( 1 );
    }

  };

  private static final KeyStroke endKey = KeyStroke.getKeyStroke( KeyEvent.VK_END, ViewerUtils.getMenuShortcutKeyMask() );

  private AbstractAction lastPageAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      goToLastPage();
    }

  };

  private static final KeyStroke pageDownKey = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 );

  /**
   * Window-level bindings are shared by every report view, so it acts only for the viewer's
   * current view. In paged modes, at the bottom of a page that is not the last, it moves to the
   * next page at its top; otherwise it scrolls one block down.
   */
  private AbstractAction pageDownAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {

      if( getReportView().getSwingViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar scroll = getVerticalScrollBar();

        if( ( !isContinuousMode() ) ) {
          if( currentPage != pageCount && scroll.getModel().getValue() + scroll.getModel().getExtent() == scroll
              .getModel().getMaximum() ) {
            nextPage();
            scroll.getModel().setValue( 0 );
          } else {

            scroll.getModel().setValue(
                scroll.getModel().getValue() + scroll.getBlockIncrement( 1 ) );
          }
        } else {
          scroll.getModel().setValue(
              scroll.getModel().getValue() + scroll.getBlockIncrement( 1 ) );
        }
      }
    }

  };

  private static final KeyStroke pageUpKey = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 );

  /**
   * In paged modes, at the top of any page but the first, it moves to the previous page and shows
   * its bottom (maximum minus extent); otherwise it scrolls one block up.
   */
  private AbstractAction pageUpAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      if( getReportView().getSwingViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar scroll = getVerticalScrollBar();
        if( !isContinuousMode() ) {
          if( currentPage != 1 && scroll.getModel().getValue() == 0 ) {
            prevPage();
            scroll.getModel().setValue( scroll.getModel().getMaximum()
                - scroll.getModel().getExtent() );
          } else {
            scroll.getModel().setValue(
                scroll.getModel().getValue() - scroll.getBlockIncrement( -1 ) );
          }
        } else {
          scroll.getModel().setValue(
              scroll.getModel().getValue() - scroll.getBlockIncrement( -1 ) );
        }
      }
    }

  };

  private static final KeyStroke downKey = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );

  /**
   * One unit increment per key press, again only for the viewer's current view.
   */
  private AbstractAction scrollDownAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      if( getReportView().getSwingViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar scroll = getVerticalScrollBar();
        scroll.getModel().setValue(
            scroll.getModel().getValue() + scroll.getUnitIncrement() );
      }
    }

  };

  private static final KeyStroke upKey = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );

  private AbstractAction scrollUpAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      if( getReportView().getSwingViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar scroll = getVerticalScrollBar();
        scroll.getModel().setValue(
            scroll.getModel().getValue() - scroll.getUnitIncrement( -1 ) );
      }
    }

  };

  private static final KeyStroke rightKey = KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 );

  private AbstractAction scrollRightAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      if( getReportView().getSwingViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar scroll = getHorizontalScrollBar();
        scroll.getModel().setValue(
            scroll.getModel().getValue() + scroll.getUnitIncrement() );
      }
    }

  };

  private static final KeyStroke leftKey = KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 );

  private AbstractAction scrollLeftAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      if( getReportView().getSwingViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar scroll = getHorizontalScrollBar();
        scroll.getModel().setValue(
            scroll.getModel().getValue() - scroll.getUnitIncrement( -1 ) );
      }
    }

  };

  /**
   * While Ctrl is down, wheel scrolling is turned off, so wheelHandler zooms without the default
   * listener also scrolling; releasing Ctrl turns it back on.
   */
  private static final KeyStroke ctrlPressedKey = KeyStroke.getKeyStroke( "control pressed CONTROL" );

  private AbstractAction wheelScrollDisableAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      setWheelScrollingEnabled( false );
      wheelScrollLocked = true;
    }

  };

  /**
   * The trailing true makes this stroke match the key release.
   */
  private static final KeyStroke ctrlReleasedKey = KeyStroke.getKeyStroke( KeyEvent.VK_CONTROL, 0, true );

  private AbstractAction wheelScrollEnableAction = new AbstractAction() {

    public void actionPerformed( ActionEvent e ) {
      setWheelScrollingEnabled( true );
      wheelScrollLocked = false;
    }

  };

  /**
   * Copied from the render state's copy permission in applyRenderState; it controls the copy
   * action and the context menu entries.
   */
  private boolean clipboardCopyEnabled;

  /**
   * Search group currently highlighted; setSearchHighlight compares it by identity to decide
   * whether pages must repaint.
   */
  private ReportGroup searchResult;

  private ArrayList pageItems = new ArrayList();
  /**
   * 0 until setTimestamp stores one; reloadIfNewer treats 0 as not known.
   */
  private long timestamp;
  private boolean searchEnabled = true;

  /**
   * Attaches the handlers when the pane joins a hierarchy; removeNotify detaches them. The default
   * wheel listener is removed and added back after wheelHandler, so the zoom handler sees wheel
   * events first.
   */
  public void addNotify() {
    // event handlers
    getViewportPanel().addMouseListener( mouseHandler );
    getViewportPanel().addMouseMotionListener( selectionMotionHandler );
    MouseWheelListener defaultWheelListener = getMouseWheelListeners()[0];
    // swap the listener order
    removeMouseWheelListener( defaultWheelListener );
    addMouseWheelListener( wheelHandler );
    addMouseWheelListener( defaultWheelListener );

    addComponentListener( resizeHandler );
    getViewportPanel().addComponentListener( resizeHandler );

    getVerticalScrollBar().addAdjustmentListener( verticalScrollHandler );
    getHorizontalScrollBar().addAdjustmentListener( horizontalScrollHandler );

    super.addNotify();
  }

  public void removeNotify() {
    // remove event handlers
    getViewportPanel().removeMouseListener( mouseHandler );
    getViewportPanel().removeMouseMotionListener( selectionMotionHandler );
    removeMouseWheelListener( wheelHandler );
    removeComponentListener( resizeHandler );
    getViewportPanel().removeComponentListener( resizeHandler );

    getVerticalScrollBar().removeAdjustmentListener( verticalScrollHandler );
    getHorizontalScrollBar().removeAdjustmentListener( horizontalScrollHandler );

    super.removeNotify();
  }

  /**
   * Overrides default key press actions while ctrl key is down to block
   * vertical/horizontal scrolling and to allow zooming.
   */
  protected void processKeyEvent( KeyEvent e ) {
    // A consumed event is skipped by JComponent's key-binding processing, so these keys do not
    // scroll while Ctrl is held.
    if( ( e.getKeyCode() == KeyEvent.VK_DOWN ||
        e.getKeyCode() == KeyEvent.VK_UP ||
        e.getKeyCode() == KeyEvent.VK_RIGHT ||
        e.getKeyCode() == KeyEvent.VK_LEFT ||
        e.getKeyCode() == KeyEvent.VK_PAGE_DOWN ||
        e.getKeyCode() == KeyEvent.VK_PAGE_UP )
        && isCtrlPressed() ) {
      e.consume();
    }

    super.processKeyEvent( e );
  }

  /**
   * Checks whether a page is indexed between start and end.
   *
   * @param pageNumber the page to check, don't need to be an index of a page.
   * @param start the first page index to look for.
   * @param end the last page index to look for
   * @return true if pageNumber is not before start or after end.
   */
  private boolean isPageVisible( int pageNumber, int start, int end ) {
    // With several pages per row, a page counts as in range when its row overlaps start..end: the
    // row's last page must be at or after start and its first page at or before end. Example: two
    // per row, page 3 spans 3..4, and page 4 also spans 3..4.
    int pPR = getPagesPerRow();
    if( pPR == 1 ) {
      return pageNumber >= start && pageNumber <= end;
    }
    return pageNumber + ( pPR - pageNumber % pPR ) % pPR >= start
        && pageNumber - ( pageNumber - 1 ) % pPR <= end;
  }

  /**
   * Stops both workers and both timers when the view is set aside; register restarts the timers
   * and replaces a finished paint worker.
   */
  void unregister() {
    if( getPaintWorker() != null ) {
      getPaintWorker().cancel();
    }
    renderWorker.cancel();
    if( refreshTimer.isRunning() ) {
      refreshTimer.stop();
    }
    if( scrollSettleTimer.isRunning() ) {
      scrollSettleTimer.stop();
    }
  }

  void register() {
    if( getPaintWorker().isFinished() ) {
      setPaintWorker( createPainterWorker( getReportView(), getPaintWorker().context ) );
    }
    if( !refreshTimer.isRunning() ) {
      refreshTimer.start();
    }
    if( !scrollSettleTimer.isRunning() ) {
      scrollSettleTimer.start();
    }
  }

  /**
   * Does nothing while search is disabled, or when the search tab already holds other hits
   * (compared by identity), since those results are stale. Otherwise it jumps to the first hit's
   * page if needed and queues a SearchHighlightTask.
   */
  void highlightSearchResults( SearchHit[] hits ) {
    // Check if search is enabled
    if( !isSearchEnabled() ) {
      return;
    }

    SearchHit[] results = hits;
    int tabIndex = getReportView().getNavigationView().getNavigationTabIndex( SearchView.TAB_SEARCH );
    if( tabIndex > -1 ) {
      SwingSearchView searchView =
          (SwingSearchView)getReportView().getSwingNavigationView().getNavigationTab( tabIndex );

      if( searchView != null && results != searchView.getHits() ) {
        // user has continued searching
        return;
      }
    }

    if( results != null ) {
      int firstHitPage = results[0].page;
      Integer pageIndex = new Integer( firstHitPage );
      SwingPageView spv = (SwingPageView)pageViewCache.get( pageIndex );
      if( spv == null || firstHitPage != spv.getPageIndex() ) {
        // Scrolling is flagged during the jump so goToPageInternal posts no layout of its own;
        // cachePages(1) creates the target page's view and queues its render.
        setScrolling( true );
        goToPageInternal( firstHitPage, true );
        cachePages( 1, firstHitPage );
        setScrolling( false );
        getViewportPanel().repaint();
      }
    }

    SearchHighlightTask task = new SearchHighlightTask( this, results );
    if( renderWorker.isFinished() ) {
      renderWorker = createRenderWorker( renderWorker.context );
    }

    renderWorker.enqueue( task );
  }

  /**
   * Creates the paint worker and starts it at once, so tasks can be queued right after creation.
   */
  static WorkerThread createPainterWorker( ReportView master, JComponent context ) {
    WorkerThread worker = new WorkerThread( master, context, 4 );
    worker.setName( "Worker - Painter" );
    worker.startProgress();
    return worker;
  }

  /**
   * Every place that finds the render worker finished calls this to replace it, keeping the same
   * context component.
   */
  RenderWorker createRenderWorker( JComponent context ) {
    RenderWorker renderWorker = new RenderWorker( this, context );
    renderWorker.startProgress();
    return renderWorker;
  }

  void setClipboardEnabled( boolean b ) {
    this.clipboardCopyEnabled = b;
  }

  /**
   * Monitor for renderState. waitForRenderState waits on it, and applyRenderState, setCanceled and
   * setLoading notify it.
   */
  private final Object renderLock = new Object();

  /**
   * Apply the renderState and wake up a thread waiting for it.
   *
   * @param state
   *            the new renderState
   * @return if the render state is apply
   */
  boolean applyRenderState( ReportProperties2 state ) {
    // After loading has stopped, the state is dropped and no waiter is woken.
    if( isLoadingStopped() ) {
      return true;
    }
    synchronized( renderLock ) {
      // load new data and report name
      setRenderState( state );
      // Wakes one thread blocked in waitForRenderState; the rest of the state is applied while the
      // lock is still held.
      renderLock.notify();

      if( !renderState.exportEnabled ) {
        getReportView().setExportEnabled( false );
      } else {
        ArrayList formatList = new ArrayList();

        // Removes the "java", "jra" and "jar" formats; if nothing else remains, export is
        // disabled. Example: ["pdf", "jar"] keeps export on, ["jar"] turns it off.
        if( state.exportFormats.size() > 0 ) {
          formatList.addAll( state.exportFormats );
          formatList.remove( "java" );
          formatList.remove( "jra" );
          formatList.remove( "jar" );

          if( formatList.size() == 0 ) {
            getReportView().setExportEnabled( false );
          } else {
            getReportView().setExportEnabled( state.exportEnabled );
          }
        } else {
          getReportView().setExportEnabled( state.exportEnabled );
        }
      }

      setClipboardEnabled( renderState.copyEnabled );
      setTextSelectionReady( renderState.textSelectable );

      // Passes the text-selection permission to every known page view.
      Iterator pageIter = getAllPageViews().iterator();
      while( pageIter.hasNext() ) {
        boolean flag = renderState.textSelectable;
        SwingPageView spv = (SwingPageView)pageIter.next();
        if( spv == null ) {
          continue;
        }
        spv.setRendererFlag( flag );
      }

      reportView.setGroupTreeVisible( getRenderState().groupTreeVisible );

      // The title is set later on the event thread; the render data's own title wins over the
      // render state's.
      SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          SwingReportView reportView = getReportView();
          String reportTitle = reportData.getReportTitle();
          if( reportTitle == null ) {
            reportTitle = getRenderState().title;
          }
          try {
            reportView.setReportTitle( reportTitle );
          } catch( Exception e ) {
            ViewerUtils.printStackTrace( e );
          }
        }
      } );
    }
    return true;
  }

  SwingReportView getReportView() {
    return reportView;
  }

  void setHighlightStart( int highlightStart ) {
    this.highlightStart = highlightStart;
  }

  int getHighlightStart() {
    return highlightStart;
  }

  void setHighlightEnd( int highlightEnd ) {
    this.highlightEnd = highlightEnd;
  }

  int getHighlightEnd() {
    return highlightEnd;
  }

  void setHighlightOffsetX( float highlightOffsetX ) {
    this.highlightOffsetX = highlightOffsetX;
  }

  float getHighlightOffsetX() {
    return highlightOffsetX;
  }

  void setHighlightOffsetY( float highlightOffsetY ) {
    this.highlightOffsetY = highlightOffsetY;
  }

  float getHighlightOffsetY() {
    return highlightOffsetY;
  }

  /** True if the page render task is running or waiting. */
  boolean isPageRendering() {
    // Checks the worker's current task and its queue, so the result is true from queuing until the
    // task finishes.
    List waitingRenderTasks = renderWorker.getWaitingTasks();
    return renderWorker.currentTask == pageRenderTask || waitingRenderTasks.contains( pageRenderTask );
  }

  /** Loads the first page of the report and starts the page count and prefetch tasks. */
  private final Runnable pageRenderTask = new Runnable() {
    // Checks for a stop before and after loading page 1, because that load can take long and
    // reload or cancel may happen meanwhile.
    public void run() {
      if( isLoadingStopped() ) {
        return;
      }
      firstPageView.startLoading( false );
      if( isLoadingStopped() ) {
        return;
      }
      reportLoaded = true;
      SwingUtilities.invokeLater( relayoutTask );
      if( renderWorker.isFinished() ) {
        renderWorker = createRenderWorker( renderWorker.context );
      }
      // The page count task is queued before the prefetch loop, which keeps requeuing itself until
      // the count is known.
      renderWorker.enqueue( pageCountTask );
      renderWorker.enqueue( cachePrefetchTask );
    }
  };

  private Runnable cachePrefetchTask = new Runnable() {

    // When the worker's queue is otherwise empty it waits up to one second on itself before
    // requeuing, so the loop does not spin; setLoading(true) notifies this monitor to cut the wait
    // short.
    public void run() {
      // keeps itself queued on the render worker until the page count is known
      if( pageCountLoaded ) {
        return;
      }

      try {
        if( renderWorker.getWaitingTasks().size() == 0 ) {
          synchronized( this ) {
            wait( 1000 );
          }
        }
        if( !loadingStopped ) {
          renderWorker.enqueue( cachePrefetchTask );
        }
      } catch( InterruptedException e ) {
        //ignore
      }
    }

  };

  /**
   * Calculates and loads the visible page views.
   */
  void updateView() {
    // A layout caused by a programmatic scroll reuses views without loading new pages.
    layoutPages( !programmaticScroll );
  }

  /** Rebuilds the rows of page views for the current scroll position and lays things out. **/
  void layoutPages( boolean fetchVisiblePages ) {
    // Test-and-set of layoutInProgress under the lock, so one layout runs at a time; applyLayout
    // clears the flag. Nothing is laid out before page 1 has loaded.
    synchronized( this ) { //result will be erratic without this!
      if( layoutInProgress || !reportLoaded ) {
        return; // make sure there is only one instance..
      }
      layoutInProgress = true;

    }

    // Handles a current page past a count that has just become known or shrunk.
    if( currentPage > pageCount ) {
      goToPage( pageCount );
    }

    int savedPage = currentPage;
    int hValue = 0;
    int vValue = 0;

    // A pending scroll target wins over the scroll bars; each axis is clamped to the bar's maximum
    // minus its visible amount, and y is used only when the content is taller than the view.
    if( pendingScrollRect != null ) {
      if( getHorizontalScrollBar().isVisible() ) {
        hValue = Math.min( pendingScrollRect.x,
            getHorizontalScrollBar().getMaximum() - getHorizontalScrollBar().getVisibleAmount() );
      }
      if( getTotalRowCount() * ( pageCellSize.height + (int)pageGap ) > getVisibleRect().getHeight() ) {
        vValue = Math.min( pendingScrollRect.y,
            getVerticalScrollBar().getMaximum() - getVerticalScrollBar().getVisibleAmount() );
      }
    } else {
      hValue = getHorizontalScrollBar().getValue();
      vValue = getVerticalScrollBar().getValue();
    }

    // Builds rows from the first page of the row at the target position. Example: two per row,
    // page 6 becomes 6 - 5 % 2 = 5. The real current page is restored after the rows are built.
    currentPage = pageAtScrollPosition( hValue, vValue );
    currentPage -= ( currentPage - 1 ) % getPagesPerRow();

    // Drops queued page renders from the previous layout, so only views placed now are rendered
    // next.
    registerRenderTaskClass();

    // Taken before removeAll so fillRow can reuse the views that were on screen.
    ArrayList pageViewsSnapshot = getVisiblePageViews();
    setRefreshPending( true );
    pagesPanel.removeAll();
    setRefreshPending( false );

    int vRows = getVisibleRowCount();

    int renderTimePayload = 0;
    // In continuous mode only the visible rows are real components. A rigid area of the rows' y
    // offset stands in for every row above, and renderTimePayload adds up the height used so the
    // filler below completes contentHeightLimit.
    if( isContinuousMode() ) {
      int yOffset = getRowOffset();
      if( yOffset > 0 ) {
        renderTimePayload += yOffset;
        pagesPanel.add( Box.createRigidArea( new Dimension( 0, yOffset ) ) );
      }
    }
    pagesPanel.add( Box.createVerticalGlue() );

    currentPageViews = pageViewsSnapshot;

    int iOffset = getPagesPerRow();
    // Stops after the visible row count or once the next row would start past the last page.
    for( int row = 0; row < vRows && currentPage + row * iOffset <= pageCount; row++ ) {
      renderTimePayload += pageHeight;
      JPanel rowPanel = new JPanel();
      rowPanel.setLayout( new AutoInvalidatingBoxLayout( rowPanel, BoxLayout.LINE_AXIS ) );
      rowPanel.setBackground( backgroundColor );
      boolean fetch = fetchVisiblePages && !isLoadingStopped();
      fillRow( rowPanel, row, fetch );
      pagesPanel.add( rowPanel );
      // Gaps go only between rows, never after the row holding the last page.
      if( row < vRows - 1 && currentPage + row * iOffset < pageCount ) {
        renderTimePayload += (int)pageGap;
        pagesPanel.add( Box.createRigidArea( new Dimension( 0, (int)pageGap ) ) );
      }
    }
    pagesPanel.add( Box.createVerticalGlue() );
    // Example: ten single pages 1000 high with gap 8 give 10072; starting at page 4 with three
    // rows uses 3024 + 3016, so the bottom filler is 4032, the height of pages 7 to 10.
    if( isContinuousMode() ) {
      updateContentHeightLimit();
      renderTimePayload = Math.min( contentHeightLimit, renderTimePayload );
      pagesPanel.add( Box.createRigidArea( new Dimension( 0, contentHeightLimit - renderTimePayload ) ) );
    }

    // Keeps the page the user was on; the row-aligned value was only needed to build rows.
    currentPage = savedPage;
    applyLayout();
    // The snapshot is only needed while this layout reuses views.
    currentPageViews.clear();
  }

  private void registerRenderTaskClass() {
    renderWorker.cancelTasks( PageRenderTask.class );
  }

  /**
   * True while the column is inside the row and the page it would hold exists.
   */
  private boolean hasRoomForPage( int col, int row ) {
    return currentPage + col + row * getPagesPerRow() <= pageCount && col < getPagesPerRow();
  }

  /**
   * With the count unknown only the current page is shown. Otherwise each column takes a view from
   * the old snapshot, then the cache, then (when fetching) cachePages, which creates and queues
   * it. Without fetching, a plain view is created and nothing is queued.
   */
  private void fillRow( JPanel rowPanel, int row, boolean fetch ) {
    SwingPageView dpv;
    rowPanel.add( Box.createHorizontalGlue() );
    if( pageCount == Integer.MAX_VALUE ) {
      // equip just the current page view
      dpv = findPageView( currentPage, currentPageViews );
      if( dpv == null ) {
        dpv = (SwingPageView)pageViewCache.get( new Integer( currentPage ) );
      }
      if( dpv == null ) {
        if( fetch ) {
          cachePages( 1, currentPage );
          if( ( dpv = (SwingPageView)pageViewCache.get( new Integer( currentPage ) ) ) == null ) {
            dpv = createUncachedPage( currentPage );
          }
        } else {
          dpv = new SwingPageView( this, reportData, currentPage );
        }
      }
      rowPanel.add( dpv );
      dpv.invalidate();
      dpv.setActive( true );
    }
    for( int col = 0; pageCount != Integer.MAX_VALUE && hasRoomForPage( col, row ); col++ ) {
      int curPageNumber = currentPage + col + row * getPagesPerRow();
      dpv = findPageView( curPageNumber, currentPageViews );
      Integer pageNumberKey = new Integer( curPageNumber );
      if( dpv == null ) {
        //not formerly visible, found in cache?
        dpv = (SwingPageView)pageViewCache.get( pageNumberKey );
      }
      if( dpv == null ) {
        if( fetch ) {
          if( col < getPagesPerRow() ) {
            // Caches this page and the next one, so the following page is already rendering.
            cachePages( 2, curPageNumber );
          }
          dpv = (SwingPageView)pageViewCache.get( new Integer( curPageNumber ) );
          if( dpv == null ) {
            dpv = createUncachedPage( curPageNumber );
          }
        } else {
          dpv = new SwingPageView( this, reportData, curPageNumber );
        }
      } else {
        // A reused view goes back into the cache, and when fetching it is queued for render if its
        // page data is missing.
        if( !pageViewCache.containsKey( pageNumberKey ) ) {
          pageViewCache.put( pageNumberKey, dpv );
        }
        if( dpv.getCachedPageData() == null && fetch ) {
          if( renderWorker.isFinished() ) {
            renderWorker = createRenderWorker( renderWorker.context );
          }
          if( dpv.getPageIndex() > 0 ) {
            renderWorker.enqueue( new PageRenderTask( this, dpv ) );
          }
        }
      }
      if( col < getPagesPerRow() ) {

        rowPanel.add( dpv );
        dpv.invalidate();
        dpv.setActive( true );
        // A last page that does not fill its row gets a gap and an empty page-sized area, so it
        // stays in its column instead of being centered.
        if( curPageNumber == pageCount && col < getPagesPerRow() - 1 ) {
          rowPanel.add( Box.createRigidArea( new Dimension( (int)pageGap, 0 ) ) );
          rowPanel.add( Box.createRigidArea( getPageCellSize() ) );
        } else if( col < getPagesPerRow() - 1 ) {
          rowPanel.add( Box.createRigidArea( new Dimension( (int)pageGap, 0 ) ) );
        }
      }
    }
    rowPanel.add( Box.createHorizontalGlue() );
  }

  /**
   * Reached only when cachePages did not store the view; the view is rendered but stays out of the
   * cache.
   */
  private SwingPageView createUncachedPage( int pageIndex ) {
    ViewerUtils.error(
        "Problem with cache, tried to add " + pageIndex + " and didn't cache it!" );
    SwingPageView dpv = new SwingPageView( this, reportData, pageIndex );
    if( renderWorker.isFinished() ) {
      renderWorker = createRenderWorker( renderWorker.context );
    }
    renderWorker.enqueue( new PageRenderTask( this, dpv ) );
    return dpv;
  }

  /**
   * Linear search by page index; returns null when no view matches.
   */
  SwingPageView findPageView( int pageNumber, ArrayList searchList ) {
    for( Iterator it = searchList.iterator(); it.hasNext(); ) {
      SwingPageView dpv = (SwingPageView)it.next();
      if( dpv.getPageIndex() == pageNumber ) {
        return dpv;
      }
    }
    return null;
  }

  int getRowOffset() {
    return rowYOffset( currentPage );
  }

  /**
   * Y of the row holding the page: zero-based row times the row pitch. Example: page 5, two per
   * row, pitch 1008 gives 2016.
   */
  int rowYOffset( int page ) {
    int newOffset = ( page - 1 ) / getPagesPerRow() * ( pageHeight + (int)pageGap );
    return newOffset;
  }

  /**
   * All rows with a gap after each, minus the gap after the last row.
   */
  private void updateContentHeightLimit() {
    contentHeightLimit = ( getTotalRowCount() ) * ( pageHeight + (int)pageGap ) - (int)pageGap;
  }

  /** Resize the page views and apply the pending scroll position. */
  private void applyLayout() {
    // Every known view gets the cell size once a scaled size exists; only views in the rows get
    // the zoom factor. A pending target is scrolled to, then the view position is set to the
    // clamped target and the target cleared.
    ArrayList l = getAllPageViews();
    for( int i = 0; i < l.size(); i++ ) {
      SwingPageView dpv = (SwingPageView)l.get( i );
      if( getScaledPageSize() != null ) {
        dpv.setSize( getPageCellSize() );
        dpv.setMinimumSize( getPageCellSize() );
        dpv.setMaximumSize( getPageCellSize() );
        dpv.setPreferredSize( getPageCellSize() );
      }
      if( getVisiblePageViews().contains( dpv ) ) {
        dpv.setZoomFactor( zoomFactor );
      }
    }

    if( pendingScrollRect != null ) {
      getViewportPanel().scrollRectToVisible( pendingScrollRect );
      Point clampedViewPos = clampViewPosition( pendingScrollRect );
      getViewport().setViewPosition( clampedViewPos.getLocation() );
      pendingScrollRect = null;
      pagesPanel.revalidate();
      viewportPanel.invalidate();
      setScrolling( false );
      repaint();
    } else {
      viewportPanel.invalidate();
      getViewportPanel().revalidate();
      setScrolling( false );
      repaint();
    }

    // The flag is cleared before the follow-up tasks run. Those tasks then read the final scroll
    // position on the event thread.
    layoutInProgress = false;
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        clearSearchHighlightIfOffscreen();
      }
    } );

    SwingUtilities.invokeLater( currentPageTask );

    SwingUtilities.invokeLater( scrollStatusTask );
  }

  /**
   * Keeps the top-left inside 0 and the panel size minus the viewport size. Example: panel 1000
   * high, viewport 600, target y 700 gives 400.
   */
  private Point clampViewPosition( Rectangle target ) {
    Point viewPos = target.getLocation();
    viewPos.x = Math.max( 0, viewPos.x );
    viewPos.y = Math.max( 0, viewPos.y );

    Dimension panelSize = getViewportPanel().getSize();
    int x2 = viewPos.x + getViewport().getWidth();
    int y2 = viewPos.y + getViewport().getHeight();
    if( x2 > panelSize.width ) {
      viewPos.x = panelSize.width - getViewport().getWidth();
    }
    if( y2 > panelSize.height ) {
      viewPos.y = panelSize.height - getViewport().getHeight();
    }
    return viewPos;
  }

  /**
   * Ceiling division, e.g. 5 pages two per row gives 3 rows; while the count is unknown there is
   * one row.
   */
  private int getTotalRowCount() {
    if( pageCount == Integer.MAX_VALUE ) {
      return 1;
    }
    int icp = getPagesPerRow();
    return ( pageCount + icp - 1 ) / icp;
  }

  /**
   * Refreshes visiblePageCount first, since the viewport height and the zoom may have changed.
   */
  private int getVisibleRowCount() {
    updateVisiblePageCount();
    return visiblePageCount / getPagesPerRow();
  }

  /**
   * Modes 4 and 8 stack all rows; modes 2 and 8 show two pages per row.
   */
  boolean isContinuousMode() {
    return viewModeFlags == 8
        || viewModeFlags == 4;
  }

  boolean isDoublePageMode() {
    return viewModeFlags == 8
        || viewModeFlags == 2;
  }

  /** Number of pages shown at a single line(row). */
  int getPagesPerRow() {
    if( isDoublePageMode() ) {
      return pagesPerSpread;
    }
    return 1;
  }

  float getZoomFactor() {
    return zoomFactor;
  }

  /**
   * Clamps to 0.01..128, the ends of ZOOM_LEVELS. It then ignores the call while notifying,
   * unchanged, busy, scrolling or laying out. The view center is kept through the change: its row
   * position is measured at the old pitch and mapped to the new one, and a pending scroll
   * rectangle centered there is applied by a later layout.
   */
  void setZoomFactor( float newZoomFactor ) {
    // limit zoom range between 1% and 12800%
    if( newZoomFactor < 0.01f ) {
      newZoomFactor = 0.01f;
    } else if( newZoomFactor > 128.0f ) {
      newZoomFactor = 128.0f;
    }
    if( zoomNotifying ) {
      return;
    }
    if( newZoomFactor == zoomFactor ) {
      return; // no need to do anything...
    }

    synchronized( zoomLock ) {
      if( isZoomBusy() || isScrolling() || layoutInProgress ) {
        return;
      }

      // Any manual zoom turns automatic fitting off.
      if( !applyingAutoZoom ) {
        setAutomaticZoomType( 0 );
      }

      setZoomBusy( true );

      setScrolling( true );

      int oldContentHeightLimit = contentHeightLimit;

      if( isContinuousMode() ) {
        if( pageCount != Integer.MAX_VALUE && pageHeight != Integer.MAX_VALUE ) {
          updateContentHeightLimit();
        }
      } else {
        contentHeightLimit = pageHeight;
      }

      //remove unfinished paint tasks from queue.
      getPaintWorker().removeAllTasks();

      ArrayList pageViews = getAllPageViews();
      // Scales existing selection clip areas by the new/old ratio, so selections stay on their
      // text.
      AffineTransform diff_af =
          AffineTransform.getScaleInstance(
              newZoomFactor / zoomFactor,
              newZoomFactor / zoomFactor );
      for( int i = 0; i < pageViews.size(); i++ ) {
        SwingPageView view = (SwingPageView)pageViews.get( i );
        view.getClipArea().transform( diff_af );

        view.setActive( false );
      }

      Rectangle originalVisibleRect = (Rectangle)getViewportPanel().getVisibleRect().clone();
      SwingPageView firstPanel = getFirstPageView();
      double originX = originalVisibleRect.getCenterX();
      boolean panelPinnedLeft = false;
      // A first page offset from the left means the row is narrower than the view and centered, so
      // the new x center becomes the middle of the row instead of a scaled position.
      if( firstPanel != null && firstPanel.getX() > 0 ) {
        panelPinnedLeft = true;
      }
      double originY = originalVisibleRect.getCenterY();
      double unscaledRow = 0;
      // When all content is shorter than the view, the first row's y is subtracted so the row
      // position is measured from the first row.
      if( oldContentHeightLimit < originalVisibleRect.height ) {
        originY -= getFirstPanelY();
      }
      unscaledRow = originY
          / ( getPageCellSize().height + ( isContinuousMode() && currentPage > getPagesPerRow()
              ? (int)pageGap
              : 0 ) );

      float oldZoomFactor = zoomFactor;
      // The gap keeps its size relative to the pages, 8 pixels at zoom 1.
      pageGap = 8.0 * newZoomFactor;
      zoomFactor = newZoomFactor;

      zoomNotifying = true;
      try {
        getReportView().firePropertyChange( "ZoomFactor", oldZoomFactor, zoomFactor );
      } finally {
        zoomNotifying = false;
      }

      if( getReportPageSize() != null ) {
        int w = (int)( getReportPageSize().getWidth() * zoomFactor );
        // A zero width or height from a tiny zoom is raised to 1 pixel.
        if( w == 0 ) {
          w = 1; //render wont succeed if width=0
        }
        int h = (int)( getReportPageSize().getHeight() * zoomFactor );
        if( h == 0 ) {
          h = 1;
        }
        setScaledPageSize( new Dimension( w, h ) );
        setPageCellSize( new Dimension( getScaledPageSize().width + 1 + 2,
            getScaledPageSize().height + 1 + 2 ) );
      }
      if( getPageCellSize() != null ) {
        pageHeight = getPageCellSize().height;
      }
      if( pageHeight == 0 ) {
        pageHeight = 1;
      }

      // If the zoomed rows fit the width, the horizontal bar will vanish, and its height is added
      // to the visible rectangle.
      if( getHorizontalScrollBar().isVisible() && getPageCellSize().width * getPagesPerRow()
          + ( getPagesPerRow() > 1 ? (int)pageGap : 0 ) < originalVisibleRect.width ) {
        originalVisibleRect.height += getHorizontalScrollBar().getHeight();
      }

      Point2D.Double newOrigin;

      double originX_ = originX;
      if( !panelPinnedLeft ) {
        // Example: zooming from 1 to 2 moves a center x of 400 to 800.
        originX_ *= newZoomFactor / oldZoomFactor;
      } else {
        originX_ = (int)( getPageCellSize().width * getPagesPerRow() / 2f );
      }
      newOrigin = new Point2D.Double( originX_, unscaledRow * ( getPageCellSize().height
          + ( isContinuousMode() && currentPage > getPagesPerRow() ? (int)pageGap : 0 ) ) );

      originalVisibleRect.x = (int)( newOrigin.x - originalVisibleRect.width / 2.0 );
      originalVisibleRect.y = (int)( newOrigin.y - originalVisibleRect.height / 2.0 );
      setPendingScrollRect( originalVisibleRect );
      programmaticScroll = true;
      // In continuous mode the current page is moved to the page at the new target without moving
      // the scroll bars; the queued layout then applies the target.
      if( isContinuousMode() && getPendingScrollRect() != null ) {
        goToPageInternal( pageAtPoint( getPendingScrollRect().x, getPendingScrollRect().y ), false );
      }
      setZoomBusy( false );
      programmaticScroll = false;
      SwingUtilities.invokeLater( updateViewTask );
    }
  }

  public int getAutomaticZoomType() {
    return automaticZoomType;
  }

  /**
   * Changes zoom factor to fit to specified dimension (page width or height).
   */
  void setAutomaticZoomType( int type ) {
    // Types 1 to 3 compute a zoom and apply it with applyingAutoZoom set, so setZoomFactor keeps
    // the type; type 0 leaves the zoom alone; any other type throws a ViewerException.
    float zf;
    automaticZoomType = type;
    boolean vSBarVisible = getVerticalScrollBar().isVisible();
    boolean hSBarVisible = getHorizontalScrollBar().isVisible();

    switch( type ) {
      case 0:
        break;

      case 1:
        zf = fitWidthZoom( vSBarVisible );
        applyingAutoZoom = true;
        setZoomFactor( zf );
        applyingAutoZoom = false;
        break;

      case 2:
        zf = fitHeightZoom( hSBarVisible );
        applyingAutoZoom = true;
        setZoomFactor( zf );
        applyingAutoZoom = false;
        break;

      case 3:
        float wZF = fitWidthZoom( vSBarVisible );
        float hZF = fitHeightZoom( hSBarVisible );
        applyingAutoZoom = true;
        setZoomFactor( Math.min( hZF, wZF ) );
        applyingAutoZoom = false;
        break;

      default:
        throw new ViewerException( Messages.getMsg( "error.automatic_zoom_type_unknown" )
            + " " + type );
    }
  }

  /**
   * Available width divided by the page width plus 15, then by the pages per row. When no vertical
   * bar is showing, its width is subtracted in case the zoom adds one. Example: width 835 with
   * page width 819 gives about 1.0, or 0.5 for two pages.
   */
  private float fitWidthZoom( boolean vSBarVisible ) {
    float width = getViewportPanel().getVisibleRect().width;
    if( !vSBarVisible ) {
      width -= getVerticalScrollBar().getWidth();
    }
    float widen = width / ( ( getReportPageSize() != null ? (float)getReportPageSize().width
        : DEFAULT_PAGE_SIZE.width ) + 15.0f );
    widen = widen / getPagesPerRow();
    if( widen == 0 ) {
      widen = 1;
    }
    return widen;
  }

  /**
   * Same as fitWidthZoom for height, without dividing by pages per row, since rows stack
   * vertically.
   */
  private float fitHeightZoom( boolean hSBarVisible ) {
    float height = getViewportPanel().getVisibleRect().height;
    if( !hSBarVisible ) {
      height -= getHorizontalScrollBar().getHeight();
    }
    float heighten = height / ( ( getReportPageSize() != null ? (float)getReportPageSize().height
        : DEFAULT_PAGE_SIZE.height ) + 15.0f );
    if( heighten == 0 ) {
      heighten = 1;
    }
    return heighten;
  }

  /**
   * Removes only keys of the form "prompt" followed by an integer, e.g. "prompt0". Keys like
   * "promptonrefresh" fail the parse and stay.
   */
  private void removeNumberedPrompts() {
    Hashtable props = reportData.getProperties();
    for( Enumeration propNames = props.keys(); propNames.hasMoreElements(); ) {
      String propName = (String)propNames.nextElement();
      if( propName.startsWith( "prompt" ) ) {
        try {
          Integer.parseInt( propName.substring( "prompt".length() ) );
          props.remove( propName );
        } catch( NumberFormatException nfex ) {
          // do-nothing
        }
      }
    }
  }

  /**
   * Merges each "prompt..." property except promptonrefresh into promptValues under its
   * lower-cased suffix. A stored PromptValue is kept when the property ends with its value string;
   * otherwise the raw string replaces it. Requires promptValues to exist, as runPrompts ensures.
   */
  HashMap loadPromptValues( RenderData renderData ) {
    Hashtable props = renderData.getProperties();
    Iterator promptKeys = props.keySet().iterator();
    while( promptKeys.hasNext() ) {
      String key = (String)promptKeys.next();
      if( key.startsWith( "prompt" ) && !key.equals( "promptonrefresh" ) ) {
        String name = key.substring( "prompt".length() );
        Object valueObject = promptValues.get( name.toLowerCase() );
        if( valueObject != null && valueObject instanceof PromptValue ) {
          String val = (String)props.get( key );
          if( val == null || !val.endsWith( ( (PromptValue)valueObject ).getValueString() ) ) {
            String nameLo = key.substring( "prompt".length() ).toLowerCase();
            promptValues.put( nameLo, props.get( key ) );
          }
        } else {
          String nameLo = key.substring( "prompt".length() ).toLowerCase();
          promptValues.put( nameLo, props.get( key ) );
        }
      }
    }
    return promptValues;
  }

  /**
   * The first call seeds the remembered values from the viewer, then layers the report's URL
   * properties on top.
   */
  void runPrompts( PromptData[] promptData ) {

    if( promptValues == null ) {
      promptValues = new HashMap();
      promptValues.putAll( getReportView().getSwingViewer().getPromptValues() );
    }
    loadPromptValues( reportData );

    // fill parameters with recent values
    for( int i = 0; i < promptData.length; i++ ) {
      if( promptData[i].skipThisPrompt ) {
        continue;
      }

      String name = promptData[i].getName();

      if( name == null ) {
        continue;
      }
      // Looks up by lower-cased prompt name, then by position; a PromptValue is used only if its
      // type matches, a string is parsed by createValue.
      Object value = promptValues.get( name.toLowerCase() );
      if( value == null ) {
        value = promptValues.get( "" + i );
      }
      if( value != null ) {
        if( value instanceof PromptValue ) {
          if( promptData[i].type == ( (PromptValue)value ).getType() ) {
            promptData[i].setValues = (PromptValue)value;
          }
        } else if( value instanceof String ) {
          String str = (String)value;
          PromptValue vpv = promptData[i].createValue( str );
          if( vpv != null ) {
            promptData[i].setValues = vpv;
          }
        }

      }
    }

    // prompt
    promptsShowing = true;
    try {
      // A canceled dialog stops loading and the render data, drops queued tasks and throws, which
      // ends the page count task.
      if( !viewerContext.showPrompts( promptData, reportData ) ) {
        viewerContext.showStatusMessage( getReportView(), Messages.getMsg( "error.loading.canceled" ), true );
        setLoading( true );
        setGroupTreeShown( false );
        reportData.stop();
        if( renderWorker != null ) {
          renderWorker.removeAllTasks();
        }
        throw new ViewerException( Messages.getMsg( "error.loading.canceled" ) );
      }
    } finally {
      promptsShowing = false;
    }

    // Numbered prompt properties are cleared before applyPrompts writes the new answers.
    removeNumberedPrompts();
    SwingPromptDialog.applyPrompts( reportData, promptData );

    getReportView().getSwingViewer().setPromptValues( promptData );

    storePromptValues( promptData );
  }

  /**
   * Keys are lower-cased names and values are the chosen values. Requires promptValues to exist,
   * as runPrompts ensures.
   */
  void storePromptValues( PromptData[] promptData ) {
    // store recent values
    synchronized( promptValues ) {
      for( int i = 0; i < promptData.length; i++ ) {
        String name = promptData[i].getName();
        if( name == null ) {
          continue;
        }
        name = name.toLowerCase();
        promptValues.put( name, promptData[i].getChosenValue() );
      }
    }
  }

  void setMode( int mode ) {
    this.mode = mode;
  }

  int getMode() {
    return mode;
  }

  /**
   * Acts only when the size really changes: recomputes the scaled size (at least 1x1) and cell
   * size, resizes every view and clears its images so it renders at the new size. Example: 600x800
   * at zoom 0.5 gives 300x400 and cells of 303x403.
   */
  void updatePageSize( Dimension pageSize ) {
    if( !pageSize.equals( getReportPageSize() ) ) {
      setReportPageSize( pageSize );
      int w = (int)( pageSize.width * zoomFactor );
      int h = (int)( pageSize.height * zoomFactor );
      if( w < 1 ) {
        w = 1;
      }
      if( h < 1 ) {
        h = 1;
      }
      setScaledPageSize( new Dimension( w, h ) );
      setPageCellSize( new Dimension( w + 3, h + 3 ) );
      pageHeight = getPageCellSize().height;
      for( Object obj : getAllPageViews() ) {
        SwingPageView view = (SwingPageView)obj;
        view.setPreferredSize( getPageCellSize() );
        view.setMaximumSize( getPageCellSize() );
        view.setMinimumSize( getPageCellSize() );
        view.setSize( getPageCellSize() );
        view.clearImages();
      }
    }
  }

  /**
   * Keeps the position inside the current row: scrollF is the y inside the row divided by
   * pageHeight and is applied to the same page's row in the new layout. Example: 250 px into a
   * 1000 px row gives 0.25. The layout runs later on the event thread, while programmaticScroll,
   * scrolling and zoomBusy block the scroll handlers and setZoomFactor.
   */
  public void setViewMode( int viewMode ) {
    if( viewModeFlags == viewMode || ( pageCount == 1 && viewMode != 1 ) ) {
      return;
    }
    // store current scroll rect
    Rectangle cur = getViewportPanel().getVisibleRect();
    if( isContinuousMode() ) {
      cur.translate( 0, -getRowOffset() );
    }
    float scrollF = (float)cur.y / (float)pageHeight;
    boolean oldDouble = isDoublePageMode();
    int oldMode = viewModeFlags;
    viewModeFlags = viewMode;

    int page = getCurrentPage();
    // Re-applied because fit-width depends on the number of pages per row.
    setAutomaticZoomType( getAutomaticZoomType() );
    goToPageInternal( page, false );

    getReportView().firePropertyChange( "ViewMode", oldMode, viewMode );

    if( isDoublePageMode() != oldDouble && pageCount != Integer.MAX_VALUE ) {
      updateContentHeightLimit();
      // Entering double-page mode on an even page moves x to the right-hand column.
      if( isDoublePageMode() && currentPage % 2 == 0 ) {
        cur.x = scaledPageSize.width + (int)pageGap;
        if( getHorizontalScrollBar().isVisible() ) {
          cur.x += getHorizontalScrollBar().getValue();
        }
      }
    }

    programmaticScroll = true;
    goToPageInternal( currentPage, false );

    setScrolling( true );
    setZoomBusy( true );

    if( isContinuousMode() ) {
      cur.y = (int)( scrollF * pageHeight ) + getRowOffset();
    }

    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        setPendingScrollRect( cur );
        layoutPages( true );
        getViewportPanel().scrollRectToVisible( cur );
        Point clampedViewPos = clampViewPosition( cur );
        getViewport().setViewPosition( clampedViewPos );
        programmaticScroll = false;
        setScrolling( false );
        setZoomBusy( false );
        repaint();
      }
    } );
  }

  public int getViewMode() {
    return viewModeFlags;
  }

  /**
   * Continuous mode takes the full rows that fit the viewport plus two more rows for partly
   * visible ones. Example: viewport 1500, pitch 1008, two per row gives 2 + 4 = 6 pages. Paged
   * modes show one row.
   */
  private void updateVisiblePageCount() {
    if( isContinuousMode() ) {
      visiblePageCount = getViewport().getHeight() / ( pageHeight + (int)pageGap )
          * getPagesPerRow() + 2 * getPagesPerRow();
    } else {
      visiblePageCount = getPagesPerRow();
    }
  }

  /**
   * Adds a certain amount of pages to the <code>pageViewCache</code>
   * starting at a certain page.
   *
   * @param sizeLimit
   *            The number of pages to be added to the cache.
   * @param startPageIndex
   *            The first page to be added to the cache.
   */
  private void cachePages( int sizeLimit, int startPageIndex ) {
    // Creates views for pages not yet cached, stores them and queues a PageRenderTask unless
    // loading has stopped. After the first page it stops early when Runtime total minus free
    // memory exceeds ViewerUtils.memoryLimit and the cache holds one view. A page past pageCount
    // ends the loop.
    for( int i = 0; i < sizeLimit; i++ ) {
      if( i > 0 ) {
        long freeMemory = Runtime.getRuntime().totalMemory()
            - Runtime.getRuntime().freeMemory();
        if( freeMemory > ViewerUtils.memoryLimit
            && pageViewCache.size() == 1 ) {
          break;
        }
      }

      int curPage = startPageIndex + i;
      if( curPage > pageCount ) {
        return;
      }

      if( !pageViewCache.containsKey( new Integer( curPage ) ) ) {

        SwingPageView view = new SwingPageView( this, reportData, curPage );

        Integer keyInt = new Integer( curPage );
        pageViewCache.put( keyInt, view );

        if( !isLoadingStopped() ) {
          if( renderWorker.isFinished() ) {
            renderWorker = createRenderWorker( renderWorker.context );
          }

          if( view.getPageIndex() > 0 ) {
            renderWorker.enqueue( new PageRenderTask( this, view ) );
          }
        }
      }
    }
  }

  /**
   * This method returns the SwingPageView representing the current page.
   *
   * @return the current page
   */
  SwingPageView getCurrentPageView() {
    // Waits in one-second steps while pages are rendering, until the view shows up in the cache.
    // If it never does, it creates an uncached view and loads it on the calling thread.
    int page = currentPage <= 0 ? 1 : currentPage;

    SwingPageView pageView = (SwingPageView)pageViewCache.get( new Integer( page ) );
    if( pageView == null ) {
      if( isPageRendering() ) {
        try {
          Object waitObj = new Object();
          while( isPageRendering() && pageView == null ) {
            synchronized( waitObj ) {
              waitObj.wait( 1000 );
            }
            pageView = (SwingPageView)pageViewCache.get( new Integer( page ) );
          }
          if( pageView != null ) {
            return pageView;
          }
        } catch( InterruptedException ie ) {
          // let fall through to try and create page view...
        }
      }

      pageView = new SwingPageView( this, reportData, page );
      ViewerUtils.debug( "Couldn't find current page view"
              + "...creating and loading temporary page view for page #" + page );
      pageView.startLoading( false );
    }
    return pageView;
  }

  /**
   * Go to the next page based on the current page.
   */
  public void nextPage() {
    // A double-page row wider than the viewport is browsed one page at a time. Continuous mode
    // scrolls to the next row's top and lets the scroll handler set the page. Otherwise it
    // advances a full row if one exists. Example: two per row, page 3 of 6 gives 5; of 4 pages it
    // stays 3.
    int pPR = getPagesPerRow(); // 1 for single page views, 2 for double
    if( isDoublePageMode() && viewport.getWidth() < pageCellSize.width * getPagesPerRow() ) {
      goToPage( currentPage + 1 );
      return;
    }
    if( isContinuousMode() && !programmaticScroll ) {
      getVerticalScrollBar().setValue( ( ( currentPage - 1 ) / getPagesPerRow() + 1 )
          * ( pageHeight + (int)pageGap ) );
      return;
    }
    int oldPage = currentPage;
    if( currentPage - ( currentPage - 1 ) % pPR + pPR <= pageCount ) {
      for( int i = 0; i < pPR && currentPage != pageCount; i++ ) {
        if( currentPage + 1 <= pageCount ) {
          currentPage += 1;
        }
      }
    }
    getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
    if( !isScrolling() ) {
      SwingUtilities.invokeLater( updateViewTask );
    }
  }

  /**
   * Go to the previous page based on the current page.
   */
  public void prevPage() {
    // Mirror of nextPage: moves one page in a narrow double view, scrolls to the previous row's
    // top in continuous mode, and otherwise steps back up to one row without going below 1.
    if( isDoublePageMode() && viewport.getWidth() < pageCellSize.width * getPagesPerRow() ) {
      goToPage( currentPage - 1 );
      return;
    }
    if( isContinuousMode() && !programmaticScroll ) {
      getVerticalScrollBar().setValue(
          ( ( ( currentPage - 1 ) / getPagesPerRow() - 1 ) * ( pageHeight + (int)pageGap ) ) );
      return;
    }
    int oldPage = currentPage;
    for( int i = 0; i < getPagesPerRow(); i++ ) {
      if( currentPage > 1 ) {
        currentPage -= 1;
      }
    }
    getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
    if( !isScrolling() ) {
      SwingUtilities.invokeLater( updateViewTask );
    }
  }

  public int getCurrentPage() {
    return currentPage;
  }

  /**
   * Returns Integer.MAX_VALUE while the count is not known.
   */
  public int getPageCount2() {
    return pageCount;
  }

  /**
   * Go to the end the report executing a {@link #goToPage}.
   */
  void goToLastPage() {
    // Nothing happens while the count is unknown. In continuous mode it scrolls to the bottom and
    // the bar keeps the value within its range.
    if( pageCount == Integer.MAX_VALUE ) {
      return;
    }

    if( isContinuousMode() ) {
      getVerticalScrollBar().setValue( getVerticalScrollBar().getMaximum() );
      SwingUtilities.invokeLater( updateViewTask );
      return;
    }
    goToPage( pageCount );
  }

  /**
   * Update the current page and repaint the content.
   *
   * @param page
   *            The new current page. Starts where the 1 is the first page.
   */
  public void goToPage( int page ) {
    goToPageInternal( page, true );
  }

  /**
   * Ignores pages outside 1..pageCount. With several pages per row it scrolls horizontally to the
   * page's column. Example: page 4, two per row, cell width 803, gap 8 gives x 811. The vertical
   * bar goes to the row offset, clamped, or to the top in paged modes.
   */
  void goToPageInternal( int page, boolean setVerticalPosition ) {
    if( page > pageCount || page < 1 ) {
      return;
    }
    // Computes the sizes on first use, before any zoom change has done so.
    if( getScaledPageSize() == null ) {
      setScaledPageSize( new Dimension( (int)( getReportPageSize().width * zoomFactor ),
          (int)( getReportPageSize().height * zoomFactor ) ) );
      setPageCellSize( new Dimension( getScaledPageSize().width + 3,
          getScaledPageSize().height + 3 ) );
    }

    if( getPagesPerRow() > 1 && setVerticalPosition ) {
      int right = ( page - 1 ) % getPagesPerRow() * ( getPageCellSize().width + (int)pageGap );
      getHorizontalScrollBar().setValue( right );
    }
    int oldPage = currentPage;
    currentPage = page;
    getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
    if( setVerticalPosition ) {
      if( isContinuousMode() ) {
        getVerticalScrollBar().setValue(
            Math.min( getRowOffset(), getVerticalScrollBar().getMaximum() ) );
      } else {
        getVerticalScrollBar().setValue( 0 );
      }
    }

    if( !programmaticScroll && !isScrolling() ) {
      SwingUtilities.invokeLater( updateViewTask );
    }
  }

  /**
   * Rows are the only JPanel children; the glue and rigid areas are Box fillers. Returns 0 when
   * there are no rows.
   */
  private int getFirstPanelY() {
    Component[] o = pagesPanel.getComponents();
    for( int i = 0; i < o.length; i++ ) {
      if( o[i] instanceof JPanel ) {
        JPanel panel = (JPanel)o[i];
        return panel.getY();
      }
    }
    return 0;
  }

  private SwingPageView getFirstPageView() {
    Component[] o = pagesPanel.getComponents();
    for( int i = 0; i < o.length; i++ ) {
      if( o[i] instanceof JPanel ) {
        JPanel panel = (JPanel)o[i];
        Component[] c = panel.getComponents();
        for( int j = 0; j < c.length; j++ ) {
          if( c[j] instanceof SwingPageView ) {
            return (SwingPageView)c[j];
          }
        }
      }
    }
    return null;
  }

  /**
   * Views in the row panels, in row then column order.
   */
  private ArrayList getVisiblePageViews() {
    final ArrayList l = new ArrayList();
    Component[] o = pagesPanel.getComponents();
    for( int i = 0; i < o.length; i++ ) {
      if( o[i] instanceof JPanel ) {
        JPanel panel = (JPanel)o[i];
        Component[] c = panel.getComponents();
        for( int j = 0; j < c.length; j++ ) {
          if( c[j] instanceof SwingPageView ) {
            SwingPageView dpv = (SwingPageView)c[j];
            l.add( dpv );
          }
        }
      }
    }
    return l;
  }

  /**
   * Cached views plus views found only in the rows, without duplicates or nulls. The list is new
   * on each call, so callers may sort or change it.
   */
  ArrayList getAllPageViews() {
    ArrayList l = new ArrayList( pageViewCache.values() );
    for( Object obj : getVisiblePageViews() ) {
      if( !l.contains( obj ) && obj != null ) {
        l.add( obj );
      }
    }
    for( int i = l.size() - 1; i >= 0; i-- ) {
      if( l.get( i ) == null ) {
        l.remove( i );
      }
    }
    return l;
  }

  /**
   * Views that are neither on screen nor in the layout snapshot lose their images and text runs.
   * Only those whose cached data exceeds 200 * 0x400 bytes are also removed from the cache.
   */
  void releaseUnusedPages() {
    ArrayList l = new ArrayList( pageViewCache.values() );
    ArrayList p = getVisiblePageViews();
    for( Iterator v = l.iterator(); v.hasNext(); ) {
      SwingPageView dpv = (SwingPageView)v.next();
      if( !p.contains( dpv ) && !currentPageViews.contains( dpv ) && dpv != null ) {
        dpv.clearImages();
        if( dpv.getPageLoader() != null ) {
          dpv.getPageLoader().textRuns.clear();
        }
        if( dpv.getCachedPageData() != null && dpv.getCachedPageData().length > 200 * 0x400 ) {
          pageViewCache.remove( new Integer( dpv.getPageIndex() ) );
        }
      }
    }
  }

  protected void finalize() throws Throwable {
    if( renderWorker != null ) {
      renderWorker.cancel();
    }
    super.finalize();
  }

  /**
   * Scrolls the report content while it is dragged on screen (with left mouse button)
   * and shows the "move" cursor.
   *
   * @param e
   *            Contains the event information.
   * @param dragStartX
   *            X-coordinate of the startpoint of user input.
   * @param dragStartY
   *            Y-coordinate of the startpoint of user input.
   */
  void dragScroll( MouseEvent e, int dragStartX, int dragStartY ) {
    // Scrolls against the pointer's movement, so the content follows the pointer, and clamps each
    // bar to 0..maximum minus visible amount. Example: vertical value 500 and a 40 px drag
    // downward give 460.
    JScrollBar scrollH = getHorizontalScrollBar();
    JScrollBar scrollV = getVerticalScrollBar();
    setCursor( getCursorForMode() ); // asks for the latest cursor

    int dragEndX = e.getX() + (int)getViewportPanel().getLocation().getX();
    int dragEndY = e.getY() + (int)getViewportPanel().getLocation().getY();
    int changeX = dragEndX - dragStartX;
    int changeY = dragEndY - dragStartY;
    int newValueH = -1; // flag..
    int newValueV = -1; // flag..

    if( scrollH.isVisible() ) {
      // The right/left edge is reached.. sets new scrollbar value
      int H_offset = scrollH.getValue();
      newValueH = Math.min( Math.max( H_offset - changeX, 0 ), scrollH.getMaximum()
          - scrollH.getVisibleAmount() );

    }
    if( scrollV.isVisible() ) {
      // The top/bottom edge is reached.. sets new scrollbar value
      int V_offset = scrollV.getValue();
      newValueV = Math.min( Math.max( V_offset - changeY, 0 ), scrollV.getMaximum()
          - scrollV.getVisibleAmount() );

    }
    Rectangle target = getViewportPanel().getVisibleRect();
    target.translate( newValueH - scrollH.getValue(), newValueV - scrollV.getValue() );
    getViewportPanel().scrollRectToVisible( target );

  }

  /** Filter that enlarges cursor images to 32x32 pixels. */
  private static ImageFilter grayscaleFilter = new RGBImageFilter() {

    // Reports a 32x32 size to the consumer regardless of the source size.
    public void setDimensions( int width, int height ) {
      int desiredWidth = 32;
      int desiredHeight = 32;
      super.setDimensions( desiredWidth, desiredHeight );
    }

    // Pixels in the top-left 17x17 area pass unchanged; elsewhere the mask clears the alpha byte,
    // which makes them fully transparent.
    public int filterRGB( int x, int y, int rgb ) {
      if( x <= 16 && y <= 16 ) {
        return rgb;
      }
      return rgb & 0xFF;
    }

  };

  /**
   * Returns a cursor image created from the icon.
   *
   * @param iIcon
   *            = image icon
   */
  private Image grayscaleCursorImage( ImageIcon iIcon ) {
    // Wrapping the filtered image in an ImageIcon makes Swing load it completely before the cursor
    // is built from it.
    ImageFilter filter = grayscaleFilter;
    Image image = iIcon.getImage();
    FilteredImageSource producer = new FilteredImageSource( image.getSource(),
            filter );
    java.awt.Image cursorImage = Toolkit.getDefaultToolkit().createImage( producer );

    ImageIcon cursorIcon = new ImageIcon( cursorImage );
    return cursorIcon.getImage();
  }

  /**
   * Returns cursor depending on current mode. (0=MOVE, 1=SELECT_TEXT, 2=ZOOM, 3=moving while ctrl is pressed)
   *
   * @return The cursor
   */
  protected Cursor getCursorForMode() {
    // Type 0 is move, 1 text selection, 2 zoom and 3 move with Ctrl. Move and text cursors come
    // from the action pool icons with hotspots (8, 8) and (3, 3), type 3 from hand2.gif and zoom
    // uses the crosshair. Each is created once.
    int cType = getMode() == MODE_ZOOM ? 2 : getMode() == MODE_SELECT_TEXT ? 1 : 0;

    // While Ctrl is held and the hand cursor is showing, the hand stays.
    if( isCtrlPressed() && getCursor().getType() == Cursor.HAND_CURSOR ) {
      return SwingPageView.handCursor;

    }

    if( cType == 0 && isCtrlPressed() ) {
      cType = 3;

    }

    if( cursorCache[cType] == null ) {

      if( cType < 2 ) {

        ActionPool ap = getReportView().getSwingViewer().getActionPool();

        int id = cType == 0 ? 0 : 1;
        Point p = cType == 0 ? new Point( 8, 8 ) : new Point( 3, 3 );

        ImageIcon iit = (ImageIcon)ap.getViewerAction( id ).getValue( Action.SMALL_ICON );
        Image i = grayscaleCursorImage( iit );

        cursorCache[cType] = Toolkit.getDefaultToolkit()
            .createCustomCursor( i, p, iit.getDescription() );

      } else if( cType == 2 ) {
        cursorCache[cType] = Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
      } else if( cType == 3 ) {
        ImageIcon iit = ViewerUtils.getImageIcon( "hand2.gif" );
        Image i = grayscaleCursorImage( iit );
        cursorCache[cType] = Toolkit.getDefaultToolkit()
            .createCustomCursor( i, new Point( 8, 8 ), "moving" );
      }
    }
    return cursorCache[cType];
  }

  /**
   * Highlight markers of -2 mean none, and the stored search result is dropped. Otherwise the
   * highlight is kept when its pages overlap the visible range, from the scroll or pending
   * position down to the viewport's bottom, or in paged modes the current row.
   */
  private void clearSearchHighlightIfOffscreen() {

    int start_ = getHighlightStart();
    int end_ = getHighlightEnd();

    if( start_ == -2 && end_ == -2 ) {
      setSearchHighlight( null );
      return;
    }

    updateVisiblePageCount();
    int vValue = getVerticalScrollBar().getValue();
    int hValue = getHorizontalScrollBar().getValue();
    if( pendingScrollRect != null ) {
      vValue = pendingScrollRect.y;
      hValue = pendingScrollRect.x;
    }
    int firstPage = pageAtScrollPosition( hValue, vValue );
    int lastPage = pageAtScrollPosition( getHorizontalScrollBar().getMaximum(),
        vValue + getViewport().getHeight() );

    if( !isContinuousMode() ) {
      firstPage = currentPage;
      lastPage = currentPage + getPagesPerRow() - 1;
    }

    if( isPageVisible( firstPage, start_, end_ ) || isPageVisible( lastPage, start_, end_ )
        || isPageVisible( currentPage, start_, end_ )
        || isPageVisible( start_, firstPage, lastPage ) ) {
      return;
    }

    setSearchHighlight( null );
  }

  /**
   * Cancels queued page render tasks, then queues a rescale for every view so the highlight change
   * is redrawn.
   */
  private void refreshPageViews() {

    getPaintWorker().cancelTasks( SwingPageView.RenderTask.class );

    ArrayList pageViews = getAllPageViews();
    for( Iterator<SwingPageView> v = pageViews.iterator(); v.hasNext(); ) {
      final SwingPageView dpv = v.next();
      if( dpv != null ) {
        getPaintWorker().enqueue( new Runnable() {
          public void run() {
            dpv.rescaleImage();
          }
        } );
      }
    }

  }

  /**
   * A null or NONE result, or one that starts and ends at the same page and y, clears the markers
   * to -2; NONE also returns to page 1. Otherwise it jumps to the start page and scrolls so the
   * hit appears near the top. Example: start y 1500 gives offset 100, so y is the row offset plus
   * (100 - coeff) at zoom 1.
   */
  void setSearchHighlight( ReportGroup searchResult ) {
    boolean refresh = false;
    if( getSearchResult() != searchResult ) {
      refresh = true;
      setSearchResult( searchResult );
    }

    if( searchResult == null || searchResult == ReportGroup.NONE
        || ( searchResult.getStartPage() == searchResult.getEndPage()
        && searchResult.getStartY() == searchResult
            .getEndY() ) ) {

      setHighlightStart( -2 );
      setHighlightEnd( -2 );
      setHighlightOffsetX( -2f );
      setHighlightOffsetY( -2f );
      if( refresh ) {
        if( searchResult == ReportGroup.NONE ) {
          goToPageInternal( 1, true );
        }
        refreshPageViews();
      }
      return;
    }

    setHighlightStart( searchResult.getStartPage() );
    goToPageInternal( getHighlightStart(), false );
    setHighlightEnd( searchResult.getEndPage() );

    // The X and Y offsets hold the start and end y positions divided by 15.
    setHighlightOffsetX( searchResult.getStartY() / 15f );
    setHighlightOffsetY( searchResult.getEndY() / 15f );
    if( refresh ) {
      refreshPageViews();
    }

    // suggest location
    int vValue = 0;
    int hValue = ( getHighlightStart() - 1 ) % getPagesPerRow()
        * ( getPageCellSize().width + (int)pageGap );
    SwingPageView dpv = (SwingPageView)pageViewCache.get( new Integer( currentPage ) );

    if( dpv != null ) {
      hValue += dpv.getMargins().left / 15f * getZoomFactor();
    }
    if( isContinuousMode() ) {
      vValue = Math.min( rowYOffset( getHighlightStart() )
              + (int)( ( getHighlightOffsetX() - coeff ) * getZoomFactor() ),
          getVerticalScrollBar().getMaximum() );
    } else {
      vValue = Math.min( (int)( ( getHighlightOffsetX() - coeff ) * getZoomFactor() ),
          getVerticalScrollBar().getMaximum() );
    }

    Rectangle suggestRect = getViewportPanel().getVisibleRect();
    suggestRect.translate( hValue - getHorizontalScrollBar().getValue(), vValue
        - getVerticalScrollBar().getValue() );
    // The scroll is flagged as programmatic so the scroll handlers leave the current page alone.
    programmaticScroll = true;
    getViewportPanel().scrollRectToVisible( suggestRect );
    programmaticScroll = false;
  }

  /**
   * opens the context menu and shows Refresh, Export and the selected text options.
   *
   * @param e
   *            MouseEvent containing all information about the click.
   */
  private void showContextMenu( MouseEvent e ) {

    // Refresh is always offered; export only when the render state allows it; copy and clear only
    // when copying is allowed and some text is selected.
    JPopupMenu contextMenu = new JPopupMenu();

    ActionPool actionPool = getReportView().getSwingViewer().getActionPool();

    JMenuItem menuItemRefresh = new JMenuItem( Messages.getMsg( "actions.refresh" ) );
    menuItemRefresh.setAction( actionPool.getViewerAction( 16 ) );
    contextMenu.add( menuItemRefresh );

    if( renderState != null && renderState.exportEnabled ) {
      JMenuItem menuItemExport =
          new JMenuItem( Messages.getMsg( "actions.export" ) + "..." );
      menuItemExport.setAction( actionPool.getViewerAction( 14 ) );
      contextMenu.add( menuItemExport );
    }
    if( clipboardCopyEnabled ) {
      String selectedContent = getSelectedText();
      if( selectedContent.length() > 0 ) {
        contextMenu.add( new JSeparator() );

        JMenuItem menuItemCopy =
            new JMenuItem( Messages.getMsg( "contextmenu.copy" ) );
        menuItemCopy.addActionListener( new ActionListener() {
          public void actionPerformed( ActionEvent e ) {
            copySelectionToClipboard();
          }

        } );
        JMenuItem menuItemClear =
            new JMenuItem( Messages.getMsg( "contextmenu.clear" ) );
        menuItemClear.addActionListener( new ActionListener() {
          public void actionPerformed( ActionEvent e ) {
            clearSelection();
            repaint();
          }
        } );

        contextMenu.add( menuItemCopy );
        contextMenu.add( menuItemClear );
      }
    }
    contextMenu.show( e.getComponent(), e.getX(), e.getY() );
  }

  /**
   * With Ctrl held in text or zoom mode all increments become 0, so keys and the wheel do not
   * scroll. Otherwise units return to 11 and blocks to the viewport size; wheel scrolling comes
   * back unless the Ctrl binding locked it.
   */
  void updateScrollIncrements( boolean ctrlDown ) {
    if( ctrlDown && getMode() != MODE_MOVE ) {
      getVerticalScrollBar().setUnitIncrement( 0 );
      getVerticalScrollBar().setBlockIncrement( 0 );
      getHorizontalScrollBar().setUnitIncrement( 0 );
      getHorizontalScrollBar().setBlockIncrement( 0 );
    } else {
      getVerticalScrollBar().setUnitIncrement( 11 );
      getVerticalScrollBar().setBlockIncrement( viewport.getHeight() );
      getHorizontalScrollBar().setUnitIncrement( 11 );
      getHorizontalScrollBar().setBlockIncrement( viewport.getWidth() );
      if( !wheelScrollLocked ) {
        setWheelScrollingEnabled( true );
      }
    }
    ctrlPressed = ctrlDown;

    setCursor( getCursorForMode() );
  }

  boolean isCtrlPressed() {
    return ctrlPressed;
  }

  /**
   * Continuous mode is at the end when the vertical bar is hidden or at its maximum; paged modes
   * when the last row is shown, with odd counts rounded up in double mode. Example: 5 pages two
   * per row gives 6 - 2 = 4, so page 5 is the end. The right edge must also be reached unless the
   * bar is hidden or the last page is current.
   */
  boolean updateAtEndOfReport() {
    boolean result = true;
    boolean atEndOld = atEndOfReport;

    if( isContinuousMode() ) {
      atEndOfReport = !getVerticalScrollBar().isVisible()
          || getVerticalScrollBar().getValue() >= getVerticalScrollBar().getMaximum()
              - getVerticalScrollBar().getVisibleAmount();
    } else {
      int totalPageCount = getPageCount2();
      if( totalPageCount % 2 != 0 && getPagesPerRow() > 1 ) {
        totalPageCount++;
      }
      atEndOfReport = totalPageCount - getPagesPerRow() < currentPage;
    }
    atEndOfReport = atEndOfReport
        && ( !getHorizontalScrollBar().isVisible() ||
            currentPage == getPageCount2() || getHorizontalScrollBar().getValue() >= getHorizontalScrollBar()
                .getMaximum()
                - getHorizontalScrollBar().getVisibleAmount() );

    if( atEndOld != atEndOfReport ) {
      getReportView().firePropertyChange( "ViewIsAtEndOfReport", atEndOld, atEndOfReport );
    }

    result = atEndOfReport;
    return result;
  }

  /**
   * Returns -1 when stopped or canceled, 0 before page 1 has loaded, 2 once the count is known and
   * no page render is queued or running, and 1 otherwise.
   */
  int getLoadingStatus() {
    if( isLoadingStopped() || isCanceled() ) {
      return -1;
    }
    if( !reportLoaded ) {
      return 0;
    }
    if( pageCountLoaded && !isPageRendering() ) {
      return 2;
    }
    return 1;
  }

  boolean isPromptsShowing() {
    return promptsShowing;
  }

  void setTextSelectionReady( boolean b ) {
    textSelectionReady = b;
  }

  boolean isTextSelectionReady() {
    return textSelectionReady;
  }

  MouseMotionAdapter getSelectionMouseHandler() {
    return selectionMotionHandler;
  }
  MouseListener getMouseListener() {
    return mouseHandler;
  }

  boolean isSearchEnabled() {
    return searchEnabled;
  }

  void setSearchEnabled( boolean searchEnabled ) {
    this.searchEnabled = searchEnabled;
  }

  void setRenderState( ReportProperties2 renderState ) {
    this.renderState = renderState;
  }

  ReportProperties2 getRenderState() {
    return renderState;
  }

  /** Waits until the render state is applied or loading is stopped. */
  ReportProperties2 waitForRenderState() {
    ReportProperties2 state;
    synchronized( renderLock ) {
      while( this.renderState == null ) {
        if( isLoadingStopped() ) {
          throw new ViewerException( Messages.getMsg( "error.renderdata.page_rendering_canceled" ) );
        }
        if( isCanceled() ) {
          Throwable lastError = reportView.getSwingViewer().getLastError();
          if( lastError != null ) {
            throw ViewerException.createViewerException( lastError );
          }
          throw new ViewerException( Messages.getMsg( "error.unknown" ) );
        }
        try {
          renderLock.wait();
        } catch( InterruptedException e ) {
          throw ViewerException.createViewerException( e );
        }
      }
      state = this.renderState;
    }
    return state;
  }

  /**
   * Only true wakes a waiter, so waitForRenderState can throw instead of waiting forever.
   */
  void setCanceled( boolean canceled ) {
    this.renderCanceled = canceled;
    if( canceled ) {
      synchronized( renderLock ) {
        renderLock.notify();
      }
    }
  }

  boolean isCanceled() {
    return renderCanceled;
  }

  /**
   * The argument true stops loading. The status event fires only on a change, but every stop call
   * hides the group tree, wakes the prefetch and render-state waiters and removes the search tab.
   */
  void setLoading( boolean stopped ) {
    if( this.loadingStopped != stopped ) {
      int nOldStatus = getLoadingStatus();
      this.loadingStopped = stopped;
      getReportView().firePropertyChange( "LoadingStatus", nOldStatus, getLoadingStatus() );
    }
    if( stopped ) {
      reportView.setGroupTreeVisible( false );
      synchronized( cachePrefetchTask ) {
        cachePrefetchTask.notify();
      }
      synchronized( renderLock ) {
        renderLock.notify();
      }
      SwingNavigationView navigationView = (SwingNavigationView)reportView.getNavigationView();
      int tabIndex = navigationView.getNavigationTabIndex( SearchView.TAB_SEARCH );
      if( tabIndex != -1 ) {
        navigationView.removeNavigationTab( tabIndex );
      }
    }
  }

  boolean isLoadingStopped() {
    return loadingStopped;
  }

  /**
   * Runs a layout on the event thread and waits for it; any failure is only logged.
   */
  void updateViewAndWait() {
    try {
      ViewerUtils.invokeAndWait( updateViewTask );
    } catch( Throwable e ) {
      ViewerUtils.error( e.getMessage() );
    }
  }

  void setScrolling( boolean scrolling ) {
    this.scrollInProgress = scrolling;
  }

  boolean isScrolling() {
    return scrollInProgress;
  }

  void setPaintWorker( WorkerThread paintWorker ) {
    this.paintWorker = paintWorker;
  }

  WorkerThread getPaintWorker() {
    return paintWorker;
  }

  void setReportPageSize( Dimension reportPageSize ) {
    this.reportPageSize = reportPageSize;
  }

  Dimension getReportPageSize() {
    return reportPageSize;
  }

  void setScaledPageSize( Dimension scaledPageSize ) {
    this.scaledPageSize = scaledPageSize;
  }

  Dimension getScaledPageSize() {
    return scaledPageSize;
  }

  void setPageCellSize( Dimension pageCellSize ) {
    this.pageCellSize = pageCellSize;
  }

  Dimension getPageCellSize() {
    return pageCellSize;
  }

  void setSearchResult( ReportGroup searchResult ) {
    this.searchResult = searchResult;
  }

  ReportGroup getSearchResult() {
    return searchResult;
  }

  ArrayList getPageItems() {
    return pageItems;
  }

  /**
   * Fires before storing, so the event carries the old and new values.
   */
  void setTimestamp( long timestamp ) {
    getReportView().firePropertyChange( "Timestamp", this.timestamp, timestamp );
    this.timestamp = timestamp;
  }

  long getTimestamp() {
    return timestamp;
  }

  public void setZoomBusy( boolean zoomBusy ) {
    this.zoomBusy = zoomBusy;
  }

  public boolean isZoomBusy() {
    return zoomBusy;
  }

  public void setGroupTreeShown( boolean groupTreeShown ) {
    this.groupTreeShown = groupTreeShown;
  }

  public boolean isGroupTreeShown() {
    return groupTreeShown;
  }

  public void setPendingScrollRect( Rectangle pendingScrollRect ) {
    this.pendingScrollRect = pendingScrollRect;
  }

  public Rectangle getPendingScrollRect() {
    return pendingScrollRect;
  }

  public void setRefreshPending( boolean refreshPending ) {
    this.refreshPending = refreshPending;
  }

  public boolean isRefreshPending() {
    return refreshPending;
  }

  protected boolean isPageCountKnown() {
    return pageCountLoaded;
  }

  /**
   * Refresh the report and shows prompts
   */
  public void refreshWithPrompts() {
    // Skips while prompts show, a page renders, or loading is stopped or canceled. The
    // prompt-on-refresh flag and property are cleared for the refresh. A task queued behind the
    // reload's page render task puts them back afterwards.
    if( isPromptsShowing() || isPageRendering() || isLoadingStopped() || isCanceled() ) {
      return;
    }
    final RenderData reportData = getReportData();
    final boolean promptOnRefresh = reportData.isPromptOnRefresh();
    final String promptOnRefreshURLProperty = reportData.getReportProperty( "promptonrefresh" );
    reportData.setPromptOnRefresh( false );
    reportData.getProperties().remove( "promptonrefresh" );
    refresh();
    renderWorker.enqueue( new Runnable() {

      public void run() {
        reportData.setPromptOnRefresh( promptOnRefresh );
        reportData.setReportProperty( "promptonrefresh", promptOnRefreshURLProperty );

      }
    } );
  }
}

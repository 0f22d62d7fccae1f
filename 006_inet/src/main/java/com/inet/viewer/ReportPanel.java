/*
 * Shows report pages in a scroll pane in single, double, continuous or double continuous mode,
 * with zooming, keyboard and wheel navigation, hand dragging, text selection and screen snapshots.
 * init creates the workers and calls reload, which queues initialLoadTask; that task loads page 1
 * and the current page, posts layouts to the event thread and then starts pageCountTask. Scroll,
 * resize and navigation events update currentPage and call layoutPages, which rebuilds one row
 * panel per visible row from pageCache and queues PageRenderTask for missing data. Worker threads
 * and the event thread share currentPage, pageCount, pageCache and guard flags such as
 * ignoreScrollEvents, navigating and layoutInProgress.
 */
package com.inet.viewer;

import com.inet.viewer.props.DefaultSetting;
import com.inet.viewer.props.DefaultSettingStore;
import com.inet.viewer.i18n.MessageBundle;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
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
 * The viewport view is scrollContent, a BorderLayout panel whose center is pagesPanel. pagesPanel
 * holds an optional top spacer, vertical glue, one JPanel per visible row of SwingPageView
 * components, more glue and, in continuous mode, a bottom spacer. The spacers give the scroll
 * range the height of every row, even though only the visible rows exist as components.
 */
public class ReportPanel extends JScrollPane implements ReportPageHost {

  /**
   * Both selection colors are translucent dark blue. The border has twice the alpha of the fill,
   * so the outline stays visible over the filled area.
   */
  private static final Color SELECTION_BORDER_COLOR = new Color( 0.0F, 0.0F, 0.2F, 0.4F );
  private static final Color SELECTION_FILL_COLOR = new Color( 0.0F, 0.0F, 0.2F, 0.2F );

  private final SwingReportView reportView;
  private boolean promptShowing;
  private final Color backgroundColor;

  /**
   * Static, so all panels share it. The index is the cursor type from getModeCursor: 0 hand mode,
   * 1 text selection, 2 crosshair for snapshots, 3 hand while dragging. Entries are created lazily
   * on first use.
   */
  private static Cursor[] cursorCache = new Cursor[4];

  /**
   * During layoutPages this refers to the page views that were in pagesPanel before the rebuild,
   * so addRowPages can reuse them. It is cleared once the layout is finished.
   * releaseOffscreenPages also skips the pages it lists.
   */
  private ArrayList visiblePages = new ArrayList();
  /**
   * Maps a page number, as a new Integer, to its SwingPageView. init wraps it in a synchronized
   * map because worker threads and the event thread both read and write it. Because the keys are
   * weak, an entry can disappear once its key object is unreachable, so every lookup falls back to
   * the laid-out pages or to creating a new view.
   */
  private Map pageCache = new WeakHashMap();

  /**
   * Per page number, the union of the highlight shapes of the selected text in pixel coordinates
   * at the current zoom. setZoomFactor scales every entry by the zoom ratio.
   */
  private Map<Integer, Area> selectionAreas = new HashMap<Integer, Area>();

  private RenderOptions renderOptions;
  private int currentPage;
  private RenderData renderData;
  /**
   * Integer.MAX_VALUE means the count is not known yet. With that value layoutPages shows a single
   * page and goToLastPage does nothing. reload resets the field to this value, and pageCountTask
   * also maps a count below 1 to it.
   */
  private int pageCount = Integer.MAX_VALUE;
  /** Interval of the server cache keep alive requests (in milliseconds). */
  private static int CACHE_TIMEOUT_MS = 300000;

  /**
   * Recomputed by updatePagesPerViewport before it is read. The text selection loop walks this
   * many pages starting at the first visible page.
   */
  private int pagesPerViewport = 1;

  /** 1: single page, 2: double page, 4: continuous, 8: double page continuous. */
  private int viewMode = 1;
  /** 1: hand dragging, 2: text selection, 3: snapshot. */
  private int mouseMode = 1;

  /**
   * Used as the unscaled page size until applyPageSize supplies the real size of a page.
   */
  static final Dimension DEFAULT_PAGE_SIZE = new Dimension( 819, 1059 );

  /** Last mouse x position while dragging. */
  private int dragX;
  /** Last mouse y position while dragging. */
  private int dragY;

  /** Prompt values by lower case prompt name. */
  private HashMap promptValues = null;

  /**
   * True from a left-button press until its release. setHandDragging also uses the transition to
   * zero or restore the scroll increments.
   */
  private boolean handDragging;
  /**
   * Remembers that Ctrl is held, so that ending a drag does not turn wheel scrolling back on while
   * the key is still down.
   */
  private boolean wheelScrollingOff;

  /**
   * The selection is painted after super.paint, so it lies on top of the page views instead of
   * under them.
   */
  private JPanel pagesPanel = new JPanel() {
    @Override
    public void paint( Graphics graphics ) {
      super.paint( graphics );
      paintSelection( graphics );
    }
  };

  private JPanel scrollContent = new JPanel();


  /**
   * Kept in viewport coordinates, the same space as dragX and dragY. Width and height stay
   * negative when the drag goes left or up; paintSelection and mouseReleased normalize them. An
   * empty rectangle means no selection, which the vertical scroll listener checks.
   */
  private Rectangle selectionRect = new Rectangle();

  /**
   * True only for the short flash after a snapshot; paintSelection then fills the rectangle with
   * the darker overlay color.
   */
  private boolean snapshotFlash = false;

  /**
   * Handles a left-button drag in one of three ways. In mode 1 it scrolls by the distance moved
   * since the last event. In mode 3 it only stretches the rectangle from the press point. In mode
   * 2 it also recomputes which text runs on the visible pages fall inside the rectangle.
   */
  private MouseMotionAdapter dragListener = new MouseMotionAdapter() {

    @Override
    public void mouseDragged( final MouseEvent e ) {
      if( !SwingUtilities.isLeftMouseButton( e ) ) {
        return;
      }
      // Adding the location of scrollContent converts the event position into viewport
      // coordinates. That point does not move when the content scrolls under the mouse, so the
      // difference from the anchor is the real hand movement.
      final int x = e.getX() + getScrollContent().getLocation().x;
      final int y = e.getY() + getScrollContent().getLocation().y;

      // hand dragging
      if( getMouseMode() == 1 ) {
        // Scrolls by the distance from the last point, then makes the current point the new
        // anchor, so each event scrolls only by its own movement. For example, an anchor at x 100
        // and an event at x 130 lower the horizontal scroll value by 30.
        dragScrollBy( e, getDragX(), getDragY() );
        setDragX( x );
        setDragY( y );
        repaint();

      } else if( getMouseMode() == 3 ) {
        final int rectX = getDragX();
        final int rectY = getDragY();

        // The size may be negative; the rectangle grows from the press point in whatever direction
        // the mouse goes.
        final int rectWidth = x - getDragX();
        final int rectHeight = y - getDragY();

        selectionRect = new Rectangle( rectX, rectY, rectWidth, rectHeight );
        getScrollContent().repaint();

      } else if( getMouseMode() == 2 ) {

        // mark selection
        int rectX = getDragX();
        int rectY = getDragY();
        final int rectWidth = x - getDragX();
        final int rectHeight = y - getDragY();

        // selectionRect keeps the signed size for painting, while svr below is the normalized copy
        // used for hit tests. For example, a drag from (200,300) to (150,320) gives rectWidth -50,
        // so rectX becomes 150 with width 50 and height 20.
        selectionRect = new Rectangle( rectX, rectY, rectWidth, rectHeight );
        // create visible clipping rectangle
        if( rectWidth < 0 ) {
          rectX += rectWidth;
        }
        int selectionWidth = rectWidth;
        if( selectionWidth < 0 ) {
          selectionWidth = -selectionWidth;
        }
        if( rectHeight < 0 ) {
          rectY += rectHeight;
        }
        // A height of 0 becomes 1 because Rectangle.intersects is false for an empty rectangle,
        // and a purely horizontal drag must still hit the page it crosses.
        int selectionHeight = rectHeight;
        if( selectionHeight < 0 ) {
          selectionHeight = -selectionHeight;
        } else if( selectionHeight == 0 ) {
          selectionHeight = 1;
        }
        final Rectangle svr = new Rectangle( rectX, rectY, selectionWidth, selectionHeight );

        // Refreshes pagesPerViewport so that the loop covers every page that can be on screen,
        // including the two guard rows in continuous mode.
        updatePagesPerViewport();

        final ArrayList pages = getRenderedPages();
        final int firstPage = firstVisiblePage( getHorizontalScrollBar().getValue(), getVerticalScrollBar().getValue() );
        for( int pi = firstPage; pi < firstPage + pagesPerViewport; pi++ ) {
          // A page that is not in the cache is looked up among the page views currently laid out
          // in pagesPanel.
          SwingPageView page = (SwingPageView)pageCache.get( new Integer( pi ) );
          if( page == null ) {
            for( int i = 0; i < pages.size(); i++ ) {
              Object o = pages.get( i );
              if( ((SwingPageView)o).getPage() == pi ) {
                page = (SwingPageView)o;
                break;
              }
            }
          }
          if( page != null ) {
            if( page.getRenderer() != null ) {
              // The page's old selection area and its list of selected runs are cleared first, so
              // every drag event rebuilds the selection from scratch instead of adding to it.
              clearSelectionArea( pi );
              page.getListeners().clear();
              // test if page is visible
              int pageX = page.getX() + page.getParent().getX() - getHorizontalScrollBar().getModel().getValue();
              int pageY = page.getY() + page.getParent().getY() - getVerticalScrollBar().getModel().getValue();
              Rectangle pageRect = new Rectangle( pageX, pageY, page.getWidth(), page.getHeight() );
              if( pageRect.intersects( svr ) ) {
                // test all text runs to find the selected words
                Vector runs = page.getRenderer().textRuns;
                // Only runs whose baseline field equals the page number pi are tested. Each run's
                // startIndex and endIndex serve as its x and y origin in the transforms below.
                for( int ri = 0; ri < runs.size(); ri++ ) {
                  TextRun t = (TextRun)runs.get( ri );

                  // only the text runs of this page
                  if( t.baseline == pi ) {

                    // twips per pixel
                    final int factor = 15;

                    // page offset in twips
                    int dxPx = factor * (page.getX() + page.getParent().getX());
                    // These page offsets are pixel positions multiplied by the factor of 15; the
                    // conversion below divides them by 15 again.
                    int dyPx = factor * (page.getY() + page.getParent().getY());

                    TextRun tr = t;

                    // get the scaling without the rotation
                    AffineTransform ae = (AffineTransform)tr.getTransform().clone();
                    ae.concatenate( AffineTransform.getRotateInstance( -TransformUtils.getRotation( ae ) ) );

                    // The clone has its rotation removed, so scaleX and scaleY are the pure glyph
                    // scale of the run. charWidth and charHeight convert positions in the run back
                    // into the units that hitTest expects.
                    final double scaleX = ae.getScaleX();
                    final double scaleY = ae.getScaleY();
                    final double charWidth = factor * scaleX;
                    final double charHeight = factor * scaleY;

                    // calculate full length
                    Area an = new Area( tr.getHighlightShape( 0, tr.text.length() ) );
                    // The highlight shape of the whole run is moved to the run origin times the
                    // zoom and scaled by zoom times 15, giving the run's box in the same space as
                    // the converted selection.
                    AffineTransform at = AffineTransform.getTranslateInstance( t.startIndex * getZoomFactor(), t.endIndex * getZoomFactor() );
                    at.scale( getZoomFactor() * factor, getZoomFactor() * factor );

                    an.transform( at );

                    Rectangle r = an.getBounds();

                    // handle the rotation of the text
                    if( t.direction != 0 ) {
                      // The direction in degrees becomes a negative angle in radians, so a
                      // direction of 90 rotates by -π/2. For 180 the pivot moves right by half the
                      // width so that the rotated box stays over the text.
                      double aa = -(float)t.direction / 180 * Math.PI;
                      at = AffineTransform.getRotateInstance( aa, t.startIndex * getZoomFactor() + (t.direction == 180 ? r.width / 2 : 0), t.endIndex * getZoomFactor() );
                      an.transform( at );
                    }

                    r = an.getBounds();
                    // do hit test
                    int iFirst = 0, iLast = 0;
                    // convert the selection into logical coordinates
                    ae = AffineTransform.getScaleInstance( factor, factor );
                    // Maps svr from viewport coordinates into the space of the run box: it shifts
                    // by the scrollContent position and the page offset, then scales by 15. For
                    // example, svr x 400 on a page 20 px from the left gives (400 - 20) × 15 =
                    // 5700 when scrollContent is at 0.
                    ae.translate( -ReportPanel.this.getScrollContent().getX() - dxPx / (double)factor, -ReportPanel.this.getScrollContent().getY() - dyPx / (double)factor );
                    Area ar = new Area( svr ); // transform before intersection because of quality
                    ar.transform( ae );
                    // Replacing the transformed area by its bounding box keeps the test
                    // rectangular before it is intersected with the run box.
                    ar = new Area( ar.getBounds() );
                    ar.intersect( an );
                    if( !ar.isEmpty() ) {
                      try {
                        // reverse transformation
                        at = AffineTransform.getRotateInstance( -TransformUtils.getRotation( tr.getTransform() ) + (float)tr.direction / 180 * Math.PI, t.startIndex * getZoomFactor() + (t.direction == 180 ? r.width / 2 : 0), t.endIndex * getZoomFactor() );
                        // Undoes the run's rotation and the extra direction rotation around the
                        // same pivot, so that the bounds of the intersection lie along the run's
                        // reading direction.
                        Shape shape = new Area( at.createTransformedShape( ar ) );
                        // convert back
                        Rectangle2D.Double rf = new Rectangle2D.Double();
                        rf.setRect( shape.getBounds2D() );
                        // The top-left and bottom-right corners of the intersection, relative to
                        // the run origin and divided by the character size and zoom, give the
                        // first and last character indexes under the selection.
                        iFirst = tr.hitTest( (float)((rf.x - t.startIndex * getZoomFactor()) / charWidth / getZoomFactor()), (float)((rf.y - t.endIndex * getZoomFactor()) / charHeight / getZoomFactor()) );
                        iLast = tr.hitTest( (float)((rf.x - t.startIndex * getZoomFactor() + rf.width) / charWidth / getZoomFactor()), (float)((rf.y - t.endIndex * getZoomFactor() + rf.height) / charHeight / getZoomFactor()) );

                        // recalculate selected length
                        Area anPart = new Area( tr.getHighlightShape( iFirst, iLast ) );
                        at = AffineTransform.getTranslateInstance( t.startIndex * getZoomFactor(), t.endIndex * getZoomFactor() );
                        at.scale( getZoomFactor() * factor, getZoomFactor() * factor );
                        anPart.transform( at );

                        if( t.direction != 0 ) {
                          double aa = -(float)t.direction / 180 * Math.PI;
                          anPart.transform( AffineTransform.getRotateInstance( aa, t.startIndex * getZoomFactor() + (t.direction == 180 ? r.width / 2 : 0), t.endIndex * getZoomFactor() ) );
                        }

                        // The two indexes are swapped when out of order, because substring needs
                        // the begin index to be at most the end index.
                        if( iFirst > iLast ) {
                          int a = iFirst;
                          iFirst = iLast;
                          iLast = a;
                        }
                        // A copy of the run that holds only the selected characters goes into the
                        // page's listener list; selectedText later builds the copied text from
                        // these runs.
                        TextRun selected = new TextRun( t.getLayout(), (AffineTransform)t.getTransform().clone(), t.startIndex, t.endIndex, t.baseline, t.text.substring( iFirst, iLast ), t.direction, t.getGlyphOrientation() );

                        page.getListeners().add( selected );
                        addSelectionArea( anPart, pi );
                      } catch( RuntimeException ex ) {
                        // A failure in one run is logged and the loop goes on with the next run,
                        // so one bad run does not cancel the whole selection.
                        ViewerUtils.printStackTrace( ex );
                      } catch( Exception ex ) {
                        ViewerUtils.error( "Text Selection: indexes: " + iFirst + "    " + iLast );
                      }
                    }
                  }
                }
              }
            }
          }
        }
        getScrollContent().repaint();
      }
    }
  };

  /**
   * The press records the anchor and starts dragging. The release finishes a snapshot or resets
   * the rectangle, and in every mode it then resets the anchor and ends dragging.
   */
  private MouseListener mouseHandler = new MouseAdapter() {
    private int x = 0;
    private int y = 0;

    @Override
    public void mousePressed( final MouseEvent e ) {
      // Taking focus on a click lets the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT key bindings
      // registered in init, such as copy, reach this panel.
      requestFocusInWindow();
      // The popup trigger is tested on both press and release because platforms differ in which of
      // the two events is the trigger.
      if( e.isPopupTrigger() ) {
        showContextMenu( e );
      } else if( e.getButton() == MouseEvent.BUTTON1 ) {
        if( getMouseMode() == 2 ) {
          // clear the previous text selection
          clearSelection();
        }
        x = e.getX();
        y = e.getY();
        // The anchor is stored in viewport coordinates, the same space dragListener uses, so the
        // first drag event measures its distance from the press point.
        setDragX( x + getScrollContent().getX() );
        setDragY( y + getScrollContent().getY() );
        // In modes 2 and 3 this zeroes the scroll increments until the release, so the view does
        // not scroll while a rectangle is being drawn.
        setHandDragging( true );
      }
    }

    @Override
    public void mouseReleased( final MouseEvent e ) {

      if( e.isPopupTrigger() ) {
        showContextMenu( e );
      } else if( e.getButton() == MouseEvent.BUTTON1 ) {
        // The snapshot path normalizes the rectangle, converts it to screen coordinates, trims it
        // and clips it to the visible viewport without the scrollbars. It then shows a short
        // flash, captures that screen area with Robot and copies the image.
        if( getMouseMode() == 3 ) {
          try {
            // A click without movement leaves a width or height of 0; nothing is captured and the
            // rectangle is reset.
            if( selectionRect.width != 0 && selectionRect.height != 0 ) {

              final int MEMORYBOX_OFFSET_X = 3;
              final int MEMORYBOX_OFFSET_Y = 3;

              // compensate rectangle sizing
              final int OVERSIZING = 2;

              // prepare selection rectangle
              if( selectionRect.width < 0 ) {
                selectionRect.x += selectionRect.width;
                selectionRect.width = -selectionRect.width;
              }
              if( selectionRect.height < 0 ) {
                selectionRect.y += selectionRect.height;
                selectionRect.height = -selectionRect.height;
              }
              // fix position
              Rectangle screenSelect = selectionRect.getBounds();
              screenSelect.x += getLocationOnScreen().x + MEMORYBOX_OFFSET_X;
              screenSelect.y += getLocationOnScreen().y + MEMORYBOX_OFFSET_Y;
              // fix oversizing
              if( screenSelect.width > OVERSIZING ) {
                screenSelect.width -= OVERSIZING;
              }
              if( screenSelect.height > OVERSIZING ) {
                screenSelect.height -= OVERSIZING;
              }
              // clip to visible area
              Rectangle visibleRect = getVisibleRect();
              final int offsetX = 1;
              final int offsetY = 1;
              // The visible area is moved into screen coordinates, and the height and width of any
              // visible scrollbars are removed, so the capture never includes a scrollbar.
              visibleRect.translate( getLocationOnScreen().x + offsetX, getLocationOnScreen().y + offsetY );
              if( getHorizontalScrollBar().isVisible() ) {
                visibleRect.height -= getHorizontalScrollBar().getHeight();
              }
              if( getVerticalScrollBar().isVisible() ) {
                visibleRect.width -= getVerticalScrollBar().getWidth();
              }
              screenSelect = screenSelect.intersection( visibleRect );

              // display memory box
              snapshotFlash = true;
              // The flash runs on its own thread: it repaints through ViewerUtils.invokeAndWait,
              // sleeps 150 ms, then clears the flag and the rectangle and repaints in its finally
              // block, even if the repaint failed.
              new Thread( new Runnable() {
                @Override
                public void run() {
                  try {
                    ViewerUtils.invokeAndWait( new Runnable() {
                          @Override
                          public void run() {
                            repaint();
                          }
                        }
                    );
                    try {
                      Thread.sleep( 150 ); // memory box length in milliseconds
                    } catch( InterruptedException ex ) {
                      // nothing
                    }
                  } catch( final Exception ex ) {
                    return;
                  } finally {
                    snapshotFlash = false;
                    selectionRect = new Rectangle();
                    repaint();
                  }
                }
              } ).start();

              // take snapshot
              ClipboardUtils.copyImage( (new Robot()).createScreenCapture( screenSelect ) );
              // Robot's constructor throws AWTException when screen capture is not possible; the
              // catch below reports it through showError. On success, a second thread clears the
              // status message after 3 seconds.
              reportView.getStatusBar().setInfoMessage( MessageBundle.getMsg( "snapshot.successful" ) );

              // let status message vanish
              new Thread( new Runnable() {
                @Override
                public void run() {
                  try {
                    Thread.sleep( 3000 );
                    ReportPanel.this.reportView.getStatusBar().clearInfoMessage();
                  } catch( InterruptedException ex ) {
                    // nothing
                  }
                }
              } ).start();
            } else {
              selectionRect = new Rectangle();
            }
          } catch( AWTException ex ) {
            showError( ex );
          }
        } else {
          // reset selectionRect
          selectionRect = new Rectangle();
        }
        // reset mouse coordinates
        y = 0;
        // These resets run after a left-button release in every mouse mode, so the next press
        // always starts from a fresh anchor with dragging off and the mode cursor restored.
        x = 0;
        // reset position
        setDragX( 0 );
        setDragY( 0 );
        getScrollContent().repaint();
        setCursor( getModeCursor() );
        setHandDragging( false );
      }
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
      // A click is delivered only for a press and release without a drag, so a plain click clears
      // any text selection.
      ReportPanel.this.clearSelection();
      ReportPanel.this.repaint();
    }

    @Override
    public void mouseEntered( final MouseEvent e ) {
      setCursor( getModeCursor() );
    }
  };

  /**
   * Zoom steps in percent, from largest to smallest; stepZoom finds the position of the current
   * zoom in this list.
   */
  private static final int[] ZOOM_LEVELS = {
      12800, 6400, 3200, 1600, 800, 400, 200,
      150, 100, 75, 50, 25, 10, 5, 2, 1
  };

  /**
   * addNotify registers this listener ahead of the scroll pane's own wheel listener, so it runs
   * first. It does nothing until rendering is complete.
   */
  private MouseWheelListener wheelHandler = new MouseWheelListener() {
    private long lastWheelTime = 0;

    public void mouseWheelMoved( final MouseWheelEvent mwe ) {
      if( mwe.isConsumed() ) {
        return;
      }

      if( !ReportPanel.this.isRenderComplete() ) {
        return;
      }

      // With Ctrl held, wheel rotation away from the user (negative units) zooms in and rotation
      // toward the user zooms out. The Ctrl key binding has already turned off wheel scrolling.
      if( (mwe.getModifiers() & InputEvent.CTRL_MASK) > 0 ) {
        // ctrl + scroll wheel zooms
        stepZoom( mwe.getUnitsToScroll() < 0 );
        mwe.consume();
      } else if( ReportPanel.this.getViewMode() == 1 || ReportPanel.this.getViewMode() == 2 ) {
        // handle page changes for non-continuous view
        boolean dir = mwe.getUnitsToScroll() > 0;
        // In the two non-continuous modes a page change needs two wheel events at the same scroll
        // edge less than 800 ms apart; the first one only records its time. For example, events at
        // 0 ms and 500 ms at the bottom edge move to the next row.
        final JScrollBar vbar = ReportPanel.this.getVerticalScrollBar();
        final int a = vbar.getModel().getValue();
        final int b = vbar.getModel().getExtent();
        final int max = vbar.getModel().getMaximum();
        final int min = vbar.getModel().getMinimum();
        long time = System.currentTimeMillis();
        // A next row exists only while currentPage is below pageCount - pagesPerRow + 1. With 10
        // pages in two columns and currentPage 9, the limit is 9, so nothing happens.
        if( dir && a + b == max && (ReportPanel.this.currentPage < ReportPanel.this.pageCount - ReportPanel.this.getPagesPerRow() + 1) ) {
          if( time - lastWheelTime < 800 ) {
            ReportPanel.this.goToPage( ReportPanel.this.currentPage + ReportPanel.this.getPagesPerRow() );
            SwingUtilities.invokeLater( new Runnable() {
              public void run() {
                ReportPanel.this.getScrollContent().scrollRectToVisible( new Rectangle( 0, 0, 1, 1 ) );
              }
            } );
            mwe.consume();
          } else {
            lastWheelTime = time;
          }
        } else if( !dir && a == min && ReportPanel.this.currentPage > ReportPanel.this.getPagesPerRow() ) {
          // Going back needs currentPage to be above pagesPerRow, so the first row never moves up.
          // The new row is then scrolled to its bottom, using the old maximum as y.
          if( time - lastWheelTime < 800 ) {
            ReportPanel.this.goToPage( ReportPanel.this.currentPage - ReportPanel.this.getPagesPerRow() );
            SwingUtilities.invokeLater( new Runnable() {
              public void run() {
                ReportPanel.this.getScrollContent().scrollRectToVisible( new Rectangle( 0, max, 1, 1 ) );
              }
            } );
            mwe.consume();
          } else {
            lastWheelTime = time;
          }
        } else {
          // Any wheel event away from an edge clears the time, so both events must happen at the
          // edge in a row.
          lastWheelTime = 0;
        }
      }
    }
  };

  private int lastVerticalValue = 0;
  private boolean renderComplete;

  /** Runnable to count the pages of the report. */
  private Runnable pageCountTask = new Runnable() {
    @Override
    public void run() {
      // Runs on its own thread. The call to getPageCount can take as long as the report needs, and
      // the count is then announced as TotalPageCount. The finally block marks rendering complete
      // on every path, including the early returns when the panel is stopped.
      try {
        final int oldCount = ReportPanel.this.pageCount;
        try {
          ReportPanel.this.pageCount = ReportPanel.this.renderData.getPageCount();
          if( isStopped() )
            return;
          // A count below 1 is treated as unknown, the same as the initial Integer.MAX_VALUE.
          if( ReportPanel.this.pageCount < 1 ) {
            ReportPanel.this.pageCount = Integer.MAX_VALUE;
          }
          // setViewMode only accepts mode 1 when there is a single page, so a one-page report is
          // switched to single page view.
          if( ReportPanel.this.pageCount == 1 && ReportPanel.this.getViewMode() != 1 ) {
            ReportPanel.this.setViewMode( 1 );
          }
          getReportView().firePropertyChange( "TotalPageCount", oldCount, ReportPanel.this.pageCount );
        } catch( final ViewerException ex ) {
          // When the report needs prompts, the dialog is shown and the count is requested a second
          // time. If the user cancels, showPrompts stops the panel and throws; the outer catch
          // then shows nothing, because showError does nothing once the panel is stopped.
          if( ex.isNeedPrompts() ) {
            PromptData[] pda = ex.getPrompts();
            if( pda != null ) {
              showPrompts( pda );
              if( isStopped() )
                return;
              ReportPanel.this.pageCount = ReportPanel.this.renderData.getPageCount();
              getReportView().firePropertyChange( "TotalPageCount", oldCount, ReportPanel.this.pageCount );
            }
          } else {
            throw ex;
          }
        }
        SwingUtilities.invokeLater( ReportPanel.this.repaintTask );
        getReportView().setPageLimitExceeded( ReportPanel.this.renderData.isPageLimitExceeded() );
        getReportView().firePropertyChange( "TotalPageCount", oldCount, ReportPanel.this.pageCount );
      } catch( ViewerException ex ) {
        String s = ex.getMessage();
        // Messages that contain "interrupted" or "Rendering was stopped" are treated as a
        // cancellation and only logged at debug level, so no error flag is set.
        if( s.indexOf( "interrupted" ) != -1 || s.indexOf( "Rendering was stopped" ) != -1 ) {
          ViewerUtils.debug( "GetPageCount interrupted" );
          // no setError()
        } else {
          ViewerUtils.error( ex.getMessage() );
          if( !hasError() )
            showError( ex );
        }
      } catch( Exception ex ) {
        ViewerUtils.error( ex.getMessage() );
      } finally {
        // The old status is read before renderComplete is set, so listeners see the change, for
        // example from 1 to 2 when no initial load is pending.
        final int oldLoadingStatus = ReportPanel.this.getLoadingStatus();
        ReportPanel.this.renderComplete = true;
        getReportView().firePropertyChange( "LoadingStatus", oldLoadingStatus, ReportPanel.this.getLoadingStatus() );
      }
    }
  };

  private boolean hasError;
  private boolean renderStopped;
  private boolean refreshing;

  /**
   * Posted with invokeLater from many places; it lays out again and starts renders only while
   * ignoreScrollEvents is false.
   */
  private final Runnable repaintTask = new Runnable() {
    @Override
    public void run() {
      requestLayout();
    }
  };

  /**
   * Lays out without queuing renders for missing page data; initialLoadTask uses it while it is
   * still loading pages itself.
   */
  private final Runnable layoutTask = new Runnable() {
    @Override
    public void run() {
      layoutPages( false );
    }
  };

  /**
   * Posted after each layout; it recomputes currentPage from the scroll values and fires
   * CurrentPage only when the page really changed.
   */
  private Runnable currentPageTask = new Runnable() {
    @Override
    public void run() {
      final int oldPage = currentPage;
      currentPage = pageAtScroll( getHorizontalScrollBar().getValue(), getVerticalScrollBar().getValue() );
      if( currentPage != oldPage ) {
        getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
      }
    }
  };

  private boolean firstPageReady;
  private SwingPageView firstPage;
  /**
   * Runs on the render queue whenever reload queues it. It reloads page 1 and the current page
   * first, then resets and reloads the other laid-out pages, and finally queues the start of the
   * page count. Each step checks for stop, interrupt or error and returns early.
   */
  private final Runnable initialLoadTask = new Runnable() {
    @Override
    public void run() {
      // pages is a snapshot of the page views laid out before the load; wasRendered is true when
      // page 1 is already among them.
      getCachedPages().clear();
      final ArrayList pages = getRenderedPages();
      final boolean wasRendered = findPage( 1, pages ) != null;
      if( firstPage == null ) {
        throw new IllegalStateException( "First Page is null." );
      }
      if( hasError() )
        return;
      // Page 1 is loaded on this thread with its old data dropped; the refreshing flag is passed
      // on to loadPage.
      firstPage.setReloadSuppressed( true );
      firstPage.setPageData( null );
      firstPage.loadPage( isRefreshing() );
      if( isStopped() || Thread.currentThread().isInterrupted() || hasError() )
        return;
      // currentPage is 0 before the first load. After a reload it keeps the page the user was on,
      // so the load returns there.
      if( currentPage < 1 ) {
        currentPage = 1;
      }
      synchronized( reportView.getReportViewer() ) {
        getReportView().firePropertyChange( "CurrentPage", -1, currentPage );
      }
      // A timestamp of 0 makes reloadIfNewer ignore database timestamps until a new timestamp is
      // set.
      setTimestamp( 0 );

      // All other page views lose their data, and the cache is cut down to page 1, so every page
      // is fetched again after a reload.
      ArrayList allPages = getAllPages();
      for( int i = 0; i < allPages.size(); i++ ) {
        SwingPageView cp = (SwingPageView)allPages.get( i );
        if( cp != firstPage ) {
          cp.setPageData( null );
        }
      }
      pageCache.clear();
      visiblePages.clear();
      Integer key = new Integer( 1 );
      pageCache.put( key, firstPage );

      // When page 1 was not yet laid out, its data is also passed through a PageDataLoader; a
      // failure there ends the task with only a logged stack trace.
      if( !wasRendered ) {
        try {
          PageDataLoader pdl = new PageDataLoader( ReportPanel.this );
          pdl.data = firstPage.getPageData();
          pdl.load();
        } catch( Throwable ex1 ) {
          ViewerUtils.printStackTrace( ex1 );
          return;
        }
      }

      // firstPageReady opens the gate in layoutPages, which returns at once until this point.
      int oldLoadingStatus = getLoadingStatus();
      firstPageReady = true;
      setRefreshing( false );
      getReportView().firePropertyChange( "LoadingStatus", oldLoadingStatus, ReportPanel.this.getLoadingStatus() );

      SwingPageView currentPageView;
      // A current page beyond 1 is loaded next, before the first layout, creating and caching a
      // view if the panel had none for it.
      if( currentPage > 1 ) {
        currentPageView = findPage( currentPage, pages );
        if( currentPageView == null ) {
          key = new Integer( currentPage );
          currentPageView = new SwingPageView( ReportPanel.this, renderData, currentPage );
          pageCache.put( key, currentPageView );
        }
        if( hasError() ) {
          return;
        }
        currentPageView.setReloadSuppressed( true );
        currentPageView.loadPage( false );
        if( isStopped() || Thread.currentThread().isInterrupted() || hasError() ) {
          return;
        }
      } else {
        currentPageView = firstPage;
      }

      // One layout is posted after the current page is ready and another after the other pages are
      // loaded, so the user sees the current page early.
      SwingUtilities.invokeLater( layoutTask );

      for( int i = 0; i < allPages.size() && !isStopped(); i++ ) {
        // Interrupt this task if there is an error
        if( hasError() || Thread.currentThread().isInterrupted() ) {
          return;
        }
        SwingPageView sp = (SwingPageView)allPages.get( i );
        // Page views in pagesPanel are reloaded; views out of range and views not in the panel are
        // hidden. The current page view, already loaded above, is hidden here as well, and the
        // next layout makes visible the views it adds.
        if( sp.getPage() < 1 || sp.getPage() > pageCount || sp == currentPageView ) {
          sp.setPageVisible( false );
        } else if( pages.contains( sp ) ) {
          sp.setReloadSuppressed( true );
          sp.loadPage( false );
          setRefreshing( false );
        } else {
          sp.setPageVisible( false );
        }
      }

      SwingUtilities.invokeLater( layoutTask );

      if( isStopped() || Thread.currentThread().isInterrupted() || hasError() ) {
        return;
      }

      // A finished render queue can take no more tasks, so it is replaced by a new one on the same
      // component; the same check appears wherever tasks are added.
      if( renderQueue.isFinished() ) {
        renderQueue = newRenderQueue( renderQueue.component );
      }
      // The queued task sets renderComplete back to false and fires LoadingStatus, starts
      // pageCountTask on a new thread and queues queueWaiter, which keeps the render queue
      // occupied until the count is known.
      renderQueue.addTask( new Runnable() {
            public void run() {
              if( renderComplete ) {
                int oldLoadingStatus = getLoadingStatus();
                renderComplete = false;
                getReportView().firePropertyChange( "LoadingStatus", oldLoadingStatus, ReportPanel.this.getLoadingStatus() );
              }
              (new Thread( pageCountTask )).start();
              renderQueue.addTask( queueWaiter );
            }
      } );
    }
  };

  /**
   * Re-adds itself to the render queue until pageCountTask sets renderComplete or the panel is
   * stopped. It waits up to one second while the queue is empty; setStopped notifies this object
   * to end the wait early.
   */
  private final Runnable queueWaiter = new Runnable() {
    public void run() {
      if( !renderComplete ) {
        try {
          if( renderQueue.getTaskQueue().size() == 0 ) {
            synchronized( this ) {
              // Wait for something to be added to the queue
              this.wait( 1000 );
            }
          }
          if( !renderStopped ) {
            renderQueue.addTask( queueWaiter );
          }
        } catch( InterruptedException ie ) {
        }
      }
    }
  };

  /**
   * Set around scrolling that the code itself causes. The scroll listeners then leave currentPage
   * alone, and requestLayout lays out without starting renders.
   */
  private boolean ignoreScrollEvents;
  /**
   * Set while zooming, changing the view mode or jumping to a bookmark, so the scroll listeners
   * ignore the resulting scroll events; finishLayout clears it.
   */
  private boolean navigating = false;
  private DataFetchWorker renderQueue;
  private RenderWorker paintWorker;

  private boolean zooming;
  private boolean layoutInProgress = false;
  private boolean removingPages;

  /** Number of pages per row. */
  private int rowPageCount = 2;
  /** Height of the page for continuous mode. */
  private int pageHeight = DEFAULT_PAGE_SIZE.height;
  /** Total height of all rows for continuous mode. */
  private int continuousHeight = Integer.MAX_VALUE;
  /** Gap between the pages for continuous mode. */
  private double pageGap = 8;
  /**
   * 1 means 100 %. setZoomFactor keeps it between 0.01 and 128.
   */
  private float zoomFactor = 1;
  /**
   * The viewport rectangle to show after the next layout. layoutPages uses it in place of the
   * scroll values, and finishLayout scrolls to it and then clears it.
   */
  private Rectangle pendingScrollRect = null;
  /** The unscaled page size. */
  private Dimension pageSize = DEFAULT_PAGE_SIZE;
  private Dimension scaledPageSize = null;
  /**
   * The scaled page size plus 3 px in each direction. It starts as the same object as pageSize.
   */
  private Dimension cellSize = pageSize;

  /** Set while the zoom factor change is fired, prevents recursive zooming. */
  private boolean zoomInProgress;

  /** Lock Object for zooming. */
  private Object zoomLock = new Object();

  /** 0: fixed zoom, 1: page width, 2: page height, 3: whole page. */
  private int automaticZoomType;
  /**
   * True while setAutomaticZoomType calls setZoomFactor, so that call keeps the automatic type;
   * any other zoom change switches the type to 0.
   */
  private boolean applyingAutoZoom = false;

  /** Runnable to check for the end of the report. */
  private Runnable endOfReportCheck = new Runnable() {
    // Runs after every layout and on every vertical scroll. It compares the end-of-report state
    // before and after updateViewAtEnd.
    public void run() {
      final boolean oldViewAtEnd = viewAtEnd;
      final boolean newViewAtEnd = updateViewAtEnd();
      if( oldViewAtEnd != newViewAtEnd ) {
        getReportView().firePropertyChange( "ViewIsAtEndOfReport", oldViewAtEnd, newViewAtEnd );
        viewAtEnd = newViewAtEnd;
      }
    }
  };

  /**
   * -2 in all four fields means there is no scroll target. scrollToTarget uses targetX as the page
   * to show, checkPendingScroll treats targetX to targetY as a page range, and targetTop and
   * targetLeft are positions in pixels at zoom 1.
   */
  private int targetX = -2;
  private int targetY = -2;
  private float targetTop = -2;
  private float targetLeft = -2;
  private GroupTreeNode currentScrollTarget;

  /**
   * On every resize the automatic zoom is applied again, so fit width, fit height and whole page
   * follow the new size; the exception only comes from an unknown zoom type.
   */
  private ComponentAdapter resizeListener = new ComponentAdapter() {
    public void componentResized( final ComponentEvent e ) {
      try {
        setAutomaticZoomType( automaticZoomType );
      } catch( ViewerException vex ) {
        //this error doesn't matter
      }
      requestLayout();
    }
  };

  /**
   * Set by the vertical scroll listener each time the page under the viewport changes.
   */
  private long lastPageChangeTime;

  /**
   * Called every 150 ms while the timer runs. Once 150 ms have passed without a page change, it
   * posts one layout, stops the timer and detaches itself; the vertical scroll listener attaches
   * it again on the next scroll.
   */
  private ActionListener scrollIdleListener = new ActionListener() {

    public void actionPerformed( ActionEvent e ) {
      if( System.currentTimeMillis() - lastPageChangeTime > 150 ) {
        SwingUtilities.invokeLater( repaintTask );
        scrollIdleTimer.stop();
        scrollIdleTimer.removeActionListener( this );
      }
    }
  };

  /**
   * Every CACHE_TIMEOUT_MS, which is five minutes, this queues a call that resets the server cache
   * timeout. The first failure stops the timer; refresh and resumeRendering start it again.
   */
  private ActionListener keepAliveListener = new ActionListener() {
    public void actionPerformed( ActionEvent e1 ) {
      renderQueue.addTask( new Runnable() {
        public void run() {
          try {
            renderData.resetServerCacheTimeout();
          } catch( ViewerException vex ) {
            ViewerUtils.debug( "Unsuccessful attempt at keeping the report alive in the server cache." );
            keepAliveTimer.stop();
          }
        }
      } );
    }
  };

  /**
   * Only matters with two pages per row: the current page then depends on which column is under
   * the viewport center. The listener skips events while navigating or while ignoreScrollEvents is
   * set.
   */
  private AdjustmentListener horizontalScrollListener = new AdjustmentListener() {
    public void adjustmentValueChanged( final AdjustmentEvent e ) {
      if( getPagesPerRow() > 1 && !isNavigating() && !ignoreScrollEvents ) {
        int h = getHorizontalScrollBar().getValue();
        int v = getVerticalScrollBar().getValue();
        final int a = pageAtScroll( h, v );
        ignoreScrollEvents = true;
        final int oldPage = currentPage;
        currentPage = a;
        getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
        ignoreScrollEvents = false;
        requestLayout();
      }
    }
  };

  private boolean viewAtEnd;

  /**
   * Both timers are created without listeners; the scroll idle listener is attached on demand, and
   * init attaches the keep-alive listener.
   */
  private final Timer scrollIdleTimer = new Timer( 150, null );
  private final Timer keepAliveTimer = new Timer( CACHE_TIMEOUT_MS, null );

  /**
   * currentVScrollPage and currentHScrollPage hold the page under the viewport and the first
   * visible page from the last event, so layout runs only when one of them changes.
   */
  private AdjustmentListener verticalScrollListener = new AdjustmentListener() {
    private int targetPage;
    private int currentVScrollPage;
    private int currentHScrollPage;

    public void adjustmentValueChanged( final AdjustmentEvent e ) {
      // Each scroll restarts the idle check, so one last layout is posted after scrolling stops.
      if( !scrollIdleTimer.isRunning() ) {
        scrollIdleTimer.addActionListener( scrollIdleListener );
        scrollIdleTimer.start();
      }
      if( targetPage != 0 ) {
        currentPage = targetPage;
        targetPage = 0;
      }

      if( isContinuous() && !isNavigating() ) {
        // In continuous modes the current page follows the scroll position, unless a navigation
        // causes the scroll.
        final int h = getHorizontalScrollBar().getValue();
        final int v = getVerticalScrollBar().getValue();
        final int a = pageAtScroll( h, v );
        final int b = firstVisiblePage( h, v );
        final long t3 = System.currentTimeMillis();
        if( currentVScrollPage != a ) {
          lastPageChangeTime = t3;
          currentVScrollPage = a;
        }

        // Moving forward is ignored once the last row is current. With 10 pages in two columns and
        // currentPage 9, 9 + 1 is not below 10, so only a move back to a page before 9 updates the
        // page.
        if( currentHScrollPage != b ||
            (currentPage != a && ((currentPage + (getPagesPerRow() - 1)) < pageCount || a < currentPage))
        ) {
          ignoreScrollEvents = true;
          final int oldPage = currentPage;
          currentHScrollPage = b;
          currentPage = a;
          getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
          ignoreScrollEvents = false;
          requestLayout();
        }
      }

      // When a selection rectangle exists, a drag event at its far corner is replayed after the
      // scroll, and the anchor y is moved by the scroll distance. The selection thus stays on the
      // same content while the view scrolls under the mouse.
      SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          if( selectionRect.width != 0 || selectionRect.height != 0 ) {
            final int deltaY = getVerticalScrollBar().getValue() - lastVerticalValue;
            final MouseEvent me = new MouseEvent( (Component)e.getSource(), e.getID(), 0L, MouseEvent.BUTTON1_DOWN_MASK,
                selectionRect.x + selectionRect.width - getScrollContent().getX(),
                selectionRect.y + selectionRect.height - getScrollContent().getY(),
                1, false );
            setDragY( getDragY() - deltaY );
            dragListener.mouseDragged( me );
          }
          lastVerticalValue = getVerticalScrollBar().getValue();
        }
      } );
      // Called directly, not posted, so the end-of-report state is updated for every scroll event.
      endOfReportCheck.run();
    }
  };

  /**
   * init registers copy only for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, unlike the navigation keys,
   * which also work in the focused window.
   */
  private static final KeyStroke COPY_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_C, ViewerUtils.getMenuShortcutKeyMask() );
  private AbstractAction copyAction = new AbstractAction() {
    @Override
    public void actionPerformed( ActionEvent event ) {
      copySelection();
    }
  };

  private static final KeyStroke ZOOM_OUT_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_SUBTRACT, ViewerUtils.getMenuShortcutKeyMask() );
  private static final KeyStroke ZOOM_OUT_KEY_ALT = KeyStroke.getKeyStroke( KeyEvent.VK_MINUS, ViewerUtils.getMenuShortcutKeyMask() );
  private AbstractAction zoomOutAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent e ) {
      try {
        stepZoom( false );
      } catch( ViewerException vex ) {
        ViewerUtils.debug( vex.toString() + " - zoomOut Keystroke" );
      }
    }
  };

  private static final KeyStroke ZOOM_IN_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_ADD, ViewerUtils.getMenuShortcutKeyMask() );
  private static final KeyStroke ZOOM_IN_KEY_ALT = KeyStroke.getKeyStroke( KeyEvent.VK_PLUS, ViewerUtils.getMenuShortcutKeyMask() );
  private AbstractAction zoomInAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent e ) {
      try {
        stepZoom( true );
      } catch( ViewerException vex ) {
        ViewerUtils.debug( vex.toString() + " - zoomIn Keystroke" );
      }
    }
  };

  private static final KeyStroke FIRST_PAGE_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_HOME, ViewerUtils.getMenuShortcutKeyMask() );
  private AbstractAction firstPageAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent e ) {
      goToPage( 1 );
    }
  };

  private static final KeyStroke LAST_PAGE_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_END, ViewerUtils.getMenuShortcutKeyMask() );
  private AbstractAction lastPageAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent e ) {
      goToLastPage();
    }
  };

  private static final KeyStroke PAGE_DOWN_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 );
  private AbstractAction pageDownAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent event ) {
      // The navigation keys are also bound for the focused window, so each action checks that this
      // panel's report view is the viewer's current view.
      if( getReportView().getReportViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar vbar = getVerticalScrollBar();
        // In a non-continuous mode, page down at the bottom of the scroll range moves to the next
        // page and scrolls to its top; otherwise it scrolls down by one block.
        if( !isContinuous() && currentPage != pageCount
            && vbar.getModel().getValue() + vbar.getModel().getExtent() == vbar.getModel().getMaximum() ) {
          nextPage();
          vbar.getModel().setValue( 0 );
        } else {
          vbar.getModel().setValue( vbar.getModel().getValue() + vbar.getBlockIncrement( 1 ) );
        }
      }
    }
  };

  private static final KeyStroke PAGE_UP_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 );
  private AbstractAction pageUpAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent event ) {
      if( getReportView().getReportViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar vbar = getVerticalScrollBar();
        // The reverse of page down: at the top of a page it moves to the previous page and scrolls
        // to that page's bottom.
        if( !isContinuous() && currentPage != 1 && vbar.getModel().getValue() == 0 ) {
          prevPage();
          vbar.getModel().setValue( vbar.getModel().getMaximum() - vbar.getModel().getExtent() );
        } else {
          vbar.getModel().setValue( vbar.getModel().getValue() - vbar.getBlockIncrement( -1 ) );
        }
      }
    }
  };

  private static final KeyStroke DOWN_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
  private AbstractAction scrollDownAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent event ) {
      if( getReportView().getReportViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar vbar = getVerticalScrollBar();
        vbar.getModel().setValue( vbar.getModel().getValue() + vbar.getUnitIncrement() );
      }
    }
  };

  private static final KeyStroke UP_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
  private AbstractAction scrollUpAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent event ) {
      if( getReportView().getReportViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar vbar = getVerticalScrollBar();
        vbar.getModel().setValue( vbar.getModel().getValue() - vbar.getUnitIncrement( -1 ) );
      }
    }
  };

  private static final KeyStroke RIGHT_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 );
  private AbstractAction scrollRightAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent event ) {
      if( getReportView().getReportViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar hbar = getHorizontalScrollBar();
        hbar.getModel().setValue( hbar.getModel().getValue() + hbar.getUnitIncrement() );
      }
    }
  };

  private static final KeyStroke LEFT_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 );
  private AbstractAction scrollLeftAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent event ) {
      if( getReportView().getReportViewer().getCurrentReportView() == getReportView() ) {
        JScrollBar hbar = getHorizontalScrollBar();
        hbar.getModel().setValue( hbar.getModel().getValue() - hbar.getUnitIncrement( -1 ) );
      }
    }
  };

  /**
   * Holding Ctrl turns off wheel scrolling so that Ctrl + wheel only zooms; the release binding
   * turns it back on.
   */
  private static final KeyStroke CTRL_PRESSED_KEY = KeyStroke.getKeyStroke( "control pressed CONTROL" );
  private AbstractAction disableWheelScrollAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent event ) {
      setWheelScrollingEnabled( false );
      wheelScrollingOff = true;
    }
  };

  private static final KeyStroke CTRL_RELEASED_KEY = KeyStroke.getKeyStroke( KeyEvent.VK_CONTROL, 0, true );
  private AbstractAction enableWheelScrollAction = new AbstractAction() {
    public void actionPerformed( final ActionEvent event ) {
      setWheelScrollingEnabled( true );
      wheelScrollingOff = false;
    }
  };

  /**
   * Set from the render options. When false, copySelection only shows a status message and the
   * context menu shows no copy items.
   */
  private boolean clipboardEnabled;
  private boolean outlineEnabled;

  private final Object renderLock = new Object();
  private static final Color defaultBackground = Color.LIGHT_GRAY;
  /**
   * 60 % black, painted over the snapshot area during the short flash after a capture.
   */
  private static final Color SNAPSHOT_OVERLAY_COLOR = new Color( 0.0F, 0.0F, 0.0F, 0.6F );

  private ArrayList cachedPages = new ArrayList();

  /**
   * 0 means no timestamp is known; initialLoadTask resets it to 0 on each load.
   */
  private long timestamp;
  private boolean textSelectionAllowed = true;

  /**
   * Reports a 32 x 32 image. Pixels with x and y up to 16 keep their color; all other pixels keep
   * only their lowest byte, which leaves an alpha of 0, so those pixels are transparent.
   */
  private static ImageFilter GRAY_FILTER = new RGBImageFilter() {
    public void setDimensions( final int i, final int i2 ) {
      super.setDimensions( 32, 32 );
    }

    public int filterRGB( final int x, final int y, final int rgb ) {
      if( x <= 16 && y <= 16 ) {
        return rgb;
      } else {
        return rgb & 0xff;
      }
    }
  };

  private final DefaultSettingStore settings;
  private final ViewerContext viewerContext;

  /**
   * Only sets up the component. init must run before the panel loads anything, since it creates
   * the render queue and paint worker that reload uses.
   */
  ReportPanel( SwingReportView reportView, DefaultSettingStore settings, ViewerContext viewerContext ) {
    // the scrollbars keep the default cursor
    getHorizontalScrollBar().setCursor( Cursor.getDefaultCursor() );
    getVerticalScrollBar().setCursor( Cursor.getDefaultCursor() );

    this.reportView = reportView;
    this.settings = settings;
    this.viewerContext = viewerContext;

    // The background comes from the look and feel key when it is set, and from light gray
    // otherwise.
    Color c = UIManager.getColor( "Viewer.scrollPaneBackground" );
    if( c != null ) {
      backgroundColor = c;
    } else {
      backgroundColor = defaultBackground;
    }

    initFromSettings();
    setViewportView( getScrollContent() );
    setMinimumSize( new Dimension( 30, 30 ) );
  }

  /**
   * Without a settings store the view mode and zoom type keep their defaults, single page and
   * fixed zoom. The setting values are compared by identity.
   */
  private void initFromSettings() {
    if( settings == null ) {
      return;
    }

    final DefaultSetting viewMode = settings.getSetting( DefaultSetting.DEFAULT_VIEW_MODE );
    if( viewMode == DefaultSetting.VALUE_VIEW_MODE_DOUBLE_PAGE ) {
      setViewMode( 2 );
    } else if( viewMode == DefaultSetting.VALUE_VIEW_MODE_SINGLE_PAGE_CONTINUOUS ) {
      setViewMode( 4 );
    } else if( viewMode == DefaultSetting.VALUE_VIEW_MODE_DOUBLE_PAGE_CONTINUOUS ) {
      setViewMode( 8 );
    } else {
      setViewMode( 1 );
    }

    final DefaultSetting zoom = settings.getSetting( DefaultSetting.DEFAULT_ZOOM );
    if( zoom == DefaultSetting.VALUE_ZOOM_PAGE_WIDTH ) {
      setAutomaticZoomType( 1 );
    } else if( zoom == DefaultSetting.VALUE_ZOOM_PAGE_HEIGHT ) {
      setAutomaticZoomType( 2 );
    } else if( zoom == DefaultSetting.VALUE_ZOOM_WHOLE_PAGE ) {
      setAutomaticZoomType( 3 );
    } else {
      setAutomaticZoomType( 0 );
    }
  }

  /**
   * Zoom to the next fixed zoom level.
   * @param bZoomIn if true zoom forward else zoom backward.
   */
  void stepZoom( boolean bZoomIn ) {
    // get the current zoom level
    int i;
    // Walks down the list to the first level not above the current zoom in percent. A zoom of 1.2
    // (120 %) stops at index 8, which is 100.
    for( i = 0; i < ZOOM_LEVELS.length - 1 && ReportPanel.this.zoomFactor * 100 < ZOOM_LEVELS[i]; i++ ) {
    }
    // Zooming in steps to the next larger level: 120 % becomes 150 %. Zooming out steps down only
    // when the zoom is already exactly on a level, so 120 % goes to 100 %, but 100 % goes to 75 %.
    if( bZoomIn ) {
      // Zooming in
      i--;
    } else {
      // Zooming out
      if( Math.abs( ReportPanel.this.zoomFactor * 100 - ZOOM_LEVELS[i] ) < 0.0001f ) {
        // Handle the case where zoomFactor is exactly ZOOM_LEVELS[i]
        i++;
      }
    }
    // check range
    if( i < 0 ) {
      // The clamp keeps the index inside the list: zooming in from 12800 % stays at 12800 %, and
      // zooming out from 1 % stays at 1 %.
      i = 0;
    } else if( i >= ZOOM_LEVELS.length ) {
      i = ZOOM_LEVELS.length - 1;
    }
    // set the zoom factor
    final float zoomFactor = ZOOM_LEVELS[i] / 100f;
    setZoomFactor( zoomFactor );
  }

  /**
   * selectionRect is in viewport coordinates; subtracting the location of scrollContent turns it
   * into the coordinates pagesPanel paints in, since pagesPanel fills scrollContent.
   */
  private void paintSelection( Graphics g ) {
    int rectX = selectionRect.x;
    int rectY = selectionRect.y;

    int rectWidth = selectionRect.width;
    int rectHeight = selectionRect.height;

    // create visible clipping rectangle
    if( rectWidth < 0 ) {
      rectX += rectWidth;
      rectWidth = -rectWidth;
    }

    if( rectHeight < 0 ) {
      rectY += rectHeight;
      rectHeight = -rectHeight;
    }

    // The snapshot flash gets a dark fill and outline, snapshot mode draws only an outline, and
    // text selection gets a light fill and outline.
    if( snapshotFlash ) {
      g.setColor( SNAPSHOT_OVERLAY_COLOR );
    } else {
      // just a rectangle in the snapshot mode
      if( getMouseMode() == 3 ) {
        g.setColor( SELECTION_BORDER_COLOR );
        g.drawRect( rectX - getScrollContent().getX(), rectY - getScrollContent().getY(), rectWidth, rectHeight );
        return;
      }
      g.setColor( SELECTION_FILL_COLOR );
    }
    g.fillRect( rectX - getScrollContent().getX(), rectY - getScrollContent().getY(), rectWidth, rectHeight );

    // draw the outline
    g.setColor( SELECTION_BORDER_COLOR );
    g.drawRect( rectX - getScrollContent().getX(), rectY - getScrollContent().getY(), rectWidth, rectHeight );
  }

  /**
   * Initialize the ReportPanel.
   * @param data RenderData contains the necessary information to render the report.
   */
  void init( RenderData data ) {
    // Worker threads and the event thread both use pageCache, so it is wrapped in a synchronized
    // map before any worker starts.
    @SuppressWarnings( "unchecked" )
    final Map synchronizedMap = Collections.synchronizedMap( pageCache );
    pageCache = synchronizedMap;
    this.setRequestFocusEnabled( true );

    // Each key is bound for the focused window and for focused descendants; the actions themselves
    // check that this view is current.
    InputMap imIFW = getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
    InputMap imAFC = getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    // zoom In shortcuts
    imIFW.put( ZOOM_IN_KEY, "zoomIn" );
    imIFW.put( ZOOM_IN_KEY_ALT, "zoomIn" );
    imAFC.put( ZOOM_IN_KEY, "zoomIn" );
    imAFC.put( ZOOM_IN_KEY_ALT, "zoomIn" );
    getActionMap().put( "zoomIn", zoomInAction );
    // zoom Out shortcuts
    imIFW.put( ZOOM_OUT_KEY, "zoomOut" );
    imIFW.put( ZOOM_OUT_KEY_ALT, "zoomOut" );
    imAFC.put( ZOOM_OUT_KEY, "zoomOut" );
    imAFC.put( ZOOM_OUT_KEY_ALT, "zoomOut" );
    getActionMap().put( "zoomOut", zoomOutAction );
    // last page
    imIFW.put( LAST_PAGE_KEY, "goToEnd" );
    imAFC.put( LAST_PAGE_KEY, "goToEnd" );
    getActionMap().put( "goToEnd", lastPageAction );
    // first page
    imIFW.put( FIRST_PAGE_KEY, "goToFirst" );
    imAFC.put( FIRST_PAGE_KEY, "goToFirst" );
    getActionMap().put( "goToFirst", firstPageAction );
    // page down
    imIFW.put( PAGE_DOWN_KEY, "pageDown" );
    imAFC.put( PAGE_DOWN_KEY, "pageDown" );
    getActionMap().put( "pageDown", pageDownAction );
    // page up
    imIFW.put( PAGE_UP_KEY, "pageUp" );
    imAFC.put( PAGE_UP_KEY, "pageUp" );
    getActionMap().put( "pageUp", pageUpAction );
    // down
    imIFW.put( DOWN_KEY, "down" );
    imAFC.put( DOWN_KEY, "down" );
    getActionMap().put( "down", scrollDownAction );
    // up
    imIFW.put( UP_KEY, "up" );
    imAFC.put( UP_KEY, "up" );
    getActionMap().put( "up", scrollUpAction );
    // right
    imIFW.put( RIGHT_KEY, "right" );
    imAFC.put( RIGHT_KEY, "right" );
    getActionMap().put( "right", scrollRightAction );
    // left
    imIFW.put( LEFT_KEY, "left" );
    imAFC.put( LEFT_KEY, "left" );
    getActionMap().put( "left", scrollLeftAction );
    // disable mouse wheel scrolling while the control key is pressed
    imIFW.put( CTRL_PRESSED_KEY, "ctrld" );
    imAFC.put( CTRL_PRESSED_KEY, "ctrld" );
    getActionMap().put( "ctrld", disableWheelScrollAction );
    // re-enable mouse wheel scrolling
    imIFW.put( CTRL_RELEASED_KEY, "ctrl_up" );
    imAFC.put( CTRL_RELEASED_KEY, "ctrl_up" );
    getActionMap().put( "ctrl_up", enableWheelScrollAction );
    // Copy
    imAFC.put( COPY_KEY, "copy" );
    getActionMap().put( "copy", copyAction );

    renderData = data;
    // The paint worker and render queue are created before reload, since reload queues
    // initialLoadTask on the render queue.
    setPaintWorker( newPaintWorker( getReportView(), getReportView() ) );

    renderQueue = newRenderQueue( getReportView() );
    if( data instanceof URLRenderData ) {
      ((URLRenderData)data).clearCanceled();
    }
    firstPage = new SwingPageView( this, data, 1 );
    // reload only queues the initial load, so setting up pagesPanel afterwards still comes before
    // any layout.
    reload();

    pagesPanel.setBackground( backgroundColor );
    // pagesPanel stacks rows vertically, and scrollContent gives it the whole viewport area.
    pagesPanel.setLayout( new PageLayout( pagesPanel, 3 ) );
    getScrollContent().setLayout( new BorderLayout() );
    getScrollContent().add( pagesPanel, BorderLayout.CENTER );
    getVerticalScrollBar().setUnitIncrement( 11 );
    getHorizontalScrollBar().setUnitIncrement( 11 );

    // Starts the periodic reset of the server cache timeout for as long as the panel lives.
    keepAliveTimer.addActionListener( keepAliveListener );
    keepAliveTimer.start();

  }

  /**
   * Returns what page is at the given scroll location for layout purposes, taking into account the visible area.
   */
  int pageAtScroll( final int sx, final int sy ) {
    // In continuous modes it picks the row with the largest visible height among the visible rows,
    // or the first fully visible row. With one page per row, rows of 1000 px, a gap of 8, a
    // viewport of 800 and sy 1500, page 2 shows 512 px and page 3 284 px, so the result is 2.
    int page;
    double horX = sx + viewport.getWidth() / 2;
    if( isContinuous() ) {
      final int row = firstVisiblePage( sx, sy );
      int rows = getVisibleRowCount();
      int largestArea = 0;
      int index = 0;
      int tempRow = row;
      for( int i = 0; i < rows; i++ ) {
        int mid = rowOffset( tempRow );
        int top = Math.max( mid, sy );
        // The bottom edge includes half the gap below the row, so a row counts slightly taller
        // than the page itself.
        int bottom = Math.min( mid + pageHeight + (int)(pageGap / 2), sy + viewport.getHeight() );

        int areaOfVisiblePage = bottom - top;
        if( areaOfVisiblePage == pageHeight ) {
          index = i;
          break;
        } else if( areaOfVisiblePage > largestArea ) {
          largestArea = areaOfVisiblePage;
          index = i;
        }
        tempRow += getPagesPerRow();
      }

      // (row index + 1) × pagesPerRow - (pagesPerRow - 1) is the first page of the row: row index
      // 2 with two per row gives 3 × 2 - 1 = 5.
      page = ((rowOfPage( row ) + index) + 1) * getPagesPerRow() - (getPagesPerRow() - 1);
      if( getPagesPerRow() > 1 && sx > 0 ) {
        // With two columns, the column under the horizontal center of the viewport is added, at
        // most pagesPerRow - 1.
        page += Math.min( (int)(horX / (getCellSize().width + (int)(pageGap / 2d))), getPagesPerRow() - 1 );
      }
      if( page > pageCount && pageCount != -1 ) {
        page = pageCount;
      }
    } else {
      // Outside the continuous modes the page comes from currentPage, moved back to the first page
      // of its row and then to the column under the viewport center.
      page = currentPage;
      if( getPagesPerRow() > 1 ) {
        page -= (currentPage - 1) % getPagesPerRow();
        if( getHorizontalScrollBar().isVisible() )
          page += horX / (getCellSize().width + (int)(pageGap / 2d));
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
   * Returns a zero-based row index: page 5 with two per row is row 2.
   */
  private int rowOfPage( final int i ) {
    final int pagesPerRow = getPagesPerRow();
    if( pagesPerRow == 1 ) {
      return i - 1;
    } else {
      return (i - 1) / pagesPerRow;
    }
  }

  /**
   * Returns the first page of the row at the top of the viewport, plus the column at the left edge
   * when scrolled horizontally. The result is kept between 1 and pageCount.
   */
  int firstVisiblePage( final int sx, final int sy ) {
    int p;
    if( isContinuous() ) {
      // The row comes from dividing the scroll position by the row height plus gap: sy 1500 with
      // rows of 1000 and a gap of 8 is row index 1, so page 2 with one page per row.
      p = (sy / (pageHeight + (int)pageGap) + 1) * getPagesPerRow() - (getPagesPerRow() - 1);
      if( getPagesPerRow() > 1 && sx > 0 ) {
        p += Math.min( sx / (getCellSize().width + (int)(pageGap / 2)), getPagesPerRow() - 1 );
      }
      if( p > pageCount && pageCount != -1 ) {
        p = pageCount;
      }
    } else {
      p = currentPage;
      if( getPagesPerRow() > 1 ) {
        p = p - (currentPage - 1) % getPagesPerRow() + sx / (getCellSize().width + (int)(pageGap / 2));
      }
    }
    if( p < 1 ) {
      p = 1;
    }
    if( p > pageCount ) {
      p = pageCount;
    }
    return p;
  }

  /**
   * An empty selection leaves the clipboard unchanged.
   */
  void copySelection() {
    if( clipboardEnabled ) {
      String s = selectedText();
      if( s.length() > 0 ) {
        StringSelection ss = new StringSelection( s );
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( ss, null );
      }
    } else {
      ViewerUtils.debug( "Tried to copy to clipboard, but copying to clipboard is disabled for this report" );
      final SwingReportView rv = getReportView();
      viewerContext.showStatusMessage( rv, "Tried to copy to clipboard, but copying to clipboard is disabled for this report", true );
    }
  }

  /**
   * Collects the selected runs of all pages, orders them by line and then from left to right, and
   * joins them. Between lines it puts a newline, across wide gaps a space, and between pages a
   * newline.
   */
  private String selectedText() {
    Vector vres = new Vector();
    StringBuffer sb = new StringBuffer();
    int lastY = -1;
    updatePagesPerViewport();
    ArrayList list = getAllPages();
    // Relies on the natural order of SwingPageView to put the pages in reading order.
    Collections.sort( list );
    for( int pg = 0; pg < list.size(); pg++ ) {
      SwingPageView page = (SwingPageView)list.get( pg );
      if( page == null || page.getListeners().size() == 0 ) {
        continue;
      }
      Vector v = new Vector();
      for( int i = 0; i < page.getListeners().size(); i++ ) {
        TextRun t = (TextRun)page.getListeners().get( i );
        int n = 0;
        for( int k = 0; k < v.size(); k++ ) {
          TextRun t1 = (TextRun)v.get( k );
          // Insertion sort: t goes before t1 when it lies more than half an ascent above t1, or
          // when it is on the same line within half an ascent and starts further left.
          if( t.endIndex < t1.endIndex - t1.getAscent() / 2f
              || !(t.endIndex > t1.endIndex + t1.getAscent() / 2f) && t.startIndex < t1.startIndex ) {
            break;
          }
          n++;
        }
        v.add( n, t );
      }
      if( v.size() > 0 ) {
        vres.addAll( v );
        // TextRun.EMPTY marks a page boundary; it is added after every page with a selection
        // except the last page in the list.
        if( pg < list.size() - 1 ) {
          vres.add( TextRun.EMPTY );
        }
      }
    }
    int lastX = -1;
    int lastLength = 0;
    for( int i = 0; i < vres.size(); i++ ) {
      TextRun t = (TextRun)vres.get( i );
      if( t == TextRun.EMPTY ) {
        sb.append( "\n" );
        lastY = -1;
        lastX = lastLength = 0;
        continue;
      }
      // test for space or linefeed
      int size = (int)(t.getTransform().getScaleX() * 15);
      // A run lower than the previous one by more than half its ascent starts a new line.
      if( lastY < t.endIndex - t.getAscent() / 2f && lastY >= 0 ) {
        sb.append( "\n" );
      } else if( lastY >= 0 ) {
        // On the same line a space is added when the gap after the previous run is larger than
        // three times the run's scaled size.
        if( lastX < 0 || lastX + lastLength + 3 * size < t.startIndex ) {
          sb.append( " " );
        }
      }
      lastY = t.endIndex;
      lastX = t.startIndex;
      lastLength = (int)t.getLayout().getBounds().getWidth() * size;
      sb.append( t.text );
    }
    return sb.toString();
  }

  /**
   * Resets the selection area and the selected runs of every cached or laid-out page; the callers
   * repaint.
   */
  void clearSelection() {
    ArrayList list = getAllPages();
    for( int i = 0; i < list.size(); i++ ) {
      SwingPageView page = (SwingPageView)list.get( i );
      clearSelectionArea( page.getPage() );
      page.getListeners().clear();
    }
  }

  /**
   * Show error will interrupt the rendering.
   * @param t the error throwable.
   */
  public void showError( final Throwable t ) {
    // Does nothing once the panel is stopped, so a cancellation is not reported as an error.
    // Otherwise it sets the error flag, which wakes threads waiting for render options, and the
    // LoadingStatus then reads -1.
    if( !isStopped() ) {
      Throwable e = t;
      final int oldLoadingStatus = getLoadingStatus();
      setError( true );
      SwingReportView rv = getReportView();
      rv.firePropertyChange( "LoadingStatus", oldLoadingStatus, getLoadingStatus() );
      setRefreshing( false );
      viewerContext.showStatusMessage( rv, e.getMessage(), true );
      rv.showError( e );
    }
  }

  /**
   * Get the RenderData from the ReportPanel.
   * @return the RenderData.
   */
  public RenderData getReportData() {
    return renderData;
  }

  /**
   * refresh
   */
  public void refresh() {
    // The refreshing flag is passed to page 1's loadPage in initialLoadTask and cleared once page
    // 1 is ready.
    setRefreshing( true );
    if( !keepAliveTimer.isRunning() ) {
      keepAliveTimer.start();
    }
    reload();
  }

  /**
   * reload if the Timestamp is newer.
   * @param dbTimestamp the timestamp with the database.
   * @return true if the report was reloaded else false.
   */
  boolean reloadIfNewer( long dbTimestamp ) {
    // Reloads only when a timestamp is known and the database is newer: stored 100 with database
    // 120 reloads; a stored 0 never reloads.
    boolean ret = false;
    if( getTimestamp() < dbTimestamp && getTimestamp() != 0 ) {
      ret = true;
      setTimestamp( dbTimestamp );
      reload();
    }
    return ret;
  }

  /**
   * cancel the rendering.
   */
  public void cancel() {
    // Cancels only a queue that is still running; reload and the other callers create a new queue
    // when the old one has finished.
    if( !renderQueue.isFinished() ) {
      renderQueue.cancel();
    }
  }

  /**
   * Reload the report with new RenderData.
   */
  public void reload() {
    // Resets the page count, error flag and selection, and clears any group tree scroll target.
    // Then it queues one initial load, unless one is already queued or running.
    pageCount = Integer.MAX_VALUE;
    setError( false );
    clearSelection();

    if( renderQueue.isFinished() ) {
      renderQueue = newRenderQueue( renderQueue.component );
    }
    setStopped( false );
    getReportView().getStatusBar().clearStatusMessage();

    scrollToTarget( (GroupTreeNode)null );
    if( renderQueue.getTaskQueue().contains( initialLoadTask ) )
      return;
    // Pending page renders are dropped and LoadingStatus is fired with 1 directly, before the
    // initial load task has started.
    if( renderQueue.thread == initialLoadTask ) {
      return;
    } else {
      cancelPageRenders();
      final int oldLoadingStatus = getLoadingStatus();
      getReportView().firePropertyChange( "LoadingStatus", oldLoadingStatus, 1 );
      renderQueue.addTask( initialLoadTask );
    }
  }

  /**
   * The group tree is loaded only for a new report, and only while the report view has a visible
   * group tree.
   */
  void updateGroupTree( boolean newReportLoaded ) {
    if( newReportLoaded && reportView.hasGroupTree() && reportView.isGroupTreeVisible() ) {
      getReportView().loadGroupTree( renderData );
    }
  }

  /**
   * Set the status message.
   * @param s the status message.
   */
  public void setStatusMessage( String s ) {
    if( s != null ) {
      getReportView().getStatusBar().setInfoMessage( s );
    } else {
      getReportView().getStatusBar().clearInfoMessage();
    }
  }

  public void prevPage() {
    // With two columns in a viewport narrower than a full row, the move is one page, which moves
    // the view to the other column.
    if( isTwoColumn() && (viewport.getWidth() < (cellSize.width * getPagesPerRow())) ) {
      goToPage( currentPage - 1 );
    } else if( isContinuous() && !ignoreScrollEvents ) {
      // In continuous modes it only sets the scroll value to the previous row; the vertical scroll
      // listener then updates currentPage. Page 5 with two per row and rows of 1000 plus 8 gives
      // row 1, so y 1008.
      getVerticalScrollBar().setValue( (((currentPage - 1) / getPagesPerRow() - 1) * (pageHeight + (int)pageGap)) );
    } else {
      // In the other modes it steps back one row, never below page 1, and posts a layout unless
      // navigation is in progress.
      final int oldPage = currentPage;
      for( int i = 0; i < getPagesPerRow(); i++ ) {
        if( currentPage > 1 ) {
          currentPage--;
        }
      }
      getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
      if( !isNavigating() ) {
        SwingUtilities.invokeLater( repaintTask );
      }
    }
  }

  /**
   * Mirrors prevPage. In continuous mode, page 5 with two per row and rows of 1000 plus 8 scrolls
   * to row 3, y 3024.
   */
  public void nextPage() {
    final int pagesPerRow = getPagesPerRow();

    if( isTwoColumn() && (viewport.getWidth() < (cellSize.width * getPagesPerRow())) ) {
      goToPage( currentPage + 1 );
    } else if( isContinuous() && !ignoreScrollEvents ) {
      getVerticalScrollBar().setValue( (((currentPage - 1) / getPagesPerRow() + 1) * (pageHeight + (int)pageGap)) );
    } else {
      final int oldPage = currentPage;
      // ( - (currentPage - 1) % pagesPerRow) = current page in row
      if( currentPage - (currentPage - 1) % pagesPerRow + pagesPerRow <= pageCount ) {
        // Runs only when the next row exists. With five pages in two columns, page 3 moves to 5,
        // since 3 + 2 ≤ 5; page 5 stays, since 5 + 2 > 5.
        for( int i = 0; i < pagesPerRow && currentPage != pageCount; i++ ) {
          if( currentPage + 1 <= pageCount ) {
            currentPage++;
          }
        }
      }
      getReportView().firePropertyChange( "CurrentPage", oldPage, currentPage );
      if( !isNavigating() ) {
        SwingUtilities.invokeLater( repaintTask );
      }
    }
  }

  public int getCurrentPage() {
    return currentPage;
  }

  /**
   * Get the total page count.
   * @return the total page count.
   */
  public int getPageCount() {
    return pageCount;
  }

  /**
   * change the view mode to single (1), two (2), continuous (4) or two continuous (8).
   * @param viewMode the new view mode.
   */
  public void setViewMode( final int viewMode ) {
    // Nothing happens when the mode does not change, or when a one-page report asks for a mode
    // other than single page.
    if( this.viewMode != viewMode && (pageCount != 1 || viewMode == 1) ) {

      Rectangle r = getScrollContent().getVisibleRect();

      if( isContinuous() ) {
        r.translate( 0, -currentRowOffset() );
      }
      // The vertical position is saved as a fraction of a page height, so the same spot in the
      // page can be shown in the new mode.
      float top = r.y / (float)pageHeight;

      boolean wasTwoColumn = isTwoColumn();
      final int oldViewMode = this.viewMode;
      final int newViewMode = viewMode;
      this.viewMode = viewMode;

      int currentPage = getCurrentPage();
      // The automatic zoom is applied again, since fit width depends on the number of pages per
      // row.
      setAutomaticZoomType( getAutomaticZoomType() );
      showPage( currentPage, false );

      getReportView().firePropertyChange( "ViewMode", oldViewMode, newViewMode );

      if( isTwoColumn() != wasTwoColumn && pageCount != Integer.MAX_VALUE ) {
        updateContinuousHeight();
        // When switching into or out of a two-column mode with an even current page, the view
        // moves to the right column.
        if( isTwoColumn() && this.currentPage % 2 == 0 ) {
          r.x = scaledPageSize.width + (int)pageGap;
          if( getHorizontalScrollBar().isVisible() ) {
            r.x += getHorizontalScrollBar().getValue();
          }
        }
      }

      // The flags stay set until the deferred layout has scrolled to the saved position; the
      // posted runnable clears them again.
      ignoreScrollEvents = true;

      showPage( this.currentPage, false );

      setNavigating( true );
      setZooming( true );

      if( isContinuous() ) {
        r.y = (int)(top * pageHeight) + currentRowOffset();
      }

      // In continuous modes the saved fraction is turned back into a y offset within the row of
      // the current page.
      final Rectangle viewRect = r;
      SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          setPendingScrollRect( viewRect );
          layoutPages( true );
          getScrollContent().scrollRectToVisible( viewRect );
          Point p = clampScrollPoint( viewRect );
          getViewport().setViewPosition( p );
          ignoreScrollEvents = false;
          setNavigating( false );
          setZooming( false );
          repaint();
        }
      } );
    }
  }

  private void updatePagesPerViewport() {
    if( isContinuous() ) {
      // The height of the whole rows that fit into the viewport, plus two rows of margin. An 800
      // px viewport with rows of 1008 and two per row gives 0 × 2 + 4 = 4 pages.
      pagesPerViewport = getViewport().getHeight() / (pageHeight + (int)pageGap) * getPagesPerRow() + 2 * getPagesPerRow(); // 2 rows guard
    } else {
      pagesPerViewport = getPagesPerRow();
    }
  }

  /**
   * Creates, caches and queues a render for each page from startingPage on that is missing from
   * the cache, up to pagesOut pages and never past pageCount.
   */
  private void preloadPages( int pagesOut, int startingPage ) {
    for( int i = 0; i < pagesOut; i++ ) {
      // After the first page, when used memory is above the limit and the cache holds only one
      // entry, preloading stops early.
      if( i > 0 && (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) > ViewerUtils.MEMORY_LIMIT ) {
        if( pageCache.size() == 1 ) {
          break;
        }
      }
      final int nextPage = startingPage + i;
      if( nextPage > pageCount ) {
        break;
      }
      // A page that is already cached is not created again, so a repeated preload queues no second
      // render for it.
      if( !pageCache.containsKey( new Integer( nextPage ) ) ) {
        SwingPageView p = new SwingPageView( this, renderData, nextPage );
        Integer key = new Integer( nextPage );
        pageCache.put( key, p );
        if( !isStopped() ) {
          if( renderQueue.isFinished() ) {
            renderQueue = newRenderQueue( renderQueue.component );
          }
          if( p.getPage() > 0 ) {
            renderQueue.addTask( new PageRenderTask( this, p ) );
          }
        }
      }
    }
  }

  /**
   * Returns the cached view of the current page, or of page 1 when no page is current. While the
   * initial load is pending it polls the cache every second. Only after that does it create and
   * load an uncached view.
   */
  SwingPageView currentPageView() {
    int p = currentPage <= 0 ? 1 : currentPage;
    SwingPageView page = (SwingPageView)pageCache.get( new Integer( p ) );
    if( page == null ) {
      if( isInitialLoadPending() ) {
        try {
          Object lock = new Object();
          while( isInitialLoadPending() && page == null ) {
            synchronized( lock ) {
              lock.wait( 1000 );
            }
            page = (SwingPageView)pageCache.get( new Integer( p ) );
          }
          if( page != null ) {
            return page;
          }
        } catch( InterruptedException ie ) {
        }
      }
      page = new SwingPageView( this, renderData, p );

      ViewerUtils.debug( "Couldn't find current page view...creating and loading temporary page view for page #" + p );

      page.loadPage( false );
    }
    return page;
  }

  /**
   * Relayout the Pages with Vertical alignment.
   */
  void requestLayout() {
    // Renders for missing data start only when the layout is not caused by scrolling that the code
    // itself made.
    layoutPages( !ignoreScrollEvents );
  }

  /**
   * Layout the Pages with Vertical alignment.
   * @param startRenderIfPageDataMissing if true request page data if missing else don't.
   */
  void layoutPages( boolean startRenderIfPageDataMissing ) {
    // Only one layout runs at a time, and none before the first page is ready; finishLayout clears
    // the flag at its end.
    synchronized( this ) {
      if( !(!layoutInProgress && firstPageReady) )
        return;
      layoutInProgress = true;
    }

    // If the page count has become smaller than currentPage, the view moves to the last page
    // first.
    if( currentPage > pageCount ) {
      goToPage( pageCount );
    }

    final int oldCurrentPage = this.currentPage;

    int h = 0, v = 0;

    // A pending scroll rectangle is clamped to the scroll range. Its vertical part is used only
    // when all rows together are taller than the visible area.
    if( getPendingScrollRect() != null ) {
      if( getHorizontalScrollBar().isVisible() )
        h = Math.min( getPendingScrollRect().x, getHorizontalScrollBar().getMaximum() - getHorizontalScrollBar().getVisibleAmount() );
      if( getRowCount() * (cellSize.height + (int)pageGap) > getVisibleRect().getHeight() ) {
        v = Math.min( getPendingScrollRect().y, getVerticalScrollBar().getMaximum() - getVerticalScrollBar().getVisibleAmount() );
      }
    } else {
      h = getHorizontalScrollBar().getValue();
      v = getVerticalScrollBar().getValue();
    }

    int newCurrentPage = firstVisiblePage( h, v );

    // currentPage is changed for the duration of the layout to the first page of the first visible
    // row, because addRowPages and isPageInRow count pages from it. First visible page 6 with two
    // per row becomes 5. The old value is restored below.
    this.currentPage = newCurrentPage;

    this.currentPage -= (this.currentPage - 1) % getPagesPerRow();

    // Pending page renders are dropped before the rebuild; addRowPages queues again the ones still
    // needed.
    cancelPageRenders();

    ArrayList pages = getRenderedPages();

    // The flag is set while the page views are removed, so code that checks isRemovingPages can
    // tell a removal from other hierarchy changes.
    setRemovingPages( true );
    pagesPanel.removeAll();
    setRemovingPages( false );

    int rowCount = getVisibleRowCount();
    int prefHeight = 0;

    // In continuous modes a spacer as tall as all the rows above stands in for them, so the
    // visible rows sit at their real scroll position.
    if( isContinuous() ) {
      int offset = currentRowOffset();
      if( offset > 0 ) {
        prefHeight += offset;
        pagesPanel.add( Box.createRigidArea( new Dimension( 0, offset ) ) );
      }
    }
    pagesPanel.add( Box.createVerticalGlue() );

    visiblePages = pages;
    // Adds at most the visible row count, stopping after the row that holds the last page.
    for( int i = 0; i < rowCount && this.currentPage + (i * getPagesPerRow()) <= pageCount; i++ ) {
      prefHeight += pageHeight;

      JPanel p = new JPanel();
      p.setLayout( new PageLayout( p, 2 ) );
      p.setBackground( backgroundColor );
      //-- add the pages
      addRowPages( p, i, startRenderIfPageDataMissing && !isStopped() );
      pagesPanel.add( p );

      if( i < rowCount - 1 && this.currentPage + (i * getPagesPerRow()) < pageCount ) {
        prefHeight += (int)pageGap;
        pagesPanel.add( Box.createRigidArea( new Dimension( 0, (int)pageGap ) ) );
      }
    }

    pagesPanel.add( Box.createVerticalGlue() );

    // The bottom spacer fills up to continuousHeight. With ten single pages of 1000 and a gap of
    // 8, the total is 10072; rows from offset 5040 showing two rows give 7048, so the spacer is
    // 3024.
    if( isContinuous() ) {
      updateContinuousHeight();
      final int overallDesiredHeight = Math.min( continuousHeight, prefHeight );
      pagesPanel.add( Box.createRigidArea( new Dimension( 0, continuousHeight - overallDesiredHeight ) ) );
    }

    // The real current page is restored; currentPageTask then recomputes it from the scroll
    // position after finishLayout.
    this.currentPage = oldCurrentPage;

    finishLayout();
    visiblePages.clear();
  }

  /**
   * Cancels pages that are offscreen. The pages themselves are unaffected
   * only their loading/rendering is stopped.
   */
  private void cancelPageRenders() {
    // The pages themselves stay in the cache; only their queued render tasks are removed.
    renderQueue.removeTasksOfType( PageRenderTask.class );
  }

  /**
   * True when column x of row y exists and its page is not past pageCount.
   */
  private boolean isPageInRow( final int x, final int y ) {
    return ((currentPage + x + (y * getPagesPerRow())) <= pageCount) && x < getPagesPerRow();
  }

  /**
   * Fills one row panel with page views, reusing views from the previous layout or the cache. When
   * rendering may start it preloads missing pages; otherwise it uses new uncached views.
   */
  private void addRowPages( final JPanel p, final int y, boolean startRenderIfPageDataMissing ) {
    p.add( Box.createHorizontalGlue() );
    // While the page count is unknown only the current page is shown, because the rows cannot be
    // bounded yet.
    if( pageCount == Integer.MAX_VALUE ) {
      SwingPageView pc = findPage( currentPage, visiblePages );
      if( pc == null ) {
        pc = (SwingPageView)pageCache.get( new Integer( currentPage ) );
      }
      if( pc == null ) {
        if( startRenderIfPageDataMissing ) {
          preloadPages( 1, currentPage );
          pc = (SwingPageView)pageCache.get( new Integer( currentPage ) );
          if( pc == null ) {
            pc = createFallbackPage( currentPage );
          }
        } else {
          pc = new SwingPageView( ReportPanel.this, renderData, currentPage );
        }
      }
      p.add( pc );
      pc.invalidate();
      pc.setPageVisible( true );
    }
    // Each cell looks for a view in the previous layout first, then in the cache.
    for( int x = 0; pageCount != Integer.MAX_VALUE && isPageInRow( x, y ); x++ ) {
      final int page = currentPage + x + (y * getPagesPerRow());
      SwingPageView pc = findPage( page, visiblePages );
      Integer key = new Integer( page );
      if( pc == null ) {
        pc = (SwingPageView)pageCache.get( key );
      }
      // A missing page preloads itself and the next one; if the cache still has no entry
      // afterwards, a fallback view is created and rendered.
      if( pc == null ) {
        if( startRenderIfPageDataMissing ) {
          if( x < getPagesPerRow() )
            preloadPages( 2, page );
          pc = (SwingPageView)pageCache.get( new Integer( page ) );
          if( pc == null ) {
            pc = createFallbackPage( page );
          }
        } else {
          pc = new SwingPageView( ReportPanel.this, renderData, page );
        }
      } else {
        // A view taken from the previous layout is put back into the cache, and a render is queued
        // for it if it has no page data.
        if( !pageCache.containsKey( key ) ) {
          pageCache.put( key, pc );
        }
        if( pc.getPageData() == null && startRenderIfPageDataMissing ) {
          if( renderQueue.isFinished() ) {
            renderQueue = newRenderQueue( renderQueue.component );
          }
          if( pc.getPage() > 0 ) {
            renderQueue.addTask( new PageRenderTask( this, pc ) );
          }
        }
      }
      if( x < getPagesPerRow() ) {
        p.add( pc );
        pc.invalidate();
        pc.setPageVisible( true );
        // The last page in an incomplete row is followed by a gap and an empty cell, so the row is
        // as wide as a full row and the page stays in its column.
        if( page == pageCount && x < getPagesPerRow() - 1 ) {
          p.add( Box.createRigidArea( new Dimension( (int)pageGap, 0 ) ) );
          p.add( Box.createRigidArea( getCellSize() ) );
        } else if( x < getPagesPerRow() - 1 ) {
          p.add( Box.createRigidArea( new Dimension( (int)pageGap, 0 ) ) );
        }
      }
    }
    p.add( Box.createHorizontalGlue() );
  }

  /**
   * Logs the cache miss, then creates an uncached view and queues its render, so the cell is still
   * filled.
   */
  private SwingPageView createFallbackPage( final int pageNum ) {
    ViewerUtils.error( "Problem with cache, tried to add " + pageNum + " and didn't cache it!" );
    SwingPageView pc = new SwingPageView( this, renderData, pageNum );
    if( renderQueue.isFinished() ) {
      renderQueue = newRenderQueue( renderQueue.component );
    }
    renderQueue.addTask( new PageRenderTask( this, pc ) );
    return pc;
  }

  /**
   * @param pageNum page number
   * @param pages   list of pages
   * @return SwingPageView or null
   */
  SwingPageView findPage( final int pageNum, final ArrayList pages ) {
    // Compares by page number and returns the first match, or null.
    for( int i = 0; i < pages.size(); i++ ) {
      SwingPageView c = (SwingPageView)pages.get( i );
      if( c.getPage() == pageNum ) {
        return c;
      }
    }

    return null;
  }

  int currentRowOffset() {
    return rowOffset( currentPage );
  }

  /**
   * The y offset of the row holding the page: page 5 with two per row and rows of 1000 plus 8
   * gives 2 × 1008 = 2016.
   */
  int rowOffset( int page ) {
    return ((page - 1) / getPagesPerRow()) * (pageHeight + (int)pageGap);
  }

  /**
   * All rows with their gaps, minus the gap after the last row. While the page count is unknown
   * the row count is 1.
   */
  private void updateContinuousHeight() {
    continuousHeight = getRowCount() * (pageHeight + (int)pageGap) - (int)pageGap;
  }

  /**
   * finish the layout.
   */
  private void finishLayout() {
    // Every known view gets the cell size once a scaled size exists, but only views in the panel
    // receive the new zoom factor.
    ArrayList list = getAllPages();
    for( int i = 0; i < list.size(); i++ ) {
      SwingPageView page = (SwingPageView)list.get( i );
      if( getScaledPageSize() != null ) {
        page.setSize( getCellSize() );
        page.setMinimumSize( getCellSize() );
        page.setMaximumSize( getCellSize() );
        page.setPreferredSize( getCellSize() );
      }
      if( getRenderedPages().contains( page ) ) {
        page.setZoomFactor( zoomFactor );
      }
    }

    // A pending rectangle is scrolled to after layout and then cleared. Either way, navigation
    // ends here.
    if( getPendingScrollRect() != null ) {
      getScrollContent().scrollRectToVisible( getPendingScrollRect() );
      Point p = clampScrollPoint( getPendingScrollRect() );
      getViewport().setViewPosition( p.getLocation() );
      setPendingScrollRect( null );
      pagesPanel.revalidate();
      scrollContent.invalidate();
      setNavigating( false );
      repaint();
    } else {
      scrollContent.invalidate();
      getScrollContent().revalidate();
      setNavigating( false );
      repaint();
    }

    // The flag is cleared before the follow-up checks are posted, so those checks can start
    // another layout.
    layoutInProgress = false;

    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        checkPendingScroll();
      }
    } );

    SwingUtilities.invokeLater( currentPageTask );
    SwingUtilities.invokeLater( endOfReportCheck );
  }

  /**
   * Moves the rectangle's corner so that the viewport fits inside the content. Content 1000 wide,
   * a viewport 600 wide and x 700 give x 400.
   */
  private Point clampScrollPoint( Rectangle r ) {
    Point p = r.getLocation();
    p.x = Math.max( 0, p.x );
    p.y = Math.max( 0, p.y );
    Dimension d = getScrollContent().getSize();
    int maxx = p.x + getViewport().getWidth();
    int maxy = p.y + getViewport().getHeight();
    if( maxx > d.width ) {
      p.x = d.width - getViewport().getWidth();
    }
    if( maxy > d.height ) {
      p.y = d.height - getViewport().getHeight();
    }
    return p;
  }

  /**
   * Mode 8, double page continuous, counts both as continuous and as two-column.
   */
  boolean isContinuous() {
    return viewMode == 8 || viewMode == 4;
  }

  boolean isTwoColumn() {
    return viewMode == 8 || viewMode == 2;
  }

  /**
   * Two-column modes show rowPageCount pages per row, the other modes one.
   */
  int getPagesPerRow() {
    if( isTwoColumn() ) {
      return rowPageCount;
    } else {
      return 1;
    }
  }

  float getZoomFactor() {
    return zoomFactor;
  }

  /**
   * Set the new zoomFactor.
   * @param newZoom the new zoom factor.
   */
  void setZoomFactor( float newZoom ) {
    // Values are clamped to 1 % and 12800 %, matching the ends of ZOOM_LEVELS.
    if( newZoom < .01f ) {
      newZoom = .01f;
    } else if( newZoom > 128.f ) {
      newZoom = 128.0f;
    }

    // Calls made while the zoom change is being fired, or with an unchanged zoom, return at once.
    if( zoomInProgress || newZoom == zoomFactor ) {
      return;
    }
    synchronized( zoomLock ) {
      // A zoom request that arrives while zooming, navigating or laying out is dropped, not
      // delayed.
      if( isZooming() || isNavigating() || layoutInProgress ) {
        return;
      }
      if( !applyingAutoZoom ) {
        setAutomaticZoomType( 0 );
      }
      setZooming( true );
      setNavigating( true );

      int oldContinuousHeight = continuousHeight;
      // Outside continuous modes continuousHeight is simply one page height.
      if( isContinuous() ) {
        if( pageCount != Integer.MAX_VALUE && pageHeight != Integer.MAX_VALUE ) {
          updateContinuousHeight();
        }
      } else {
        continuousHeight = pageHeight;
      }

      getPaintWorker().keepLatestTask();

      ArrayList pages = getAllPages();

      // transform all selections
      AffineTransform at = AffineTransform.getScaleInstance( newZoom / zoomFactor, newZoom / zoomFactor );
      // Selections are scaled by the zoom ratio: going from 1.0 to 2.0 doubles every area. The
      // pages are hidden until the next layout.
      for( int i = 0; i < pages.size(); i++ ) {
        SwingPageView pc = (SwingPageView)pages.get( i );
        transformSelectionArea( at, pc.getPage() );
        pc.setPageVisible( false );
      }

      // The position to keep is the center of the visible area before the zoom.
      Rectangle r = (Rectangle)getScrollContent().getVisibleRect().clone();
      SwingPageView fpv = firstPageView();

      // When the first page view starts right of 0, which means the content is narrower than the
      // viewport, the new position is centered on the row. Otherwise the old horizontal center is
      // scaled by the zoom ratio.
      double horPageCenter = r.getCenterX();
      boolean doPageCenter = false;
      if( fpv != null ) {
        if( fpv.getX() > 0 ) {
          doPageCenter = true;
        }
      }
      double verPageCenter = r.getCenterY();
      if( oldContinuousHeight < r.height ) {
        verPageCenter -= firstRowY();
      }

      // The vertical center is kept as a fraction of a cell height. With a cell of 1062 and a
      // center at 531 the fraction is 0.5, so at zoom 2.0 the new center is 0.5 × 2121 = 1060.5.
      double pageFraction = verPageCenter
          / (getCellSize().height + (isContinuous() && currentPage > getPagesPerRow() ? (int)pageGap : 0));

      float oldZoomFactor = zoomFactor;
      // The gap between pages scales with the zoom, 8 px at 100 %.
      pageGap = 8 * newZoom;
      zoomFactor = newZoom;
      // Listeners that call setZoomFactor while the event is being fired are stopped by the early
      // check above.
      zoomInProgress = true;
      try {
        getReportView().firePropertyChange( "ZoomFactor", oldZoomFactor, zoomFactor );
      } finally {
        zoomInProgress = false;
      }
      if( getPageSize() != null ) {
        int w = (int)(getPageSize().getWidth() * zoomFactor);
        if( w == 0 )
          w = 1;
        int h = (int)(getPageSize().getHeight() * zoomFactor);
        if( h == 0 )
          h = 1;
        setScaledPageSize( new Dimension( w, h ) );
        // A cell is the scaled page plus 1 + 2 px, the same 3 px margin used by applyPageSize and
        // showPage.
        setCellSize( new Dimension( getScaledPageSize().width + 1 + 2, getScaledPageSize().height + 1 + 2 ) );
      }
      if( getCellSize() != null ) {
        pageHeight = getCellSize().height;
      }
      if( pageHeight == 0 )
        pageHeight = 1;

      // If one row fits into the width after the zoom, the horizontal scrollbar goes away, so its
      // height is added to the visible height.
      if( getHorizontalScrollBar().isVisible() && (getCellSize().width * getPagesPerRow()
          + (getPagesPerRow() > 1 ? (int)pageGap : 0)) < r.width )
        r.height += getHorizontalScrollBar().getHeight();

      // The new viewport rectangle is centered on the kept point and becomes the pending scroll
      // rectangle for the next layout.
      double px = doPageCenter ? (int)(getCellSize().width * getPagesPerRow() / 2f) : horPageCenter * (newZoom / oldZoomFactor); // center
      double py = pageFraction * (getCellSize().height + (isContinuous() && currentPage > getPagesPerRow() ? (int)pageGap : 0));
      Point2D.Double p = new Point2D.Double( px, py );
      r.x = (int)(p.x - (r.width / 2.0));
      r.y = (int)(p.y - (r.height / 2.0));
      setPendingScrollRect( r );
      ignoreScrollEvents = true;

      // In continuous modes the current page is set to the page at the new position, without
      // scrolling.
      if( isContinuous() ) {
        if( getPendingScrollRect() != null ) {
          showPage( pageAtScroll( getPendingScrollRect().x, getPendingScrollRect().y ), false );
        }
      }
      setZooming( false );
      ignoreScrollEvents = false;
      SwingUtilities.invokeLater( repaintTask );
    }
  }

  public int getAutomaticZoomType() {
    return automaticZoomType;
  }

  /**
   * Set the type of zoom: 0 fixed zoom, 1 page width, 2 page height, 3 whole page.
   * @param zoomType The new zoom type
   */
  void setAutomaticZoomType( int zoomType ) {
    // The type is stored before it is checked, so an unknown type stays stored even though an
    // exception is thrown.
    automaticZoomType = zoomType;
    boolean vScrollBarVisibility = getVerticalScrollBar().isVisible();
    boolean hScrollBarVisibility = getHorizontalScrollBar().isVisible();

    switch( zoomType ) {
      case 0:
        break;
      case 1:
        float newZoom = fitWidthZoom( vScrollBarVisibility );
        applyingAutoZoom = true;
        setZoomFactor( newZoom );
        applyingAutoZoom = false;
        break;
      case 2:
        newZoom = fitHeightZoom( hScrollBarVisibility );
        applyingAutoZoom = true;
        setZoomFactor( newZoom );
        applyingAutoZoom = false;
        break;
      case 3:
        newZoom = fitWidthZoom( vScrollBarVisibility );
        final float newHZoom = fitHeightZoom( hScrollBarVisibility );
        applyingAutoZoom = true;
        setZoomFactor( Math.min( newHZoom, newZoom ) );
        applyingAutoZoom = false;
        break;
      default:
        throw new ViewerException( MessageBundle.getMsg( "error.automatic_zoom_type_unknown" ) + " " + zoomType );
    }
  }

  /**
   * A vertical scrollbar that is not visible now is subtracted in advance. Width 900 minus 17 is
   * 883; divided by 819 + 15 this gives 1.0588, or 0.529 with two pages per row.
   */
  private float fitWidthZoom( final boolean vScrollBarVisibility ) {
    float width = getScrollContent().getVisibleRect().width;
    if( !vScrollBarVisibility ) {
      width -= getVerticalScrollBar().getWidth();
    }
    float newZoom = width / (((getPageSize() != null) ? (float)getPageSize().width : DEFAULT_PAGE_SIZE.width) + 15);
    newZoom /= (float)getPagesPerRow();
    // A visible width of 0, before the panel is shown, would give zoom 0, so 1 is used instead.
    if( newZoom == 0 ) {
      newZoom = 1;
    }
    return newZoom;
  }

  /**
   * Like fitWidthZoom, for the height, with the horizontal scrollbar height and one page per
   * column.
   */
  private float fitHeightZoom( final boolean hScrollBarVisibility ) {
    float height = getScrollContent().getVisibleRect().height;
    if( !hScrollBarVisibility ) {
      height -= getHorizontalScrollBar().getHeight();
    }
    float newHZoom = height / (((getPageSize() != null) ? (float)getPageSize().height : DEFAULT_PAGE_SIZE.height) + 15);
    if( newHZoom == 0 ) {
      newHZoom = 1;
    }
    return newHZoom;
  }

  /**
   * Removes properties named "prompt" followed by a number, such as prompt0. Other keys, like
   * promptonrefresh and "prompt" itself, make parseInt fail and stay.
   */
  private void removePromptProperties() {
    Properties p = renderData.getProperties();
    Enumeration en = p.keys();
    while( en.hasMoreElements() ) {
      String key = (String)en.nextElement();
      if( key.startsWith( "prompt" ) ) {
        try {
          Integer.parseInt( key.substring( "prompt".length() ) );   // will throw NFE if not number
          p.remove( key );
        } catch( NumberFormatException e ) {
          // do nothing
        }
      }
    }
  }

  /**
   * Copies the report's prompt properties into promptValues under the lowercased name after
   * "prompt". showPrompts creates promptValues before it calls this.
   */
  HashMap collectPromptValues( RenderData renderData ) {
    Properties p = renderData.getProperties();
    for( Iterator iter = p.keySet().iterator(); iter.hasNext(); ) {
      String key = (String)iter.next();
      if( key.startsWith( "prompt" ) && !key.equals( "promptonrefresh" ) ) {
        String pn = key.substring( "prompt".length() );
        Object inObj = promptValues.get( pn.toLowerCase() );
        // A stored PromptValue is kept when the property ends with its value string:
        // promptRegion=East keeps a stored region value whose string is East.
        if( inObj != null && (inObj instanceof PromptValue) ) {
          String newObj = (String)p.get( key );
          if( newObj != null && newObj.endsWith( ((PromptValue)inObj).getValueString() ) ) { // maintain objects already added
            continue;
          }
        }
        String name = key.substring( "prompt".length() ).toLowerCase();
        promptValues.put( name, p.get( key ) );
      }
    }
    return promptValues;
  }

  /**
   * Show the prompts dialog for the report.
   * @param prompts prompts the prompt array.
   */
  void showPrompts( PromptData[] prompts ) {
    // The viewer's stored values are copied in only the first time, then the report's properties
    // override them.
    if( promptValues == null ) {
      promptValues = new HashMap();
      promptValues.putAll( getReportView().getReportViewer().getPromptValues() );
    }
    this.collectPromptValues( renderData );
    // A prompt's default is looked up by lowercased name, then by its index as a string. A
    // PromptValue is used only when its type matches the prompt, and a string is parsed with
    // createFromURLPropertyValue.
    for( int i = 0; i < prompts.length; i++ ) {
      if( !prompts[i].skipThisPrompt ) {
        String promptName = prompts[i].getName();
        if( promptName != null ) {
          Object defaultValue = promptValues.get( promptName.toLowerCase() );
          if( defaultValue == null ) {
            defaultValue = promptValues.get( "" + i );
          }
          if( defaultValue != null ) {
            if( defaultValue instanceof PromptValue ) {
              if( prompts[i].type == ((PromptValue)defaultValue).getType() ) {
                prompts[i].setValues = (PromptValue)defaultValue;
              }
            } else if( defaultValue instanceof String ) {
              String value = (String)defaultValue;
              PromptValue pv = prompts[i].createFromURLPropertyValue( value );
              if( pv != null ) {
                prompts[i].setValues = pv;
              }
            }
          }
        }
      }
    }

    promptShowing = true;
    try {
      // A cancelled dialog stops rendering and throws, so the caller's loading ends with a cancel
      // message.
      if( !viewerContext.showPrompts( prompts, renderData ) ) {
        viewerContext.showStatusMessage( getReportView(), MessageBundle.getMsg( "error.loading.canceled" ), true );
        setStopped( true );
        setRefreshing( false );
        renderData.stop();
        if( renderQueue != null ) {
          renderQueue.keepLatestTask();
        }
        throw new ViewerException( MessageBundle.getMsg( "error.loading.canceled" ) );
      }
    } finally {
      promptShowing = false;
    }

    // The old numbered prompt properties are removed before the new values are written to
    // renderData, then the values are stored in the viewer and in this panel.
    removePromptProperties();
    SwingPromptDialog.setPromptValues( renderData, prompts );

    getReportView().getReportViewer().storePrompts( prompts );

    storePromptValues( prompts );
  }

  /**
   * Keyed by lowercased name, the same key that showPrompts uses for its lookup.
   */
  void storePromptValues( PromptData[] prompts ) {
    synchronized( promptValues ) {
      for( int i = 0; i < prompts.length; i++ ) {
        String promptName = prompts[i].getName();
        if( promptName != null ) {
          promptValues.put( promptName.toLowerCase(), prompts[i].getPromptValueObject() );
        }
      }
    }
  }

  void setMouseMode( final int mouseMode ) {
    this.mouseMode = mouseMode;
  }

  int getMouseMode() {
    return mouseMode;
  }

  /**
   * Does nothing when the size is unchanged. Otherwise the scaled size is at least 1 x 1: 600 x
   * 800 at zoom 1.5 becomes 900 x 1200 with cells of 903 x 1203.
   */
  void applyPageSize( Dimension newSize ) {
    boolean valid = !newSize.equals( getPageSize() );

    if( valid ) {
      setPageSizeBase( newSize );
      // Every known page view gets the new cell size and drops its page images, so they are
      // painted again at the new size.
      int w = (int)(newSize.width * zoomFactor);
      int h = (int)(newSize.height * zoomFactor);
      if( w < 1 ) {
        w = 1;
      }
      if( h < 1 ) {
        h = 1;
      }
      setScaledPageSize( new Dimension( w, h ) );
      setCellSize( new Dimension( w + 3, h + 3 ) );
      pageHeight = getCellSize().height;

      Iterator iter = getAllPages().iterator();
      while( iter.hasNext() ) {
        SwingPageView v = (SwingPageView)iter.next();
        v.setPreferredSize( getCellSize() );
        v.setMaximumSize( getCellSize() );
        v.setMinimumSize( getCellSize() );
        v.setSize( getCellSize() );
        v.clearPageImages();
      }
    }
  }

  /**
   * x and y are the anchor in viewport coordinates; the scroll values move against the mouse and
   * stay within their range.
   */
  void dragScrollBy( MouseEvent me, int x, int y ) {
    JScrollBar h = getHorizontalScrollBar(), v = getVerticalScrollBar();
    setCursor( getModeCursor() );
    int xx = me.getX() + getScrollContent().getLocation().x;
    int yy = me.getY() + getScrollContent().getLocation().y;
    final int dx = xx - x;
    final int dy = yy - y;

    int horizontalPos = -1, verticalPos = -1;

    if( h.isVisible() ) {
      // A scroll value of 120 with a drag of 30 to the right becomes 90, and never goes below 0 or
      // above maximum minus visible amount.
      horizontalPos = Math.min( Math.max( h.getValue() - dx, 0 ), h.getMaximum() - h.getVisibleAmount() );
    }
    if( v.isVisible() ) {
      verticalPos = Math.min( Math.max( v.getValue() - dy, 0 ), v.getMaximum() - v.getVisibleAmount() );
    }

    Rectangle visibleRect = getScrollContent().getVisibleRect();
    visibleRect.translate( horizontalPos - h.getValue(), verticalPos - v.getValue() );
    getScrollContent().scrollRectToVisible( visibleRect );
  }

  /**
   * Type 2 is the crosshair for snapshot mode, type 1 text selection, type 0 hand mode, and type 3
   * hand mode while dragging.
   */
  protected Cursor getModeCursor() {
    int type = getMouseMode() == 3
        ? 2 : (getMouseMode() == 2 ? 1 : 0);

    // While dragging over a link the hand cursor set elsewhere is kept.
    if( isHandDragging() && (getCursor().getType() == Cursor.HAND_CURSOR) ) {
      return SwingPageView.handCursor;
    }

    if( type == 0 && isHandDragging() ) {
      type = 3;
    }

    if( cursorCache[type] == null ) {
      // Types 0 and 1 are made from the small icons of viewer actions 0 and 1 through GRAY_FILTER,
      // with hotspots (8,8) and (3,3).
      if( type < 2 ) {
        ActionPool ap = getReportView().getReportViewer().getActionPool();
        int n = type == 0 ? 0 : 1;
        Point p = type == 0 ? new Point( 8, 8 ) : new Point( 3, 3 );
        ImageIcon icon = (ImageIcon)ap.getViewerAction( n ).getValue( Action.SMALL_ICON );
        Image image = toGrayImage( icon );
        cursorCache[type] = Toolkit.getDefaultToolkit().createCustomCursor( image, p, icon.getDescription() );
      } else if( type == 2 ) {
        cursorCache[type] = Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
      } else if( type == 3 ) {
        Image image = toGrayImage( ViewerUtils.getImageIcon( "hand2.gif" ) );
        cursorCache[type] = Toolkit.getDefaultToolkit().createCustomCursor( image, new Point( 8, 8 ), "moving" );
      }
    }

    return cursorCache[type];
  }

  /**
   * Passes the icon through GRAY_FILTER; the last ImageIcon wraps the image so that it is fully
   * loaded before a cursor is made from it.
   */
  private Image toGrayImage( ImageIcon icon ) {
    FilteredImageSource source = new FilteredImageSource( icon.getImage().getSource(), GRAY_FILTER );
    Image image = Toolkit.getDefaultToolkit().createImage( source );
    return new ImageIcon( image ).getImage();
  }

  /**
   * Clears the scroll target when none of the visible pages falls in the target range.
   */
  private void checkPendingScroll() {
    int pt = getTargetX();
    int pt2 = getTargetY();
    if( pt == -2 && pt2 == -2 ) {
      scrollToTarget( (GroupTreeNode)null );
      return;
    }

    updatePagesPerViewport();
    // if the page is off screen, remove the scroll target
    int y = getVerticalScrollBar().getValue();
    int x = getHorizontalScrollBar().getValue();

    if( getPendingScrollRect() != null ) {
      y = getPendingScrollRect().y;
      x = getPendingScrollRect().x;
    }
    // In continuous modes p is the first page at the top of the viewport and p2 the first page at
    // its bottom; a pending scroll rectangle takes the place of the scroll values.
    int p = firstVisiblePage( x, y );
    int lastY = y + getViewport().getHeight();
    int p2 = firstVisiblePage( getHorizontalScrollBar().getMaximum(), lastY );

    // Otherwise the visible pages are exactly the current row.
    if( !isContinuous() ) {
      p = currentPage;
      p2 = currentPage + getPagesPerRow() - 1;
    }

    if( !isRowInRange( p, pt, pt2 ) && !isRowInRange( p2, pt, pt2 ) && !isRowInRange( currentPage, pt, pt2 ) ) {

      // check if it is in between rows
      if( isRowInRange( pt, p, p2 ) ) {
        // A target range that lies between the first and the last visible page is kept even when
        // none of the three checked rows overlap it.
        return;
      }
      scrollToTarget( (GroupTreeNode)null );
    }
  }

  /**
   * Pending page paint tasks are replaced by one image refresh per known page, so the pages are
   * painted again after the target changes.
   */
  private void resetPageTasks() {
    getPaintWorker().removeTasksOfType( SwingPageView.RenderRunnable.class );
    ArrayList allPages = getAllPages();
    Iterator iter = allPages.iterator();
    while( iter.hasNext() ) {
      final SwingPageView p = (SwingPageView)iter.next();
      if( p != null ) {
        getPaintWorker().addTask( new Runnable() {
          public void run() {
            p.refreshImage();
          }
        } );
      }
    }
  }

  /**
   * A null or empty node, or a node whose width equals its height and whose x equals its y, clears
   * the target. Otherwise the node's width is the page to show, its height the end of the range,
   * and x and y divided by 15 give top and left.
   */
  void scrollToTarget( GroupTreeNode n ) {
    boolean repaint = false;
    if( getCurrentScrollTarget() != n ) {
      repaint = true;
      setCurrentScrollTarget( n );
    }
    // Only a target change leads to a repaint; clearing to GroupTreeNode.EMPTY also jumps to page
    // 1.
    if( n == null || n == GroupTreeNode.EMPTY || n.getWidth() == n.getHeight() && n.getX() == n.getY() ) {
      setTargetX( -2 );
      setTargetY( -2 );
      setTargetTop( -2 );
      setTargetLeft( -2 );
      if( repaint ) {
        if( n == GroupTreeNode.EMPTY ) {
          showPage( 1, true );
        }
        resetPageTasks();
      }
      return;
    }
    setTargetX( n.getWidth() );
    showPage( getTargetX(), false );
    setTargetY( n.getHeight() );
    setTargetTop( n.getX() / 15f );
    setTargetLeft( n.getY() / 15f );
    if( repaint )
      resetPageTasks();

    // The horizontal offset is the column of the target page plus the page's left margin, with the
    // margin in units of 15 per pixel.
    int xOffset = ((getTargetX() - 1) % getPagesPerRow()) * (getCellSize().width + (int)pageGap);
    SwingPageView page = (SwingPageView)pageCache.get( new Integer( currentPage ) );
    if( page != null ) {
      xOffset = (int)(xOffset + page.getMargins().left / 15f * getZoomFactor());
    }
    int yOffset = 0;

    // The target row is scrolled to 5 px above targetTop. For example, targetTop 300 at zoom 1.5
    // gives (300 - 5) × 1.5 = 442.
    if( isContinuous() ) {
      yOffset = Math.min( rowOffset( getTargetX() ) + (int)((getTargetTop() - 5) * getZoomFactor()),
          getVerticalScrollBar().getMaximum() );
    } else {
      yOffset = Math.min( (int)((getTargetTop() - 5) * getZoomFactor()), getVerticalScrollBar().getMaximum() );
    }

    Rectangle visibleRect = getScrollContent().getVisibleRect();

    visibleRect.translate( xOffset - getHorizontalScrollBar().getValue(), yOffset - getVerticalScrollBar().getValue() );

    // The scroll listeners ignore this scroll so it does not change currentPage.
    ignoreScrollEvents = true;

    getScrollContent().scrollRectToVisible( visibleRect );

    ignoreScrollEvents = false;
  }

  /**
   * Show the given page.
   * @param pageNumber the page number.
   */
  public void goToPage( final int pageNumber ) {
    showPage( pageNumber, true );
  }

  /**
   * Show a page, works for all modes.
   * Change the currentPage of the ReportPanel.
   * @param pageNum the page number.
   * @param recalcPixelSize if true scroll to the page.
   */
  void showPage( final int pageNum, boolean recalcPixelSize ) {
    // Out-of-range pages are ignored. While the count is unknown, any page from 1 up is accepted.
    if( pageNum > pageCount || pageNum < 1 ) {
      return;
    }
    // The scaled size is created here if no zoom or page size has set it yet.
    if( getScaledPageSize() == null ) {
      setScaledPageSize( new Dimension( (int)(getPageSize().width * zoomFactor), (int)(getPageSize().height * zoomFactor) ) );
      setCellSize( new Dimension( getScaledPageSize().width + 3, getScaledPageSize().height + 3 ) );
    }
    // In two-column modes the page's column is scrolled into view: page 4 with cells of 900 and a
    // gap of 8 gives x 908.
    if( getPagesPerRow() > 1 && recalcPixelSize ) {
      int xOffset = ((pageNum - 1) % getPagesPerRow()) * (getCellSize().width + (int)pageGap);
      getHorizontalScrollBar().setValue( xOffset );
    }
    final int previousPage = currentPage;
    currentPage = pageNum;
    getReportView().firePropertyChange( "CurrentPage", previousPage, currentPage );

    // The vertical scroll goes to the page's row in continuous modes and to the top of the page
    // otherwise.
    if( recalcPixelSize ) {
      if( isContinuous() ) {
        final int yOffset = Math.min( currentRowOffset(), getVerticalScrollBar().getMaximum() );
        getVerticalScrollBar().setValue( yOffset );
      } else {
        getVerticalScrollBar().setValue( 0 );
      }
    }

    // No layout is posted while scroll events are ignored or navigation is running, since those
    // callers lay out themselves.
    if( !ignoreScrollEvents && !isNavigating() ) {
      SwingUtilities.invokeLater( repaintTask );
    }
  }

  /**
   * go to the last page.
   */
  void goToLastPage() {
    // Nothing happens while the page count is unknown. In continuous modes it scrolls to the
    // maximum and lets the scroll listener set the page.
    if( pageCount == Integer.MAX_VALUE ) {
      return;
    }
    if( isContinuous() ) {
      getVerticalScrollBar().setValue( getVerticalScrollBar().getMaximum() );
      SwingUtilities.invokeLater( repaintTask );
    } else {
      goToPage( pageCount );
    }
  }

  /**
   * Get the view mode.
   * @return the view Mode.
   */
  public int getViewMode() {
    return viewMode;
  }

  /**
   * Spacers and glue are not JPanels, so the first JPanel child is the first row.
   */
  private int firstRowY() {
    Component all[] = pagesPanel.getComponents();
    for( int i = 0; i < all.length; i++ ) {
      if( all[i] instanceof JPanel ) {
        return ((JPanel)all[i]).getY();
      }
    }
    return 0;
  }

  /**
   * Returns the first page view of the first row, or null before any layout.
   */
  private SwingPageView firstPageView() {
    Component all[] = pagesPanel.getComponents();
    for( int i = 0; i < all.length; i++ ) {
      if( all[i] instanceof JPanel ) {
        Component ps[] = ((JPanel)all[i]).getComponents();
        for( int j = 0; j < ps.length; j++ ) {
          if( ps[j] instanceof SwingPageView ) {
            return (SwingPageView)ps[j];
          }
        }
      }
    }
    return null;
  }

  /**
   * Only views currently placed in row panels, in row and column order.
   */
  private ArrayList getRenderedPages() {
    ArrayList list = new ArrayList();

    Component all[] = pagesPanel.getComponents();
    for( int i = 0; i < all.length; i++ ) {
      if( all[i] instanceof JPanel ) {
        Component ps[] = ((JPanel)all[i]).getComponents();
        for( int j = 0; j < ps.length; j++ ) {
          if( ps[j] instanceof SwingPageView ) {
            list.add( ps[j] );
          }
        }
      }
    }
    return list;
  }

  /**
   * Cached views come first, followed by laid-out views not in the cache, without duplicates or
   * nulls.
   */
  ArrayList getAllPages() {
    ArrayList list = new ArrayList( pageCache.values() );
    ArrayList list1 = getRenderedPages();
    for( Iterator it = list1.iterator(); it.hasNext(); ) {
      Object obj = it.next();
      if( list.contains( obj ) ) {
        continue;
      }
      if( obj != null ) {
        list.add( obj );
      }
    }

    for( int i = list.size() - 1; i >= 0; i-- ) {
      if( list.get( i ) == null ) {
        list.remove( i );
      }
    }
    return list;
  }

  /**
   * Five pages in two columns give (5 + 1) / 2 = 3 rows; while the count is unknown there is 1
   * row.
   */
  private int getRowCount() {
    if( pageCount == Integer.MAX_VALUE ) {
      return 1;
    } else {
      return ((pageCount + getPagesPerRow() - 1) / getPagesPerRow());
    }
  }

  /**
   * Visible pages divided by pages per row, including the two rows of margin.
   */
  private int getVisibleRowCount() {
    updatePagesPerViewport();
    return pagesPerViewport / getPagesPerRow();
  }

  /**
   * Release all offscreen pages.
   */
  void releaseOffscreenPages() {
    // Pages that are neither laid out nor in the current layout lose their images and text runs.
    // Those holding more than 200 KiB of page data also leave the cache and have to be loaded
    // again.
    ArrayList pages = new ArrayList( pageCache.values() );
    ArrayList renderedpages = getRenderedPages();
    for( Iterator it = pages.iterator(); it.hasNext(); ) {
      SwingPageView p = (SwingPageView)it.next();
      if( renderedpages.contains( p ) || visiblePages.contains( p ) ) {
        continue;
      }
      if( p != null ) {
        p.clearPageImages();
        if( p.getRenderer() != null ) {
          p.getRenderer().textRuns.clear();
        }
        if( p.getPageData() != null && p.getPageData().length > 200 * 1024 ) {
          pageCache.remove( new Integer( p.getPage() ) );
        }
      }
    }
  }

  /**
   * Cancels any work still queued when the panel is collected.
   */
  @Override
  protected void finalize() throws Throwable {
    if( renderQueue != null ) {
      renderQueue.cancel();
    }
    super.finalize();
  }

  /**
   * The listeners are attached when the panel enters a component hierarchy and removed in
   * removeNotify.
   */
  @Override
  public void addNotify() {
    getScrollContent().addMouseListener( mouseHandler );
    getScrollContent().addMouseMotionListener( dragListener );

    // The first existing wheel listener is removed and added again after wheelHandler, so
    // wheelHandler is called first.
    MouseWheelListener[] list = getMouseWheelListeners();
    MouseWheelListener swingListener = list[0];
    removeMouseWheelListener( swingListener );
    addMouseWheelListener( wheelHandler );
    addMouseWheelListener( swingListener );
    addComponentListener( resizeListener );
    getScrollContent().addComponentListener( resizeListener );
    getVerticalScrollBar().addAdjustmentListener( verticalScrollListener );
    getHorizontalScrollBar().addAdjustmentListener( horizontalScrollListener );
    super.addNotify();
  }

  @Override
  public void removeNotify() {
    getScrollContent().removeMouseListener( mouseHandler );
    getScrollContent().removeMouseMotionListener( dragListener );
    removeComponentListener( resizeListener );
    getScrollContent().removeComponentListener( resizeListener );
    getVerticalScrollBar().removeAdjustmentListener( verticalScrollListener );
    getHorizontalScrollBar().removeAdjustmentListener( horizontalScrollListener );
    super.removeNotify();
  }

  /**
   * Arrow and page keys are consumed while a mouse drag is active, before the scroll pane handles
   * them.
   */
  @Override
  protected void processKeyEvent( KeyEvent event ) {
    if( (event.getKeyCode() == KeyEvent.VK_DOWN || event.getKeyCode() == KeyEvent.VK_UP
        || event.getKeyCode() == KeyEvent.VK_RIGHT || event.getKeyCode() == KeyEvent.VK_LEFT
        || event.getKeyCode() == KeyEvent.VK_PAGE_DOWN || event.getKeyCode() == KeyEvent.VK_PAGE_UP)
        && isHandDragging() ) {
      event.consume();
    }
    super.processKeyEvent( event );
  }

  /**
   * With several pages per row it tests whether the page's whole row overlaps start to end. Page 3
   * with two per row covers row 3 to 4, so it overlaps the range 4 to 10.
   */
  private boolean isRowInRange( final int page, final int start, final int end ) {
    final int pagesPerRow = getPagesPerRow();
    if( pagesPerRow == 1 ) {
      return page >= start && page <= end;
    } else {
      int rowEnd = page + (pagesPerRow - page % pagesPerRow) % pagesPerRow;
      int rowStart = page - (page - 1) % pagesPerRow;
      return rowEnd >= start && rowStart <= end;
    }
  }

  /**
   * Stops the workers and both timers; resumeRendering restarts the paint worker and the timers.
   */
  void unregister() {
    if( getPaintWorker() != null ) {
      getPaintWorker().cancel();
    }
    renderQueue.cancel();
    if( keepAliveTimer.isRunning() ) {
      keepAliveTimer.stop();
    }
    if( scrollIdleTimer.isRunning() ) {
      scrollIdleTimer.stop();
    }
  }

  /**
   * A finished paint worker is replaced on the same component, since finished workers take no more
   * tasks.
   */
  void resumeRendering() {
    if( getPaintWorker().isFinished() ) {
      setPaintWorker( newPaintWorker( getReportView(), getPaintWorker().component ) );
    }
    if( !keepAliveTimer.isRunning() ) {
      keepAliveTimer.start();
    }
    if( !scrollIdleTimer.isRunning() ) {
      scrollIdleTimer.start();
    }
  }

  /**
   * Only search hits that are the current selection of the search panel are shown. If the first
   * hit's page is not cached, that page is shown and preloaded; then a SearchHighlighter is queued
   * on the render queue.
   */
  void jumpToBookmarks( Bookmark[] bookmarks ) {
    if( !isTextSelectionAllowed() ) {
      return;
    }

    Bookmark[] bm = bookmarks;

    // only the hits that are selected in the search panel
    int searchPanelIndex = getReportView().getNavigationView().getNavigationTabIndex( NavigationTabKind.SEARCH );
    // Without a search tab the bookmarks are always used.
    if( searchPanelIndex > -1 ) {
      final SearchPanel searchPanel = (SearchPanel)getReportView().getNavigationPanel().getNavigationTab( searchPanelIndex );
      if( searchPanel != null && bm != searchPanel.getSelectedHits() ) {
        return;
      }
    }

    SwingPageView r = null;
    if( bm != null ) {
      int pageNum = bm[0].page;
      setNavigating( true );

      // r stays null when the page is not cached; the highlighter is then given null as its page.
      r = (SwingPageView)pageCache.get( new Integer( pageNum ) );
      if( r == null || pageNum != r.getPage() ) {
        showPage( pageNum, true );
        preloadPages( 1, pageNum );
        setNavigating( false );
        getScrollContent().repaint();
      }
    }
    SearchHighlighter sh = new SearchHighlighter( this, bm, r );

    if( renderQueue.isFinished() ) {
      renderQueue = newRenderQueue( renderQueue.component );
    }
    renderQueue.addTask( sh );
  }

  static RenderWorker newPaintWorker( ReportView rv, JComponent comp ) {
    RenderWorker r = new RenderWorker( rv, comp, 4 );
    r.setName( "Worker - Painter" );
    r.startProgress();
    return r;
  }

  /**
   * Each new queue starts its progress tracking at once.
   */
  DataFetchWorker newRenderQueue( JComponent comp ) {
    DataFetchWorker r = new DataFetchWorker( this, comp );
    r.startProgress();
    return r;
  }

  void setClipboardEnabled( boolean b ) {
    this.clipboardEnabled = b;
  }

  /**
   * Stores the options under renderLock and wakes a thread waiting in waitForRenderOptions, then
   * updates export, print, clipboard, outline and search states.
   */
  boolean applyRenderOptions( RenderOptions ro ) {
    if( isStopped() ) {
      return true;
    }
    synchronized( renderLock ) {
      setRenderOptions( ro );
      renderLock.notify();

      SwingReportView rv = getReportView();
      if( ro.exportEnabled ) {
        ArrayList fios = new ArrayList();
        // A list of disabled formats that holds only the internal formats java, jra and jar turns
        // export off entirely; any other entry leaves the enabled flag as it is.
        if( ro.disabledExportFormats.size() > 0 ) { //There are formats in the black list
          fios.addAll( ro.disabledExportFormats );
          fios.remove( "java" ); //Internal formats
          fios.remove( "jra" );
          fios.remove( "jar" );
          if( fios.size() == 0 ) { //so no export if black list contains only internal
            rv.setExportEnabled( false );
          } else {
            rv.setExportEnabled( ro.exportEnabled );
          }
        } else {
          rv.setExportEnabled( ro.exportEnabled );
        }
      } else {
        rv.setExportEnabled( false );
      }
      rv.setPrintingEnabled( ro.printingEnabled );
      setClipboardEnabled( ro.clipboardEnabled );
      setOutlineEnabled( getRenderOptions().outlineEnabled );
      //Update current pages
      for( Iterator iterator = getAllPages().iterator(); iterator.hasNext(); ) {
        final SwingPageView pageView = (SwingPageView)iterator.next();
        if( pageView != null )
          pageView.setAntiAlias( getRenderOptions().outlineEnabled );
      }

      reportView.setSearchEnabled( getRenderOptions().searchEnabled );
      // The title is set later on the event thread: the report's own title first, then the title
      // from the options.
      SwingUtilities.invokeLater( new Runnable() {
            public void run() {
              SwingReportView reportView = getReportView();
              String title = renderData.getReportTitle();
              if( title == null ) {
                title = getRenderOptions().title;
              }
              try {
                reportView.setReportTitle( title );
              } catch( Exception ex ) {
                ViewerUtils.printStackTrace( ex );
              }
            }
      } );

      return true;
    }
  }

  SwingReportView getReportView() {
    return reportView;
  }

  void setTargetX( int targetX ) {
    this.targetX = targetX;
  }

  int getTargetX() {
    return targetX;
  }

  void setTargetY( int targetY ) {
    this.targetY = targetY;
  }

  int getTargetY() {
    return targetY;
  }

  void setTargetTop( float targetTop ) {
    this.targetTop = targetTop;
  }

  float getTargetTop() {
    return targetTop;
  }

  void setTargetLeft( float targetLeft ) {
    this.targetLeft = targetLeft;
  }

  float getTargetLeft() {
    return targetLeft;
  }

  /**
   * True while the initial load task is running or still waiting in the queue.
   */
  boolean isInitialLoadPending() {
    final List tasks = renderQueue.getTaskQueue();
    // the initial load task is the current task or is queued
    return (renderQueue.currentTask == initialLoadTask || tasks.contains( initialLoadTask ));
  }

  void setDragNavigationEnabled( boolean textSelectionAllowed ) {
    this.textSelectionAllowed = textSelectionAllowed;
  }

  boolean isTextSelectionAllowed() {
    return textSelectionAllowed;
  }

  void setRenderOptions( RenderOptions renderOptions ) {
    this.renderOptions = renderOptions;
  }

  RenderOptions getRenderOptions() {
    return renderOptions;
  }

  /**
   * Blocks until applyRenderOptions stores options. Stopping throws a cancel exception; an error
   * throws the viewer's last error, or an unknown error when there is none.
   */
  RenderOptions waitForRenderOptions() {
    synchronized( renderLock ) {
      while( renderOptions == null ) {
        if( isStopped() ) {
          throw new ViewerException( MessageBundle.getMsg( "error.renderdata.page_rendering_canceled" ) );
        } else if( hasError() ) {
          Throwable lastError = reportView.getReportViewer().getLastError();
          if( lastError != null ) {
            throw ViewerException.createViewerException( lastError );
          } else {
            throw new ViewerException( MessageBundle.getMsg( "error.unknown" ) );
          }
        }
        // Each wake-up, from applyRenderOptions, setError or setStopped, checks the loop condition
        // again.
        try {
          renderLock.wait();
        } catch( InterruptedException e ) {
          throw ViewerException.createViewerException( e );
        }
      }

      return renderOptions;
    }
  }

  void setDragX( int dragX ) {
    this.dragX = dragX;
  }

  int getDragX() {
    return dragX;
  }

  void setDragY( int dragY ) {
    this.dragY = dragY;
  }

  int getDragY() {
    return dragY;
  }

  JPanel getScrollContent() {
    return scrollContent;
  }

  /**
   * Interrupt the Rendering processes.
   * @param hasError true if an error occurred
   */
  void setError( boolean hasError ) {
    // Only setting the flag wakes the threads waiting for render options, so that they can throw.
    this.hasError = hasError;
    if( hasError ) {
      synchronized( renderLock ) {
        renderLock.notify();
      }
    }
  }

  boolean hasError() {
    return hasError;
  }

  /**
   * Makes this renderer to stop rendering of pages or getting the pageCount.
   * @param stopped true to stop
   */
  void setStopped( boolean stopped ) {
    // LoadingStatus is fired only on a real change, with the status read before and after the flag
    // changes.
    if( renderStopped != stopped ) {
      int loadingStatus = getLoadingStatus();
      renderStopped = stopped;
      getReportView().firePropertyChange( "LoadingStatus", loadingStatus, getLoadingStatus() );
    }

    // Stopping turns off search, wakes queueWaiter and the render option waiters, and removes the
    // search tab.
    if( stopped ) {
      reportView.setSearchEnabled( false );
      synchronized( queueWaiter ) {
        queueWaiter.notify();
      }
      synchronized( renderLock ) {
        renderLock.notify();
      }

      SwingNavigationView navigationView = (SwingNavigationView)reportView.getNavigationView();
      final int tabIndex = navigationView.getNavigationTabIndex( NavigationTabKind.SEARCH );
      if( tabIndex != -1 ) {
        // remove the search navigation tab
        navigationView.removeNavigationTab( tabIndex );
      }
    }
  }

  boolean isStopped() {
    return renderStopped;
  }

  /**
   * Waits until the layout has run on the event thread; failures are only logged.
   */
  void repaintNow() {
    try {
      ViewerUtils.invokeAndWait( repaintTask );
    } catch( Throwable e ) {
      ViewerUtils.error( e.getMessage() );
    }
  }

  void setNavigating( boolean navigating ) {
    this.navigating = navigating;
  }

  boolean isNavigating() {
    return navigating;
  }

  void setPaintWorker( RenderWorker paintWorker ) {
    this.paintWorker = paintWorker;
  }

  RenderWorker getPaintWorker() {
    return paintWorker;
  }

  void setPageSizeBase( Dimension pageSize ) {
    this.pageSize = pageSize;
  }

  Dimension getPageSize() {
    return pageSize;
  }

  void setScaledPageSize( Dimension scaledPageSize ) {
    this.scaledPageSize = scaledPageSize;
  }

  Dimension getScaledPageSize() {
    return scaledPageSize;
  }

  void setCellSize( Dimension cellSize ) {
    this.cellSize = cellSize;
  }

  Dimension getCellSize() {
    return cellSize;
  }

  void setCurrentScrollTarget( GroupTreeNode currentScrollTarget ) {
    this.currentScrollTarget = currentScrollTarget;
  }

  GroupTreeNode getCurrentScrollTarget() {
    return currentScrollTarget;
  }

  ArrayList getCachedPages() {
    return cachedPages;
  }

  /**
   * The event is fired before the field changes, so it carries the old and the new value.
   */
  void setTimestamp( long timestamp ) {
    getReportView().firePropertyChange( "Timestamp", this.timestamp, timestamp );
    this.timestamp = timestamp;
  }

  long getTimestamp() {
    return timestamp;
  }

  /**
   * Copy and clear entries appear only with the clipboard enabled and some text selected.
   */
  private void showContextMenu( MouseEvent e1 ) {
    JPopupMenu popup = new JPopupMenu();

    ActionPool ap = getReportView().getReportViewer().getActionPool();

    JMenuItem menuItem = new JMenuItem( MessageBundle.getMsg( "actions.refresh" ) );
    menuItem.setAction( ap.getViewerAction( 16 ) );
    popup.add( menuItem );

    // The export item is shown only once render options have arrived and allow export.
    if( renderOptions != null && renderOptions.exportEnabled ) {
      menuItem = new JMenuItem( MessageBundle.getMsg( "actions.export" ) + "..." );
      menuItem.setAction( ap.getViewerAction( 14 ) );
      popup.add( menuItem );
    }

    if( clipboardEnabled ) {
      if( selectedText().length() > 0 ) {
        popup.add( new JSeparator() );
        JMenuItem copyMenuItem = new JMenuItem( MessageBundle.getMsg( "contextmenu.copy" ) );
        copyMenuItem.addActionListener( new ActionListener() {
          public void actionPerformed( ActionEvent e ) {
            copySelection();
          }
        } );
        JMenuItem clearMenuItem = new JMenuItem( MessageBundle.getMsg( "contextmenu.clear" ) );
        clearMenuItem.addActionListener( new ActionListener() {
          public void actionPerformed( ActionEvent e ) {
            clearSelection();
            ReportPanel.this.repaint();
          }
        } );
        popup.add( copyMenuItem );
        popup.add( clearMenuItem );
      }
    }

    popup.show( e1.getComponent(), e1.getX(), e1.getY() );
  }

  /**
   * Starting a drag in modes 2 and 3 zeroes all scroll increments. Ending a drag, or any drag in
   * mode 1, sets them to 11 px and one viewport for block moves.
   */
  void setHandDragging( boolean b ) {
    if( b && getMouseMode() != 1 ) {
      // no scrolling while selecting
      getVerticalScrollBar().setUnitIncrement( 0 );
      getVerticalScrollBar().setBlockIncrement( 0 );

      getHorizontalScrollBar().setUnitIncrement( 0 );
      getHorizontalScrollBar().setBlockIncrement( 0 );
    } else {
      // Wheel scrolling comes back here unless Ctrl is still held.
      getVerticalScrollBar().setUnitIncrement( 11 );
      getVerticalScrollBar().setBlockIncrement( viewport.getHeight() );
      getHorizontalScrollBar().setUnitIncrement( 11 );
      getHorizontalScrollBar().setBlockIncrement( viewport.getWidth() );

      // reset mouse wheel scrolling enabled
      if( !wheelScrollingOff ) {
        setWheelScrollingEnabled( true );
      }
    }
    handDragging = b;
    setCursor( getModeCursor() );
  }

  boolean isHandDragging() {
    return handDragging;
  }

  /**
   * Also fires ViewIsAtEndOfReport itself when the state changes.
   */
  boolean updateViewAtEnd() {
    final boolean oldViewAtEndState = viewAtEnd;
    if( isContinuous() ) {
      viewAtEnd = !getVerticalScrollBar().isVisible()
          || getVerticalScrollBar().getValue() >= (getVerticalScrollBar().getMaximum() - getVerticalScrollBar().getVisibleAmount());
    } else {
      // In non-continuous modes an odd count is rounded up for two columns. Five pages in two
      // columns give 6, so the end is reached when currentPage is above 4.
      int c = getPageCount();
      if( c % 2 != 0 && getPagesPerRow() > 1 ) {
        c++;
      }

      viewAtEnd = (c - getPagesPerRow()) < currentPage;
    }

    // If the horizontal scrollbar is visible, the end also needs the last page to be current or
    // the scroll to be at the right edge.
    viewAtEnd = viewAtEnd &&
        (!getHorizontalScrollBar().isVisible() || currentPage == getPageCount()
            || getHorizontalScrollBar().getValue() >=
            (getHorizontalScrollBar().getMaximum() - getHorizontalScrollBar().getVisibleAmount()));

    // fire event if there's a change
    if( oldViewAtEndState != viewAtEnd ) {
      getReportView().firePropertyChange( "ViewIsAtEndOfReport", oldViewAtEndState, viewAtEnd );
    }

    return viewAtEnd;
  }

  /**
   * @return -1 stopped or error, 0 prepare loading, 1 loading, 2 ready.
   */
  int getLoadingStatus() {
    // Stop and error come first, so a stopped panel reports -1 even if everything was loaded.
    if( isStopped() || hasError() ) {
      return -1;
    }
    if( firstPageReady ) {
      if( renderComplete && !isInitialLoadPending() ) {
        return 2;
      } else {
        return 1;
      }
    }
    return 0;
  }

  boolean isPromptShowing() {
    return promptShowing;
  }

  void setOutlineEnabled( boolean enabled ) {
    this.outlineEnabled = enabled;
  }

  boolean isOutlineEnabled() {
    return outlineEnabled;
  }

  MouseMotionAdapter getDragListener() {
    return dragListener;
  }

  MouseListener getMouseHandler() {
    return mouseHandler;
  }

  public void setZooming( boolean zooming ) {
    this.zooming = zooming;
  }

  public boolean isZooming() {
    return zooming;
  }

  public void setRefreshing( boolean refreshing ) {
    this.refreshing = refreshing;
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  public void setPendingScrollRect( Rectangle pendingScrollRect ) {
    this.pendingScrollRect = pendingScrollRect;
  }

  public Rectangle getPendingScrollRect() {
    return pendingScrollRect;
  }

  public void setRemovingPages( boolean removingPages ) {
    this.removingPages = removingPages;
  }

  public boolean isRemovingPages() {
    return removingPages;
  }

  protected boolean isRenderComplete() {
    return renderComplete;
  }

  /**
   * show the prompt dialog and reload the report.
   * Prompts are only asked for if all preconditions for asking them are met
   * <ul>
   *   <li>prompt dialog is not already shown
   *   <li>initial loading has completed
   *   <li>stop() (rendering) was not called
   *   <li>report does not contain errors
   * </ul>
   */
  public void refreshWithPrompts() {
    // Refreshes only when no prompt dialog is open, no initial load is pending and rendering is
    // neither stopped nor failed.
    if( !isPromptShowing() && !isInitialLoadPending() && !isStopped() && !hasError() ) {

      // save the promptOnRefresh state and the stored prompt property
      RenderData rd = getReportData();
      final boolean oldPromptOnRefreshState = rd.isPromptOnRefresh();
      final String oldPromptOnRefreshProp = rd.getReportProperty( "promptonrefresh" );

      // Prompt-on-refresh is turned off and its property removed for this one refresh, so the
      // property is not sent as a prompt value.
      rd.setPromptOnRefresh( false );
      rd.getProperties().remove( "promptonrefresh" );   // remove so that it will NOT be sent as prompt

      // The restore task is queued after refresh has queued the initial load, so the old state is
      // put back behind that load.
      refresh();  // triggers loading the report, prompt dialog is shown if applicable

      // reset promptOnRefresh to the old state
      renderQueue.addTask( new Runnable() {
        public void run() {
          rd.setPromptOnRefresh( oldPromptOnRefreshState );
          rd.setReportProperty( "promptonrefresh", oldPromptOnRefreshProp );
        }
      } );
    }
  }

  /**
   * removes all selection areas for the given page
   *
   * @param page the page number
   */
  void clearSelectionArea(final int page) {
    // An empty area is stored instead of removing the entry, so later additions build on it.
    selectionAreas.put(page, new Area());
  }

  /**
   * adds a selection area for the given page (keeps other areas added before)
   *
   * @param add the area to add
   * @param page the page number
   */
  void addSelectionArea(final Area add, final int page) {
    // The first area for a page is stored as given, so later additions change that same object.
    Area a = selectionAreas.get(page);
    if (a != null)
      a.add(add);
    else
      selectionAreas.put(page, add);
  }

  /**
   * transforms the selection
   *
   * @param at the transformation
   * @param page the page number
   */
  void transformSelectionArea(final AffineTransform at, final int page) {
    // Changes the stored area in place; pages without an entry are skipped.
    Area a = selectionAreas.get(page);
    if (a != null)
      a.transform(at);
  }

  /**
   * Get the selection area(s) for the given page
   *
   * @param page the page number
   * @return the selection area, an empty area if there is none
   */
  public Area getSelectionArea(final int page) {
    // The stored area itself is returned, so changes by the caller change the selection.
    Area a = selectionAreas.get(page);
    return a != null ? a : new Area();
  }
}

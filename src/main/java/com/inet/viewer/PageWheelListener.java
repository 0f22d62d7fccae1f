/*
 * Handles mouse wheel events on the report view. With Ctrl held it zooms. In single and double
 * page modes it turns to the next or previous row of pages. A turn happens only when a second
 * wheel event comes within 800 ms while the scroll bar is already at its end. lastWheelTime holds
 * the time of the first such event and is reset to 0 whenever the bar is not at an end.
 */
package com.inet.viewer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;

/**
 * A {@link MouseWheelListener} implementation that is used to support 
 * paging with a mouse wheel in continuous view.
 */
class PageWheelListener implements MouseWheelListener {
  
    /**
     * Time in milliseconds of the first wheel event at a scroll bar end; 0 means none is pending.
     */
    private long lastWheelTime = 0;
    final ReportDocument document;

    /**
     * Creates a new instance.
     * 
     * @param viewer the reportDocument
     */
    PageWheelListener(ReportDocument viewer) {
      this.document = viewer;
    }
    
  public void mouseWheelMoved(MouseWheelEvent e) {
    if (e.isConsumed()) {
      return;
    }
    if (!document.isWheelScrollAllowed()) {
      return;
    }

    if ((e.getModifiers() & MouseEvent.CTRL_MASK) > 0) {
      // zoom receives true when the wheel rotates up (negative units). The event is consumed so
      // the scroll pane does not scroll as well.
      document.zoom(e.getUnitsToScroll() < 0);
      e.consume();
      
    } else if (document.getViewMode() == ReportView.VIEW_SINGLE_PAGE
        || document.getViewMode() == ReportView.VIEW_DOUBLE_PAGE) {
      boolean goNext = e.getUnitsToScroll() > 0;
      int currentScrollerValue = document.getVerticalScrollBar().getModel().getValue();
      int extent = document.getVerticalScrollBar().getModel().getExtent();
      int maximum = document.getVerticalScrollBar().getModel().getMaximum();
      int minimum = document.getVerticalScrollBar().getModel().getMinimum();
      long currTime = System.currentTimeMillis();
      
      // Next is allowed only while the current page is before the last row. For example, 10 pages
      // with 2 per row gives a limit of 9, so only pages 1 to 8 can advance.
      if (goNext && currentScrollerValue + extent == maximum && document.currentPage < document.pageCount - document.getPagesPerRow() + 1) {
        // next page is pending
        if (currTime - lastWheelTime < 800) {
          // second mouse event during pending next page
          document.goToPage(document.currentPage + document.getPagesPerRow());
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // After the jump, the view scrolls to the top of the new page.
              document.getPagePanel().scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            }
          });
          e.consume();
          
        } else {
          // First mouse wheel event during pending next page
          lastWheelTime = currTime;
        }

      } else if (!goNext && currentScrollerValue == minimum && document.currentPage > document.getPagesPerRow()) {
        // last page is pending
        if (currTime - lastWheelTime < 800) {
          // Previous requires currentPage greater than pagesPerRow, that is, not on the first row.
          document.goToPage(document.currentPage - document.getPagesPerRow());
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // After going back, the view scrolls to the bottom, using the maximum read before
              // the page change.
              document.getPagePanel().scrollRectToVisible(new Rectangle(0, maximum, 1, 1));
            }
          });
          e.consume();
        } else {
          lastWheelTime = currTime;
        }
      } else {
        // Leaving an end clears the pending state, so a later event at an end starts a fresh 800
        // ms window.
        lastWheelTime = 0;
      }
    }
  }

}

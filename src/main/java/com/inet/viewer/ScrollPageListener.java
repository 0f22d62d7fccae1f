/*
 * Reacts to scroll bar adjustments in the report view. It starts the scroll timer and applies a
 * pending page number. When page tracking is on, it derives the current page from the scroll
 * position and announces changes. Then, on the event dispatch thread, it replays a drag for an
 * active selection so the selection follows the scroll. Finally it runs the document's scroll
 * handler.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
	 * Implementation of AdjustmentListener in report viewer
	 */
	class ScrollPageListener implements java.awt.event.AdjustmentListener {
		/**
		 * Page number applied on the next adjustment; 0 means none.
		 */
		private int pendingPage = 0;
		/**
		 * Page and row last seen under the scroll position, used to detect when they change.
		 */
		private int lastHorizontalPage;
		private int lastVerticalPage;
	    final ReportDocument document;
		
	    ScrollPageListener(ReportDocument viewer) {
	    	this.document = viewer;
	      }
	    
		/**
		 * @see java.awt.event.AdjustmentListener#adjustmentValueChanged(java.awt.event.AdjustmentEvent)
		 */
		public void adjustmentValueChanged(AdjustmentEvent e) {
			// The timer listener is added and the timer started only when the timer is not already
			// running.
			if (!document.scrollTimer.isRunning()) {
				document.scrollTimer.addActionListener(document.scrollTimerListener);
				document.scrollTimer.start();
			}

			if( pendingPage!=0 ){
			          document.currentPage = pendingPage;
			          pendingPage = 0;

			}
			
		  if (document.isPageTrackingEnabled() && !document.isPageChangeLocked()) {
			  int currentHorizontalScrollerValue = document.getHorizontalScrollBar().getValue();
			  int currentVerticalScrollerValue = document.getVerticalScrollBar().getValue();
			  int newHorizontalPageNum = document.getPageAt(currentHorizontalScrollerValue,currentVerticalScrollerValue);
			  int newVerticalPageNum  = document.getPageRowAt(currentHorizontalScrollerValue,currentVerticalScrollerValue);
			  long currTime = System.currentTimeMillis();
			  
			  // lastPageChangeTime records when the page under the scroll position last changed,
			  // even if the current page is not updated below.
			  if(lastHorizontalPage != newHorizontalPageNum) {
			    document.lastPageChangeTime = currTime;
			    lastHorizontalPage = newHorizontalPageNum;
			  }
			  
			  // The current page changes when the row changes, or when the page differs and either
			  // the current page is not on the last row or the new page is earlier. For example,
			  // with 10 pages, 2 per row and current page 9, a move to 10 is ignored (9+1 < 10 is
			  // false), while a move to 7 is taken.
			  if(lastVerticalPage != newVerticalPageNum || document.currentPage != newHorizontalPageNum && (document.currentPage + (document.getPagesPerRow() -1) < document.pageCount || newHorizontalPageNum < document.currentPage)) {
				  // scrollPageChange is true only while the CurrentPage event fires, so listeners
				  // can tell a scroll-driven change apart.
				  document.scrollPageChange = true;
				  int oldPageNumber = document.currentPage;
				  lastVerticalPage = newVerticalPageNum;
				  document.currentPage = newHorizontalPageNum;
				  document.getReportView().firePropertyChange("CurrentPage", oldPageNumber, document.currentPage);
				  document.scrollPageChange = false;
				  document.updatePageStatus();
			  }
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (document.selectionRect.width != 0 || document.selectionRect.height != 0) {
						// changed is how far the vertical bar moved since the last adjustment. The
						// drag start Y is moved by the opposite amount so it stays fixed relative
						// to the content.
						int changed = document.getVerticalScrollBar().getValue() - document.lastVerticalScrollValue;
						// A synthetic left-button drag at the selection's far corner, converted to
						// page panel coordinates by subtracting the panel offset.
						MouseEvent me = new MouseEvent(
								(Component) e.getSource(),
								e.getID(),
								0,
								MouseEvent.BUTTON1_DOWN_MASK,
								document.selectionRect.x + document.selectionRect.width - document.getPagePanel().getX(),
								document.selectionRect.y + document.selectionRect.height - document.getPagePanel().getY(),
								1,
								false);

						document.setDragStartY(document.getDragStartY() - changed);
						document.dragListener.mouseDragged(me);
					}
					// Recorded on every adjustment so the next delta is measured from here.
					document.lastVerticalScrollValue = document.getVerticalScrollBar().getValue();
				}
			});
			document.scrollHandler.run();
		}
	}

/*
 * Mouse handling for snapshot capture. A press records the drag start. A left-button release in
 * mode 3 normalizes the selection rectangle and converts it to screen coordinates. The rectangle
 * is clipped to the visible view, captured with Robot, and the image is copied to the clipboard.
 * During the capture, SnapshotRepaintTask sets and later clears snapshotInProgress and the
 * selection. A status message is cleared after three seconds. Every left-button release resets the
 * drag state, repaints and restores the mode cursor.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A MouseListener that takes the snapshot and copies it to the clipboard.
 */
class SnapshotMouseAdapter extends MouseAdapter {

  /**
   * Press position in this component's coordinates, reset to 0 on release.
   */
  private int x = 0;
  private int y = 0;
  final ReportDocument document;
  
  SnapshotMouseAdapter(ReportDocument viewer) {
    this.document = viewer;
  }

  /**
   * @see MouseAdapter#mousePressed(MouseEvent)
   */
  @Override
  public void mousePressed(MouseEvent e){ 
    document.requestFocusInWindow();

    if(e.isPopupTrigger()){
      document.showPopupMenu(e);
    } else if(e.getButton() == MouseEvent.BUTTON1){
      // In mode 2, a new left press first clears any existing selection.
      if(document.getMode() == 2){
        document.clearSelection();
      }

      x = e.getX();
      y = e.getY();
      // The page panel offset is added so the drag start is in the same coordinates that
      // selectionRect uses.
      document.setDragStartX(x + document.getPagePanel().getX());
      document.setDragStartY(y + document.getPagePanel().getY());
      document.setMousePressed(true);
    }
  }

  /**
   * @see MouseAdapter#mouseReleased(MouseEvent)
   */
  @Override
  public void mouseReleased(MouseEvent e){
    if(e.isPopupTrigger()){
      document.showPopupMenu(e);
    } else if(e.getButton() == MouseEvent.BUTTON1){
      if(document.getMode() == 3) {
        try {
          
          // A zero width or height means nothing was dragged, so the selection is reset and no
          // capture is taken.
          if(document.selectionRect.width == 0 || document.selectionRect.height == 0) {
            document.selectionRect = new Rectangle();
            
          } else {
            // fix the rectangle: x and y must be upper left rectangle corner
            if (document.selectionRect.width < 0) {
              // A drag up or left leaves a negative size. For example, x 100 with width -40
              // becomes x 60 with width 40.
              document.selectionRect.x = document.selectionRect.x + document.selectionRect.width;
              document.selectionRect.width = -document.selectionRect.width;
            }
            if (document.selectionRect.height < 0) {
              document.selectionRect.y = document.selectionRect.y + document.selectionRect.height;
              document.selectionRect.height = -document.selectionRect.height;
            }
                
            // calculate the size of a rectangle in screen coordinates
            Rectangle snapshotRectangle = document.selectionRect.getBounds();
            
            // For example, a 50x20 selection at (10,10) on a component at screen (200,100) is
            // captured from (213,113) with size 48x18.
            snapshotRectangle.x = snapshotRectangle.x + document.getLocationOnScreen().x + 3;
            snapshotRectangle.y = snapshotRectangle.y + document.getLocationOnScreen().y + 3;
            if (snapshotRectangle.width > 2) {
                snapshotRectangle.width -= 2;
            }
            if (snapshotRectangle.height > 2) {
                snapshotRectangle.height -= 2;
            }
            
            // calculate the rectangle taking up by document's view
            Rectangle documentRectangle = document.getVisibleRect();
            // The view rectangle is moved to screen coordinates and shrunk when the scroll bars
            // are visible, then used to clip the capture.
            documentRectangle.translate(document.getLocationOnScreen().x + 1, document.getLocationOnScreen().y + 1);
            if(document.getHorizontalScrollBar().isVisible()) {
              documentRectangle.width -= document.getHorizontalScrollBar().getHeight();
            }
            if(document.getVerticalScrollBar().isVisible()) {
              documentRectangle.height -= document.getVerticalScrollBar().getWidth();
            }
              
            // find intersection of above rectangles
            Rectangle fullRectangle = snapshotRectangle.intersection(documentRectangle);
            
            // now remove the rectangle from the panel (disappos effect)
            // then paint it on world image
            // then, when clipboard set, make the rectangle reapear again
            //
            document.snapshotInProgress = true;
            (new Thread(new SnapshotRepaintTask(this))).start();

            // new Robot throws AWTException where screen capture is unavailable; the catch below
            // shows it as an error.
            ClipboardUtil.copyImage(new Robot().createScreenCapture(fullRectangle)); 
            document.reportViewer.getStatusBar().setInfoMessage(MessageLookup.getMessage("snapshot.successful"));
            
            Thread removeInfoMsg = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The message is cleared after 3 seconds on its own thread; an interrupt
                        // skips the clearing.
                        Thread.sleep(3000);
                        document.reportViewer.getStatusBar().clearInfoMessage();
                    }
                    catch (InterruptedException except) {
                    }
                }
            });
            removeInfoMsg.start();
          }
        } catch (java.awt.AWTException ex) {
          document.showError(ex);
        }        
      } else {
        // Outside mode 3, any selection is dropped on release.
        document.selectionRect = new Rectangle();
      }

      // The drag state is reset on every left-button release, whatever the mode.
      x = y = 0;
      document.setDragStartX(0);
      document.setDragStartY(0);
      document.getPagePanel().repaint();
      document.setCursor(document.getModeCursor());
      document.setMousePressed(false);
    }
  }

  /**
   * @see MouseAdapter#mouseClicked(MouseEvent)
   */
  @Override
  public void mouseClicked(MouseEvent e){
    // Any click clears the selection and repaints the document.
    document.clearSelection();
    document.repaint();
  }
  
  /**
   * @see MouseAdapter#mouseEntered(MouseEvent)
   */
  @Override
  public void mouseEntered(MouseEvent e){
    // restore the cursor of the current mode
    document.setCursor(document.getModeCursor());
  }
}

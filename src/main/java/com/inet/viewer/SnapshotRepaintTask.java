/*
 * Repaints the document on the event dispatch thread, waits 150 ms, then clears the in-progress
 * flag and the selection and repaints again. The finally block does this even when the wait or
 * repaint fails.
 */
package com.inet.viewer;

import java.awt.Rectangle;

class SnapshotRepaintTask implements Runnable {
	final SnapshotMouseAdapter adapter;
	SnapshotRepaintTask( SnapshotMouseAdapter sma ){
		this.adapter= sma;	
	}
	public void run () {
	  try{
		ViewerUtils.invokeAndWait( new Runnable(){
		  public void run(){
			adapter.document.repaint();
		  }
		});
	    try {
		  Thread.sleep(150);
		}catch (InterruptedException ie) {
		  // Ignore the interruption
		}
	  }
	  catch(Exception ex){
	  }
	  finally {
	    adapter.document.snapshotInProgress = false;
        adapter.document.selectionRect = new Rectangle();
        adapter.document.repaint();
	  }
	}
}

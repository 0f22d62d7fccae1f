/*
 * Timer action that queues a job on the document's worker to reset the report's server cache
 * timeout. If the reset fails, the keep-alive timer is stopped so no further resets are queued.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeepAliveAction implements ActionListener {
  final ReportDocument document;
  
  KeepAliveAction(ReportDocument viewer){
    this.document = viewer;
  }
  
  public void actionPerformed(ActionEvent e) {
    document.worker.enqueue(new Runnable(){
      public void run(){
        try {
          document.reportData.resetServerCacheTimeout();
        } catch (ViewerException e) {
          ViewerUtils.debug("Unsuccessful attempt at keeping the report alive in the server cache.");
          document.keepAliveTimer.stop();
        }
      }
    });
  }
}

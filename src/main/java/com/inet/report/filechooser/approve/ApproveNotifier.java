package com.inet.report.filechooser.approve;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifier to allow approve actions.
 *
 */
public class ApproveNotifier {

   /**
    * ApproveListener that will be notified on approve or cancel.
    */
   private List<ApproveListener> listeners = new ArrayList<ApproveListener>();

   /**
    * Instantiates a new approve notifier.
    */
   public ApproveNotifier() {
   }

   /**
    * Register an ApproveListener.
    * @param listener  the Listener to add
    */
   public void addListener(ApproveListener listener) {
      // Duplicates are kept, so a listener added twice is notified twice.
      this.listeners.add(listener);
   }

   /**
    * Unregister an ApproveListener.
    * @param listener  the Listener to remove
    */
   public void removeListener(ApproveListener listener) {
      this.listeners.remove(listener);
   }
   
   /**
    * Notifies all registered listeners about an approve action.
    */
   public void fireApprove() {
      // Listeners run in registration order. A listener that adds or removes listeners from within
      // its callback makes this loop throw ConcurrentModificationException.
      for (ApproveListener listener: this.listeners) {
         listener.onApprove();
      }
   }
   
   /**
    * Notifies all registered listeners about a cancel action.
    */
   public void fireCancel() {
      for (ApproveListener listener: this.listeners) {
         listener.onCancel();
      }
   }
}

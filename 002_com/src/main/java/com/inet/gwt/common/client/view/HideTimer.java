package com.inet.gwt.common.client.view;

import com.google.gwt.user.client.Timer;

/**
 * Timer to remove the toast after some seconds.
 *
 */
class HideTimer extends Timer
{
  /** The handler that controls attachment events of the toast. */
  final ToastAttachHandler handler;

  /**
   * Create a new HideTimer.
   * 
   * @param handler the handler that controls attachment events of the toast.
   */
  HideTimer( ToastAttachHandler handler )
  {
    this.handler = handler;
  }

  @Override
  public void run()
  {
    // Removes this toast, then lets the owner reposition or remove the shared popup for the
    // remaining toasts.
    handler.popup.removeFromParent();
    handler.owner.showPopup();
  }
}

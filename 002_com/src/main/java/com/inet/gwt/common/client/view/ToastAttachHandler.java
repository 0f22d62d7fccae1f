package com.inet.gwt.common.client.view;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FocusPanel;

/**
 * Attach to attachment events of the toast popup.
 *
 */
class ToastAttachHandler implements AttachEvent.Handler
{
  /** The toast object to control attachment events for. */
  final FocusPanel popup;

  /** Flag whether this is an error toast. */
  final boolean error;

  /** The {@link ToastManager} that manages the toasts. */
  final ToastManager owner;

  /**
   * Create a new {@link ToastAttachHandler}.
   * 
   * @param owner the {@link ToastManager}.
   * @param popup the {@link FocusPanel} to react on attachment events.
   * @param error flag whether this is an error toast or not.
   */
  ToastAttachHandler( ToastManager owner, FocusPanel popup, boolean error )
  {
    this.owner = owner;
    this.popup = popup;
    this.error = error;
  }

  @Override
  public void onAttachOrDetach( AttachEvent event )
  {
    // Detach events schedule nothing.
    if( event.isAttached() )
    {
      Timer t = new HideTimer( this );
      // Error toasts stay 10 seconds and others 2 seconds. The timer starts each time the toast is
      // attached, so a repeated message that replaces a toast starts a fresh timer.
      t.schedule( error ? 10000 : 2000 );
    }
  }
}

/*
 * Shows toast messages stacked in one vertical panel inside a single popup. Each new message has
 * its HTML tags stripped; if it matches the last toast, that toast is replaced by a copy with a
 * repeat counter. A toast either gets a close button and stays until clicked, or closes on click
 * or after a timer (ToastAttachHandler and HideTimer). Every removal calls showPopup, which
 * removes the popup when no toast is left or re-centres it otherwise. Status code failures are
 * turned into a connection error or a length-limited text with the stripped response.
 */
package com.inet.gwt.common.client.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.InvocationException;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.inet.gwt.common.client.ClientUtils;
import com.inet.gwt.common.client.i18n.CommonMessages;
import com.inet.gwt.common.client.images.Images;
import com.inet.gwt.common.client.widgets.DisableableAnchor;

/**
 * Class to manage toast messages.
 *
 */
public class ToastManager
{
  /**
   * False turns auto-hide off, so a click outside does not close the toast stack.
   */
  private PopupPanel popupPanel = new PopupPanel( false );

  private VerticalPanel messagePanel = new VerticalPanel();

  /**
   * The instance of the {@link ToastManager}.
   */
  public static final ToastManager instance = GWT.create( ToastManager.class );

  private ToastManager()
  {
    popupPanel.add( messagePanel );
    popupPanel.setStyleName( "toastMessages" );
  }

  /**
   * Set error notification.
   *
   * @param msg notification message
   */
  public void setError( String msg )
  {
    showText( msg, true, false );
  }

  /**
   * Report a {@code Throwable} to the manager.
   *
   * @param e the {@link Throwable}
   */
  public void reportError( Throwable e )
  {
    showMessage( CommonMessages.INSTANCE.error(), e );
  }

  /**
   * Show error message in a toast.
   * 
   * @param message the shown text
   * @param e the returned error
   */
  public void showMessage( String message, Throwable e )
  {
    if( e instanceof StatusCodeException )
    {
      StatusCodeException sce = (StatusCodeException)e;
      // Status 0 or 12000 and above is shown as a connection failure, with no details link.
      if( sce.getStatusCode() == 0 || sce.getStatusCode() >= 12000 )
      {
        setError( message + " " + CommonMessages.INSTANCE.error_cannotConnectReason() );
        return;
      }
      message += " " + CommonMessages.INSTANCE.error_statusCodeException( sce.getStatusCode(), ClientUtils.stripHtml( sce.getEncodedResponse() ) );
      // Example: a 300-character message becomes its first 250 characters plus "...", which is 253
      // characters. Messages of up to 253 characters are kept whole.
      if( message.length() > 253 )
        message = message.substring( 0, 250 ) + "...";
    }
    // InvocationException is passed as temporary, so such an error toast gets a close button even
    // without details.
    addMessage( message, e, true, e instanceof InvocationException );
  }

  private void showText( String msg, boolean error, boolean temporary )
  {
    addMessage( msg, null, error, temporary );
  }

  private void addMessage( final String msg, final Throwable e, boolean error, boolean temporary )
  {
    // Drops everything from < to >, so "<b>Failed</b>" becomes "Failed". Duplicates are compared
    // on this stripped text.
    String toastMsg = msg.replaceAll( "(<([^>]+)>)", "" );
    int repeat = -1;
    // Only the most recent toast is checked for a repeat.
    if( messagePanel.getWidgetCount() > 0 )
    {
      FocusPanel oldToast = (FocusPanel)messagePanel.getWidget( messagePanel.getWidgetCount() - 1 );
      Widget oldWidget = oldToast.getWidget();
      if( oldWidget instanceof HorizontalPanel )
      {
        HorizontalPanel h = (HorizontalPanel)oldWidget;
        if( ( (Label)h.getWidget( 0 ) ).getText().equals( toastMsg ) )
        {
          if( h.getWidgetCount() >= 2 && h.getWidget( 1 ) instanceof Label )
          {
            String oldCount = ( (Label)h.getWidget( 1 ) ).getText();
            // The counter label has the form "(n)". Example: "(3)" is parsed as 3, so the new
            // toast shows "(4)".
            repeat = Integer.valueOf( oldCount.substring( 1, oldCount.length() - 1 ) ) + 1;
          }
          else
          {
            // The previous toast had no counter, so this is its second occurrence.
            repeat = 2;
          }
          h.removeFromParent();
          // The old toast is removed so the counted copy is added at the bottom of the stack.
          oldToast.removeFromParent();
        }
      }
      else
      {
        // unexpected toast content: remove it and show nothing
        oldToast.removeFromParent();
        return;
      }
    }
    Widget popup = createPopup( error, toastMsg, e, temporary, repeat );
    messagePanel.add( popup );
    // showPopup reads the popup's offset size, so the popup is shown first.
    popupPanel.show();
    showPopup();
  }

  private Widget createPopup( boolean error, final String msg, final Throwable e, boolean temporary, int repeat )
  {
    final FocusPanel popup = new FocusPanel();
    HorizontalPanel h = new HorizontalPanel();
    h.setVerticalAlignment( HasVerticalAlignment.ALIGN_MIDDLE );
    if( error )
      popup.setStyleName( "errorPopUp" );
    else
      popup.setStyleName( "notificationPopUp" );
    popup.add( h );
    h.add( new Label( msg ) );
    // Repeat stays at -1 when the message is not a repeat, so no counter label is added.
    if( repeat > 1 )
      h.add( new Label( "(" + repeat + ")" ) );
    boolean showClose = false;
    if( e != null && e.getLocalizedMessage() != null )
    {
      h.add( createDetailLink( e ) );
      showClose = true;
    }
    // Error toasts with details or marked temporary stay until the close button is clicked. All
    // other toasts close on click or after 2 seconds (10 for errors) once attached.
    if( error && ( showClose || temporary ) )
    {
      PushButton close = new PushButton( new Image( Images.INSTANCE.notificationClose() ) );
      close.addClickHandler( new ClickHandler()
      {
        @Override
        public void onClick( ClickEvent event )
        {
          // showPopup then removes the empty popup or re-centres the remaining toasts.
          popup.removeFromParent();
          showPopup();
        }
      } );
      h.add( close );
    }
    else
    {
      popup.addAttachHandler( new ToastAttachHandler( this, popup, error ) );
      popup.addClickHandler( new ClickHandler()
      {
        @Override
        public void onClick( ClickEvent event )
        {
          popup.removeFromParent();
          showPopup();
        }
      } );
    }
    return popup;
  }

  private Anchor createDetailLink( final Throwable e )
  {
    Anchor detailsButton = new DisableableAnchor( "(" + CommonMessages.INSTANCE.detail() + ")" );
    detailsButton.addClickHandler( new ClickHandler()
    {
      @Override
      public void onClick( ClickEvent event )
      {
        showPopup();
        showDetails( e );
      }
    } );
    return detailsButton;
  }

  /**
   * Show the overlay with details of a {@link Throwable}
   *
   * @param e the {@link Throwable}
   */
  public void showDetails( Throwable e )
  {
    String text = e.getLocalizedMessage();
    // No dialog opens when the message is null or blank, even for a StatusCodeException that
    // carries a response body.
    if( text == null || text.trim().isEmpty() )
      return;
    if( e instanceof StatusCodeException )
    {
      // For status code errors, the stripped response body replaces the message text.
      text = ClientUtils.stripHtml( ( (StatusCodeException)e ).getEncodedResponse() );
    }
    ErrorDialog dialog = new ErrorDialog( text );
    dialog.center();
  }

  /**
   * Show the PopUp
   */
  final void showPopup()
  {
    if( messagePanel.getWidgetCount() == 0 )
      popupPanel.removeFromParent();
    else
    {
      int w = Window.getClientWidth();
      int h = Window.getClientHeight();
      int pw = popupPanel.getOffsetWidth();
      int ph = popupPanel.getOffsetHeight();
      // Example: a window of 1000 by 800 with a popup of 300 by 100 gives position (350, 500), so
      // the bottom edge sits at three quarters of the height.
      popupPanel.setPopupPosition( w / 2 - pw / 2, ( 3 * h / 4 ) - ph );
    }
  }
}

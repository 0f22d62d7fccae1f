package com.inet.gwt.common.client.widgets.dialog;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A caption used for dialogs.
 * <p>
 * The caption consists of a label and an optional close button on the right side. Additionally,
 * {@link #setHTML(String)}, {@link #getText()} and {@link #setHTML(com.google.gwt.safehtml.shared.SafeHtml)} as well
 * as {@link #setText(String)} can be used to adjust the caption string only.
 */
public class DialogCaption extends VerticalPanel implements DialogBox.Caption {

  private HTML label;

  private PushButton closeButton;

  private HorizontalPanel captionPanel;

  private AbstractDialog owner;

  /**
   * Constructor of a dialog caption.
   *
   * @param closeButton whether a close button is shown
   */
  public DialogCaption( boolean closeButton ) {
    label = new HTML();
    // The button is always created so the click handler and style exist, but it is only added to
    // the panel when requested.
    this.closeButton = new PushButton( " " );
    captionPanel = new HorizontalPanel();
    captionPanel.add( label );
    if( closeButton ) {
      captionPanel.add( this.closeButton );
    }
    captionPanel.setCellHorizontalAlignment( label, HasHorizontalAlignment.ALIGN_LEFT );
    captionPanel.setCellHorizontalAlignment( this.closeButton, HasHorizontalAlignment.ALIGN_RIGHT );
    captionPanel.addStyleName( "Caption" );
    label.setStyleName( "Caption_label" );
    this.closeButton.addStyleName( "Caption_closeBtn" );
    add( captionPanel );
    this.closeButton.addClickHandler( new ClickHandler() {

      @Override
      public void onClick( ClickEvent event ) {
        // Owner must be set through setOwner before a click, or this call fails.
        owner.onCloseRequested( event );
      }
    } );
  }

  @Override
  public HandlerRegistration addMouseDownHandler( MouseDownHandler handler ) {
    // Mouse handlers are registered on the label only, so the dialog box's drag handling reacts to
    // the label and not to the close button.
    return label.addMouseDownHandler( handler );
  }

  @Override
  public HandlerRegistration addMouseUpHandler( MouseUpHandler handler ) {
    return label.addMouseUpHandler( handler );
  }

  @Override
  public HandlerRegistration addMouseOutHandler( MouseOutHandler handler ) {
    return label.addMouseOutHandler( handler );
  }

  @Override
  public HandlerRegistration addMouseOverHandler( MouseOverHandler handler ) {
    return label.addMouseOverHandler( handler );
  }

  @Override
  public HandlerRegistration addMouseMoveHandler( MouseMoveHandler handler ) {
    return label.addMouseMoveHandler( handler );
  }

  @Override
  public HandlerRegistration addMouseWheelHandler( MouseWheelHandler handler ) {
    return label.addMouseWheelHandler( handler );
  }

  // Simple delegation
  @Override
  public String getHTML() {
    return label.getHTML();
  }

  // Simple delegation
  @Override
  public void setHTML( String html ) {
    label.setHTML( html );
  }

  // Simple delegation
  @Override
  public String getText() {
    return label.getText();
  }

  // Simple delegation
  @Override
  public void setText( String text ) {
    label.setText( text );
  }

  // Simple delegation
  @Override
  public void setHTML( SafeHtml html ) {
    label.setHTML( html );
  }

  /**
   * @return {@code true}, if the event target is an element outside of the close button, else {@code false}.
   */
  public boolean isDraggableTarget( Event event ) {
    EventTarget eventTarget = event.getEventTarget();
    if( Element.is( eventTarget ) ) {
      // Targets inside the close button are not draggable; non-element targets such as text nodes
      // return false.
      return !closeButton.getElement().isOrHasChild( Element.as( eventTarget ) );
    }
    return false;
  }

  /**
   * Set the new owner of this {@link DialogCaption}.
   *
   * @param dialog the new owner.
   */
  public void setOwner( AbstractDialog dialog ) {
    owner = dialog;
  }

  /**
   * @return the captionPanel
   */
  public final HorizontalPanel getCaptionPanel() {
    // Used by the dialog to measure the drag area, which excludes any top widget added below it.
    return captionPanel;
  }

}

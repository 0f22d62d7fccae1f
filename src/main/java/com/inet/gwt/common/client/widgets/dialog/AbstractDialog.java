package com.inet.gwt.common.client.widgets.dialog;

import static com.google.gwt.event.dom.client.KeyCodes.KEY_ESCAPE;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Event.NativePreviewEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * A centered panel with a more detailed structure than a simple {@link PopupPanel}.
 */
public abstract class AbstractDialog extends DialogBox {

  private Widget contentPanel;

  private String title;

  private boolean modal;

  private boolean glassEnabled;

  private boolean closeOnEscape;

  /**
   * Shared by all dialogs and created once, so only one shield can be on the page at a time.
   */
  private static Element dragShield = null;

  /**
   * Creates a new dialog.
   *
   * @param title the dialog title.
   * @param modal whether the dialog is modal or not.
   */
  public AbstractDialog( String title, boolean modal ) {
    this( title, modal, true );
  }

  /**
   * Creates a new dialog.
   *
   * @param title the dialog title.
   * @param modal whether the dialog is modal or not.
   * @param closeOnEscape whether the dialog should be closable by ESCAPE by default.
   */
  public AbstractDialog( String title, boolean modal, boolean closeOnEscape ) {
    this( title, modal, new DialogCaption( closeOnEscape ) );
    // Set after the delegating call because that constructor only passes the flag to the caption.
    this.closeOnEscape = closeOnEscape;
  }

  /**
   * Create a new dialog with the given caption.
   *
   * @param title the dialog title.
   * @param modal whether the dialog is modal or not.
   * @param caption the caption to be used.
   */
  public AbstractDialog( String title, boolean modal, DialogCaption caption ) {
    super( caption );
    this.title = title;
    this.modal = modal;
    // Glass follows modality by default; init applies these stored values to the dialog box.
    this.glassEnabled = modal;
    // The caption needs its owner so the close button can call onCloseRequested.
    caption.setOwner( this );
    // The shield is a transparent white div, stacked at z-index 50000, and covers the page while
    // dragging so mouse events reach the dialog instead of frames or widgets underneath.
    if( dragShield == null ) {
      dragShield = Document.get().createDivElement();
      dragShield.getStyle().setPosition( Position.ABSOLUTE );
      dragShield.getStyle().setTop( 0, Unit.PX );
      dragShield.getStyle().setLeft( 0, Unit.PX );
      dragShield.getStyle().setMargin( 0, Unit.PX );
      dragShield.getStyle().setPadding( 0, Unit.PX );
      dragShield.getStyle().setBorderWidth( 0, Unit.PX );
      dragShield.getStyle().setZIndex( 50000 );
      dragShield.getStyle().setProperty( "background", "white" );
      dragShield.getStyle().setOpacity( 0.0 );
    }
  }
  
  @Override
  protected void onPreviewNativeEvent(NativePreviewEvent event) {
    super.onPreviewNativeEvent(event);
    switch (event.getTypeInt()) {
      case Event.ONKEYDOWN:
        // Key presses inside input fields and text areas are left alone, so ESCAPE typed there
        // does not close the dialog.
        Element element = event.getNativeEvent().getEventTarget().cast();
        if (element.getTagName() != null) {
          String tagName = element.getTagName().toLowerCase();
          if ("input".equals(tagName) || "textarea".equals(tagName)) {
            return;
          }
        }
        if (closeOnEscape && event.getNativeEvent().getKeyCode() == KEY_ESCAPE) {
          onCloseRequested(event);
          // Cancelling keeps the ESCAPE key from reaching other handlers once the dialog handled
          // it.
          event.cancel();
        }
        break;
    }
  }

  /**
   * Called when the dialog is requested to be closed.
   */
  protected void onCloseRequested( GwtEvent<?> event ) {
    hide();
  }

  @Override
  public void onBrowserEvent(Event event) {
    switch (event.getTypeInt()) {
      case Event.ONMOUSEDOWN:
        // Overwrite the default behavior. Dragging is only available, if the user start the dragging withing the caption panel
        if( !( (DialogCaption)getCaption() ).isDraggableTarget( event ) ) {
          return;
        }
    }
    super.onBrowserEvent(event);
  }

  @Override
  public void setText(String title) {
    super.setText(title);
    this.title = title;
  }

  @Override
  public void setModal(boolean modal) {
    super.setModal(modal);
    this.modal = modal;
  }

  @Override
  public void setGlassEnabled(boolean glassEnabled) {
    super.setGlassEnabled(glassEnabled);
    this.glassEnabled = glassEnabled;
  }

  /**
   * Called after the dialog was built.
   */
  public void init() {
    // The stored values are reapplied through the overrides, which keep the fields in sync.
    setText(title);
    setModal(modal);
    setAnimationEnabled(false);
    setGlassEnabled(glassEnabled);
    final Style style = this.getElement().getStyle();
    style.setOverflow(Overflow.VISIBLE);
    // The layout is built only here, so subclasses must call init after their own fields are
    // ready.
    contentPanel = buildLayout();
    setWidget(contentPanel);
  }

  @Override
  public void show() {
    // Sizing happens after showing because offset heights are zero until the dialog is attached.
    super.show();
    final DialogSize maxSize = createDialogSize();
    if(maxSize!=null) {
      final int bottomBuffer = 30;
      getElement().getStyle().setPropertyPx("width", maxSize.width);
      int captionHeight = getCaption().asWidget().getOffsetHeight();
      // Cell (2,1) of the dialog box table holds the button bar, as placed by buildLayout.
      int buttonHeight = getCellElement(2,1).getOffsetHeight();
      // The stored size holds the content height; for example content 400 plus caption 30, buttons
      // 40 and buffer 30 gives 500 pixels.
      maxSize.setHeight(maxSize.getHeight() + captionHeight + buttonHeight + bottomBuffer);
      getElement().getStyle().setPropertyPx("height", maxSize.height);
    }
  }

  /**
   * @return the widget to be shown in the first row of the dialog&apos;s caption (or {@code null}, if this part should
   *         be empty).
   * @see DialogCaption
   */
  protected abstract Widget createTopWidget();

  /**
   * @return the widget to be shown within the main content of the dialog (or {@code null}).
   */
  protected abstract Widget getContentWidget();

  /**
   * @return the widget to be shown in the button bar, which is used at the bottom of the dialog (or {@code null}).
   */
  protected abstract Widget createButtonBar();

  /**
   * Arranges the different parts of the dialog, which are created by:
   * <ul>
   * <li> {@link #createTopWidget()}</li>
   * <li> {@link #getContentWidget()} </li>
   * <li> {@link #createButtonBar()}</li>
   * </ul>
   * Lastly, a {@link FlowPanel} is returned, which is used as the final content widget of this dialog popup.
   *
   * @return the layout to be used.
   */
  protected Widget buildLayout() {
    Widget topWidget = createTopWidget();
    if( topWidget != null ) {
      topWidget.addStyleName( "topContent" );
      DialogCaption caption = (DialogCaption)getCaption();
      // Everything but the first caption row, the caption panel, is removed so repeated builds do
      // not stack top widgets.
      while( caption.getWidgetCount() > 1 ) {
        caption.remove( 1 );
      }
      caption.add( topWidget );
    }
    Widget contentWidget = getContentWidget();
    if( contentWidget != null ) {
      contentWidget.addStyleName( "mainContent" );
    }
    FlowPanel body = new FlowPanel();
    // The content widget is added only when present.
    if( contentWidget != null ) {
      body.add( contentWidget );
    }

    Widget buttonBarWidget = createButtonBar();
    if( buttonBarWidget != null ) {
      buttonBarWidget.addStyleName( "buttonBar" );
      body.add( buttonBarWidget );
      // The button bar element is moved into the dialog box cell (2,1), replacing whatever it
      // held, so it sits below the content.
      com.google.gwt.user.client.Element wrap = getCellElement( 2, 1 );
      Widget w = buttonBarWidget.asWidget();
      while(wrap.getChildCount()>0) {
        wrap.removeChild(wrap.getChild(0));
      }
      DOM.appendChild(wrap,w.getElement());
    }
    return body;
  }

  /**
   * @return description what should happen with this dialog size
   */
  protected DialogSize createDialogSize() {
    // Returning null keeps the browser's natural size in show.
    return null;
  }
  
  /**
   * The size of a dialog.
   */
  protected static class DialogSize {

    private int width;

    private int height;
    
    /**
     * @return the height
     */
    public int getHeight() {
      return height;
    }
    
    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
      this.height = height;
    }
  }
  
  /**
   * Called to start an dragging event.
   * @param event start of dragging
   */
  protected void beginDragging( MouseDownEvent event ) {
    Widget header = ( (DialogCaption)getCaption() ).getCaptionPanel().asWidget();
    // Only start a drag operation if the mouse down event occurred on the
    // 'caption' element or one of its children.
    if( event.getY() <= header.getOffsetHeight() ) {
      showDragShield();
      onMouseDown( header, event.getX(), event.getY() );
    }
  }
  
  /**
   * Called for dragging event to move the window.
   * @param event for dragging to move the window
   */
  protected void continueDragging( MouseMoveEvent event ) {
    Widget header = ( (DialogCaption)getCaption() ).getCaptionPanel().asWidget();
    onMouseMove( header, event.getX(), event.getY() );
  }
  
  /**
   * Called to end an dragging event.
   * @param event end of dragging
   */
  protected void endDragging( MouseUpEvent event ) {
    // The shield is detached first so the page receives mouse events again after the drag.
    dragShield.removeFromParent();
    Widget header = ( (DialogCaption)getCaption() ).getCaptionPanel().asWidget();
    onMouseUp( header, event.getX(), event.getY() );
  }
  
  private void showDragShield() {
    int zw = Window.getClientWidth();
    int zh = Window.getClientHeight();
    // The shield covers the larger of the window and the scrolled document, so it still covers
    // scrolled-off regions.
    zw = Math.max( zw, Document.get().getScrollWidth() );
    zh = Math.max( zh, Document.get().getScrollHeight() );

    dragShield.getStyle().setHeight( zh, Unit.PX );
    dragShield.getStyle().setWidth( zw, Unit.PX );

    Document.get().getBody().appendChild( dragShield );
  }
}

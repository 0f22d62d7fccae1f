/*
 * Shows an error message in a read-only text area inside a dialog whose header is the localized
 * error header, with a single localized close button that hides the dialog.
 */
package com.inet.gwt.common.client.view;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.inet.gwt.common.client.i18n.CommonMessages;
import com.inet.gwt.common.client.widgets.dialog.AbstractDialog;
import com.inet.gwt.common.client.widgets.dialog.bottombar.ButtonBar;
import com.inet.gwt.common.client.widgets.dialog.bottombar.DialogButton;

/**
 * Show an error dialog.
 *
 */
public class ErrorDialog extends AbstractDialog
{

  private final String msg;

  public ErrorDialog( String msg )
  {
    super( CommonMessages.INSTANCE.errorHeader(), true );
    // The message must be stored before init() runs, because getContentWidget reads it to fill the
    // text area.
    this.msg = msg;
    addStyleName( "autoResizeDialog" );
    // Both classes are added as one space-separated value.
    addStyleName( "errorDialog error" );
    init();
  }

  @Override
  protected Widget createButtonBar()
  {
    ButtonBar bar = new ButtonBar();
    bar.addButton( new DialogButton( "btn_cancel", CommonMessages.INSTANCE.close(), new ClickHandler()
    {
      @Override
      public void onClick( ClickEvent event )
      {
        hide();
      }
    } ) );
    return bar;
  }

  @Override
  protected Widget getContentWidget()
  {
    TextArea area = new TextArea();
    area.setStyleName( "text_area" );
    area.setReadOnly( true );
    area.setText( msg );
    return area;
  }

  @Override
  protected Widget createTopWidget()
  {
    // Returning null leaves the dialog without a top widget.
    return null;
  }
}

/*
 * Lets the user choose a date in a modal calendar window. Each show call resets the result, builds
 * a fresh window around a new CalendarSelect, registers the caller's listener and adds the window
 * to the default window. The OK and Cancel buttons set the result and then close the window, so a
 * listener reacting to the close can read getResult and getDate.
 */
package com.inet.remote.gui.echo2;

import java.util.Date;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.extras.app.CalendarSelect;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

import com.inet.remote.gui.i18n.MessageBundle;

/**
 * This is used as modal pop-up dialog in order to pick a date from a calendar.
 * 
 */
public class DatePickerDialog
{
  public static final int FINISH_CANCEL = 0;

  public static final int FINISH_OK = 1;

  private int result = FINISH_CANCEL;

  private WindowPane window;

  private Date date = null;

  private CalendarSelect calendar;

  /**
   * Resolved once, when the dialog object is created, with the locale of the application instance
   * active at that moment.
   */
  private MessageBundle messages = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );

  /**
   * Builds the dialog and adds it to the default window.
   * 
   * @param date the initially selected date, or <code>null</code> for today
   * @param windowPaneListener optional listener for the dialog window
   */
  public void show( Date date, WindowPaneListener windowPaneListener )
  {
    this.date = date;
    // Resetting here keeps a reused dialog from reporting the OK of an earlier show.
    result = FINISH_CANCEL;
    // A new window is built on every call, so a listener added by an earlier call is not attached
    // to it.
    buildUi();

    if( windowPaneListener != null )
    {
      window.addWindowPaneListener( windowPaneListener );
    }
    ApplicationInstance.getActive().getDefaultWindow().getContent().add( window );
  }

  private void buildUi()
  {
    window = new WindowPane( messages.getMsg( "gui.label.date" ), new Extent( 250 ), new Extent( 270 ) );
    window.setModal( true );
    window.setResizable( false );
    window.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );

    Grid mainGrid = new Grid( 1 );
    mainGrid.setInsets( new Insets( 10 ) );
    mainGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
    mainGrid.setHeight( new Extent( 100, Extent.PERCENT ) );

    calendar = new CalendarSelect();
    // Without a starting date the calendar opens at the current time.
    if( date == null )
    {
      calendar.setDate( new Date( System.currentTimeMillis() ) );
    }
    else
    {
      calendar.setDate( date );
    }
    mainGrid.add( calendar );

    Row rowButtons = new Row();
    rowButtons.setAlignment( Alignment.ALIGN_RIGHT );
    rowButtons.setCellSpacing( new Extent( 10 ) );
    rowButtons.setInsets( new Insets( 0 ) );

    final Button okButton = new Button( messages.getMsg( "gui.label.ok" ) );
    okButton.addActionListener( new ActionListener()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e )
      {
        // The result must be set before userClose, because the close notifies the listener, which
        // checks it.
        result = FINISH_OK;
        window.userClose();
      }
    } );

    Button cancelButton = new Button( messages.getMsg( "gui.label.cancel" ) );
    cancelButton.addActionListener( new ActionListener()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e )
      {
        result = FINISH_CANCEL;
        window.userClose();
      }
    } );

    ContainerContext containerContext = ((ContainerContext)ApplicationInstance.getActive().getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME ));
    ClientProperties clientProperties = containerContext.getClientProperties();
    String navigatorPlatform = clientProperties.getString( "navigatorPlatform" );
    // Buttons follow the client's platform convention: a navigator platform such as Win32 puts OK
    // first, and any other puts Cancel first.
    boolean isWindows = navigatorPlatform.toLowerCase().startsWith( "win" );

    if( isWindows )
    {
      rowButtons.add( okButton );
      rowButtons.add( cancelButton );
    }
    else
    {
      rowButtons.add( cancelButton );
      rowButtons.add( okButton );
    }
    mainGrid.add( rowButtons );

    window.add( mainGrid );
  }

  /**
   * @return the result.
   */
  public int getResult()
  {
    return result;
  }

  /**
   * @return the date.
   */
  public Date getDate()
  {
    // Reads the calendar's current selection rather than the date passed to show, so it is only
    // valid after show has created the calendar.
    return calendar.getDate();
  }
}

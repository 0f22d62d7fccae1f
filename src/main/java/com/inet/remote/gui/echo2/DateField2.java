/*
 * Provides a date entry made of a text field and a picker button in a two-column grid. The date
 * field holds the last value set, and updateText writes it into the text field in the active
 * application's locale, using a medium date format plus a short time when includeTime is set.
 * getDate parses the current text on every call instead of returning the stored date. The button
 * hands the field to a DateFieldOpenListener, which reads and writes it through getDate and
 * setDate.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.StaticImageReference;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * TextField with a button, that opens a calendar picker.
 * 
 */
public class DateField2 extends Grid
{
  private static final long serialVersionUID = 1L;

  private TextField textField;

  private Button button;

  private Date date;

  private Locale locale;

  private boolean includeTime;

  public DateField2()
  {
    this( null );
  }

  /**
   * @param date
   */
  public DateField2( Date date )
  {
    super( 2 ); // two cells in a row
    this.date = date;
    locale = ApplicationInstance.getActive().getLocale();

    setInsets( new Insets( 0 ) );
    setColumnWidth( 0, new Extent( 95, Extent.PERCENT ) ); // 95% of the width,
    // the rest for the
    // button

    textField = new TextField();
    textField.setWidth( new Extent( 99, Extent.PERCENT ) );
    textField.addActionListener( new ActionListener()
    {

      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e )
      {
        try
        {
          // Pressing Enter reparses the text with the JVM default date format. If that fails, the
          // exception is swallowed and the stored date stays as it was.
          setDate( DateFormat.getDateInstance().parse( textField.getText() ) );
        }
        catch( Exception e1 )
        {
          // do nothing
        }
      }
    } );

    updateText();
    button = new Button( new StaticImageReference( "com/inet/remote/gui/template/images/navi_down.gif" ) );
    button.setInsets( new Insets( 2, 3, 2, 4 ) );
    button.addActionListener( new DateFieldOpenListener( this ) );

    add( textField );
    add( button );
  }

  /**
   * @return the date.
   */
  public Date getDate()
  {
    try
    {
      DateFormat format = includeTime ? DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, locale ) : DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
      return format.parse( textField.getText() );
    }
    catch( ParseException e1 )
    {
      // Unparsable text, such as an empty field, clears the stored date and yields null.
      date = null;
      return date;
    }
  }

  /**
   * @param date
   */
  public void setDate( Date date )
  {
    this.date = date;
    updateText();
  }

  private void updateText()
  {
    DateFormat format = includeTime ? DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, locale ) : DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
    textField.setText( date == null ? "" : format.format( date ) );
  }

  /**
   * @param _includeTime
   */
  public void setIncludeTime( boolean _includeTime )
  {
    // Only later setDate and getDate calls use the new flag; text already shown is not
    // reformatted.
    includeTime = _includeTime;
  }

}

/*
 * Opens one DatePickerDialog per field, reused on every click, and copies the picked date back
 * into the field only when the dialog ends with OK.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class DateFieldOpenListener implements ActionListener
{
  private static final long serialVersionUID = 1L;

  private DatePickerDialog dialog;

  final DateField2 dateField;

  DateFieldOpenListener( DateField2 dateFieldIA )
  {
    this.dateField = dateFieldIA;
    dialog = new DatePickerDialog();
  }

  public void actionPerformed( ActionEvent e )
  {
    // The current text is parsed first, so unparsable text passes null and the picker starts at
    // today.
    dialog.show( dateField.getDate(), new WindowPaneListener()
    {
      private static final long serialVersionUID = 1L;

      public void windowPaneClosing( WindowPaneEvent e )
      {
        if( dialog.getResult() == DatePickerDialog.FINISH_OK )
        {
          dateField.setDate( dialog.getDate() );
        }
      }
    } );
  }

}

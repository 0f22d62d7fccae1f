package com.inet.report.repository.filechooser.manage;

import com.inet.viewer.DateWindow;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Shows a text field with the currently selected date and a button for browsing for another date.
 */
public class DatePanel extends JPanel {

  private JTextField dateField;

  private JButton browseButton;

  private Date date;

  
  /**
   * Create new instance with no selected date
   */
  public DatePanel() {
    this( null );
  }
  
  /**
   * Create new instance
   * @param date the initially selected date
   */
  public DatePanel( Date date ) {
    super( new BorderLayout() );
    this.date = date;

    dateField = new JTextField();
    dateField.addActionListener( new AbstractAction() {
          public void actionPerformed( ActionEvent e ) {
            try {
              // Typed text is read back in the default locale date format; text that does not
              // parse is ignored and the previous date stays.
              DatePanel.this.setDate( DateFormat.getDateInstance().parse( dateField.getText() ) );
            }
            catch( Exception e2 ) { }     
          }
        });
    dateField.addFocusListener( new FocusAdapter() {
          @Override
          public void focusLost( FocusEvent e ) {
            try {
              DatePanel.this.setDate( DateFormat.getDateInstance().parse( dateField.getText() ) );
            }
            catch( Exception e2 ) { }         
          }
        });
    updateFieldText();

    browseButton = new JButton( new ImageIcon( getClass()
        .getResource( "/com/inet/report/repository/filechooser/images/navi_down.gif" ) ) );
    browseButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e )
      {
        Point location = browseButton.getLocationOnScreen();
        // The picker opens right below the button. The cast assumes the panel sits inside a
        // Dialog.
        DateWindow d = new DateWindow( (Dialog)SwingUtilities.getWindowAncestor( browseButton ), location.x, location.y
                                                                                                             + browseButton
                                                                                                                 .getHeight(),
                                       getDate(), true, false );
        setDate( d.getSelected() );
      }
    } );

    add( dateField, BorderLayout.CENTER );
    add( browseButton, BorderLayout.EAST );
  }

  /**
   * Returns the date parsed from the text field in short format.
   * @return the date, or null if the text cannot be parsed
   */
  public Date getDate() {
    try {
      // Reads the field text, not the stored date, so a typed but unconfirmed date is still used.
      // An unparsable or empty field gives null and clears the stored date.
      return DateFormat.getDateInstance( DateFormat.SHORT ).parse(dateField.getText());
    }
    catch( ParseException e ) {
      date = null;
      return date;
    }
  }

  /**
   * Sets the selected date and updates the text field.
   * @param date the date to show, may be null
   */
  public void setDate( Date date ) {
    this.date = date;
    updateFieldText();
  }

  private void updateFieldText()
  {
    // A null date shows as an empty field, which getDate then reads back as null.
    dateField.setText( date == null ? "" : DateFormat.getDateInstance( DateFormat.SHORT ).format( date ) );
  }

}

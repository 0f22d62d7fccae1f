/*
 * Shows a titled row with a label and a port field whose document refuses any insertion that is
 * not made only of digits. The label key is the owning panel's simple class name plus ".port" and
 * can be switched later with setPortLabel. isValidated refills an empty field with the default
 * port, then checks digits and the upper limit of 65535, reporting failures through the owning
 * panel's emitError and returning the field. Visibility is driven by two isServerInstallation
 * overloads, and a hidden widget passes validation.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class PortPanel extends JPanel implements Selectable {

  private final String defaultPort;

  private final InstallerFrame parent;

  private JLabel lblPort;

  private JTextField txtPort;

  private final AbstractPanel absPanel;

  public PortPanel( InstallerFrame parent, String defaultPort, AbstractPanel absPanel )
  {
    this.parent = parent;
    this.defaultPort = defaultPort;
    this.absPanel = absPanel;

    setBorder( BorderFactory
        .createTitledBorder( parent.langpack.getString( "CCConfigPanel.general" ) ) );
    setLayout( new GridBagLayout() );
    lblPort = new JLabel(
        parent.langpack.getString( this.absPanel.getClass().getSimpleName() + ".port" ) + ":" );
    txtPort = new JTextField();
    txtPort.setDocument( new PlainDocument()
    {

      /*
       * (non-Javadoc)
       * 
       * @see
       * javax.swing.text.PlainDocument#insertString(int, java.lang.String,
       * javax.swing.text.AttributeSet)
       */
      @Override
      public void insertString( int offs, String str, AttributeSet a )
          throws BadLocationException
      {
        // The whole inserted string must be digits, so pasting "80a" inserts nothing rather than
        // "80".
        if( str.matches( "[0-9]*" ) )
          super.insertString( offs, str, a );
        else
          return;
      }
    } );
    // setText goes through the filtered document, so a default containing non-digit characters
    // leaves the field empty.
    txtPort.setText( defaultPort );
    txtPort.setName( "txtPort" );
    lblPort.setLabelFor( txtPort );
    add( lblPort, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );
    add( txtPort, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );
  }

  /**
   * @return {@link JComponent}s that should be used for width calculation.
   */
  public ArrayList<JComponent> getComponentsForWidthCalculation()
  {
    ArrayList<JComponent> comp = new ArrayList<JComponent>();
    comp.add( lblPort );
    return comp;
  }

  /** @return the entered port, trimmed */
  public String getPort()
  {
    return txtPort.getText().trim();
  }

  public void setPort( String port )
  {
    txtPort.setText( port );
  }

  /**
   * Relabels with another panel's key prefix, e.g. "FooPanel" reads "FooPanel.port"; the
   * validation messages keep their fixed CCConfigPanel keys.
   */
  public void setPortLabel( String panelClassName )
  {
    lblPort.setText( parent.langpack.getString( panelClassName + ".port" ) + ":" );
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.inet.setup.panels.widget.Selectable#isValidated()
   */
  @Override
  public JComponent isValidated()
  {
    if( !isVisible() ) {
      return null;
    }

    // The raw, untrimmed text is tested, so a field the user emptied is restored to the default
    // port before the checks below.
    if( this.txtPort.getText().length() == 0 ) {
      this.txtPort.setText( defaultPort );
    }

    if( this.txtPort.getText().trim().matches( "[0-9]*" ) == false ) {
      this.absPanel.emitError( null,
          parent.langpack.getString( "CCConfigPanel.onlyNumbersAllowed" ) );
      return this.txtPort;
    }

    // "70000" parses and fails the 65535 check, while "99999999999" exceeds int, so parseInt
    // throws and the catch reports the same message.
    try {
      if( Integer.parseInt( this.txtPort.getText().trim() ) > 65535 ) {
        this.absPanel.emitError( null,
            parent.langpack.getString( "CCConfigPanel.maxNumbersAllowed" ) );
        return this.txtPort;
      }

      if( Integer.parseInt( this.txtPort.getText().trim() ) < 0 ) {
        this.absPanel.emitError( null,
            parent.langpack.getString( "CCConfigPanel.maxNumbersAllowed" ) );
        return this.txtPort;
      }
    } catch( NumberFormatException e ) {
      this.absPanel.emitError( null,
          parent.langpack.getString( "CCConfigPanel.maxNumbersAllowed" ) );
      return this.txtPort;
    }

    return null;
  }

  /**
   * Hides the widget when the value is "true" ignoring case; any other value, null included, shows
   * it.
   */
  public void isServerInstallation( String isServerInstallation )
  {
    setVisible( !"true".equalsIgnoreCase( isServerInstallation ) );
  }

  /**
   * This overload shows the widget when the flag is true, the opposite sense of the String
   * overload above.
   */
  public void isServerInstallation( boolean isServerInstallation )
  {
    setVisible( isServerInstallation );
  }
}

package com.inet.setup.panels.widget;

import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.Debug;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This panel takes the input for the port to which the applicationserver should open
 * and if the applicationserver remote deploy feature should be installed
 */
public class GeneralConfigPanel
    extends JPanel
    implements Selectable, Controllable {

  private static final long serialVersionUID = 1L;

  private final String defaultPort;

  private final InstallerFrame parent;

  private JLabel lblPort;

  private JTextField txtPort;

  private JLabel lblActivateRemote;

  private JCheckBox chkboxActivateRemote;

  private JLabel lblActivateAdhoc;

  private JCheckBox chkboxActivateAdhoc;

  private final AbstractPanel absPanel;

  private LocalBehavior localBehavior = new LocalBehavior();

  private ArrayList<ActionListener> listener = new ArrayList<ActionListener>();

  /**
   * The constructor for the main panel on configuration page<br>
   * The port field including labels and labels for the checkboxes to activate the
   * remote deploy feature and the adhoc license generator will be embedd at the given
   * panel.
   *
   * @param parent      The armed installer frame
   * @param defaultPort The default port as string
   * @param absPanel    The panel which impelements the eventhandling for the elements
   */
  public GeneralConfigPanel( InstallerFrame parent, String defaultPort, AbstractPanel absPanel ) {
    this.parent = parent;
    this.defaultPort = defaultPort;
    this.absPanel = absPanel;
    setBorder( BorderFactory.createTitledBorder( parent.langpack.getString( "CCConfigPanel.general" ) ) );

    // Textfield for the port at which the server should listen
    lblPort = new JLabel( parent.langpack.getString( absPanel.getClass().getSimpleName() + ".port" ) + ":" );
    txtPort = new JTextField( defaultPort );
    // This document accepts an insert only when every character is a digit, so typing or pasting
    // "80a" inserts nothing at all.
    txtPort.setDocument( new PlainDocument() {

      @Override
      public void insertString( int offset, String text, AttributeSet attributes )
          throws BadLocationException {
        // An empty text matches too, so an empty insert passes through.
        if ( text.matches( "[0-9]*" ) ) {
          super.insertString( offset, text, attributes );
        }
      }

    } );
    // Set again after swapping the document, because the new document starts empty and drops the
    // text given to the constructor.
    txtPort.setText( defaultPort );
    txtPort.setName( "txtPort" );
    lblPort.setLabelFor( txtPort );

    chkboxActivateRemote = new JCheckBox();
    chkboxActivateRemote.setSelected( true );
    chkboxActivateRemote.setName( "chkboxActivateRemote" );
    chkboxActivateRemote.addActionListener( localBehavior );
    lblActivateRemote = new JLabel( parent.langpack.getString( "CCConfigPanel.remote.activate" ) + ":" );
    lblActivateRemote.setLabelFor( chkboxActivateRemote );

    chkboxActivateAdhoc = new JCheckBox();
    chkboxActivateAdhoc.setName( "chkboxActivateAdhoc" );
    chkboxActivateAdhoc.setSelected( true );
    lblActivateAdhoc = new JLabel( parent.langpack.getString( "AdhocActivationPanel.activateAdhoc" ) + ":" );
    lblActivateAdhoc.setName( "lblActivateAdhoc" );
    lblActivateAdhoc.setLabelFor( chkboxActivateAdhoc );

    addComponents();
  }


  private void addComponents() {
    // Called again whenever the server mode changes, so the old components are removed before the
    // layout is rebuilt.
    removeAll();
    double b = 10;
    double l = TableLayout.PREFERRED;
    double hs = 10;
    double il = TableLayout.FILL;
    double[][] sizes = { { b, l, hs, l, hs, il, b },
        isServerInstallation() ? new double[] { b, l, b, l, b, l, b } : new double[] { 0, 0, b, l, b, l, b } };
    setLayout( new TableLayout( sizes ) );

    // The port row is only added in server mode; this reads txtPort's visibility, so
    // setServerInstallation must set it before calling here.
    if ( isServerInstallation() ) {
      add( lblPort, "1,1" );
      add( txtPort, "5,1" );
    }

    // If the icon can't be loaded the error is logged and the info labels are built with a null
    // icon, so only their tooltips remain.
    ImageIcon imageIconResource = null;
    try {
      imageIconResource = ResourceManager.getInstance().getImageIconResource( "com/inet/setup/images/Info12.png" );
    } catch ( ResourceNotFoundException e ) {
      Debug.error( e, getClass() );
    } catch ( IOException e ) {
      Debug.error( e, getClass() );
    }

    JLabel lblRemoteInfo = new JLabel( imageIconResource );
    lblRemoteInfo.setToolTipText( parent.langpack.getString( "CCConfigPanel.activate_remote_info" ) );
    JLabel lblAdhocInfo = new JLabel( imageIconResource );
    lblAdhocInfo.setToolTipText( parent.langpack.getString( "CCConfigPanel.activate_adhoc_info" ) );

    add( lblActivateRemote, "1,3" );
    add( lblRemoteInfo, "3,3" );
    add( chkboxActivateRemote, "5,3" );

    add( lblActivateAdhoc, "1,5" );
    add( lblAdhocInfo, "3,5" );
    add( chkboxActivateAdhoc, "5,5" );
  }


  /**
   * Returns the port, which is selected at that field
   *
   * @return the selected port as string
   */
  public String getPort() {
    // The value is trimmed here, so callers never see surrounding spaces.
    return txtPort.getText().trim();
  }


  /**
   * Set the port number to the form
   *
   * @param port The port number
   */
  public void setPort( String port ) {
    txtPort.setText( port );
  }


  /**
   * Add name of the panel where the configuration panel is stored before the
   * postfix '.port' to get device-dependent description to the field with the port
   * number
   *
   * @param panelClassName name of the panel where the configuration panel is stored
   */
  public void setPortLabel( String panelClassName ) {
    lblPort.setText( parent.langpack.getString( panelClassName + ".port" ) + ":" );
  }


  /**
   * Set true, if the adhoc installation should be activated
   *
   * @param selected Is true if the adhoc checkbox is selected
   */
  public void setAdhocSelected( boolean selected ) {
    chkboxActivateAdhoc.setSelected( selected );
  }


  /**
   * Returns if the adhoc checkbox is ticked
   *
   * @return if the adhoc checkbox is ticked
   */
  public boolean isAdhocSelected() {
    return chkboxActivateAdhoc.isSelected();
  }


  /**
   * If the checkbox for the remote deploy feature is ticked (defaultvalue), then this method will
   * return true
   *
   * @return if remote deploy should be activated
   */
  public boolean isActivateRemote() {
    return chkboxActivateRemote.isSelected();
  }

  /**
   * Setting the chkboxActivateRemote to activate it
   *
   * @param activateRemote Set the chkboxActivateRemote to activate it
   */
  public void setActivateRemote( boolean activateRemote ) {
    chkboxActivateRemote.setSelected( activateRemote );
  }


  @Override
  public JComponent isValidated() {
    // A hidden panel is not validated and always passes.
    if ( !isVisible() ) {
      return null;
    } else if ( !txtPort.getText().trim().matches( "[0-9]*" ) ) {
      absPanel.emitError( null,
          parent.langpack.getString( "CCConfigPanel.onlyNumbersAllowed" ) );
      return txtPort;
    } else if ( txtPort.getText().length() == 0 ) {
      txtPort.setText( defaultPort );
      return txtPort;
    } else if ( new BigInteger( txtPort.getText().trim() ).compareTo( BigInteger.valueOf( 65535 ) ) > 0
        || new BigInteger( txtPort.getText().trim() ).signum() < 0 ) {
      absPanel.emitError( null,
          parent.langpack.getString( "CCConfigPanel.maxNumbersAllowed" ) );
      return txtPort;
    } else {
      return null;
    }
  }


  /**
   * Disable the properties for the activation of the applicationserver to get only the
   * component to activate the adhoc utilities in the installer.
   *
   * @param enable if true the server properties will be activated
   */
  public void setServerInstallation( boolean enable ) {
    // Visibility of txtPort is what isServerInstallation reads, so it has to change before
    // addComponents rebuilds the rows.
    txtPort.setVisible( enable );
    lblPort.setVisible( enable );
    addComponents();
    repaint();
  }


  /**
   * Return true, if the configuration of the applicationserver should be activated
   *
   * @return if true the server configuration will be activated
   */
  public boolean isServerInstallation() {
    // Server mode is stored only as the port field's visibility, not in a separate field.
    return txtPort.isVisible();
  }


  /**
   * Definie the components for further width calculation in other components, to set
   * the same width at all this components dynamic.
   *
   * @return A list with components
   */
  public ArrayList<JComponent> getComponentsForWidthCalculation() {
    // Only the labels in the first column are returned, so other panels can align their label
    // widths with these.
    ArrayList<JComponent> comp = new ArrayList<JComponent>();
    comp.add( lblPort );
    comp.add( lblActivateRemote );
    comp.add( lblActivateAdhoc );
    return comp;
  }


  /**
   * Implement the functionality to register a new actionlistener for the own Controllable instance
   */
  @Override
  public void addActionListener( ActionListener actionListener ) {
    listener.add( actionListener );
  }


  /**
   * Implement the functionality to remove a added actionlistener at this Controllable instance<br>
   */
  @Override
  public boolean removeActionListener( ActionListener actionListener ) {
    return listener.remove( actionListener );
  }


  public GeneralConfigPanel getPanel() {
    return this;
  }

  private class LocalBehavior
      implements ActionListener {

    @Override
    public void actionPerformed( ActionEvent e ) {
      // Only the remote checkbox is wired to this listener; the adhoc checkbox sends no events to
      // registered listeners.
      if ( e.getSource().equals( chkboxActivateRemote ) ) {
        for ( ActionListener actionListener : listener ) {
          // The event source is this panel and the command is the new checkbox state as "true" or
          // "false".
          actionListener.actionPerformed( new ActionEvent( getPanel(), 0, Boolean.toString( chkboxActivateRemote.isSelected() ) ) );
        }
      }
    }

  }
}

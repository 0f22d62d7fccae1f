/*
 * Lets the user pick the host IPv4 address from a combo box whose model the caller supplies
 * through setIPData, or type one in. Entries are either IPAdressItem objects wrapping an
 * InetAddress, or plain strings. The renderer, the item listener and the two getters each treat
 * these kinds differently. Choosing an IPAdressItem locks the box against typing, and any other
 * selection unlocks it. isValidated reports errors through the owning panel and returns the combo
 * box to focus, or null when the choice is valid or the box is disabled.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.Border;

public class IPAdresseSelectionPanel
    extends JPanel
    implements IPAdresseSelection, ItemListener {

  private final InstallerFrame parent;

  private JLabel lblIPAdresses;

  private JComboBox cmbboxIPAdresses;

  private final AbstractPanel absPanel;

  /**
   * Same octet pattern as in the input panel: 0-99, 000-199 or 200-255, each matched as a whole.
   */
  private String number_between_0_and_255 = "(([0-9]{1,2})|([01][0-9]{2})|(2((5[0-5])|([0-4][0-9]))))";

  private String validIpv4 = "(" + number_between_0_and_255 + "\\.){3}" + number_between_0_and_255;


  public IPAdresseSelectionPanel( InstallerFrame parent, AbstractPanel absPanel ) {
    this.parent = parent;
    this.absPanel = absPanel;

    lblIPAdresses = new JLabel( parent.langpack.getString( "CCLicenseKeyPanel.ipAdresse" ) + ":" );

    cmbboxIPAdresses = new JComboBox();
    lblIPAdresses.setLabelFor( cmbboxIPAdresses );
    cmbboxIPAdresses.setRenderer( new DefaultListCellRenderer() {

      @Override
      public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
          boolean cellHasFocus ) {
        // A string that is a complete IPv4 address is shown as it is. Any other string is drawn as
        // a gray italic localized hint for a custom address.
        if ( value instanceof String ) {
          String s = ( String )value;
          if ( s.matches( validIpv4 ) ) {
            return new JLabel( s );
          } else {
            JLabel lblMsg = new JLabel( parent.langpack.getString( "IPAdresseSelectionPanel.customIP" ) );
            lblMsg.setFont( new Font( lblMsg.getFont().getFontName(), Font.ITALIC, lblMsg.getFont().getSize() ) );
            lblMsg.setForeground( Color.GRAY );
            lblMsg.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
            return lblMsg;
          }
        } else if ( value instanceof IPAdressItem ) {
          IPAdressItem ipai = ( IPAdressItem )value;
          JLabel lblipai = new JLabel( ipai.toString() );
          lblipai.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
          lblipai.setFocusable( false );
          return lblipai;
        }
        // Values of any other type get the renderer itself, without the label setup from the
        // superclass.
        return this;
      }
    } );
    // Editable from the start, so an address can be typed before any item is chosen.
    cmbboxIPAdresses.setEditable( true );
    cmbboxIPAdresses.addItemListener( this );

    // set a border to the panel
    Border innerBorder = BorderFactory.createEmptyBorder( GUIUtils.COMPONENT_INSETS_MIDDLE.top,
        GUIUtils.COMPONENT_INSETS_MIDDLE.left, GUIUtils.COMPONENT_INSETS_MIDDLE.bottom,
        GUIUtils.COMPONENT_INSETS_MIDDLE.right );
    setBorder( BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder( parent.langpack.getString( "CCLicenseKeyPanel.LicenseKeyIP" ) ), innerBorder ) );

    setLayout( new BorderLayout( 10, 0 ) );
    add( lblIPAdresses, BorderLayout.WEST );
    add( cmbboxIPAdresses, BorderLayout.CENTER );
  }


  /**
   * Replaces the current model entirely. The model may hold IPAdressItem objects and strings.
   */
  public void setIPData( MutableComboBoxModel model ) {
    cmbboxIPAdresses.setModel( model );
  }


  @Override
  public void setEnabled( boolean enabled ) {
    cmbboxIPAdresses.setEnabled( enabled );
    lblIPAdresses.setEnabled( enabled );
  }


  @Override
  public boolean isEnabled() {
    return cmbboxIPAdresses.isEnabled();
  }


  @Override
  public JComponent isValidated() {
    if ( !cmbboxIPAdresses.isEnabled() ) {
      return null; // Return without error
    }

    String hostIPAdresse = getIPAdresse();

    hostIPAdresse = hostIPAdresse.startsWith( "/" ) ? hostIPAdresse.substring( 1 ) : hostIPAdresse;
    if ( !hostIPAdresse.matches( validIpv4 ) ) {
      absPanel.emitError( parent.langpack.getString( "CCLicenseKeyPanel.license.noIPSelected.title" ),
          parent.langpack.getString( "CCLicenseKeyPanel.license.noIPSelected.msg" ) );
      return cmbboxIPAdresses;
    } else if ( hostIPAdresse.equals( "0.0.0.0" )
        || hostIPAdresse.equals( "127.0.1.1" )
        || hostIPAdresse.equals( "127.0.0.1" )
        || hostIPAdresse.toLowerCase().contains( "localhost" ) ) {
      absPanel.emitError( parent.langpack.getString( "CCLicenseKeyPanel.license.localIPNotAllowed.title" ),
          parent.langpack.getString( "CCLicenseKeyPanel.license.localIPNotAllowed.msg" ) );
      return cmbboxIPAdresses;
    } else {
      return null;
    }
  }


  @Override
  public String getIPAdresse() {
    Object selectedItem = cmbboxIPAdresses.getSelectedItem();
    String hostAddress = "";
    // A wrapped address gives its numeric text, and a string entry is returned as it stands. No
    // selection, or a value of another type, yields an empty string.
    if ( selectedItem instanceof IPAdressItem ) {
      hostAddress = ( ( IPAdressItem )selectedItem ).getIPAdresse().getHostAddress();
    } else if ( selectedItem instanceof String ) {
      hostAddress = ( String )selectedItem;
    }
    return hostAddress;
  }


  @Override
  public String getHostName() {
    Object selectedItem = cmbboxIPAdresses.getSelectedItem();
    String hostName = "";
    if ( selectedItem instanceof IPAdressItem ) {
      // InetAddress.getHostName may do a reverse lookup, so this call can block while the name is
      // resolved.
      hostName = ( ( IPAdressItem )selectedItem ).getIPAdresse().getHostName();
    } else if ( selectedItem instanceof String ) {
      hostName = ( String )selectedItem;
    }
    return hostName;
  }


  @Override
  public void itemStateChanged( ItemEvent e ) {
    // Swing fires this for the deselected item and then for the newly selected one. Editability
    // therefore ends up following the new selection: false for an IPAdressItem and true for a
    // string.
    boolean isPreselectedIP = e.getItem() instanceof IPAdressItem;
    cmbboxIPAdresses.setEditable( !isPreselectedIP );
  }
}

/*
 * Shows a labelled field where the user enters the host IPv4 address and checks it before the page
 * is accepted. With no display available, a text-mode entry is used and prefilled with a local
 * address found by scanning the network interfaces; otherwise a graphical IP field is used. Both
 * sit behind IPEntry, so the rest of the panel reads, writes and enables them the same way.
 * isValidated reports problems through the owning panel and returns the component to focus, or
 * null when the input is fine or the field is disabled.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This element takes a host IP address by user input.
 *
 */
public class IPAdresseInputPanel
    extends JPanel
    implements IPAdresseSelection {

  private static final long serialVersionUID = 1L;

  private final InstallerFrame parent;

  private JLabel lblIPAdresses;

  private IPEntry txtIPAdresses;

  private final AbstractPanel absPanel;

  /**
   * Addresses refused even when well-formed: the unspecified address and two loopback forms. They
   * are compared by exact string equality after the format check.
   */
  private final String[] notAllowedIP = new String[] { "0.0.0.0", "127.0.0.1", "127.0.1.1" };

  /**
   * Matches one octet from 0 to 255 as a whole. It accepts one or two digits (0-99, so "07" is
   * allowed), a 0 or 1 followed by two digits (000-199), or a 2 followed by 50-55 or 00-49
   * (250-255, 200-249). "256" fails every branch.
   */
  private String number_between_0_and_255 = "(([0-9]{1,2})|([01][0-9]{2})|(2((5[0-5])|([0-4][0-9]))))";

  private String validIpv4 = "(" + number_between_0_and_255 + "\\.){3}" + number_between_0_and_255;
  
  
  public static interface IPEntry {

    JComponent asComponent();

    String getIPAddress();

    void setIPAddress( String ip );

    void setEnabled( boolean b );

    boolean isEnabled();
  }

  /**
   * The constructor for the panel with the input field for the IP address.<br>
   * In headless mode the field is prefilled with the first non-loopback IPv4 address.
   *
   * @param parent   The armed installer frame
   * @param absPanel The panel which impelements the eventhandling for the elements
   */
  public IPAdresseInputPanel( InstallerFrame parent, AbstractPanel absPanel ) {
    this.parent = parent;
    this.absPanel = absPanel;
    setName( "IPAdresseInputPanel" );

    lblIPAdresses = new JLabel( parent.langpack.getString( "CCLicenseKeyPanel.ipAdresse" ) + ":" );

    if ( GraphicsEnvironment.isHeadless() ) {
      txtIPAdresses = new TextUiIpTextFieldPanel();
      txtIPAdresses.asComponent().setName( "IPAdresseInputPanel_txtIPAdresses" );
      lblIPAdresses.setLabelFor( txtIPAdresses.asComponent() );
      // InetAddress.toString gives "host/address" with an empty host part when no name is known,
      // so the leading slash is stripped. A null result leaves the field empty.
      Inet4Address defaultIP = getDefaultIPAddress();
      String ip = defaultIP == null ? "" : defaultIP.toString();
      if ( ip.startsWith( "/" ) ) {
        ip = ip.substring( 1 );
      }
      txtIPAdresses.setIPAddress( ip );
    } else {
      txtIPAdresses = new IPTextFieldPanel(- 1 );
    }

    // set a border to the panel
    Border innerBorder = BorderFactory.createEmptyBorder( GUIUtils.COMPONENT_INSETS_MIDDLE.top,
        GUIUtils.COMPONENT_INSETS_MIDDLE.left, GUIUtils.COMPONENT_INSETS_MIDDLE.bottom,
        GUIUtils.COMPONENT_INSETS_MIDDLE.right );
    setBorder( BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder( parent.langpack.getString( "CCLicenseKeyPanel.LicenseKeyIP" ) ), innerBorder ) );

    setLayout( new BorderLayout( 10, 0 ) );
    add( lblIPAdresses, BorderLayout.WEST );
    add( txtIPAdresses.asComponent(), BorderLayout.CENTER );
  }
  
  /**
   * Walks the interfaces and their addresses in enumeration order and returns the first IPv4
   * address that is not loopback. Returns null when none is found or the interface list cannot be
   * read.
   */
  private Inet4Address getDefaultIPAddress(){
    try {
      Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            
      while ( nets.hasMoreElements() ){
        NetworkInterface net = nets.nextElement();
        
        Enumeration<InetAddress> adrs = net.getInetAddresses();
        
        while ( adrs.hasMoreElements() ){
          InetAddress adr = adrs.nextElement();
          if ( adr instanceof Inet4Address && !adr.isLoopbackAddress() ){
            return (Inet4Address)adr;
          }
        }
      }
      return null;
    } catch ( SocketException e ) {
      return null;
    }
  }
  
  
  @Override
  public String getIPAdresse() {
    return txtIPAdresses.getIPAddress();
  }

  
  /**
   * Any exception the entry throws while taking the value is ignored, so the caller gets no signal
   * that the value was rejected.
   */
  public void setIPAdresse(String ip){
    try{
      txtIPAdresses.setIPAddress( ip );
    }catch ( Exception e){}
  }

  
  @Override
  public JComponent isValidated() {
    if ( !txtIPAdresses.isEnabled() ) {
      return null; // no IP input expected or needed
    }

    String ipAdresse = txtIPAdresses.getIPAddress();
    if ( !ipAdresse.matches( validIpv4 ) ) {
      absPanel.emitError( parent.langpack.getString( "CCLicenseKeyPanel.license.invalideIP.title" ),
          parent.langpack.getString( "CCLicenseKeyPanel.license.invalideIP.msg" ) );
      return txtIPAdresses.asComponent();
    } else {
      // Reached only for well-formed addresses, so a match here reports the local-address error
      // instead of the format error.
      for ( String ip : notAllowedIP ) {
        if ( ip.equals( ipAdresse ) ) {
          absPanel.emitError( parent.langpack.getString( "CCLicenseKeyPanel.license.localIPNotAllowed.title" ),
              parent.langpack.getString( "CCLicenseKeyPanel.license.localIPNotAllowed.msg" ) );
          return txtIPAdresses.asComponent();
        }
      }
    }
    return null;
  }


  @Override
  public void setEnabled( boolean enabled ) {
    txtIPAdresses.setEnabled( enabled );
    lblIPAdresses.setEnabled( enabled );
  }


  @Override
  public boolean isEnabled() {
    return txtIPAdresses.isEnabled();
  }


  @Override
  public String getHostName() {
    // No name lookup happens; the host name is simply the entered address text.
    return getIPAdresse();
  }

  
}

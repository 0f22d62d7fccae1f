package com.inet.setup.panels.widget;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class represents an item as an IP address;<br>
 * Getting for the selected item an correct display if the item in an JList ot JComboBox is set
 *
 */
public class IPAdressItem {

  private InetAddress address = null;


  /**
   * The constructor for class instance with the given internet address
   *
   * @param address the internet address; if null, the address of the local host is used
   */
  public IPAdressItem( InetAddress address ) {
    // A null address falls back to the local host; if that lookup fails the stack trace is printed
    // and address stays null, so toString would throw.
    if ( address != null ){
      this.address = address;
    }else{
      try {
        this.address = InetAddress.getLocalHost();
      } catch ( UnknownHostException e ) {
        e.printStackTrace();
      }
    }
  }


  /**
   * This method returns the saved internet address of the class instance
   *
   * @return The saved internet address of the class instance
   */
  public InetAddress getIPAdresse() {
    return address;
  }


  @Override
  public String toString() {
    String hostAddress = address.getHostAddress();
    // A leading slash is removed so the display starts with the bare address.
    if ( hostAddress.startsWith( "/" ) ){
      hostAddress = hostAddress.substring( 1 );
    }
    
    String hostName =  address.getHostName();
    
    // When no name resolves, getHostName returns the address itself, so it is shown once instead
    // of as "x - x".
    if (hostAddress.trim().equalsIgnoreCase( hostName.trim() ) ){
      return hostAddress;
    }else{
      return hostAddress + " - " + hostName;      
    }
  }

}

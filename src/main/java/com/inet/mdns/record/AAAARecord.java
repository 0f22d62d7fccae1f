package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Encapsulation of the mDNS AAAA record.
 *
 */
public class AAAARecord extends Record {

  private InetAddress address;

  /**
   * Create a new AAAA record with the given domain and IPv6 address
   *
   * @param domain the domain
   * @param address the IPv6 address
   */
  public AAAARecord(String domain, Inet6Address address) {
    super(domain);
    this.address = address;
  }

  /**
   * Writes the address bytes as the record data of the AAAA record.
   */
  @Override
  void writeData(MDNSOutputStream outputStream) {
    // Only the raw bytes of the address are written, with no length prefix; Record.writeTo adds
    // the length.
    byte[] addressData = address.getAddress();
    if (addressData.length < 16) {
      byte[] bytes = addressData;
      addressData = new byte[16];
      for (int i = 0; i < 16; i++) {
        if (i < 11) {
          addressData[i] = bytes[i - 12];
        } else {
          addressData[i] = 0;
        }
      }
    }
    // The length written here becomes the record data length that Record.writeTo emits.
    outputStream.write(addressData, 0, addressData.length);
  }

  @Override
  public String toString() {
    return super.toString() + " " + address;
  }

  @Override
  public int getType() {
    return TYPE_AAAA;
  }

  /**
   * The IPv6 address of this AAAA record
   *
   * @return the IPv6 address
   */
  public InetAddress getAddress() {
    return address;
  }
}

package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

import java.net.Inet4Address;

/**
 * Encapsulation of the mDNS A record.
 *
 */
public class ARecord extends Record {

  private Inet4Address address;

  /**
   * Create a new A record with the given domain and IPv4 address
   *
   * @param domain the domain
   * @param address the IPv4 address
   */
  public ARecord(String domain, Inet4Address address) {
    super(domain);
    this.address = address;
  }

  /**
   * Writes the four IPv4 address bytes as the record data.
   */
  @Override
  void writeData(MDNSOutputStream outputStream) {
    // Exactly 4 bytes are written, so the record data length is always 4, which Record.read
    // requires when it parses an A record.
    outputStream.write(getAddress().getAddress(), 0, 4);
  }

  @Override
  public String toString() {
    return super.toString() + " " + getAddress();
  }

  @Override
  public int getType() {
    return TYPE_A;
  }

  /**
   * The IPv4 address of this A record
   *
   * @return the IPv4 address
   */
  public Inet4Address getAddress() {
    return address;
  }
}

package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

import java.net.Inet4Address;

/**
 * See hostname in A record
 */
public class ARecord extends Record {

  private Inet4Address address;


  /**
   * Create a new ARecord
   *
   * @param domain the domain of the host
   */
  public ARecord(String domain, Inet4Address address) {
    super(domain);
    this.address = address;
  }

  @Override
  void writePayloadTo(MDNSOutputStream out) {
    // Writes exactly the four raw address bytes, so the length prefix written by Record.writeTo is
    // always 4, matching the check Record.read applies to type A.
    out.write(getAddress().getAddress(), 0, 4);
  }

  @Override
  public String toString() {
    return super.toString() + " " + getAddress();
  }

  @Override
  public int getType() {
    return Record.TYPE_A;
  }

  /**
   * @return the address
   */
  public Inet4Address getAddress() {
    return address;
  }

}

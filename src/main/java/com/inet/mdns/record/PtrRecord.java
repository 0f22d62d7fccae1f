package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

/**
 * Encapsulation of the mDNS PTR record.
 *
 */
public class PtrRecord extends Record {

  private String serviceName;

  /**
   * Create a PTR record for the given serviceName.
   *
   * @param name the name of the service
   * @param serviceName the service name
   */
  public PtrRecord(String name, String serviceName) {
    super(name);
    this.serviceName = serviceName;
  }

  /**
   * The service name of this PTR record
   *
   * @return the service name
   */
  public String getServiceName() {
    return serviceName;
  }

  @Override
  public String toString() {
    return super.toString() + " " + serviceName;
  }

  /**
   * Writes the service name that this PTR record points to.
   */
  @Override
  void writeData(MDNSOutputStream outputStream) {
    // The record data is the target name in name encoding. Its length therefore depends on the
    // name, and Record.writeTo measures it.
    outputStream.writeName(serviceName);
  }

  @Override
  public int getType() {
    return TYPE_PTR;
  }

}

package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

/**
 * Points to a service name
 */
public class PtrRecord extends Record {

  private String serviceName;

  /**
   * Create a new PtrRecord
   *
   * @param serviceType the service type in UTF-8
   */
  public PtrRecord(String serviceType, String serviceName) {
    super(serviceType);
    this.serviceName = serviceName;
  }

  /**
   * @return the serviceName
   */
  public String getServiceName() {
    return serviceName;
  }

  @Override
  public String toString() {
    return super.toString() + " " + serviceName;
  }

  @Override
  void writePayloadTo(MDNSOutputStream out) {
    // The payload is the target name in DNS name encoding, so its length comes from the buffered
    // payload rather than the string length.
    out.writeName(serviceName);
  }

  @Override
  public int getType() {
    return Record.TYPE_PTR;
  }

}

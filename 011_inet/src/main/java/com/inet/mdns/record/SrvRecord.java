package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

/**
 * SRV record points to a host
 */
public class SrvRecord extends Record {

  private int priority;
  private int weight;
  private int port;
  private String target;


  /**
   * Create a new SrvRecord
   *
   * @param serviceType the service type in UTF-8
   */
  public SrvRecord(String serviceType, int priority, int weight, int port, String target) {
    super(serviceType);
    this.priority = priority;
    this.weight = weight;
    this.port = port;
    this.target = target;
  }

  /**
   * @return the target. Usually in UTF-8
   */
  public String getTarget() {
    return target;
  }

  /**
   * @return the port
   */
  public int getPort() {
    return port;
  }

  @Override
  void writePayloadTo(MDNSOutputStream out) {
    // Each value is written as a 16 bit short, so priority, weight and port are expected in 0 to
    // 65535.
    out.writeShort(priority);
    out.writeShort(weight);
    out.writeShort(port);
    out.writeName(target);
  }

  @Override
  public int getType() {
    return Record.TYPE_SRV;
  }

  @Override
  public String toString() {
    // Only the target appears here; priority, weight and port are left out of the text.
    return super.toString() + ": target " + target;
  }
}

package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

/**
 * Encapsulation of the mDNS SRV record.
 *
 */
public class SrvRecord extends Record {

  /**
   * Priority, weight and port are written as unsigned 16-bit values, so they must lie in 0 to
   * 65535.
   */
  private int priority;
  private int weight;
  private int port;
  private String target;

  /**
   * Create new SRV record
   *
   * @param name the name of the service
   * @param priority the priority
   * @param weight the weight
   * @param port the port number
   * @param target the host name of the service
   */
  public SrvRecord(String name, int priority, int weight, int port, String target) {
    super(name);
    this.priority = priority;
    this.weight = weight;
    this.port = port;
    this.target = target;
  }

  /**
   * The target host name of the service
   *
   * @return the host name
   */
  public String getTarget() {
    return target;
  }

  /**
   * The port number of the Service
   *
   * @return the port number
   */
  public int getPort() {
    return port;
  }

  /**
   * Field order matches Record.read: priority, weight, port, then the target name. Changing the
   * order breaks parsing of records written here.
   */
  @Override
  void writeData(MDNSOutputStream outputStream) {
    outputStream.writeShort(priority);
    outputStream.writeShort(weight);
    outputStream.writeShort(port);
    outputStream.writeName(target);
  }

  @Override
  public int getType() {
    return TYPE_SRV;
  }

  @Override
  public String toString() {
    return super.toString() + ": target " + target;
  }

}

/*
 * Answers the "server" XML-RPC calls with the report engine version and the running JVM's
 * java.version property.
 */
package com.inet.xmlrpc;

import com.inet.report.Engine;

public class ServerHandler implements InetXmlRpcServer {

  /*
   * (non-Javadoc)
   * @see com.inet.xmlrpc.InetXmlRpcServer#getVersion()
   */
  @Override
  public String getVersion() {
    return Engine.getVersion();
  }

  @Override
  public String getHandlerName() {
    return "server";
  }

  @Override
  public String getJavaVersion() {
    return System.getProperty("java.version");
  }
}

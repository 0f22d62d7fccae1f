package com.inet.xmlrpc;

public interface NamedHandler {

  /**
   * The name of the handler for XMLRPC services. For example,<br/>
   * if the handler name is <tt>server</tt>, its methods are called
   * like: <blockquote>
   *
   * <pre>
   * server.getVersion()
   * </pre>
   *
   * </blockQuote>
   *
   * @return String
   */
  public String getHandlerName();
}

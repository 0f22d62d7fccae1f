package com.inet.report.database.xml;

/**
 * Abstract interface to allow for different implementations of xml parsing
 */
interface TreeDataStreamReader {
  public int next() throws Exception;
  public String getLocalName();
  public Object getPrefix();
  public String getText();
  public void close() throws Exception;
  public String getAttributeValue(String attr);
  public String getNamespaceURI();
}

/*
 * Supplies a StAX-based XmlStreamReader over the connection's input stream as the tree data
 * reader.
 */
package com.inet.report.database.xml;

import java.net.URLConnection;

import javax.annotation.Nonnull;

public class XmlDataFactory extends TreeDataFactory {

  @Override
  @Nonnull
  TreeDataStreamReader getParser( URLConnection con ) throws Exception
  {
    return new XmlStreamReader(con.getInputStream());
  }
}

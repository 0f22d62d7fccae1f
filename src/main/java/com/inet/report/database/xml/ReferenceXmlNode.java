package com.inet.report.database.xml;

import com.inet.report.database.csvdata.ValueConverter;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A node which refer to other Node.
 * <br>
 * The node acts the node of the source. So the reference node only change the tree structure
 */
class ReferenceXmlNode extends XmlNode {

  private XmlNode source;
  /**
   * @param parent
   * @param source
   * @param locale
   */
  public ReferenceXmlNode(@Nonnull XmlNode parent, @Nonnull XmlNode source, Locale locale) {
    super(parent, source.getName(), locale);
    this.source = source;
  }
  
  @Override
  Object getValue() {
    // Value, type and converter all come from the source node; only the position in the tree is
    // its own.
    return source.getValue();
  }
  
  @Override
  int getType() {
    return source.getType();
  }
  
  @Override
  ValueConverter<?> getConverter() {
    return source.getConverter();
  }
}

package com.inet.report.database.xml;

/**
 * Parser for Metadata for a Tree file.
 */
public class TreeDataMetaDataParser extends TreeDataParser {

  private int tableInstances;

  @Override
  void endElement() {
    // An element that ends with children counts as one table instance.
    if (getCurrentNode().getChildrenCount() > 0) {
      tableInstances++;
    }
  }

  @Override
  boolean continueParsing() {
    // Once 1000 instances are counted, parsing stops.
    return tableInstances < 1000; // scan only the first 1000 entries
  }
}

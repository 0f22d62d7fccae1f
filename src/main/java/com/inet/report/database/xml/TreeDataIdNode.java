/*
 * A tree node whose value is a counter: it starts at 0, rises by one on each increment call, and
 * always reports type code 6.
 */
package com.inet.report.database.xml;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tree node for a auto increment field ID.
 */
class TreeDataIdNode extends TreeDataNode {

  private int value;

  TreeDataIdNode(@Nullable TreeDataNode parent, @Nonnull String name, Locale locale) {
    super(parent, name, locale);
  }

  void increment() {
    value++;
  }

  @Override
  Object getValue() {
    return value;
  }

  @Override
  int getType() {
    return 6;
  }
}

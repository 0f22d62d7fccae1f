package com.inet.report.database.xml;

import com.inet.report.database.csvdata.ValueConverter;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A node which wraps another node so that it operates as a single element.
 * used internally to wrap repeatable sections into a single row
 */
class TreeDataWrappedNode extends TreeDataNode {
  private TreeDataNode child;

  public TreeDataWrappedNode(@Nonnull TreeDataNode parent, @Nonnull TreeDataNode child, Locale locale ){
    super(parent, child.getName(), locale);
    this.child = child;
  }

  @Override
  Object getValue(){
    return child.getValue();
  }

  @Override
  int getType(){
    return child.getType();
  }

  @Override
  ValueConverter<?> getConverter(){
    return child.getConverter();
  }
}

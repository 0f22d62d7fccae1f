/*
 * Holds one object, fixed at construction, and returns it unchanged from getSource as a
 * SourceProvider.
 */
package com.inet.report.filechooser.transferable;

public class SourceWrapper implements SourceProvider {

  private final Object source;

  public SourceWrapper( Object source ) {
    this.source = source;
  }

  @Override
  public Object getSource() {
    return source;
  }

}

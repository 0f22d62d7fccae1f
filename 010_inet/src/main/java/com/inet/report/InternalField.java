package com.inet.report;

import java.io.PrintWriter;

/**
 * Internal helper field for containing auxiliary data.
 */
final class InternalField extends Field {

  /**
   * Auxiliary flag value.
   */
  byte marker;

  @Override
  Field[] getSubFields(int slot) {
    // Returns an array of the requested length whose entries are all null.
    return new Field[slot];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  Object getValue() throws ReportException {
    // Carries no value of its own.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeContent(PrintWriter pw, int ind) {
    // if this method is called something is wrong
    throw new IllegalArgumentException("Internal error, please report.");
  }
}

package com.inet.report;

import java.io.PrintWriter;

/**
 * Field that can not be written.
 */

final class ReferenceField extends Field {

  byte type2;

  /**
   * 
   * @see com.inet.report.Field#getChildFields(int)
   */
  final Field[] getChildFields(int cnt) {
    // Returns an array of cnt null entries for the caller to fill.
    return new Field[cnt];
  }

  /**
   * Set the Name of the Field.
   * 
   * @param inName
   *          the new name of this field
   */
  public final void setName(String inName) {
    name = inName;
  }

  /**
   * Always throws an IllegalArgumentException.
   */
  protected final void writeBody(PrintWriter out,int depth) {
    // This field is never written; any attempt always throws.
    throw new IllegalArgumentException("Internal error, please report.");
  }

}

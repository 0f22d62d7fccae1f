/*
 * Holds a value set directly by code: getValue returns it as stored, renaming is ignored, it
 * references no other fields and it writes nothing to XML.
 */
package com.inet.report;

import java.io.PrintWriter;

public class ValueField extends Field {
  private Object value;

  @Override
  public void setName(String newValue) throws ReportException {
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  Object getValue() throws ReportException {
    return this.value;
  }

  @Override
  Field[] getReferencedFields(int index) {
    return null;
  }

  @Override
  protected void saveFieldXml(PrintWriter writer, int depth) {
  }
}

package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BooleanFormat;
import com.inet.report.renderer.doc.ValueSink;

/**
 * Nimmt Daten zu einen {@link com.inet.report.BooleanFieldElement} auf.
 */
class BooleanValueOperation extends ValueElement {

  /**
   * Formatting rule handed unchanged to the sink together with the raw value.
   */
  private final BooleanFormat format;

  private final Boolean value;

  /**
   * @param value der Wert.
   * @param display der Anzeigestring.
   * @param format das Format.
   * @param layout das Layout zur Ermittlung von Breite und H&ouml;he.
   * @param height die H&ouml;he des Layouts.
   */
  public BooleanValueOperation( Boolean value, String display, BooleanFormat format, StyledFontKey layout, int height ) {
    // Display string, layout and height are kept by ValueElement so the sink gets both the raw
    // boolean and its rendered text.
    super( display, layout, height );
    this.value = value;
    this.format = format;
  }

  @Override
  void write( ValueSink sink ) throws ReportException {
    // Passes the raw value alongside the display text, so the sink can emit a typed value instead
    // of only text.
    sink.writeBoolean( value, getDisplay(), format, getLayout(), getHeight() );
  }

}

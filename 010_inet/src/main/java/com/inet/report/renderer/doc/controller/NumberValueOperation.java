package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.doc.ValueSink;

/**
 * Nimmt Daten zu einen {@link NumberFieldElement} auf.
 */
class NumberValueOperation extends ValueElement {

  private final NumberFormatter formatter;

  private final Number number;

  /**
   * @param number die Zahl.
   * @param display der Anzeigestring.
   * @param formatter der Formatter.
   * @param layout das Layout zur Ermittlung von Breite und H&ouml;he.
   * @param height die H&ouml;he des Layouts.
   */
  public NumberValueOperation( Number number, String display, NumberFormatter formatter, StyledFontKey layout,
          int height ) {
    // Raw number and formatter are stored here; display text, layout and height go to
    // ValueElement.
    super( display, layout, height );
    this.number = number;
    this.formatter = formatter;
  }

  @Override
  void write( ValueSink sink ) throws ReportException {
    // The sink gets the raw number together with the formatted text and can write either.
    sink.writeNumber( number, getDisplay(), formatter, getLayout(), getHeight() );
  }

}

package com.inet.report.renderer.doc;

import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;

import java.util.Date;

/**
 * Interface for renders which does a value formatting themselves.
 */
public interface FormattedValueRenderer
{

  /**
   * Draws given number with formatter parameter.
   */
  void render( Number value, String pattern, NumberFormatter2 formatter, TextStyle font, int align ) throws ReportException;

  /**
   * Draws a date.
   */
  void render( Date value, String pattern, DateFormatSettings formatter, TextStyle font, int align ) throws ReportException;

  /**
   * Draws a time value with the given time format.
   */
  void render( Date value, String pattern, TimeFormat formatter, TextStyle font, int align ) throws ReportException;

  /**
   * Draws a date and time together, using both the date settings and the time format, ordered and
   * separated as dateOrderSeparator gives.
   */
  void render( Date value, String pattern, DateTimeOrderSeparator dateOrderSeparator, DateFormatSettings dateSettings, TimeFormat timeFormat, TextStyle font, int align ) throws ReportException;

  /**
   * Draws a boolean value.
   */
  void render( Boolean value, String pattern, BooleanFormat formatter, TextStyle font, int align ) throws ReportException;
}

package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.TextAttributes;

import java.sql.Date;
import java.sql.Time;

/**
 * This interface is used to create text output for a given value with format type.
 */
public interface ValueFormatter {

  /**
   * Format a number.
   *
   * @param number the number to format
   * @param dataDisplay the data display
   * @param numberFormat the number format
   * @param textAttributes the text attributeds
   * @param fieldType the field type
   * @throws ReportException thrown in case of invalid data, unknown field or invalid layout
   */
  void formatNumber(Number number,
                    String dataDisplay,
                    NumberFormatSpec numberFormat,
                    TextAttributes textAttributes,
                    final int fieldType) throws ReportException;

  /**
   * Format a {@link Date}.
   * 
   * @param date the date to format
   * @param dataDisplay the data display
   * @param dateFormat the date format
   * @param textAttributes the text attributeds
   * @param fieldType the field type
   * @throws ReportException thrown in case of invalid data, unknown field or invalid layout
   */
  void formatSqlDate( Date date,
                      String dataDisplay,
                      DateFormatSpec dateFormat,
                      TextAttributes textAttributes,
                      int fieldType ) throws ReportException;

  /**
   * Format a {@link Time}.
   * 
   * @param time the time to format
   * @param dataDisplay the data display
   * @param timeFormat the time format
   * @param textAttributes the text attributeds
   * @param fieldType the field type
   * @throws ReportException thrown in case of invalid data, unknown field or invalid layout
   */
  void formatTime( Time time,
                   String dataDisplay,
                   TimeFormatSpec timeFormat,
                   TextAttributes textAttributes,
                   int fieldType ) throws ReportException;

  /**
   * Format a {@link java.util.Date}.
   * 
   * @param dateTime the date and time to format
   * @param dataDisplay the data display
   * @param dateTimeFormat the date and time format
   * @param dateFormat the date format
   * @param timeFormat the time format
   * @param textAttributes the text attributeds
   * @param fieldType the field type
   * @throws ReportException thrown in case of invalid data, unknown field or invalid layout
   */
  void formatDateTime( java.util.Date dateTime,
                       String dataDisplay,
                       DateTimeFormat dateTimeFormat,
                       DateFormatSpec dateFormat,
                       TimeFormatSpec timeFormat,
                       TextAttributes textAttributes,
                       int fieldType ) throws ReportException;

  /**
   * Format a {@link Boolean}.
   * 
   * @param value the boolean to format
   * @param dataDisplay the data display
   * @param booleanFormat the Boolean format
   * @param textAttributes the text attributeds
   * @param fieldType the field type
   * @throws ReportException thrown in case of invalid data, unknown field or invalid layout
   */
  void formatBoolean(Boolean value,
                     String dataDisplay,
                     BooleanFormatSpec booleanFormat,
                     TextAttributes textAttributes,
                     final int fieldType)throws ReportException;
}

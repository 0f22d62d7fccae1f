package com.inet.report;

import com.inet.annotations.PublicApi;

import java.util.Properties;

/**
 * Checks properties before they are set.
 */
@PublicApi
public interface PropertiesChecker
{
  /**
   * Checks the properties before the key-value pairs are set.
   *
   * @param properties the key-value pairs that should be set
   * @param settings the object that represents the report where the properties should be set
   * @throws ReportException if the properties are not allowed
   */
  void checkProperties( Properties properties, Object settings ) throws ReportException;


  /**
   * Checks the properties before the key-value pairs are set.
   *
   * @param engine the Engine for which the checker should be executed
   * @param properties the key-value pairs that should be set
   * @param settings the object that represents the report where the properties should be set
   * @throws ReportException if the properties are not allowed
   */
  void checkProperties( Engine engine, Properties properties, Object settings ) throws ReportException;

  /**
   * Checks the properties of the HTML page. Does nothing by default.
   *
   * @param properties The properties.
   * @throws ReportException if the properties are not allowed
   */
  default void checkHtmlPageProperties( Properties properties ) throws ReportException
  {
    // do nothing
  }
}

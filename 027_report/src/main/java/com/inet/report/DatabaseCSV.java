/*
 * Configures CSV sources to skip SQL-92 syntax and to escape everything, both unlocked.
 */
package com.inet.report;

/**
 * The CSV database type.
 * 
 */
public class DatabaseCSV extends Database
{
  public DatabaseCSV()
  {
    configuration.setUseSQL92syntax(false, false, false);
    configuration.setUseEscapeEverything(true, false);
  }
}

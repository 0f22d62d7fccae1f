package com.inet.report;

/**
 * This is a generic JDBC datasource with special functions for database CSV. This class is intended for internal use
 * only.
 */
public class DatabaseCSV extends Database {

  /**
   * Create instance
   */
  public DatabaseCSV() {
    // Both are set as non-user settings, so a later call marked as set by the user can still
    // override them.
    getConfiguration().setUseSQL92syntax( false, false, false );
    getConfiguration().setUseEscapeEverything( true, false );
  }

}

package com.inet.report;

/**
 *  This is the extension of the abstract base class "DataBase" for Access.
 * This class mainly deals with Access specific handling of queries.
 * For further information on how a database class should be designed, please consult the base-class documentation.
 *
 */
public class DatabaseAccess extends Database {

  public DatabaseAccess() {
    //Access uses the keyword AS for aliases
    configuration.setAliasToken("AS", false);
  }

  /**
   * Names beginning with a digit always need quoting for Access.
   */
  final boolean needsQuoting(String name) {
    // An empty name throws StringIndexOutOfBoundsException here; a null name throws
    // NullPointerException.
    switch (name.charAt(0)) {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
            return true;

      default:
            return super.needsQuoting(name);
    }
  }

  /**
   *  Same as the base implementation, but the second entry of the result is always cleared for Access.
   */
  final String[] parseTableNames(DatabaseTables dbTables, String sql) {
    String[] dbName = super.parseTableNames(dbTables, sql);
    // This relies on the base result having at least two entries; a shorter array would throw
    // ArrayIndexOutOfBoundsException.
    dbName[1] = null;

    return dbName;
  }

  public String convertToString(String sql) {
    return "Cstr(" + sql + ")";
  }

  public String convertToInt(String sql) {
    return "int( " + sql + ")";
  }

  public String convertToDouble(String sql) {
    return "Cdbl( " + sql + ")";
  }

  public String convertToDate(String day, String month, String year) {
    // The date string is put together day first, day/month/year, before Cvdate converts it.
    return "Cvdate(Cstr(" + day + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + year + "))";
  }

  public String convertToTime(String hour, String min, String sec) {
    return "Cvdate(Cstr(" + hour + ")+':'+Cstr(" + min + ")+':'+Cstr(" + sec + "))";
  }

  public String convertToTime(String sql) throws ReportException {
    // Single-argument time conversion is always rejected, with error code 150.
    throw new ReportException("Not Executable on Database.", 150);
  }

  public String convertToTimeStamp(String day, String month, String year, String hour, String min, String sec) {
    return "Cvdate(Cstr(" + day + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + year + ")+ ' ' + Cstr(" + hour + ")+':'+Cstr(" + min + ")+':'+Cstr(" + sec + "))";
  }

  /**
   * Access DB limits the alias names strings to max 256 characters.
   */
  public int getMaxAliasNameLength() {
    return 256;
  }

}

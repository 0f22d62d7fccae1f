package com.inet.report;

import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.i18n.ErrorCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Database that provides custom data. The implementation can used for data with no table or complex data.
 * 
 *
 */
public class DatabaseSetData extends Database {
  private final HashMap<String, ResultSet> data = new HashMap<String, ResultSet>();

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean useJdbcDriver() {
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean scanSourceType( TableSource table, ParameterList distributeInformations, boolean alsoGroups ) throws SQLException, ReportException {
    // Always true; sources are never scanned because their data comes only from setData.
    return true;
  }

  /**
   * {@inheritDoc}
   * 
   * @throws ReportException if no data was set for the table
   */
  @Override
  public TableData getTableSourceData( TableSource table ) throws ReportException {
    String key = table.getDatabaseIdentifier();
    ResultSet resultSet = data.get( key );
    if(resultSet != null) {
      return new TableData( resultSet );  
    }
    // Looking up a table before setData was called for its identifier is an error and no empty
    // data is returned.
    throw ReportExceptionFactory.createReportException(ErrorCode.DataNotSetForTable, key);
  }

  /**
   * Set the data
   * 
   * @param databaseIdentifier the name of the sources
   * @param result the resultset with the data
   */
  public void setData(String databaseIdentifier, ResultSet result) {
    // A second call with the same identifier replaces the earlier result set.
    data.put( databaseIdentifier, result );
  }
  
  /**
   * Set the data
   * 
   * @param databaseIdentifier the name of the sources
   * @param fields all fields.
   * @param data the all data.
   */
  public void setData( String databaseIdentifier, String[] fields, Object[][] data ) {
    SimpleResultSet simpleResultSet = new SimpleResultSet( fields );
    // Each inner array is one row and must follow the order of the fields array.
    simpleResultSet.getAllRows().addAll( Arrays.asList( data ) );
    setData( databaseIdentifier, simpleResultSet );
  }

}

/*
 * Supplies report data and structure from JDBC data sources. Subclasses provide the SQL syntax and
 * the raw metadata result sets for tables, procedures and procedure columns, and this class turns
 * those into source listings and column lists. getTableSourceInfos reads the rows from getTables
 * and getProcedures into TableSourceInfo objects keyed by qualified name. getColumns opens a
 * connection from the table source's data source, runs a query or reader that yields metadata, and
 * maps each result column through addColumns. Subclasses can change how a column is named by
 * overriding getColumnName.
 */
package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.TableSource;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@PublicApi
public abstract class JdbcData
  extends BaseDataFactory
{

  public abstract SqlSyntax getSqlSyntax();

  @Override
  @Nonnull
  public TableData getTableSourceData( TableSource ts ) throws ReportException
  {
    try
    {
      // Wraps the table source's own result set; TableData also keeps the result set's statement,
      // so closing the TableData closes both.
      return new TableData( ts.getResultSet() );
    }
    catch( SQLException e )
    {
      // Driver failures surface as a ReportException with the SQLException kept as its cause, the
      // same pattern used throughout this class.
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  @Override
  public boolean getReportDataPerInstance()
  {
    return true;
  }

  /**
   * @param ds the data source
   * @param catalog the catalog
   * @return a map of all sources provided by the given data source.
   * @throws ReportException on error
   */
  @Override
  @Nonnull
  public Map<String, TableSourceInfo> getTableSourceInfos( Datasource ds, String catalog ) throws ReportException
  {
    // Keyed by the qualified name built by TableSourceInfo, for example catalog "db", schema "dbo"
    // and table "orders" give "db.dbo.orders", so a later row with the same qualified name
    // replaces an earlier one.
    Map<String, TableSourceInfo> map = new HashMap<>();
    try
    {
      // first collect tables
      ResultSet rs = getTables( ds, catalog );
      // Rows are read as catalog, schema, name and type name in columns 1 to 4, so getTables must
      // return that layout.
      boolean found = rs.next();
      if( !found )
      {
        // second chance if nothing was found
        rs.close();
        // If the requested catalog yields no rows at all, the listing is retried without a
        // catalog; the first result set is closed before its variable is reused.
        rs = getTables( ds, null );
        found = rs.next();
      }
      if( found )
      {
        // A do-while is used because the rs.next() call above has already moved to the first row.
        do
        {
          String scatalog = rs.getString( 1 );
          String sschema = rs.getString( 2 );
          String name = rs.getString( 3 );
          String typeName = rs.getString( 4 );

          int type;
          if( "VIEW".equals( typeName ) )
          {
            type = TableSourceInfo.TYPE_VIEW;
          }
          else if( "TABLE".equals( typeName ) )
          {
            type = TableSourceInfo.TYPE_TABLE;
          }
          else if( "SYSTEM TABLE".equals( typeName ) )
          {
            type = TableSourceInfo.TYPE_SYSTEM_TABLE;
          }
          else
          {
            // Any other type name is skipped; inside a do-while, continue jumps to the rs.next()
            // condition, so the loop still advances.
            continue;
          }
          TableSourceInfo tableSource = new TableSourceInfo( scatalog, sschema, name, type );
          map.put( tableSource.getName(), tableSource );
        }
        while( rs.next() );
      }
      rs.close();

      try
      {
        // now collect stored procedures
        rs = getProcedures( ds, catalog );
        // Procedures are read from columns 1 to 3 only and all get the procedure type.
        while( rs.next() )
        {
          String scatalog = rs.getString( 1 );
          String sschema = rs.getString( 2 );
          String name = rs.getString( 3 );
          int type = TableSourceInfo.TYPE_SPROC;
          TableSourceInfo tableSource = new TableSourceInfo( scatalog, sschema, name, type );
          // A procedure never replaces a table, view or system table that has the same qualified
          // name.
          if( map.get( tableSource.getName() ) == null )
          {
            map.put( tableSource.getName(), tableSource );
          }
        }
        rs.close();
      }
      catch( Exception e )
      {
        // Any failure while listing procedures is only logged, so the tables found so far are
        // still returned.
        BaseUtils.info( "procedures not supported by this datasource: " + e );
      }
    }
    catch( SQLException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
    return map;
  }

  /**
   * @param ts the data source
   * @return the list with the database columns informations
   * @throws ReportException on error
   */
  @Override
  public List<ColumnInfo> getColumns( TableSource ts ) throws ReportException
  {
    // The connection is closed when the method returns or throws, after the statement or
    // ProcedureReader opened on it has been closed.
    try( Connection con = ts.getDatasource().getConnection() )
    {
      int version = con.getMetaData().getDriverMajorVersion();
      int type = ts.getType();
      List<ColumnInfo> result;

      // The numeric source types are used as they stand: types 1 and 3 are read through a plain
      // SQL query, type 2 through ProcedureReader, and any other value is rejected.
      switch( type )
      {
        case 1:
        case 3:
          result = new ArrayList<>();
          String s;
          if( type == 3 )
          {
            // Type 3 takes the source's SQL with prompt values filled in and passes it through
            // changeWhereToNoRows before running it; only the result's metadata is read.
            s = DatabaseTables.changeWhereToNoRows( ts.getSqlWithPromptFieldValues() );
          }
          else
          {
            s = getSourceNameWithChange( ts, getConfiguration().isUseEscapeEverything() );
            // The condition 1=0 is never true, so the query returns no rows but still reports its
            // columns.
            s = "SELECT * FROM " + s + " WHERE 1=0";
          }
          try( Statement stmt = con.createStatement() )
          {
            try
            {
              // At most one row is requested; a driver that refuses the limit only logs in debug
              // mode, and the query still runs.
              stmt.setMaxRows( 1 );
            }
            catch( SQLException e )
            {
              // not every driver supports setMaxRows
              if( BaseUtils.isDebug() )
              {
                BaseUtils.debug( e );
              }
            }
            try( ResultSet rs = DatabaseUtils.executeQuery( stmt, s, null ); )
            {
              addColumns( rs, result, version, ts );
            }
          }
          break;
        case 2:
          try( ProcedureReader reader = new ProcedureReader( this, con, ts ) )
          {
            reader.setParameterValues( SummaryFieldUtils.getPromptValues( SummaryFieldUtils.getPromptFields( ts ) ) );
            reader.setNullParameters( 1 ); // set null to all PMFields
            // The reader's own column list is the starting point, and the columns of its result
            // set are appended to it.
            result = reader.getColumnInfos();
            try
            {
              addColumns( reader.getResultSet(), result, version, ts );
            }
            catch( ReportException e )
            {
              // An unknown-prompt error while reading the result set keeps the columns collected
              // so far; any other ReportException is rethrown.
              if( e.getErrorCode() != ReportErrorCode.UnknownPrompt.getErrorCodeNumber() )
              {
                throw e;
              }
            }
          }
          break;
        default:
          // this datasource doesn't provides this type of source
          throw new IllegalStateException( "Not supported source type: " + type );
      }
      return result;
    }
    catch( SQLException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * Add the columns names and type of the provided result set with the table column fields
   * provided by the database connection (driver).
   *
   * @param rs the result set
   * @param columns the new columns
   * @param version the driver version
   * @param ts the table source
   * @throws SQLException on error
   */
  @SuppressWarnings("boxing")
  private void addColumns(
                           ResultSet rs,
                           List<ColumnInfo> columns,
                           int version,
                           TableSource ts ) throws SQLException
  {
    // get the meta data and the columns count
    ResultSetMetaData meta = rs.getMetaData();
    // JDBC column indexes start at 1, so the loop runs from 1 to the column count inclusive.
    int columncount = meta.getColumnCount();
    // loop through each column, adding a
    // column description object to the table model
    for( int i = 1; i <= columncount; i++ )
    {
      String name = meta.getColumnName( i );
      String label = meta.getColumnLabel( i );
      // The index passed on is zero-based (i - 1), while name and label come from the 1-based
      // metadata calls.
      name = getColumnName( name, label, version, ts, i - 1 );
      int dbtype = meta.getColumnType( i );
      // The java.sql.Types code is converted by DatabaseTables.mapSqlTypeToCCType into the type
      // code stored in ColumnInfo.
      int type = DatabaseTables.mapSqlTypeToCCType( dbtype );
      columns.add( new ColumnInfo( name, type ) );
    }
  }

  protected abstract ResultSet getTables( Datasource ds,
                                          String catalog ) throws SQLException, ReportException;

  protected abstract ResultSet getProcedures( Datasource ds,
                                              String catalog ) throws SQLException, ReportException;

  protected abstract ResultSet getProcedureColumns( Datasource ds,
                                                    String catalog,
                                                    String schema,
                                                    String procedureName ) throws SQLException, ReportException;

  /**
   * By default the label, driver version, table source and index are ignored and the metadata
   * column name is kept; subclasses may override this.
   */
  protected String getColumnName( String name, String label, int version, TableSource ts, int i )
  {
    return name;
  }

  /**
   * Its result is placed directly after FROM in the metadata query of getColumns, with the second
   * argument taken from the configuration's isUseEscapeEverything flag.
   */
  protected abstract String getSourceNameWithChange( TableSource table, boolean getSourceName );
}

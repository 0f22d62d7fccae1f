package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.base.model.Parameter;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseSAPDB;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Database element like table, view or store procedure.
 */
public class DatabaseEntry {

  /** table */
  public static final int TYPE_TABLE = 0;

  /** system table */
  public static final int TYPE_SYSTEM_TABLE = 1;

  /** view */
  public static final int TYPE_VIEW = 10;

  /** view with parameter */
  public static final int TYPE_VIEW_WITH_PARAM = 11;

  /** database extern procedure */
  public static final int TYPE_SPROC = 20;

  /** database extern procedure with parameter */
  public static final int TYPE_SPROC_WITH_PARAM = 21;

  private Datasource datasource;

  private int entryType;

  private DatabaseEntryPath path;

  private ArrayList<Parameter> parameters;

  /**
   * Create a database entry.
   *
   * @param ds datasource of this entry
   * @param catalog DatabaseMetaData.getSchemas()[TABLE_CATALOG]
   * @param schema DatabaseMetaData.getSchemas()[TABLE_SCHEM]
   * @param name DatabaseMetaData.getSchemas()[TABLE_NAME]
   * @param type Entry type like table or view
   * @param oracle if true the catalog is kept, otherwise it is ignored
   */
  public DatabaseEntry(Datasource ds, String catalog, String schema, String name, int type, boolean oracle) {
    datasource = ds;
    entryType = type;
    // The catalog is dropped for every datasource that is not flagged as Oracle, so the path then
    // holds only schema and name.
    catalog = oracle ? catalog : null;
    // A schema of "." is treated as no schema.
    if( ".".equals( schema ) ) {
      schema = null;
    }
    path = new DatabaseEntryPath(catalog, schema, name);
  }

  /**
   * Get the type of this database entry @see #TYPE_TABLE #TYPE_VIEW #TYPE_SPROC_WITH_PARAM
   *
   * @return type
   */
  public int getEntryType() {
    return entryType;
  }

  /**
   * Get the datasource name from this entry
   *
   * @return name of the datasource
   * @see Datasource#getDataSourceConfigurationName()
   */
  public String getDatasourceName() {
    return datasource.getDataSourceConfigurationName();
  }

  /**
   * Get the path of this entry. Contains catalog, schema and name.
   *
   * @return path
   */
  public DatabaseEntryPath getPath() {
    return path;
  }

  /**
   * If this entry returns a resultset.
   *
   * @return true by this implementation
   */
  public boolean returnsResultSet() {
    return true;
  }

  /**
   * Check if this entry is a store procedure ({@link #TYPE_SPROC}, ...)
   *
   * @return true if it is a store procedure
   */
  public boolean isStoreProcedure() {
    // Views with parameters count as stored procedures here, so their parameters are loaded like
    // those of a procedure.
    return entryType == TYPE_SPROC || entryType == TYPE_SPROC_WITH_PARAM || entryType == TYPE_VIEW_WITH_PARAM;
  }

  /**
   * Load all parameters of this entry. The parameters are loaded only once.
   *
   * @throws ReportException if the parameter loading throws an exception
   */
  public synchronized void loadParameters() throws ReportException {
    // Loaded once; a non-null list, even an empty one, means loading already ran.
    if (parameters != null) {
      return;
    }
    // Set before the early return so that tables and plain views end with an empty, loaded list.
    parameters = new ArrayList<>();

    if (!isStoreProcedure()) {
      return;
    }
    DataFactory dataFactory = datasource.getDataFactory();
    // The connection is opened only to be held for the metadata read and is closed by
    // try-with-resources.
    try (Connection conn = datasource.getConnection()) {
      TableSource table = datasource.createTableSource(path.getFullName());
      List<ColumnInfo> columns = dataFactory.getColumns(table);
      // The temporary table source is removed again so the datasource is left as it was.
      datasource.removeTableSource(table);
      for (int i = 0; i < columns.size(); i++) {
        ColumnInfo colinfo = columns.get(i);
        Parameter param = new Parameter();
        param.setColumnName(colinfo.getName());
        param.setColumnType(colinfo.getColumnType());
        // ignore all result columns
        if (param.getColumnType() != 3) {
          param.setDataType(colinfo.getDataType());
          parameters.add(param);
        }
      }
      // For this data factory a return value parameter is appended, with data type -10 so
      // getInputParameters leaves it out.
      if (dataFactory instanceof DatabaseSAPDB) {
        Parameter param = new Parameter();
        param.setColumnName("RETURN_VALUE");
        param.setColumnType(3);
        param.setDataType(-10);
        parameters.add(param);
      }
    } catch (Exception e) {
      // Reset to null so a later call retries the load instead of keeping a partial list.
      parameters = null;
      if (BaseUtils.isWarning()) {
        BaseUtils.warning(e);
      }
      throw ReportExceptionFactory.createReportExceptionWithCause(e, ReportErrorCode.errorReadingSPParams, new Object[] {getPath().getFullName()});
    }
  }

  /**
   * All input parameter of this entry. This is not null if loadParameter() is called before.
   *
   * @return a list of input parameter or empty
   * @throws IllegalStateException Parameter are not loaded
   * @see #loadParameters()
   */
  public List<Parameter> getInputParameters() {
    // Parameters must be loaded first; an entry without parameters still yields an empty list, not
    // this exception.
    if (parameters == null) {
      throw new IllegalStateException("The parameter list is empty. Please execute loadParameters() first.");
    }
    List<Parameter> list = new ArrayList<>();
    for (Parameter p : parameters) {
      // Only In and InOut parameters are returned, each as a copy, so callers can set values
      // without changing this entry.
      switch (p.getColumnType()) {
        case DatabaseMetaData.procedureColumnInOut:
        case DatabaseMetaData.procedureColumnIn:
          // do not copy parameters of data type -10
          if (p.getDataType() != -10) {
            list.add(p.copy());
          }
          break;
      }
    }
    return list;
  }
}

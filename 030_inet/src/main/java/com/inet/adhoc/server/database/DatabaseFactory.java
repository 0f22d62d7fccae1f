package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Parameter;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.server.TableSourceHelper;
import com.inet.adhoc.server.handler.DataInfo;
import com.inet.adhoc.server.handler.DataLinksPageHandler;
import com.inet.adhoc.server.handler.DatasourcePageHandler;
import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.adhoc.server.handler.PageInfo;
import com.inet.report.Database;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Section;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.EngineUtils;

import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helper class for handling {@link DatabaseEntry} objects.
 */
public class DatabaseFactory {

  /** system schemas */
  private static final Set<String> systemSchemas = new HashSet<String>() {
    {
      // Tables in these schemas are hidden when system tables are excluded; the match is
      // case-sensitive.
      add("INFORMATION_SCHEMA");
      add("sys");
    };
  };

  /**
   * Get all fields for the given tablesources. If a password is needed it reads the password of the given session.
   * 
   * @param tableSourceDefList list with tablesources
   * @param session the session data
   * @param refEngine an optional engine from which the connections may be reused
   * @return list of all fields
   * @throws ReportException report exception
   */
  public List<FieldVO> getTableSourceFields(List<TableSourceVO> tableSourceDefList, PasswordData session,
                                        Engine refEngine) throws ReportException {
    if (session == null) {
      throw new IllegalArgumentException("Parameter 'session' is null.");
    }
    if (tableSourceDefList == null) {
      throw new IllegalArgumentException("Parameter 'tables' is null.");
    }
    List<FieldVO> fieldList = new ArrayList<FieldVO>();

    // Without a reference engine a new empty engine is created, so no connections are reused.
    Engine engine = refEngine != null ? refEngine : RDC.createEmptyEngine("java");
    DatabaseTables databaseTables = engine.getDatabaseTables();
    for ( TableSourceVO tableSourceDef : tableSourceDefList ) {
      fieldList.addAll(getTableSourceFields(databaseTables, tableSourceDef, session));
    }
    return fieldList;
  }

  /**
   * Get all fields for the given tablesource. If a password is needed it reads the password of the given session.
   * 
   * @param databaseTables the report database
   * @param table The tablesource "as defined in the gui"
   * @param passwordHolder the password holder if a datasources need a password
   * @return list of FieldVO
   * @throws ReportException report exception
   */
  public List<FieldVO> getTableSourceFields(DatabaseTables databaseTables, TableSourceVO table,
                                        PasswordData passwordHolder) throws ReportException {
    List<FieldVO> fieldVOList = new ArrayList<FieldVO>();
    String dsName = table.getDatasource();
    Datasource ds = databaseTables.getDatasource(dsName);
    // A new datasource gets the session password only if it is non-blank; an existing datasource
    // keeps its own settings.
    if (ds == null) {
      ds = databaseTables.createDatasource(dsName);
      String password = passwordHolder.getPassword(dsName);
      if (password != null && password.trim().length() > 0) {
        ds.setPassword(password);
      }
    }

    // The connection is opened to check that the datasource is reachable; an SQL failure becomes a
    // connection error.
    try (Connection testConn = ds.getConnection()) {
      TableSource tableSource = ds.getTableSourceIfExist(table.getAlias());
      if (tableSource == null) {
        if( !table.isCommand() ) {
          // For an artificial alias the engine picks the alias, and the table definition is
          // updated to match it.
          if( table.isArtificialAlias() ) {
            tableSource = ds.createTableSource( table.getDatabaseIdentifier() );
            // take over the alias computed for an artificial tablesource name
            if (!table.getAlias().equals(tableSource.getAlias())) {
            table.setAlias(tableSource.getAlias());
          }
          } else {
            tableSource = ds.createTableSource( table.getDatabaseIdentifier(), table.getAlias() );
          }
          // Input parameters are applied only to newly created non-command table sources.
          setParameterValue(table, tableSource);
        } else {
          tableSource = ds.createTableSourceCommand( table.getAlias(), table.getSqlStatement(), table.getQuoteStringPrompts() );
        }
      }
      // command tablesources are not refreshed
      if( !table.isCommand() ) {
        // Command table sources keep their fields as defined and are not refreshed from the
        // database.
        tableSource.refresh();
      }
      List<FieldVO> fields = PageHandlerUtilities.getAllFieldsOfTablesource( tableSource );
      fieldVOList.addAll( fields );
    } catch (SQLException e) {
      throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.errorConnecting );
    }
    return fieldVOList;
  }

  /**
   * Set the set the parameter (prompts) to the TableSourceVO 
   * @param tableSourceVO the TableSourceVO definition
   * @param ts the TableSource 
   * @throws ReportException report exception
   */
  public void setParameterValue( TableSourceVO tableSourceVO, TableSource ts ) throws ReportException {
    List<Parameter> params = tableSourceVO.getParameters();
    // An empty parameter list leaves the table source unchanged.
    if( params.size() > 0 ) {
      if( tableSourceVO.isCommand() ) {
        for( Parameter p : params ) {
          // For commands each parameter value goes to the prompt field of the same name in the
          // engine.
          PromptField pf = EngineUtils.getEngine( ts.getDatasource() ).getPromptField( p.getColumnName() );
          pf.setPromptValue( p.getValue() );
        }
      } else {
        // The three arrays are index-aligned: entry i of names, types and values belongs to
        // parameter i.
        String[] names = new String[params.size()];
        int[] types = new int[params.size()];
        Object[] values = new Object[params.size()];

        for( int i = 0; i < params.size(); i++ ) {
          Parameter p = params.get( i );
          names[i] = p.getColumnName();
          types[i] = p.getDataType();
          values[i] = p.getValue();
        }
        ts.setInputParameter( names, types, values );
      }
    }
  }

  /**
   * Create a full table source definition with alias, name, columns and parameters for the given table. If more than one parameter are listed and any of
   * them has no explicitly set value then the table may be a procedure which expects output parameter.
   *
   * @param table The tablesource which should get field information.
   * @param usedTables a list of all table already used
   * @param session the edited session object
   * @param fileName the report file in case of external datasources
   * @return the table
   * @throws ReportException report exception
   * @throws NeedParametersException if the creation needs parameters with values
   */
  public TableSourceVO fillTableSourceVO(TableSourceVO table, List<TableSourceVO> usedTables, PasswordData session, URL fileName) throws ReportException, NeedParametersException {
    if (table == null) {
      throw new IllegalArgumentException("Parameter 'table' is null.");
    }
    if (usedTables == null) {
      throw new IllegalArgumentException("Parameter 'sources' is null.");
    }
    if (session == null) {
      throw new IllegalArgumentException("Parameter 'session' is null.");
    }
    // The input table is not changed; all updates go to a copy.
    TableSourceVO result = table.copy();
    if(!result.isCommand()) {
      DatabaseAccess dbAccess = DatabaseAccess.create(result.getDatasource(), session.getPassword(result.getDatasource()), fileName);
      try {

      DatabaseEntry entry = dbAccess.getEntry(result.getDatabaseIdentifier());
      if (entry != null) {
        entry.loadParameters();
        if (!entry.returnsResultSet()) {
          throw ReportExceptionFactory.createReportException(ReportErrorCode.errorNoResultSet, entry.getPath().getFullName());
        }

        // Values given in the table definition win only when every one is set; otherwise the
        // entry's input parameters are used.
        List<Parameter> parameters = table.getParameters();
        if (!allParametersSet(parameters)) {
          parameters = entry.getInputParameters();
        }

        // Any parameter without a value stops creation and returns the list to the caller to ask
        // for values.
        for (Parameter parameter : parameters) {
          if (!parameter.isSetValue()) {
            throw new NeedParametersException(parameters);
          }
        }

        if (!result.isArtificialAlias()) {
          result.setAlias(DatabaseUtils.getTableAlias(dbAccess.getDatasource(), result.getAlias()));
        }
        result = copyWithFields(result, session);

      }

      // Runs even when the entry is not found, so the alias is still made unique among the used
      // tables.
      ensureUniqueAlias(dbAccess, result, usedTables);
      } finally {
        // Also runs when an exception is thrown earlier in this branch.
        dbAccess.release();
      }
      
    } else {
      result = copyWithFields(result, session);
    }
    return result;
  }

  /**
   * true if all parameters of the list has a value
   *
   * @param parameters the parameters to check
   * @return false if the list is empty or any parameter has no value, true otherwise
   */
  private boolean allParametersSet(List<Parameter> parameters) {
    // An empty list counts as not set, so the entry's own parameters are looked up.
    if (parameters.isEmpty()) {
      return false;
    }

    for (Parameter p : parameters) {
      if (!p.isSetValue()) {
        return false;
      }
    }
    return true;
  }

  private TableSourceVO copyWithFields(TableSourceVO result, PasswordData session) throws ReportException {
    // Copied again so the field list is set on a new object.
    result = result.copy();
    List<TableSourceVO> tsList = new ArrayList<TableSourceVO>();
    tsList.add(result);
    result.setFieldList(getTableSourceFields(tsList, session, null));
    return result;
  }

  /**
   * Ensure there is no duplicate name or alias in the tablesources.
   *
   * @param dbAccess The data base access
   * @param table The table with the new alias
   * @param tables Existing list of tables
   */
  private void ensureUniqueAlias(DatabaseAccess dbAccess, TableSourceVO table, List<TableSourceVO> tables) {
    // Without a Database data factory there is no length limit.
    int maxLen = Integer.MAX_VALUE;
    DataFactory df = dbAccess.getDatasource().getDataFactory();
    if (df instanceof Database) {
      maxLen = ((Database)df).getMaxAliasNameLength();
    }
    String alias = table.getAlias();
    // Example: with a limit of 30, a 35-character alias is cut to its first 30 characters before
    // the duplicate check.
    if(alias.length() > maxLen) {
      alias = alias.substring(0, maxLen);
    }

    if (aliasExists(alias, tables)) {
      boolean exists = true;

      int i = 0;
      // The 2 characters left free hold "_" and a one-digit counter; larger counters can still
      // exceed the limit.
      if(alias.length() > maxLen - 2) {
        // cut alias to leave room for the suffix
        alias = alias.substring(0, maxLen - 2);
      }
      StringBuilder nameSb = new StringBuilder(alias).append('_');
      StringBuilder name = null;
      while (exists) {
        // Tries alias_1, alias_2 and so on; the first free name wins.
        name = new StringBuilder(nameSb).append(++i);
        // Once the counter makes the name longer than the limit no alias can be found, and the
        // loop stops with an exception.
        if(name.length() > maxLen) {
          throw new IllegalStateException("Can not find the alias name for table: " + table.getDatabaseIdentifier());
        }
        exists = aliasExists(name.toString(), tables);
      }
      table.setAlias(nameSb.append(i).toString());
    } else if(!alias.equals(table.getAlias())) {
      table.setAlias(alias);
    }
  }

  /**
   * true if an alias is already in use
   *
   * @param alias to check
   * @param tables other tables with aliases
   * @return true alias exist
   */
  private boolean aliasExists(String alias, List<TableSourceVO> tables) {
    for (TableSourceVO tablesource : tables) {
      // The comparison ignores case, so "Orders" and "ORDERS" clash.
      if (tablesource.getAlias().equalsIgnoreCase(alias)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create a a list of table database entries for a given datasource to be shown in the gui.
   *
   * @param dsVO The datasource for which tables should be reported.
   * @param password A password for the datasource.
   * @param excludeSystem True to exclude database system tables.
   * @param excludeProcedure True to exclude and procedures.
   * @param fileName The filename of the report in case of external datasources
   * @return A list with table data.
   * @throws ReportException When Data access errors occurs.
   */
  public DatabaseVO createDatabaseVO(DatasourceVO dsVO, String password, boolean excludeSystem, boolean excludeProcedure, URL fileName)
      throws ReportException {
    String datasourceName = dsVO.getName();
    DatabaseAccess access = DatabaseAccess.create(datasourceName, password, fileName);

    DatabaseEntry[] dbEntries = access.getEntries();
    List<TableSourceVO> tableSources = new ArrayList<TableSourceVO>(dbEntries.length);

    for (int i = 0; i < dbEntries.length; i++) {
      DatabaseEntry entry = dbEntries[i];
      // A system table is identified by its type or by its schema name.
      if ((excludeSystem && (entry.getEntryType() == DatabaseEntry.TYPE_SYSTEM_TABLE || systemSchemas.contains(entry.getPath().getSchema())))) {
        continue;
      }

      if (excludeProcedure && entry.isStoreProcedure()) {
        continue;
      }

      TableSourceVO tableSource = PageHandlerUtilities.getTableSourceVO(entry);
      tableSources.add(tableSource);
    }

    DatabaseVO datasource = new DatabaseVO(datasourceName);
    datasource.setTableSourceList(tableSources);
    datasource.setOracle(access.isOracle());
    datasource.setJDBC(access.isJDBC());
    // The datasource value object holds the same Oracle, JDBC and command support flags as the
    // access used to list the entries.
    datasource.setSupportsCommands(access.getDatasource().getDataFactory().supportsCommands());
    datasource.setUser(access.getDatasource().getUsername());
    return datasource;
  }

  /**
   * Create the list with field objects. The list contains all fields of all tables in the join list. For each field in the result list is set the
   * TanbleSourceVO.
   *
   * @param joinList The join with al tables and the password.
   * @param password the password data of the session
   * @return A list with field objects.
   * @throws ReportException throws when database error occurs.
   */
  public VOList<FieldVO> createFieldVOList(JoinListVO joinList, PasswordData password) throws ReportException {
    List<TableSourceVO> tsList = joinList.getTableSourceList();
    List<FieldVO> fields = getTableSourceFields(tsList, password, null);
    return new VOList<FieldVO>(fields);
  }

  /**
   * Test if the statement can be executed by the engine.
   * 
   * @param password the password of the session
   * @param datasourceVO the datasource
   * @param joinListVO the statement
   * @throws ReportException Data access errors occurs
   * @throws SQLException as a subclass or the exception of the driver
   */
  public void checkDBStatement(PasswordData password, DatasourceVO datasourceVO, JoinListVO joinListVO) throws ReportException, SQLException {
    // remove any tables and joins for store procedures and commands
    // sever joins to sp/command sources
    List<JoinVO> spx = new ArrayList<JoinVO>();
    // Every table named by a join must be in the list, or this lookup yields null.
    for (JoinVO join : joinListVO.getJoinList()) {
      TableSourceVO ts1 = joinListVO.getTablesource(join.getFirstTSName());
      TableSourceVO ts2 = joinListVO.getTablesource(join.getSecondTSName());
      if (ts1.isSp() || ts2.isSp() || ts1.isCommand() || ts2.isCommand()) {
        spx.add(join);
      }
    }
    // and remove sp or command tables themselves
    List<TableSourceVO> toRemove = new ArrayList<TableSourceVO>();
    for (TableSourceVO tablesourceVO : joinListVO.getTableSourceList()) {
      if (tablesourceVO.isSp() || tablesourceVO.isCommand()) {
        toRemove.add(tablesourceVO);
      }
    }
    // This modifies the caller's join list and table list in place.
    joinListVO.getJoinList().removeAll(spx);
    joinListVO.getTableSourceList().removeAll(toRemove);

    // create joins
    Engine engine = RDC.createEmptyEngine("java");

    PageInfo pageInfo = new PageInfo();
    pageInfo.setState(PageInfo.PageState.EmptyReport);
    DatasourcePageHandler dsPageHandler = new DatasourcePageHandler();
    DataInfo dataInfo = new DataInfo();
    dataInfo.setPasswordData(password);
    // The datasource must be filled into the engine before the joins that refer to it.
    dsPageHandler.fillEngine(engine, datasourceVO, pageInfo, dataInfo);
    DataLinksPageHandler dlPageHandler = new DataLinksPageHandler();
    dlPageHandler.fillEngine(engine, joinListVO, pageInfo, dataInfo);

    // set passwords to the datasources
    DatabaseTables databaseTables = engine.getDatabaseTables();
    if( databaseTables != null ) {
      for( int i = 0; i < databaseTables.getDatasourceCount(); i++ ) {
        Datasource ds = databaseTables.getDatasource( i );
        String pw = password.getPassword(ds.getDataSourceConfigurationName());
        // A datasource without a stored session password keeps its configured one.
        if( pw != null ) {
          ds.setPassword( pw );
        }
      }
    }

    // create section fields
    Section detailSection = engine.getArea("D").getSection(0);
    for (TableSourceVO tablesourceVO : joinListVO.getTableSourceList()) {
      // Only table types 0 and 1 add fields to the detail section.
      if ((tablesourceVO.getType() == 0 || tablesourceVO.getType() == 1)
          && tablesourceVO.getFieldList() != null) {
        for (FieldVO fieldVO : tablesourceVO.getFieldList()) {
          // on server side check only the db fields
          if (fieldVO.getValueType() == 14) {
            continue;
          }
          if (fieldVO.getValueType() == -10) {
            continue;
          }
          if (fieldVO.getValueType() == -1) {
            continue;
          }
          detailSection.addFieldElement(PageHandlerUtilities.getField(engine, fieldVO), 0, 0, 0, 0);
        }
      }
    }

    // Every statement runs on the connection of the first datasource.
    try (Connection connection = engine.getDatabaseTables().getDatasource(0).getConnection()) {
      if (connection != null) {
        String[] allStatements = engine.getDefaultSqlOfAllStatements(false);
        for( String s : allStatements ) {
          if( s != null && s.trim().length() > 0 ) {
            String noRows = null;
            // Each query is rewritten to return no rows, so it checks only that the SQL runs.
            noRows = DatabaseTables.changeWhereToNoRows( s );
            DatabaseUtils.executeQuery(connection.createStatement(), noRows, null);
          }
        }
      }
    }
  }

  /**
   * Login into a data source.
   *
   * @param password the password to check
   * @param dsName the name of the datasource
   * @throws ReportException SQL Exception
   */
  public void checkPassword(String password, String dsName) throws ReportException {
    DataSourceConfiguration dsc = DataSourceConfigurationManager.getDataSource(dsName);
    // The check runs only when the configuration needs a password and has an empty one stored;
    // otherwise the call does nothing.
    if (dsc != null && dsc.isNeedPassword() && "".equals(dsc.getPassword())) {
      Engine engine = RDC.createEmptyEngine("java");
      Datasource datasource = null;
      // A failure to create the datasource is ignored, and no connection is tried afterwards.
      try {
        datasource = engine.getDatabaseTables().createDatasource(dsName);
        datasource.setPassword(password);
      } catch (ReportException e) {
        // nothing to do
      }
      // check if it was a correct password
      try {
        if (datasource != null) {
          // Opening the connection checks the password; it is closed at once.
          Connection con = datasource.getConnection();
          if (con != null) {
            con.close();
          }
        }
      } catch (ReportException e) {
        throw e;
      } catch (SQLException e) {
        throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.errorConnecting );
      }
      
    }
  }

  /**
   * Get the registered driver name for a given datasource. Get a driver name like OpenEdge® 10.2B
   * 
   * @param dscg the datasource configuration group
   * @return the registered name or the name of the driver class if the driver is unknown or an empty string
   */
  public String getDriverName( DataSourceConfiguration dscg ) {
    // Empty when no configuration is given.
    String driverName = "";
    if( dscg != null ) {
      DriverStyleSheet dss = DriverStyleSheetFactory.getInstance( Locale.getDefault() ).getDriverStylesheetByDataSourceConfiguration( dscg );
      if( dss == null ) {
        driverName = dscg.getDriverClassname();
      } else {
        driverName = dss.getDisplayName();
      }
    }
    return driverName;
  }

  /**
   * Create a TableSourceVO from one API table source
   * 
   * @param engine the engine to which the table source belongs
   * @param db the API table source
   * @return the TableSourceVO
   * @throws ReportException If there is a problem getting database information.
   */
  public TableSourceVO getTableSourceVO( Engine engine, TableSource db ) throws ReportException {
    try {
      Datasource ds = db.getDatasource();
      String[] catalogSchemaName = TableSourceHelper.getCatalogSchemaName( ds, db.getDatabaseIdentifier() );
      DatabaseEntryPath path = new DatabaseEntryPath( catalogSchemaName[0], catalogSchemaName[1], catalogSchemaName[2] );
      int type = TableSourceHelper.getTableSourceType( db, false );
      TableSourceVO tableSourceVO = new TableSourceVO( type, ds.getDataSourceConfigurationName(), path );
      tableSourceVO.setAlias( db.getAlias() );

      // Fields
      List<FieldVO> fieldList = PageHandlerUtilities.getAllFieldsOfTablesource( db );
      tableSourceVO.setFieldList( fieldList );

      // Parameter
      List<Parameter> params = new ArrayList<Parameter>();
      Fields fields = engine.getFields();
      for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
        PromptField pff = fields.getPromptField( i );
        TableSource[] pff_tablesources = pff.getTableSources();
        // A prompt field belongs to this table source only if its first table source is this same
        // object.
        if( pff_tablesources != null && pff_tablesources[0] == db ) {
          Parameter p = new Parameter();
          p.setColumnName( pff.getName() );
          p.setColumnType( DatabaseMetaData.procedureColumnIn );
          p.setDataType( pff.getValueType() );
          // Unset prompt values stay unset, so the parameter asks for a value later.
          if( pff.isValueSet() ) {
            p.setValue( pff.getValue() );
          }
          params.add( p );
        }
      }
      tableSourceVO.setParameters( params );
      return tableSourceVO;
    } catch( SQLException e ) {
      throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.errorConnecting );
    }
  }

}

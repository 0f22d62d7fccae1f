package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.JoinList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Diese Klasse repräsentiert eine Datenquelle in der Datenbank: eine Tabelle, einen View, eine Stored Procedure
 * oder ein SQL-Kommando.
 */
public class TableSource implements Serializable, ReferenceHolder, NodeParser
{
  private static final String TABLE_SOURCE_IS_CURRENTLY_SQL_TAG = "TableSourceIsCurrentlySqlTag";

  private static final long serialVersionUID = 3973650008984698095L;

  /** Liste der Felder dieser Tabelle. */
  private DatabaseFieldList columns = new DatabaseFieldList();

  /** Der Name, mit dem auf Tabelle und Felder zugegriffen wird (als Alias für die Tabelle) */
  private String aliasName;

  /** DatabaseIdentifier, wie er für jeden Datenbank-Zugriff verwendet werden kann. */
  private String databaseIdentifier;

  /** Property for custom SQL to retrieve data.
   * Is null if there is no custom SQL statement defined.
   */
  private String sql;

  /** Should string prompts be wrapped in quotes when replaced in custom SQL statement.
   */
  private boolean quoteStringPrompts = true;

  /** Das Datenbank-Objekt  */
  private Datasource datasource;

  /** Die Eingangsparameter */
  private Database.ParameterList parameter;

  /** Liste erwarteter Parameter beim Aufruf der DB-Tabelle, auf die dieses Objekt zugreift. */
  private String[] definedInputParameter;

  /** Data type of cursor parameters. */
  private static final int DATATYPE_CURSOR = -10;

  /** Alternative data type of cursor parameters (java.sql.Types.OTHER). */
  private static final int DATATYPE_CURSOR_ORACLE = 1111;

  /**
   * if true use dummy value from prompt fields name, and saves the name and value to sproc parameter
   */
  private boolean useDummyParameterValues = false;

  /**
   * Handle tables as table or view
   */
  public static final int TYPE_TABLE_OR_VIEW = 1;

  /**
   * Handle tables as procedures
   */
  public static final int TYPE_PROCEDURE = 2;

  /**
   * Handle tables as sql command
   */
  public static final int TYPE_COMMAND = 3;

  /**
   * Unbekannter Typ, muss noch geprüft werden
   */
  private static final int TYPE_UNKNOWN = 0;

  /**
   * <code>TYPE_NAME_TABLE</code> - table type.
   */
  public static final String TYPE_NAME_TABLE        = "TABLE";
  /**
   * <code>TYPE_NAME_VIEW</code> - view type.
   */
  public static final String TYPE_NAME_VIEW         = "VIEW";
  /**
   * <code>TYPE_NAME_SYSTEM_TABLE</code> - system table type.
   */
  public static final String TYPE_NAME_SYSTEM_TABLE = "SYSTEM TABLE";

  private int type = TYPE_UNKNOWN;

  /**
   * The Engine instance
   */
  Engine eng;

  /**
   * <p>Constructor for TableSource to initiate the variables the engine and datasource.</p>
   *
   * @param eng   the field for the Engine instance
   * @param datasource a {@link com.inet.report.Datasource} object.
   */
  TableSource(Engine eng, Datasource datasource)
  {
    this.eng = eng;
    this.datasource = datasource;
  }

  /**
   * <p>Constructor for TableSource.</p>
   *
   * @param identifierName The name of the {@link com.inet.report.database.DatabaseIdentifier} holding the table or view name.
   * @param alias a {@link java.lang.String} object.
   * @param engine a {@link com.inet.report.Engine} object.
   * @param datasource a {@link com.inet.report.Datasource} object.
   * @throws com.inet.report.ReportException if any.
   */
  TableSource( final String identifierName, final String alias, final Engine engine, final Datasource datasource ) throws ReportException
  {
    this( engine, datasource );
    setAliasName( alias ); // first set the alias name.
    setDatabaseIdentifierName( identifierName );
  }

  /**
   * <p>Getter for the field <code>type</code>.</p>
   *
   * @return the type of TableSource
   * @throws java.sql.SQLException if database action failed
   * @throws com.inet.report.ReportException if any.
   */
  public int getType() throws SQLException, ReportException
  {
    if (type == TYPE_UNKNOWN)
    {
      checkType();
    }
    return type;
  }

  private void checkType() throws SQLException, ReportException
  {
    if( sql != null )
    {
      type = TYPE_COMMAND;
      return;
    }
    parameter = new Database.ParameterList();
    final DataFactory dataFactory = datasource.getDataFactory( false );
    if( dataFactory instanceof Database && ((Database)dataFactory).scanSourceType( this, parameter, true ) )
    {
      type = TYPE_PROCEDURE;
    }
    else
    {
      type = TYPE_TABLE_OR_VIEW;
    }
  }

  /**
   * Liefert nur die Parameter der Tabelle zurück.
   *
   * @return the parameter
   */
  Database.ParameterList getParameterList()
  {
    if( parameter == null )
    {
      try
      {
        checkType();
      }
      catch( Exception e )
      {
        BaseUtils.error( "Check type of TableSource is failed" );
        BaseUtils.error( e );
      }
    }
    return parameter;
  }

  private void updateReferences()
  {
    if( type == TYPE_COMMAND )
    {
      resetReferences();
      if( sql != null && sql.length() > 0 )
      {
        setReferences();
      }
    }
  }

  /**
   * Creates a JDBC result set for this table-source.
   * <p>
   * The result set and the corresponding Statement should be closed after usage:
   *    resultset.close();
   *    resultset.getStatement().close();
   * </p>
   *
   * @return a {@link java.sql.ResultSet} object.
   * @throws com.inet.report.ReportException if any.
   * @throws java.sql.SQLException if database error occurred
   */
  @Nonnull
  public ResultSet getResultSet() throws ReportException, SQLException
  {
    final DataFactory dataFactory = datasource.getDataFactory( );
    if( !DatabaseUtils.useJdbcDriver( dataFactory ) )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.useJDBCIsFalse, dataFactory.getClass().getName() );
    }
    final Connection con = datasource.getConnection();
    final Database db = ( Database )dataFactory;

    final ResultSet resultSet;
    final String toCheckSql;
    switch( getType() )
    {
      case TYPE_PROCEDURE: //Stored Procedures
        if( useDummyParameterValues )
        {
          getParameterList().fillWithDummyValues();
        }
        else
        {
          loadParameterValues();
        }
        return db.executeStoredProcedure( eng, this );
      case TYPE_COMMAND: //Freier SQL
        updateReferences();
        toCheckSql = db.replacePlaceholdersWithValues( sql, eng.renderer, false, quoteStringPrompts );
        eng.renderer.st = con.createStatement();
        RowSourceFactory.setFetchSize( eng.renderer, eng.renderer.st );
        resultSet = DatabaseUtils.executeQuery( eng.renderer.st, toCheckSql, null );
        return resultSet;
      case TYPE_TABLE_OR_VIEW: //Normale Tabelle oder View
      default:
        toCheckSql = createStatementForTable();
        if( BaseUtils.isInfo() )
        {
          BaseUtils.info( toCheckSql );
        }
        final Statement st = datasource.getConnection().createStatement();
        eng.renderer.st = st;
        resultSet = DatabaseUtils.executeQuery( st, toCheckSql, null );
        return resultSet;
    }
  }

  /**
   * Creates the statement of the TableSource.<br>
   * Only used for TYPE_TABLE_OR_VIEW.
   *
   * @return SQL statement as String.
   * @throws java.sql.SQLException if any
   * @throws com.inet.report.ReportException if any.
   */
  private String createStatementForTable() throws SQLException, ReportException
  {
    String toCheck;
    toCheck = getDatabaseIdentifierForSQL();
    final DatabaseFieldList cols = getSelectedColumns( null, null );
    final StringBuilder buff = new StringBuilder();
    buff.append( "SELECT " );
    if( cols.size() > 0 )
    {
      final Database db = datasource.getDatabase();
      for( int i = 0; i < cols.size(); i++ )
      {
        if( i > 0 )
        {
          buff.append( ',' ).append( ' ' );
        }
        buff.append( db.getSqlIdentifier_Alias( eng.getDatabaseTables(), cols.elementAt( i ).getName() ) );
      }
    }
    else
    {
      buff.append( '1' ); // no columns selected
    }
    buff.append( " FROM " ).append( toCheck ).append( ' ' ).append( datasource.getDatabase().getConfiguration().getAliasToken() ).append( ' ' ).append(
        aliasName );
    return buff.toString();
  }

  /**
   * Creates the statement of the TableSource.<br>
   * Only used for TYPE_PROCEDURE.
   *
   * @param withParameter create statement with parameter
   * @return SQL statement as String.
   * @throws java.sql.SQLException
   * @throws com.inet.report.ReportException
   */
  private String createStatementForSP( boolean withParameter ) throws ReportException, SQLException
  {
    final StringBuilder buff = new StringBuilder();
    if( type == TYPE_UNKNOWN )
    {
      checkType();
    }
    final Database.ParameterList pl = getParameterList();
    if( pl.hasReturnCursor() )
    {
      buff.append( "{?=call " );
    }
    else
    {
      buff.append( "{call " );
    }
    buff.append( getDatabaseIdentifierForSQL() );
    int len = pl.paramCount();
    for( int i = 0; i < len; i++ )
    {
      buff.append( i == 0 ? '(' : ',' );
      buff.append( withParameter ? "{?" + pl.elementAt( i ).columnName + "}" : "?" );
      if( i == len - 1 )
      {
        buff.append( ')' );
      }
    }
    buff.append( '}' );
    return buff.toString();
  }

  /**
   * Checks if the TableSource exists on the current Database. (for change database)
   * Throws an exception if the TableSource does not exist.
   *
   * @throws com.inet.report.ReportException if any.
   */
  public void checkExistsOnCurrentDatasource() throws ReportException
  {
    try
    {
      if( getType() == TYPE_COMMAND )
      {
        refresh(); // this throws a ReportException if the command does not work
        return;
      }

      if( getType() == TYPE_PROCEDURE )
      {
        loadParameterValues();
        datasource.getDatabase().executeStoredProcedure( eng, this ); // this throws a ReportException if the SP does not work
        return;
      }

      final DatabaseFieldList cols = getSelectedColumns( null, null );
      final StringBuilder buff = new StringBuilder();
      buff.append( "SELECT " );
      if( cols.size() > 0 )
      {
        for( int i = 0; i < cols.size(); i++ )
        {
          if( i > 0 )
          {
            buff.append( ',' ).append( ' ' );
          }
          buff.append( datasource.getDatabase().getSqlIdentifier_Alias( eng.getDatabaseTables(), cols.elementAt( i ).getName() ) );
        }
      }
      else
      {
        buff.append( '1' ); // no columns selected
      }
      buff.append( " FROM " ).append( getDatabaseIdentifierForSQL() ).append( ' ' ).append( datasource.getDatabase().getConfiguration().getAliasToken() )
          .append( ' ' ).append( aliasName );
      String toCheckSql = buff.toString(); // check this statement
      toCheckSql = DatabaseTables.changeWhereToNoRows( toCheckSql );
      if( datasource.getDatabase().useJdbcDriver() || datasource.getConnection() != null )
      {
        final Statement st = datasource.getConnection().createStatement();
        eng.renderer.st = st;
        DatabaseUtils.executeQuery( st, toCheckSql, null );
      }
    }
    catch( SQLException e )
    {
      datasource.closeConnection();
      if( getSql() != null )
      {
        final Object[] exArgs = new Object[]
        {
            getAlias(), e.getLocalizedMessage()
        };
        throw ReportExceptionFactory.createReportException( ErrorCode.commandDoesNotWorkAnymore, exArgs );
      }
      final Object[] exArgs = new Object[]
      {
          getAlias(), e.getLocalizedMessage()
      };
      throw ReportExceptionFactory.createReportException( ErrorCode.reportDoesNotWorkAnymore, exArgs );
    }
  }

  /**
   * Take input names (also defined ones) and set the corresponding prompt values. Don't mix with "setInputParameter" where the input names are defined dynamically.
   */
  private void loadParameterValues()
  {
    PromptField[] prompts = eng.renderer.getPrompts();
    if( prompts != null )
    {
      for( int i = 0; i < prompts.length; i++ )
      {
        String procName = prompts[i].sprocName;
        if( prompts[i].storedProcedure != this || procName == null || procName.trim().length() == 0 )
        {
          continue;//not for this sproc
        }
        Database.ParameterList pl = getParameterList();
        if( pl.containsParameter( procName ) )
        {
          try
          {
            pl.setParameterValue( procName, prompts[i].getValue() );
            if( BaseUtils.isDebug() )
            {
              BaseUtils.debug( "[DB] SP Parameter" + i + " sprocName " + procName + " set value: " + prompts[i].getValue() );
            }
          }
          catch( ReportException e )
          {
            // ignored
          }
        }
        else if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "[DB] Parameter " + procName + " not found. Available parameters:" );
          for( int v = 0; v < pl.paramCount(); v++ )
          {
            if( pl.elementAt( v ) != null )
            {
              BaseUtils.debug( "[DB] " + pl.elementAt( v ).columnName );
            }
          }
        }
      }
    }
    DatabaseTables tabs = eng.renderer.getDbTables();
    if( tabs.getSpParameterForBuggyJDBCDriver() != null )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( "[DB] sp_parameter_for_buggy_JDBCDriver" );
        for( int i = 0; i < tabs.getSpParameterForBuggyJDBCDriver().size(); i++ )
        {
          BaseUtils.debug( "[DB] " + tabs.getSpParameterForBuggyJDBCDriver().elementAt( i ) );
        }
      }
      int iParameter = 0;
      Database.ParameterList pl = getParameterList();
      for( int i = 0; i < pl.paramCount(); i++ )
      {
        Database.Parameter param = pl.elementAt( i );
        if( param.columnName != "der Treiber hat keinen Namen geliefert" && !param.columnName.startsWith( "(expression)" ) )
        {
          continue;
        }
        try
        {
          if( !param.isInput || param.isCursor )
          {
            continue;
          }
          setSprocValue( param, tabs.getSpParameterForBuggyJDBCDriver().elementAt( iParameter++ ), false );
        }
        catch( ReportException e )
        {
          if( param.dataType == Types.VARCHAR || param.dataType == Types.CHAR || param.dataType == Types.CLOB || param.dataType == DATATYPE_CURSOR_ORACLE )
          {
            try
            {
              // Versuche es mit Anführungszeichen
              String text = tabs.getSpParameterForBuggyJDBCDriver().elementAt( iParameter - 1 );
              if( BaseUtils.isDebug() )
              {
                BaseUtils.debug( "Parsing the formula of " + text + " failed, retrying with additional quotes" );
              }
              setSprocValue( param, text, true );
            }
            catch( ReportException ex )
            {
              // ignored
            }
          }
          else if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( e );
          }
        }
        catch( NullPointerException e )
        {
          // ignored
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
          // iParameter is out of bounds (there are no more parameter)
          param.value = null;
        }
      }
    }
  }

  private void setSprocValue( Database.Parameter param, String text, boolean addQuotes ) throws ReportException
  {
    if( text == null )
    {
      text = "";
    }
    String trimmed = text.trim();
    if( trimmed.length() > 1 &&
        (trimmed.charAt( 0 ) == '\"' && trimmed.charAt( trimmed.length() - 1 ) == '\"' || trimmed.charAt( 0 ) == '\'' && trimmed.charAt( trimmed.length() - 1 ) == '\'') )
    {// remove quotes
      text = trimmed.substring( 1, trimmed.length() - 1 );
    }
    Object value = null;
    boolean isFormel = false;
    if( text.toUpperCase().startsWith( "FORMULA:" ) )
    {
      isFormel = true;
      text = text.substring( 8 );
    }
    if( isFormel )
    {
      if( addQuotes )
      {
        text = "\"" + text + "\"";
      }
      value = eng.renderer.getFormula().parseCmpEvalNoTypeCheck( text, false, null, null );
    }
    else
    {
      value = text;
    }
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "[DB] set sproc value: " + value );
    }
    param.value = value;
  }

  /**
   * Fügt der Tabelle ein Feld hinzu.
   *
   * @param name the column name
   * @param valueType Fieldtyp des Feldes (Fields.FIELD_DOUBLE, .FIELD_STRING, ...)
   * @throws com.inet.report.ReportException falls das Feld nicht hinzugefügt werden kann.
   */
  public void addColumn( final String name, final int valueType ) throws ReportException
  {
    if( !Utils.isValidFieldValueType( valueType ) )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.InvalidColumnType, new Integer( valueType ) );
    }
    if( name != null )
    {
      final DatabaseField dbf = createDatabaseField( name, valueType );
      columns.addElement( dbf );
      eng.renderer.getDbFields().addElement( dbf );
      Fields.initiateRefreshEvent( eng.renderer, dbf, 0 );
    }
  }

  /**
   * Fügt der Tabelle ein Feld hinzu.
   *
   * @param name the column name
   * @param valueType Fieldtyp des Feldes (Fields.FIELD_DOUBLE, .FIELD_STRING, ...)
   * @param label the label
   * @throws com.inet.report.ReportException falls das Feld nicht hinzugefügt werden kann.
   */
  public void addColumn( final String name, final int valueType, final String label ) throws ReportException
  {
    if( !Utils.isValidFieldValueType( valueType ) )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.InvalidColumnType, new Integer( valueType ) );
    }
    if( name != null )
    {
      final DatabaseField dbf = createDatabaseField( name, valueType );
      columns.addElement( dbf );
      eng.renderer.getDbFields().addElement( dbf );
      dbf.setColumnLabel( label );
      Fields.initiateRefreshEvent( eng.renderer, dbf, 0 );
    }
  }

  /**
   * Add the new field. This method is used internally if the column was checked already.
   *
   * @param field field
   */
  void addColumn( final DatabaseField field )
  {
    field.tableSource = this;
    columns.addElement( field );
    eng.renderer.getDbFields().addElement( field );
  }

  /**
   * Remove the column. This is used internally if the field was checked already.
   *
   * @param field field
   * @throws com.inet.report.ReportException if the field cannot be removed
   */
  void removeColumn( final DatabaseField field ) throws ReportException
  {
    checkRemove( field );
    eng.renderer.getDbFields().removeElement( field );
    columns.removeElement( field );
  }

  private DatabaseField createDatabaseField( final String name, final int valueType ) throws ReportException
  {
    if( !Utils.isValidFieldValueType( valueType ) )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.InvalidColumnType, new Integer( valueType ) );
    }
    if( name == null || name.length() == 0 )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.InvalidColumnName, name );
    }
    final DatabaseField dbf = new DatabaseField( eng.renderer );
    dbf.name = aliasName + '.' + name;
    dbf.tableSource = this;
    dbf.valueType = valueType;
    dbf.shortName = name;
    return dbf;
  }

  /**
   * Gibt das Feld mit einem bestimmten Index zurück.
   *
   * @param index of the databasefield.
   * @return DatabaseField reference for the specified database field.
   */
  public DatabaseField getDatabaseField( final int index )
  {
    return columns.elementAt( index );
  }

  /**
   * Gibt das Feld mit einem bestimmten Namen zurück.
   *
   * @param columnName Name of the column.
   * @return DatabaseField reference for the specified database field.
   */
  public DatabaseField getDatabaseField( final String columnName )
  {
    final int index = columns.indexOf( aliasName + '.' + columnName );
    if( index >= 0 )
    {
      return columns.elementAt( index );
    }
    return null;
  }

  /**
   * <p>Getter for the field <code>databaseFields</code>.</p>
   *
   * @return an array of {@link com.inet.report.DatabaseField} objects.
   */
  public DatabaseField[] getDatabaseFields()
  {
    return columns.toArray();
  }

  /**
   * Gibt den Namen eines Feldes mit bestimmten Index zurück.
   *
   * @param index of the database field
   * @return columnName.
   */
  public String getColumnName( final int index )
  {
    return columns.elementAt( index ).getShortName();
  }

  /**
   * <p>Getter for the field <code>columnNames</code>.</p>
   *
   * @return an array of {@link java.lang.String} objects.
   */
  public String[] getColumnNames()
  {
    final int len = getColumnCount();
    final String[] names = new String[len];
    for( int i = 0; i < len; i++ )
    {
      names[i] = getColumnName( i );
    }
    return names;
  }

  /**
   * <p>Getter for the field <code>columnTypes</code>.</p>
   *
   * @return an array of inet datatypes
   * @see com.inet.report.Fields
   */
  public int[] getColumnTypes()
  {
    final int len = getColumnCount();
    final int[] types = new int[len];
    for( int i = 0; i < len; i++ )
    {
      types[i] = getColumnType( i );
    }
    return types;
  }

  /**
   * <p>Returns the type of the column.</p>
   *
   * @param columnIndex The index of the column, count from 0.
   * @return the data type of the column
   * @throws java.lang.IndexOutOfBoundsException if the columnIndex is not in range
   * @see com.inet.report.Fields
   */
  public int getColumnType( final int columnIndex ) throws IndexOutOfBoundsException
  {
    return columns.elementAt( columnIndex ).getValueType();
  }

  /**
   * Gibt type des Feldes mit bestimmten Namen zurück.
   *
   * @param columnName the Name of the Column in the Database
   * @return the value type of the column
   * @throws com.inet.report.ReportException if the name is null or no column with this name exists
   */
  int getColumnType( final String columnName ) throws ReportException
  {
    if( columnName == null )
    {
      final Object[] exArgs = new Object[]{};
      throw ReportExceptionFactory.createReportException( ErrorCode.NoColumn, exArgs );
    }
    for( int i = 0; i < columns.size(); i++ )
    {
      if( columnName.equalsIgnoreCase( columns.elementAt( i ).getShortName() ) )
      {
        return columns.elementAt( i ).getValueType();
      }
    }
    // "column not found \"{0}\"", columnName
    final Object[] exArgs = new Object[]
    {
        columnName
    };
    throw ReportExceptionFactory.createReportException( ErrorCode.NoColumn, exArgs );
  }

  /**
   * Entfernt die Spalte mit dem entsprechenden Namen.
   *
   * @param columnName the column name
   * @throws com.inet.report.ReportException falls das Feld noch verwendet wird
   */
  public void removeColumn( final String columnName ) throws ReportException
  {
    if( columns.indexOf( aliasName + '.' + columnName ) == -1 )
    {
      return;
    }
    canRemoveColumn( columnName );
    final Fields fields = eng.renderer.getFields();
    final JoinList joins = eng.renderer.getDbTables().getJoins();
    for( int i = 0; i < joins.size(); i++ )
    { // check all joins
      final Join j = joins.elementAt( i );
      if( j.getSourceAlias().equals( getAlias() ) )
      {
        for( int b = 0; b < j.getConditionCount(); b++ )
        { // check conditions
          if( j.getConditionSourceColumn( b ).equals( columnName ) )
          {
            j.removeCondition( b ); // und ggf. wegwerfen
            b--;
          }
        }
      }
      if( j.getTargetAlias().equals( getAlias() ) )
      {
        for( int b = 0; b < j.getConditionCount(); b++ )
        { // check conditions
          if( j.getConditionTargetColumn( b ).equals( columnName ) )
          {
            j.removeCondition( b ); // und ggf. wegwerfen
            b--;
          }
        }
      }
      if( j.getConditionCount() == 0 )
      {
        joins.removeElementAt( i );
        i--;
      }
    }
    final DatabaseField dbf = fields.getDatabaseField( aliasName + '.' + columnName );
    if( dbf != null )
    {
      BaseUtils.info( Msg.getMsg( "removing", dbf.paramString() ) );
    }
    eng.renderer.getDbFields().removeElement( dbf );
    columns.removeElement( dbf );
    if( dbf != null )
    {
      eng.renderer.getFields().initiateRefreshEvent( dbf, 1 );
    }
  }

  /**
   * <p>canRemoveColumn.</p>
   *
   * @param columnName a {@link java.lang.String} object.
   * @throws com.inet.report.ReportException if the field cannot be removed
   */
  public void canRemoveColumn( final String columnName ) throws ReportException
  {
    final DatabaseField dbf = eng.renderer.getFields().getDatabaseField( aliasName + '.' + columnName );
    if( dbf == null )
    {
      return;
    }
    checkRemove( dbf );
  }

  private void checkRemove( final DatabaseField dbf ) throws ReportException
  {
    if( dbf.getReferenceHolderCount() > 0 )
    {
      boolean onlyJoins = true;
      ReferenceHolder[] refHolders = dbf.getReferenceHolders();
      for( int i = 0; i < refHolders.length; i++ )
      {
        if( !( refHolders[i] instanceof Join ) )
        {
          onlyJoins = false;
        }
      }
      if( onlyJoins )
      {
        return;
      }
      String list = "";
      ArrayList<String> args = new ArrayList<String>();
      args.add( dbf.getName() );
      args.add( aliasName );

      int argsIndex = 2;
      for( int i = 0; i < dbf.getReferenceHolderCount(); i++ )
      { // describe every reference holder in one line
        ReferenceHolder ref = dbf.getReferenceHolders()[i];
        String msg = null;
        if( ref instanceof Field )
        {
          msg = ((Field)ref).getRefName() + " (" + ref.getClass().getSimpleName() + ')';
        }
        else if( ref instanceof FieldElement )
        {
          FieldElement fe = (FieldElement)ref;
          Section sec = (Section)fe.getParent();
          String areaName = "";
          if( sec != null )
          {
            Area ar = (Area)(sec.getParent());
            areaName += ar.getTypeAsString();
            if( ar.getSectionCount() > 1 )
            {
              areaName += '(' + sec.getSectionNameByNumber( sec.indexOf() ) + ')';
            }
          }
          msg = Msg.getMsg( ErrorCode.DBFieldIsUsedFieldPosition.name(), Integer.valueOf( fe.getX() / 15 ),
              Integer.valueOf( fe.getY() / 15 ), areaName );
        }
        else
        {
          msg = ref.getClass().getSimpleName();
        }
        list += msg + '\n';
        argsIndex++;
      }
      args.add( list );
      throw ReportExceptionFactory.createReportException( ErrorCode.DBFieldIsUsed, args.toArray() );
    }
  }

  void checkRemovePrompt( String removePromptValue ) throws ReportException
  {
    if( eng == null || eng.renderer == null || eng.renderer.getFields() == null )
    {
      return;
    }
    final Fields fields = eng.renderer.getFields();
    final PromptField field = fields.getPromptField( removePromptValue );
    if( field == null )
    {
      return;
    }
    if( !field.isUsed() || field.isUsedBySPOnly( this ) )
    {
      return;
    }
    final StringBuilder list = new StringBuilder();
    ReferenceHolder[] refs = field.getReferenceHolders();
    for( int i = 0; i < refs.length; i++ )
    {
      if( i > 0 )
      {
        list.append( ", " );
      }
      ReferenceHolder r = refs[i];
      if( r instanceof Field )
      {
        list.append( ( ( Field )r ).getName() );
      }
      else if( r instanceof ReportComponent )
      {
        list.append( ( ( ReportComponent )r ).paramString() );
      }
      else
      {
        list.append( r );
      }
    }
    // "PromptField {0} is still used at {1}"
    throw ReportExceptionFactory.createReportException( ErrorCode.usedByField, field.getName(), list );
  }

  /**
   * Entfernt alle Columns aus der Tabelle.
   */
  void removeAllColumns()
  {
    columns.clear();
  }

  /**
   * Setzt einen AliasName für die Tabelle in der SQL-Abfrage zur Datenbank.
   *
   * @param aliasName the alias of the table
   * @throws com.inet.report.ReportException falls der AliasName illegale Zeichen enthält - der Ausnamecode
   *           enthält das illegale Zeichen
   */
  void setAliasName( final String aliasName ) throws ReportException
  {
    if( DatabaseUtils.useJdbcDriver( datasource.getDataFactory( false ) ) )
    {
      checkAliasValidity( aliasName );
    }
    else
    {
      checkAliasValidarySimple( aliasName );// in order to avoid commas, brackets, etc. in an alias name
    }
    this.aliasName = aliasName;
  }

  /**
   * <p>Setter for the field <code>aliasName</code>.</p>
   *
   * @param aliasName a {@link java.lang.String} object.
   */
  void setAliasNameWithoutChecking( final String aliasName )
  {
    this.aliasName = aliasName;
  }

  /**
   * A set of keywords. This keywords cannot be used as alias name.
   */
  private static Set<String> sqlKeyWords = new HashSet<String>();

  private static String checkAliasValidarySimple( String alias ) throws ReportException
  {
    if( alias == null || alias.length() == 0 )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.noEmptyAliasAllowed );
    }
    if( alias.charAt( 0 ) == '\"' && alias.charAt( alias.length() - 1 ) == '\"' )
    {
      alias = alias.substring( 1, alias.length() - 1 );
    }
    for( int i = 0; i < alias.length(); i++ )
    {
      char c = alias.charAt( i );
      if( i == 0 )
      {
        if( !Character.isLetter( c ) && c != '[' )
        { // first character should be alphabetic or '['
          throw ReportExceptionFactory.createReportException( ErrorCode.firstCharIsNotALetter );
        }
      }
      else
      {
        if( !Character.isLetterOrDigit( c ) && c != '_' && c != ';' && c != '-' && c != '$' && c != ']' )
        {
          // The exception contains the illegal character
          throw ReportExceptionFactory.createReportException( ErrorCode.illegalCharInAliasname, new Character( c ) );
        }
      }
    }
    return alias;
  }

  /**
   * Checks whether the alias is valid for the datasource.
   *
   * @param alias the alias to check
   * @throws com.inet.report.ReportException if the alias is not valid
   */
  public static void checkAliasValidity( String alias ) throws ReportException
  {
    alias = checkAliasValidarySimple( alias );
    if( sqlKeyWords.contains( alias.toUpperCase() ) )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.keywordsAsAlias, alias );
    }
  }

  /**
   * Ändert den Alias der Tabelle und passt die Alias-Referenzen aller Felder an.
   *
   * @param newAliasName neuer Alias für die Tabelle
   * @throws com.inet.report.ReportException falls der Alias schon existiert oder ungültig ist
   */
  public void changeAliasReferences( final String newAliasName ) throws ReportException
  {
    final String oldAliasName = getAlias();
    if( eng.renderer.getDbTables().existsTableSource( newAliasName ) )
    {
      // "alias ''{0}'' already exists", new Object[] {newAliasName}
      final Object[] exArgs = new Object[]
      {
          newAliasName
      };
      throw ReportExceptionFactory.createReportException( ErrorCode.DuplicateAliases, exArgs );
    }
    setAliasName( newAliasName );
    eng.renderer.getFields().changeAllAliases( oldAliasName, newAliasName, getDatasource() );
  }

  /**
   * Setzt einen DatabaseIdentifier für die SQL-Abfrage zur Datenbank.
   * <p>
   * Dieser String sollte den Namen enthalten, der nach dem SQL-Token "FROM" verwendet wird.<br>
   *
   * @param ident identifier
   */
  void setIdentifierNameWithoutChecking( String ident )
  {
    // handle identifiers that wrap the procedure name in "proc(...)"
    int startStoredProcedure = ident.toLowerCase().indexOf( "proc(" );
    if( startStoredProcedure >= 0 )
    {
      // ProcedureName
      String prName = ident.substring( startStoredProcedure + 5, ident.length() - 1 );
      int pos = prName.indexOf( '.' );
      if( pos != -1 )
      {// with dot (schema)
        if( startStoredProcedure > 0 )
        {
          startStoredProcedure--;
        }
        ident = prName.substring( 0, pos + 1 ) + ident.substring( 0, startStoredProcedure ) + prName.substring( pos, prName.length() );
      }
      else
      {
        ident = ident.substring( 0, startStoredProcedure ) + prName;
      }
    }
    this.databaseIdentifier = ident;
  }

  /**
   * <p>Setter for the field <code>databaseIdentifierName</code>.</p>
   *
   * @param identifierName a {@link java.lang.String} object.
   * @throws com.inet.report.ReportException if any.
   */
  public void setDatabaseIdentifierName( String identifierName ) throws ReportException
  {
    if( identifierName == null || identifierName.length() == 0 )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.noEmptyIdentifierNameAllowed );
    }
    setIdentifierNameWithoutChecking( identifierName );
  }

  /**
   * Liefert die Zahl der Felder in der Tabelle zurück.
   *
   * @return the column count
   */
  public int getColumnCount()
  {
    return columns.size();
  }

  /**
   * Liefert den Namen der Tabelle zurück.
   *
   * @return the alias of the table
   */
  public String getAlias()
  {
    return aliasName;
  }

  /**
   * Liefert den DatabaseIdentifierName der Tabelle zurück.
   *
   * @return a String holding the identifier
   */
  public String getDatabaseIdentifier()
  {
    return databaseIdentifier;
  }

  String getDatabaseIdentifierForSQL()
  {
    DataFactory dataFactory = datasource.getDataFactory( false );
    return ( ( Database )dataFactory ).getSourceNameWithChange( this, dataFactory.getConfiguration().isUseEscapeEverything() );
  }

  String getDatabaseIdentifierForMetaDataSearch()
  {
    final String sourceName = getDatabaseIdentifierForSQL();
    if( sourceName == null )
    {
      return null;
    }
    final String quote = datasource.getDatabase().getIdentifierQuoteString();
    if( quote == null || quote.length() == 0 )
    {
      return sourceName;
    }
    final StringBuffer buffer = new StringBuffer( sourceName );
    int pos;
    while( ( pos = buffer.indexOf( quote ) ) != -1 )
    {
      buffer.delete( pos, pos + 1 );
    }
    return buffer.toString();
  }

  /**
   * Set another location for the Tablesource.
   * This method replaces the old location in the databaseIdentifier.
   *
   * @param location the new location of the tablesource
   * @param newDatasource the new datasource, set null to stay the datasource
   */
  public void setLocation( String location, final Datasource newDatasource )
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "[TableSource " + getAlias() + " DS#" + getDatasource().getIndex() + "]" + "setLocation " + location + "  new DS#" + newDatasource );
    }
    type = TYPE_UNKNOWN; //Update check Type
    if( newDatasource != null && datasource != newDatasource )
    {
      datasource.moveTableSource( this, newDatasource );
    }
    if( location == null )
    {
      return;
    }
    final int index = databaseIdentifier.lastIndexOf( '.' );
    if( index == -1 )
    {
      if( location.length() > 0 )
      {
        databaseIdentifier = location + '.' + databaseIdentifier;
      }
      return;
    }
    if( location.length() > 0 )
    {
      databaseIdentifier = location + '.' + databaseIdentifier.substring( index + 1, databaseIdentifier.length() );
    }
    else
    {
      databaseIdentifier = databaseIdentifier.substring( index + 1, databaseIdentifier.length() );
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    return aliasName;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals( final Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( !( obj instanceof TableSource ) )
    {
      return false;
    }
    final TableSource other = ( TableSource )obj;
    if( other.aliasName == null )
    {
      return false;
    }
    if( other.aliasName.equals( aliasName ) )
    {
      return true;
    }
    return false;
  }

  /**
   * <p>getSql.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getSql()
  {
    return sql;
  }

  /**
   * <p>getSqlWithPromptFieldValues.</p>
   *
   * @return a {@link java.lang.String} object.
   * @throws com.inet.report.ReportException if any.
   */
  public String getSqlWithPromptFieldValues() throws ReportException
  {
    updateReferences();
    return datasource.getDatabase().replacePlaceholdersWithValues( sql, eng.renderer, false, quoteStringPrompts );
  }

  String getDefaultSQL( boolean withParameter ) throws ReportException, SQLException
  {
    if( !DatabaseUtils.useJdbcDriver( datasource.getDataFactory( ) ) )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( "Call of getDefaultSql from non JDBC database class." );
      }
      return "";
    }
    switch( getType() )
    {
      case TYPE_PROCEDURE: //Stored Procedures
        return createStatementForSP( withParameter );
      case TYPE_COMMAND: //Freier SQL
        return sql;
      case TYPE_TABLE_OR_VIEW: //Normale Tabelle oder View
      default:
        return createStatementForTable();
    }
  }

  /**
   * <p>Setter for the field <code>sql</code>.</p>
   *
   * @param sql a {@link java.lang.String} object.
   */
  public void setSql( String sql )
  {
    resetReferences();
    if( sql != null && sql.trim().length() == 0 )
    {
      sql = null;
    }
    this.sql = sql;
    setReferences();
    type = sql != null ? TYPE_COMMAND : TYPE_UNKNOWN;
  }

  /**
   * <p>setQuoteStringPrompts.</p>
   *
   * @param value a boolean.
   */
  public void setQuoteStringPrompts( boolean value )
  {
    this.quoteStringPrompts = value;
  }

  /**
   * <p>getQuoteStringPrompts.</p>
   *
   * @return a boolean.
   */
  public boolean getQuoteStringPrompts()
  {
    return quoteStringPrompts;
  }

  /**
   * Gets the Object handling the Database-Access for this Table.
   *
   * @return the Datasource
   */
  public Datasource getDatasource()
  {
    return datasource;
  }

  /**
   * Sets the Object handling the Database-Access for this Table.
   *
   * @param db Datasource
   */
  void setDatasource( Datasource db )
  {
    datasource = db;
  }

  /**
   * For internal use only!
   *
   * @return a {@link java.lang.String} object.
   */
  String[] getDefinedInputParameter()
  {
    return definedInputParameter;
  }

  /**
   * For internal use only!
   *
   * @param definedInputParameter a {@link java.lang.String} object.
   */
  void setDefinedInputParameter( String[] definedInputParameter )
  {
    this.definedInputParameter = definedInputParameter;
  }

  /**
   * Übergibt der Tabelle eingehende Parameter.
   * Die Liste der Namen muss dieselbe Länge haben, wie die Liste der Typen. Parameter mit einem
   * Cursor-Typ werden ignoriert.
   *
   * @see #setInputParameter_TypesOfSQLType(String[], int[])
   * @param columnNames an array of names of key values
   * @param inputTypes Definitionen der eingehenden Parameter/Typen
   * @throws com.inet.report.ReportException if the columnNames and the inputTypes are not of the same length,
   *           or a promptfield has the same name, but is not free
   */
  public void setInputParameter( String[] columnNames, int[] inputTypes ) throws ReportException
  {
    setInputParameter( columnNames, inputTypes, null );
  }

  /**
   * Übergibt der Tabelle eingehende Parameter.
   * Die Liste der Namen muss dieselbe Länge haben, wie die Liste der Typen. Parameter mit einem
   * Cursor-Typ werden ignoriert.
   *
   * @see #setInputParameter_TypesOfSQLType(String[], int[], Object[])
   * @param columnNames an array of names of key values
   * @param inputTypes Definitionen der eingehenden Parameter/Typen
   * @param keyValues an array of key values
   * @throws com.inet.report.ReportException if the columnNames and the inputTypes are not of the same length,
   *           or a promptfield has the same name, but is not free
   */
  public void setInputParameter( String[] columnNames, int[] inputTypes, Object[] keyValues ) throws ReportException
  {
    if( columnNames.length != inputTypes.length )
    {
      final Object arguments[] = new Object[]
      {
          new Integer( columnNames.length ), new Integer( inputTypes.length )
      };
      throw ReportExceptionFactory.createReportException( ErrorCode.inputParamsOfDifferentSize, arguments );// parameters of different length (names={0}, types={1})
    }
    final Fields fields = eng.renderer.getFields();
    int keyNr = 0;
    for( int i = 0; i < columnNames.length; i++ )
    {
      String inputName1 = columnNames[i];
      int inputType = inputTypes[i];
      switch( inputType )
      {
        case DATATYPE_CURSOR:
        case DATATYPE_CURSOR_ORACLE:
          break;
        default:
          PromptField pFields = fields.getPromptField( inputName1 );
          if( pFields == null || pFields.storedProcedure != this )
          {
            String newValueName = findNextPromptName( inputName1, eng.renderer.getPrompts() );
            pFields = fields.addPromptField( newValueName, "", inputType );
          }
          pFields.sprocName = inputName1;
          pFields.storedProcedure = this;
          if( keyValues != null && keyValues[keyNr] != null )
          {
            pFields.setPromptValue( keyValues[keyNr] );
          }
          keyNr++;
      }
    }
    if( type != TYPE_COMMAND )
    {
      type = TYPE_PROCEDURE;
    }
    setDefinedInputParameter( columnNames );
  }

  /**
   * Liefert die Liste der auf dem Report vorhandenen InputFields dieser TableSource zurück.
   *
   * @return a list of PromptField or an empty list when no PromptField defined, never null
   * @throws com.inet.report.ReportException if any.
   */
  public List<PromptField> getInputParameters() throws ReportException
  {
    List<PromptField> result = new ArrayList<PromptField>();
    final Fields fields = eng.renderer.getFields();
    for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
    {
      PromptField pFields = fields.getPromptField( i );
      if( pFields.storedProcedure == this )
      {
        result.add( pFields );
      }
    }
    return result;
  }

  /**
   * Like {@link #setInputParameter(String[], int[])}, but the types are SQL types which are mapped to field types.
   *
   * @see #setInputParameter(String[], int[])
   * @see java.sql.Types
   * @param columnNames an array of names of key values
   * @param inputTypes Definitionen der eingehenden Parameter/Typen
   * @throws com.inet.report.ReportException if any.
   */
  public void setInputParameter_TypesOfSQLType( final String[] columnNames, final int[] inputTypes ) throws ReportException
  {
    setInputParameter_TypesOfSQLType( columnNames, inputTypes, null );
  }

  /**
   * Like {@link #setInputParameter(String[], int[], Object[])}, but the types are SQL types which are mapped to field types.
   *
   * @see #setInputParameter(String[], int[], Object[])
   * @see java.sql.Types
   * @param columnNames an array of names of key values
   * @param inputTypes Definitionen der eingehenden Parameter/Typen
   * @param keyValue a value for a key
   * @throws com.inet.report.ReportException if any.
   */
  public void setInputParameter_TypesOfSQLType( final String[] columnNames, final int[] inputTypes, final Object[] keyValue )
      throws ReportException
  {
    if( columnNames.length != inputTypes.length )
    {
      final Object arguments[] = new Object[]
      {
          new Integer( columnNames.length ), new Integer( inputTypes.length )
      };
      throw ReportExceptionFactory.createReportException( ErrorCode.inputParamsOfDifferentSize, arguments );// parameters of different length (names={0}, types={1})
    }
    for (int i = 0; i < inputTypes.length; i++)
    {
      int type = inputTypes[i];
      switch( type )
      {
        case DATATYPE_CURSOR:
        case DATATYPE_CURSOR_ORACLE:
          break;
        default:
          int mappedType = DatabaseTables.mapSqlTypeToCCType( type );
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( "[TableSource " + aliasName + "] parameter " + columnNames[i] + " map sql type " + type + " to " + mappedType );
          }
          inputTypes[i] = mappedType;
      }
    }
    setInputParameter( columnNames, inputTypes, keyValue );
  }

  /**
   * Finds the next name not used by prompt names. All parameter names must be different.
   *
   * @param name the initial name to search from
   * @param pFields all existing prompts
   * @return a new name
   */
  private static String findNextPromptName( String name, PromptField[] pFields )
  {
    int number = 0;
    boolean foundSame;
    String candidate;
    do
    {
      foundSame = false;
      candidate = number == 0 ? name : name + '_' + number;
      for( int i = 0; pFields != null && i < pFields.length; i++ )
      {
        if( pFields[i].name.equalsIgnoreCase( candidate ) )
        {
          number++;
          foundSame = true;
          break;
        }
      }
    } while( foundSame );
    return candidate;
  }

  /**
   *
   * Liefert die von der Tabelle abgefragten Spalten vom aktuellen ResultSet zurück.
   *
   * @param joins JoinList für die "Expand"-Steuerung der Spalten.
   * @param resultSet the resultSet to check
   * @throws com.inet.report.ReportException
   *           falls eine Spalte nicht hinzugefügt werden kann
   * @throws java.sql.SQLException - liegt ein freies, aber fehlerhaftes SQL-Statement vor, kann diese
   *           Exception auftreten.
   * @return DatabaseFieldList
   */
  DatabaseFieldList getSelectedColumns( JoinList joins, ResultSet resultSet ) throws ReportException, SQLException
  {
    DatabaseFieldList tmp;
    if( resultSet != null )
    {
      tmp = new DatabaseFieldList( columns.size() );
      // the same field may be selected more than once
      tmp.setAllowDuplicatedEntries( true );
      ResultSetMetaData md = resultSet.getMetaData();
      int cn = md.getColumnCount();
      for( int i = 1; i <= cn; i++ )
      {
        final String fn = md.getColumnName( i );
        final String labelName = md.getColumnLabel( i );
        DatabaseField f = getDatabaseField( getColumnName( fn, labelName, i - 1 ) );
        if( f != null )
        {
          tmp.addElement( f );
        }
        else
        {
          DatabaseField f2 = getDatabaseField( fn );
          if( f2 != null )
          {
            tmp.addElement( f2 );
          }
          else
          {
            String columnName = fn;
            if( columnName == null || columnName.trim().length() == 0 )
            {
              columnName = "EmptyColumnName" + i;
            }
            if( !columnName.equalsIgnoreCase( labelName ) )
            {
              f2 = getDatabaseField( labelName );
              if( f2 != null )
              {
                tmp.addElement( f2 );
                continue;
              }
            }
            // Add the column when it was not found in the table source
            if( BaseUtils.isDebug() )
            {
              BaseUtils.debug( "Addtional Column: " + columnName + ", alias: " + labelName );
            }
            addColumn( columnName, 6 );
            tmp.addElement( getDatabaseField( columnName ) );
          }
        }
      }
    }
    else
    {
      tmp = getRequiredColumns( joins, true );
    }
    return tmp;
  }

  /**
   * Liefert die von der Tabelle benötigten Spalten zurück.
   *
   * @param joins JoinList für die "Expand"-Steuerung der Spalten.
   * @param usedOnly true, nur verwendete Felder; false, auch für die Sortierung verwendete Felder
   * @throws com.inet.report.ReportException if any
   * @return DatabaseFieldList
   */
  DatabaseFieldList getRequiredColumns( JoinList joins, boolean usedOnly ) throws ReportException
  {
    DatabaseFieldList tmp = new DatabaseFieldList();
    if( eng.renderer.getDbFields() != null )
    {
      for( int i = 0; i < eng.renderer.getDbFields().size(); i++ )
      {
        DatabaseField f = eng.renderer.getDbFields().elementAt( i );
        if( f.tableSource == this && ( f.isUsed() || !usedOnly && Database.isUsedBySort( f, eng.renderer ) ) )
        {
          tmp.addElement( f );
        }
      }
    }
    JoinList jlist = eng.renderer.getDbTables().getJoins();
    DatabaseTables tables = eng.renderer.getDbTables();
    for( int i = 0; i < jlist.size(); i++ )
    {
      Join j = jlist.elementAt( i );
      if( joins == null || !joins.contains( j ) )
      {
        if( tables.getTablesource( j.getSourceAlias() ) == this )
        {
          tmp.addAll( j.getConditionSourceFields() );
        }
        else if( j.getTargetTableSource() == this )
        {
          tmp.addAll( j.getConditionTargetFields() );
        }
      }
    }
    return tmp;
  }

  /**
   * Prüft, ob diese Tabelle in der FROM-Klausel berücksichtigt werden muss.
   *
   * @return a boolean.
   * @throws com.inet.report.ReportException if any.
   */
  boolean isNeededInFromClause() throws ReportException
  {
    for( int i = 0; i < columns.size(); i++ )
    { // the first reference count suffices
      DatabaseField f = eng.renderer.getFields().getDatabaseField( aliasName.concat( "." ).concat( getColumnName( i ) ) );
      if( f != null && f.getRealReferenceCount() > 0 )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Saves this table source with its columns and SQL as XML.
   *
   * @param sb StringBuilder in which the converted object will get added to
   * @param indent The number of tabs from the top of the xml hierarchy
   */
  void saveXML2( StringBuilder sb, int indent )
  {
    sb.append( BaseUtils.getIndent( indent ) );
    sb.append( '<' ).append( "Tablesource" ).append( CoderXML.printParameter( "alias", aliasName ) ).append(
        CoderXML.printParameter( "databaseIdentifier", databaseIdentifier ) );
    sb.append( ">\n" ).append( '\n' );
    indent++;
    for( int i = 0; i < columns.size(); i++ )
    {
      DatabaseField f = columns.elementAt( i );
      sb.append( BaseUtils.getIndent( indent ) );
      sb.append( '<' ).append( "Column" ).append( CoderXML.printParameter( "name", f.getShortName() ) ).append(
          CoderXML.printParameter( "type", "" + f.getValueType() ) ); // make a string out of the int
      if( f.hasColumnLabel() )
      {
        sb.append( CoderXML.printParameter( "description", f.getColumnLabel() ) );
      }
      sb.append( " />\n" );
    }
    if( sql != null && sql.length() > 0 )
    {
      sb.append( BaseUtils.getIndent( indent ) );
      sb.append( '<' ).append( "Sql" );
      if( !quoteStringPrompts )
      {
        sb.append( CoderXML.printParameter( "QuoteStringPrompts", "false" ) );
      }
      sb.append( ">\n" ).append( '\n' );
      indent++;
      sb.append( BaseUtils.getIndent( indent ) );
      sb.append( CoderXML.printTextData( sql ) ).append( '\n' );
      indent--;
      sb.append( BaseUtils.getIndent( indent ) );
      sb.append( '<' ).append( '/' ).append( "Sql" ).append( ">\n" ).append( '\n' );
    }
    indent--;
    sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( '/' ).append( "Tablesource" ).append( ">\n" ).append( '\n' );
  }

  static
  {
    // this statements should not be used as alias
    sqlKeyWords.add( "SELECT" );
    sqlKeyWords.add( "FROM" );
    sqlKeyWords.add( "ORDER" );
    sqlKeyWords.add( "GROUP" );
    sqlKeyWords.add( "BY" );
    sqlKeyWords.add( "AS" );
    sqlKeyWords.add( "WHERE" );
    sqlKeyWords.add( "UNION" );
    sqlKeyWords.add( "JOIN" );
    sqlKeyWords.add( "INNER" );
    sqlKeyWords.add( "OUTER" );
    sqlKeyWords.add( "LEFT" );
    sqlKeyWords.add( "RIGHT" );
    sqlKeyWords.add( "FULL" );
    sqlKeyWords.add( "AND" );
    sqlKeyWords.add( "OR" );
    sqlKeyWords.add( "ON" );
    sqlKeyWords.add( "DISTINCT" );
    sqlKeyWords.add( "SOUNDEX" );
    sqlKeyWords.add( "ALL" );
    sqlKeyWords.add( "INTO" );
    sqlKeyWords.add( "AND" );
    sqlKeyWords.add( "IS" );
    sqlKeyWords.add( "ANY" );
    sqlKeyWords.add( "JOIN" );
    sqlKeyWords.add( "AS" );
    sqlKeyWords.add( "LEFT" );
    sqlKeyWords.add( "ASC" );
    sqlKeyWords.add( "LIKE" );
    sqlKeyWords.add( "AVG" );
    sqlKeyWords.add( "LOCAL" );
    sqlKeyWords.add( "BETWEEN" );
    sqlKeyWords.add( "MATCH" );
    sqlKeyWords.add( "BY" );
    sqlKeyWords.add( "MAX" );
    sqlKeyWords.add( "CAST" );
    sqlKeyWords.add( "MIN" );
    sqlKeyWords.add( "CORRESPONDING" );
    sqlKeyWords.add( "NATURAL" );
    sqlKeyWords.add( "COUNT" );
    sqlKeyWords.add( "NOT" );
    sqlKeyWords.add( "CREATE" );
    sqlKeyWords.add( "NULL" );
    sqlKeyWords.add( "CROSS" );
    sqlKeyWords.add( "ON" );
    sqlKeyWords.add( "DELETE" );
    sqlKeyWords.add( "OR" );
    sqlKeyWords.add( "DESC" );
    sqlKeyWords.add( "ORDER" );
    sqlKeyWords.add( "DISTINCT" );
    sqlKeyWords.add( "OUTER" );
    sqlKeyWords.add( "DROP" );
    sqlKeyWords.add( "RIGHT" );
    sqlKeyWords.add( "ESCAPE" );
    sqlKeyWords.add( "SELECT" );
    sqlKeyWords.add( "EXCEPT" );
    sqlKeyWords.add( "SET" );
    sqlKeyWords.add( "EXISTS" );
    sqlKeyWords.add( "SOME" );
    sqlKeyWords.add( "FALSE" );
    sqlKeyWords.add( "SUM" );
    sqlKeyWords.add( "FROM" );
    sqlKeyWords.add( "TABLE" );
    sqlKeyWords.add( "FULL" );
    sqlKeyWords.add( "TEMPORARY" );
    sqlKeyWords.add( "GLOBAL" );
    sqlKeyWords.add( "TRUE" );
    sqlKeyWords.add( "GROUP" );
    sqlKeyWords.add( "UNION" );
    sqlKeyWords.add( "HAVING" );
    sqlKeyWords.add( "UNIQUE" );
    sqlKeyWords.add( "IN" );
    sqlKeyWords.add( "UNKNOWN" );
    sqlKeyWords.add( "INNER" );
    sqlKeyWords.add( "UPDATE" );
    sqlKeyWords.add( "INSERT" );
    sqlKeyWords.add( "USING" );
    sqlKeyWords.add( "INTERSECT" );
    sqlKeyWords.add( "VALUES" );
  }

  /**
   * ReferenceHolder - Default Implementation Code
   */
  private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder( this );

  /**
   * {@inheritDoc}
   */
  @Override
  public final void addReferencedObject( ReferencedObject ref )
  {
    defaultHolder.addReferencedObject( ref );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final ReferencedObject[] getReferencedObjects()
  {
    return defaultHolder.getReferencedObjects();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int getRealReferencedObjectCount()
  {
    return defaultHolder.getRealReferencedObjectCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int getReferencedObjectCount()
  {
    return defaultHolder.getReferencedObjectCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void removeReferencedObject( ReferencedObject ref )
  {
    defaultHolder.removeReferencedObject( ref );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setReferences()
  {
    if( sql == null || sql.length() == 0 )
    {
      return;
    }
    PromptField[] promptFields = eng.renderer.getPrompts();
    if( promptFields != null )
    {
      for( PromptField promptField : promptFields )
      {
        String promptName = promptField.getPlaceholderName();
        int idx = -1;
        while( ( idx = sql.indexOf( promptName, idx + 1 ) ) != -1 )
        {
          promptField.addReferenceHolder( this );
        }
      }
    }
    try
    {
      Fields fields = eng.getFields();
      for( int nr = 0; nr < fields.getFormulaFieldsCount(); nr++ )
      {
        FormulaField ff = fields.getFormulaField( nr );
        String fmlaPrompt = ff.getPlaceholderName();
        int idx = -1;
        while( ( idx = sql.indexOf( fmlaPrompt, idx + 1 ) ) != -1 )
        {
          ff.addReferenceHolder( this );
        }
      }
    }
    catch( ReportException e )
    {
      BaseUtils.error( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void resetReferences()
  {
    defaultHolder.resetReferences();
    PromptField[] promptFields = eng.renderer.getPrompts();
    if( promptFields != null )
    {
      for( int i = 0; i < promptFields.length; i++ )
      {
        promptFields[i].removeReferenceHolder( this );
      }
    }
    if( eng.renderer.fmFields != null )
    {
      FormulaField[] fields = eng.renderer.fmFields;
      for( FormulaField formulaField : fields )
      {
        formulaField.removeReferenceHolder( this );
      }
    }
  }

  /**
   * Informiert die Tabelle über eine potentiell veränderte Datenlage und aktualisiert ihre Spalten und Parameter.
   *
   * @throws com.inet.report.ReportException
   *           falls eine Spalte fehlt, aber noch verwendet wird
   * @throws java.sql.SQLException
   *           falls eine Datenbankabfrage fehlgeschlagen ist
   */
  public void refresh() throws ReportException, SQLException
  {
    try
    {
      refresh( false );
    }
    catch( ReportException e )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( e );
      }
      //for dummy input parameter retry with not exist sp. parameter values
      if( getType() != TYPE_PROCEDURE || e instanceof MissedColumnException )
      {
        throw e;
      }
      refresh( true );
    }
    catch( SQLException e )
    {
      //for dummy input parameter retry with not exist sp. parameter values
      if( getType() != TYPE_PROCEDURE )
      {
        throw e;
      }
      refresh( true );
    }
  }

  //CHECKSTYLE:OFF
  private void refresh( boolean useDummyValues ) throws ReportException, SQLException
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "[TableSource " + aliasName + "] start refresh" );
    }
    final MissedColumnException missedException = new MissedColumnException();
    final DataFactory dataFactory = datasource.getDataFactory();
    if( !DatabaseUtils.useJdbcDriver( dataFactory ) )
    {
      List<ColumnInfo> list = dataFactory.getColumns( this );
      switch( getType() )
      {
        case TYPE_TABLE_OR_VIEW:
        case TYPE_PROCEDURE:
        case TYPE_COMMAND: // the factory gives the result columns of its command
          parameter = new Database.ParameterList();
          StringList oraColNames = new StringList();
          IntList oraColTypes = new IntList();
          StringList newOraColNames = new StringList();
          IntList newOraColTypes = new IntList();
          for( int i = 0; i < list.size(); i++ )
          {
            ColumnInfo col = list.get( i );
            switch( col.getColumnType() )
            {
              case 1:
              case 2:
              case 4:
              case 5:
                // parameters
                parameter.addElement( new Database.Parameter( col.getName(), col.getColumnType(), col.getSqlType(), col.getScale(), false ) );
                newOraColNames.addElement( col.getName() );
                newOraColTypes.addElement( col.getDataType() );
                break;
              case 3:
                // result columns
                oraColNames.addElement( col.getName() );
                oraColTypes.addElement( col.getDataType() );
                break;
            }
          }
          PromptField[] pFields = eng.renderer.getPrompts();
          for( int i = 0; i < newOraColNames.size(); i++ )
          {
            boolean found = false;
            for( int fi = 0; pFields != null && fi < pFields.length; fi++ )
            {
              if( pFields[fi].name.equalsIgnoreCase( newOraColNames.elementAt( i ) ) )
              {
                found = true;
                pFields[fi].storedProcedure = this;
                pFields[fi].sprocName = newOraColNames.elementAt( i );
                pFields[fi].setValueType( newOraColTypes.elementAt( i ) );
                break;
              }
            }
            if( !found )
            {
              PromptField pFi = eng.renderer.getFields().addPromptField( newOraColNames.elementAt( i ), "", newOraColTypes.elementAt( i ) );
              pFi.storedProcedure = this;
              pFi.sprocName = newOraColNames.elementAt( i );
            }
          }
          FieldList toRemove4 = new FieldList();
          StringList recordsetColumnName2 = new StringList();
          for( int i = 0; i < getColumnCount(); i++ )
          {
            String cn = getColumnName( i );
            int cioc;
            if( ( cioc = oraColNames.indexOfIgnoreCase( cn ) ) == -1 )
            {
              checkCanRemoveColumnAndNoteName( cn, recordsetColumnName2, missedException );
            }
            else
            {
              DatabaseField dbf = getDatabaseField( cn );
              try
              {
                dbf.setValueType( oraColTypes.elementAt( cioc ) );
              }
              catch( IllegalArgumentException ex )
              {
                checkCanRemoveColumnAndNoteName( cn, recordsetColumnName2, missedException );
              }
            }
          }
          for( int i = 0; pFields != null && i < pFields.length; i++ )
          {
            PromptField pf = pFields[i];
            String pn = pf.getName();
            if( pf.storedProcedure == this && !newOraColNames.containsIgnoreCase( pn ) )
            {
              toRemove4.addElement( pf );
              checkRemovePrompt( pn );
            }
          }
          // Jetzt Daten aktualisieren
          for( int i = 0; i < recordsetColumnName2.size(); i++ )
          {
            String cn = recordsetColumnName2.elementAt( i );
            if( BaseUtils.isDebug() )
            {
              BaseUtils.debug( "[TableSource(SP) " + aliasName + "] remove Column " + cn );
            }
            removeColumn( cn );
          }
          for( int i = 0; i < toRemove4.size(); i++ )
          {
            PromptField pf = (PromptField)toRemove4.elementAt( i );
            pf.storedProcedure = null;
            pf.sprocName = null;
            if( BaseUtils.isDebug() )
            {
              BaseUtils.debug( "[TableSource(SP) " + aliasName + "]" + "remove PromptField " + pf.getName() );
            }
            eng.renderer.getFields().removePromptField( pf.indexOf() );
          }
          for( int i = 0; i < oraColNames.size(); i++ )
          {
            String coln = oraColNames.elementAt( i );
            if( !columns.contains( aliasName + '.' + coln ) )
            {
              int dt = oraColTypes.elementAt( i );
              if( BaseUtils.isDebug() )
              {
                BaseUtils.debug( "[TableSource(SP) " + aliasName + "]" + "add Column " + coln + ' ' + dt );
              }
              try
              {
                addColumn( coln, dt );
              }
              catch( ReportException ex )
              {
                if( BaseUtils.isDebug() )
                {
                  BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + coln + " because of invalid column type " + dt );
                }
              }
            }
          }

          break;
      }
      if( missedException.getColumns().size() > 0 )
      {
        throw missedException;
      }
      return;
    }
    boolean activeConnection = datasource.hasValidConnection();
    if( activeConnection || datasource.getConnection() != null )
    {
      try
      {
        refreshOnConnection( useDummyValues, missedException );
      }
      finally
      {
        if( !activeConnection )
        {
          datasource.closeConnection();
        }
      }
    }
  }

  /**
   * Update the tablesource structure based on a live connection.
   *
   * @param useDummyValues true to use dummy values for the parameters of a stored procedure
   * @param missedException a problem handler for missing columns
   * @throws java.sql.SQLException a {@link java.sql.SQLException} object.
   * @throws com.inet.report.ReportException if any.
   */
  private void refreshOnConnection( boolean useDummyValues, MissedColumnException missedException ) throws SQLException, ReportException
  {
    final ResultSet rd;
    switch( getType() )
    {
      case TYPE_TABLE_OR_VIEW:
      case TYPE_COMMAND:
        final String toCheckSql;
        final Statement statement = datasource.getConnection().createStatement();
        try
        {
          ResultSetMetaData md = null;
          try
          {
            if( getType() == TYPE_COMMAND )
            { // query the command without rows to get its columns
              toCheckSql = DatabaseTables.changeWhereToNoRows( sql );
              updateReferences();
              final String toCheck = datasource.getDatabase().replacePlaceholdersWithValues( toCheckSql, eng.renderer, true, quoteStringPrompts );
              rd = DatabaseUtils.executeQuery( statement, toCheck, null );
              md = rd.getMetaData();
            }
            else
            {
              // query the table without rows to get its columns
              toCheckSql = "select * from " + getDatabaseIdentifierForSQL() + " where 1=0";
              rd = DatabaseUtils.executeQuery( statement, toCheckSql, null );
              md = rd.getMetaData();
            }

            int cn = md.getColumnCount();

            StringList recordsetColumnName = new StringList( cn );
            StringList recordsetColumnLabel = new StringList( cn );
            IntList recordsetColumnType = new IntList();

            // collect names, labels and types of the result columns
            for( int i = 0; i < cn; i++ )
            {
              String cname = md.getColumnName( i + 1 );
              String labelName = md.getColumnLabel( i + 1 );
              String columnName = getColumnName( cname, labelName, i );
              recordsetColumnName.addElement( columnName );
              recordsetColumnLabel.addElement( labelName );
              recordsetColumnType.addElement( DatabaseTables.mapSqlTypeToCCType( md.getColumnType( i + 1 ) ) );
            }

            StringList recordsetColumnName2 = new StringList();

            for( int i = 0; i < getColumnCount(); i++ )
            {
              String cn2 = getColumnName( i );
              int cioc;
              if( ( cioc = recordsetColumnName.indexOfIgnoreCase( cn2 ) ) == -1 )
              {
                checkCanRemoveColumnAndNoteName( cn2, recordsetColumnName2, missedException );
              }
              else
              {
                DatabaseField dbf = getDatabaseField( cn2 );
                try
                {
                  dbf.setValueType( recordsetColumnType.elementAt( cioc ) );
                }
                catch( IllegalArgumentException ex )
                {
                  checkCanRemoveColumnAndNoteName( cn2, recordsetColumnName2, missedException );
                }
              }
            }

            for( int i = 0; i < recordsetColumnName2.size(); i++ )
            {
              String cn2 = recordsetColumnName2.elementAt( i );
              if( BaseUtils.isDebug() )
              {
                BaseUtils.debug( "[TableSource(Cmd) " + aliasName + "] remove Column " + cn2 );
              }
              removeColumn( cn2 );
            }

            for( int i = 0; i < recordsetColumnName.size(); i++ )
            {
              String coln = recordsetColumnName.elementAt( i );

              if( !columns.contains( aliasName + '.' + coln ) )
              {
                int dt = recordsetColumnType.elementAt( i );
                if( BaseUtils.isDebug() )
                {
                  BaseUtils.debug( "[TableSource(Cmd) " + aliasName + "]" + "add Column " + coln + ' ' + dt );
                }
                try
                {
                  addColumn( coln, dt );
                }
                catch( ReportException ex )
                {
                  if( BaseUtils.isDebug() )
                  {
                    BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + coln + " because of invalid column type " + dt );
                  }
                }
              }
              final DatabaseField field = getDatabaseField( coln );
              final String label = recordsetColumnLabel.elementAt( i );
              if( field != null && label != null && label.trim().length() > 0 && !label.equals( field.getShortName() ) )
              {
                field.setColumnLabel( label );
              }
            }
            datasource.getDatabase().findColumnLabels( this );
          }
          catch( ReportException e )
          {
            throw e;
          }
          catch( SQLException e )
          {
            throw e;
          }
        }
        finally
        {
          try
          {
            statement.close();
          }
          catch( Throwable tr )
          {
            // ignore
          }
        }
        break;
      case TYPE_PROCEDURE:
        parameter = new Database.ParameterList();
        datasource.getDatabase().scanSourceType( this, parameter, false );
        StringList oraColNames2 = new StringList();
        IntList oraColTypes2 = new IntList();

        if( useDummyValues )
        {
          parameter.fillWithDummyValues();
        }
        loadParameterValues();

        for( int i = 0; i < parameter.paramCount(); i++ )
        {
          Database.Parameter param = parameter.elementAt( i );
          if( param.isInput && !param.isCursor )
          {
            oraColNames2.addElement( param.columnName );
            oraColTypes2.addElement( DatabaseTables.mapSqlTypeToCCType( param.dataType ) );
          }

        }
        PromptField[] pFields = eng.renderer.getPrompts();
        Fields fields = eng.renderer.getFields();
        for( int i = 0; i < oraColNames2.size(); i++ )
        {
          boolean found = false;
          for( int fi = 0; pFields != null && fi < pFields.length; fi++ )
          {
            if( pFields[fi].sprocName == null || !pFields[fi].sprocName.equalsIgnoreCase( oraColNames2.elementAt( i ) ) )
            {
              continue;
            }
            if( pFields[fi].storedProcedure != null && pFields[fi].storedProcedure != this )
            {
              continue;
            }
            found = true;
            pFields[fi].storedProcedure = this;
            pFields[fi].setValueType( oraColTypes2.elementAt( i ) );
            break;
          }
          if( !found )
          {
            String name = oraColNames2.elementAt( i );
            if( fields.getPromptField( name ) != null )
            {
              int count = 1;
              while( fields.getPromptField( name + '_' + count ) != null )
              {
                count++;
              }
              name += "_" + count;
            }
            PromptField pFi = fields.addPromptField( name, "", oraColTypes2.elementAt( i ) );
            pFi.storedProcedure = this;
            pFi.sprocName = oraColNames2.elementAt( i );
          }
        }

        if( useDummyValues )
        {
          this.useDummyParameterValues = true;
        }
        final ResultSet recordSet2;
        try
        {
          recordSet2 = getResultSet();
        }
        finally
        {
          this.useDummyParameterValues = false;
        }
        ResultSetMetaData md2 = getResultSetMetaData( recordSet2 );
        int cn2 = md2.getColumnCount();

        StringList recordsetColumnName2 = new StringList( cn2 );
        IntList recordsetColumnType2 = new IntList();

        for( int i = 0; i < cn2; i++ )
        {
          String cName = md2.getColumnName( i + 1 );
          if( "(expression)".equals( cName ) )
          { // to avoid multiple names
            cName = cName + ':' + ( i + 1 );
          }
          recordsetColumnName2.addElement( getColumnName( cName, md2.getColumnLabel( i + 1 ), i ) );
          recordsetColumnType2.addElement( DatabaseTables.mapSqlTypeToCCType( md2.getColumnType( i + 1 ) ) );
        }

        recordSet2.getStatement().close();

        FieldList toRemove3 = new FieldList();
        StringList recordsetColumnName22 = new StringList();

        for( int i = 0; i < getColumnCount(); i++ )
        {
          String colName = getColumnName( i );
          int cioc;
          if( ( cioc = recordsetColumnName2.indexOfIgnoreCase( colName ) ) == -1 )
          {
            checkCanRemoveColumnAndNoteName( colName, recordsetColumnName22, missedException );
          }
          else
          {
            DatabaseField field = getDatabaseField( colName );
            try
            {
              field.setValueType( recordsetColumnType2.elementAt( cioc ) );
            }
            catch( IllegalArgumentException ex )
            {
              checkCanRemoveColumnAndNoteName( colName, recordsetColumnName22, missedException );
            }
          }
        }

        for( int i = 0; pFields != null && i < pFields.length; i++ )
        {
          PromptField pf = pFields[i];
          String pn = pf.sprocName;
          if( pf.storedProcedure == this && !oraColNames2.containsIgnoreCase( pn ) )
          {
            toRemove3.addElement( pf );
            checkRemovePrompt( pf.getName() );
          }
        }
        // Jetzt Daten aktualisieren
        for( int i = 0; i < recordsetColumnName22.size(); i++ )
        {
          String cn22 = recordsetColumnName22.elementAt( i );
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( "[TableSource(SP) " + aliasName + "] remove Column " + cn22 );
          }
          removeColumn( cn22 );
        }
        for( int i = 0; i < toRemove3.size(); i++ )
        {
          PromptField pf = (PromptField)toRemove3.elementAt( i );
          pf.storedProcedure = null;
          pf.sprocName = null;
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( "[TableSource(SP) " + aliasName + "]" + "remove PromptField " + pf.getName() );
          }
          fields.removePromptField( pf.indexOf() );
        }
        for( int i = 0; i < recordsetColumnName2.size(); i++ )
        {
          String coln = recordsetColumnName2.elementAt( i );
          if( !columns.contains( aliasName + '.' + coln ) )
          {
            int dt = recordsetColumnType2.elementAt( i );
            if( BaseUtils.isDebug() )
            {
              BaseUtils.debug( "[TableSource(SP) " + aliasName + "]" + "add Column " + coln + ' ' + dt );
            }
            try
            {
              addColumn( coln, dt );
            }
            catch( ReportException ex )
            {
              if( BaseUtils.isDebug() )
              {
                BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + coln + " because of invalid column type " + dt );
              }
            }
          }
        }
        break;
    }
    if( missedException.getColumns().size() > 0 )
    {
      throw missedException;
    }
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "[TableSource " + aliasName + "] refresh finished" );
    }
  }

  private void checkCanRemoveColumnAndNoteName( final String cn2, final StringList recordsetColumnName2, final MissedColumnException missedException )
  {
    try
    {
      canRemoveColumn( cn2 );
      recordsetColumnName2.addElement( cn2 );
    }
    catch( ReportException ex )
    {
      missedException.addColumn( cn2 );
    }
  }


  private ResultSetMetaData getResultSetMetaData( final ResultSet recordSet2 ) throws SQLException
  {
    try
    {
      return recordSet2.getMetaData();
    }
    catch(SQLException e)
    {
      if (datasource.getDatabase() instanceof DatabaseOracle
          && ( e.getMessage().indexOf( "invalid SQL statement" ) != -1 )
          && getParameterList().hasReturnCursor())
      {
        //workaround for some oracle version to get result set meta data
        try
        {
          ResultSetMetaData md = ((ResultSet)((CallableStatement)recordSet2.getStatement()).getObject( 1 )).getMetaData();
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( "Use workaround for oracle JDBC driver to receive ResultSetMetaData." );
          }
          return md;
        }
        catch (Throwable tr)
        {
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( tr );
          }
        }
      }
      throw e;
    }
  }
  //CHECKSTYLE:ON

  /**
   * Ersetzt ein Datenbankfeld in der Tabelle oder fügt es hinzu, falls es noch nicht vorhanden ist.
   * In der Feldliste des Reports wird das Feld nur ersetzt, wenn es dort schon vorhanden ist.
   *
   * @param field field
   */
  void replaceDBFieldOrAddDBField( final DatabaseField field )
  {
    int idx = columns.indexOf( field );
    if( idx != -1 )
    {
      columns.setElementAt( field, idx );
    }
    else
    {
      columns.addElement( field );
    }
    idx = eng.renderer.getDbFields().indexOf( field );
    if( idx != -1 )
    {
      eng.renderer.getDbFields().setElementAt( field, idx );
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean isDOMParser()
  {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public void parseDOM( final Node node, final Map<String, Object> context ) throws FatalParserException
  {
    // nothing to do
  }

  /** {@inheritDoc} */
  @Override
  public NodeParser parseElement( final XMLTag root, final String elementName, final Attributes attributes, final Map<String, Object> context )
      throws FatalParserException
  {
    try
    {
      context.remove( TABLE_SOURCE_IS_CURRENTLY_SQL_TAG );
      final XMLTag element = XMLTag.getValueOf( elementName );
      switch( element )
      {
        case Sql:
          context.put( TABLE_SOURCE_IS_CURRENTLY_SQL_TAG, Boolean.TRUE );
          final String quoteStringPrompts = attributes.getValue( "QuoteStringPrompts" );
          if( quoteStringPrompts != null )
          {
            this.quoteStringPrompts = Boolean.parseBoolean( quoteStringPrompts );
          }
          break;
        case Column:
          final String name = attributes.getValue( "name" );
          final int type = Integer.valueOf( attributes.getValue( "type" ).toString() ).intValue();
          final String description = attributes.getValue( "description" );
          this.addColumn( name, type, description );
          break;
        default:
      }
    }
    catch( ReportException ex )
    {
      BaseUtils.printStackTrace( ex );
    }
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void parseEndElement( final XMLTag root, final String elementName, final Map<String, Object> context ) throws FatalParserException
  {
  }

  /** {@inheritDoc} */
  @Override
  public void parseText( final String text, final Map<String, Object> context )
  {
    if( context.get( TABLE_SOURCE_IS_CURRENTLY_SQL_TAG ) != null )
    {
      this.setSql( text );
    }

  }

  /**
   * Liefert den Type der Tabellenquelle zurück ohne diese neu zu prüfen.
   *
   * @see #getType()
   * @return a int.
   */
  int getTypeIntern()
  {
    return type;
  }

  /**
   * Remove the column without checks
   *
   * @param col the column field
   */
  void removeColumnWithoutChecking( DatabaseField col )
  {
    columns.removeElement( col );
  }

  /**
   * Workaround to scan for the real db names of the table columns.
   *
   * @param columnName possible column name
   * @param labelName the label name
   * @param index col index
   * @return real db column name
   * @throws java.sql.SQLException a {@link java.sql.SQLException} object.
   * @throws com.inet.report.ReportException if any.
   */
  String getColumnName( String columnName, String labelName, int index ) throws SQLException, ReportException
  {
    final DataFactory dataFactory = datasource.getDataFactory();
    if( dataFactory instanceof Database )
    {
      int version = -1;
      final Connection connection = datasource.getConnection();
      if( connection != null )
      {
        version = connection.getMetaData().getDriverMajorVersion();
      }
      return ( (Database)dataFactory ).getColumnName( columnName, labelName, version, this, index );
    }
    return columnName;
  }

  /**
   * Check if the table source is used by something
   *
   * @return true if the table source is used
   * @throws ReportException if the check fails
   */
  public boolean isUsed() throws ReportException
  {
    try
    {
      for( int i = 0; i < getColumnCount(); i++ )
      {
        canRemoveColumn( getColumnName( i ) );
      }
    }
    catch( ReportException re )
    {
      return true;
    }
    for( Join join : (Vector<Join>)datasource.getEngine().getDatabaseTables().getJoinsEntries() )
    {
      if( equals( join.getSourceTableSource() ) || equals( join.getTargetTableSource() ) )
      {
        return true;
      }
    }
    return false;
  }

}

package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.JoinList;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.util.XmlEscaper;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * TableSource is a combination of a table name (or stored procedure name) of the
 * database and of an alias.
 * 
 */
public class TableSource implements Serializable, ReferenceHolder, NodeParser{
  
  private String alias = null;
  private String databaseIdentifier = null;
  private DatabaseFieldList columns = new DatabaseFieldList();
  private String sql = null;
  private Datasource datasource = null;
  private Database.ParameterList parameters;
  private String [] inputParameterNames;
  private boolean typeResolved = false;
  private boolean keepParameterValues = false;
  /**
   * Identifier of a database table or view.
   */
  public static final int TYPE_TABLE_OR_VIEW = 1;

  /**
   * Identifier of a database procedure.
   */
  public static final int TYPE_PROCEDURE = 2;

  /**
   * Identifier of a database command.
   */
  public static final int TYPE_COMMAND = 3;
  
  /**
   * usual Tables
   */
  public static final String TYPE_NAME_TABLE="TABLE";
  
  /**
   * Views
   */
  public static final String TYPE_NAME_VIEW="VIEW";
  
  /**
   * SystemTables
   */
  public static final String TYPE_NAME_SYSTEM_TABLE="SYSTEM TABLE";
  
  /**
   * Holds one of the above values
   */
  private int type;
  
  /** 
   * The engine.
   */
  Engine engine;
  
  /**
   * create new TableSource with an engine
   * 
   * @param engine containing this Tablesource
   */
  TableSource(Engine engine){
     this.engine=engine;
  }
  
  /**
   * create new TableSource
   * 
   * @param databaseIdentifier name of the database table or stored procedure
   * @param alias Name of the table used in the SQL query and for the report.
   * @param engine containing this Tablesource
   * @throws ReportException if the alias or identifier name is not correct
   */
  TableSource(String databaseIdentifier, String alias,Engine engine)
      throws ReportException {
    this(engine);
    setAlias(alias);
    setDatabaseIdentifierName(databaseIdentifier);
  }

  /**
   * Returns the type of this table source, one of the TYPE_* constants.
   * 
   * @return the type of the object.
   * @throws SQLException
   * @throws ReportException 
   */
  public int getType() throws SQLException, ReportException {
    if (!typeResolved) {
      determineType();
      typeResolved = true;
    }
    
    return type;
  }

  /**
   * This generates the {@link #type}.
   * @throws SQLException
   * @throws ReportException 
   */
  private void determineType() throws SQLException, ReportException {
    if (sql != null) {
      type = TYPE_COMMAND;
      return;
    }
    
    parameters = new Database.ParameterList();
    if (datasource.getConnection() == null) {
      type = TYPE_TABLE_OR_VIEW;
      if (!datasource.getDatabase().useJdbcDriver()) {

        // Workaround for ODBC: check whether the identifier
        // is one of the stored procedures of the datasource

        // TODO here it would be possible to check rs, if
        // the Column 3 of rs="proceduresname1" equals sp="dbo.proceduresname1"
        ResultSet rs = datasource.getDatabase().getProcedures(getDatasource(),
            datasource.getCatalog());
        while (rs.next()) {

          if (rs.getString(3).equals(getDatabaseIdentifier())) {

            type = TYPE_PROCEDURE;
            break;
          }
        }

        rs.close();
        return;
      }
      return;
    }

    if (datasource.getDatabase().scanSourceType(this, parameters, true)) {
      type = TYPE_PROCEDURE;
    } else {
      type = TYPE_TABLE_OR_VIEW;
    }
  }
  
  /**
   * ParameterList for Tablesource
   * @return parameter
   */
  Database.ParameterList getParameters(){
    return parameters;
  }
  
  /**
   * Returns the result set requested by the table source. The connection to the database
   * remains open until the result set is closed.
   *
   * @return the result set of this table source.
   * @throws ReportException if the ODBC driver was chosen or something in the JDBC
   *      connection or the query failed.
   * @throws SQLException if something with the database connection failed
   */
  public ResultSet getResultSet() throws ReportException, SQLException {
    // throw warning if database does not support JDBC driver
    if (!datasource.getDatabase().useJdbcDriver()) {
      throw EngineReportExceptionFactory.createReportException(engine,
          "useJDBCIsFalse", datasource.getDatabase().getClass().getName());
    }
    
    // the JDBC connection
    Connection con = datasource.getConnection();

    //case COMMAND
    if (getType() == TYPE_COMMAND) {
      String SQL = datasource.getDatabase().replacePromptFields(new StringBuffer(sql), engine.engineState, false);

      if (BaseUtils.isInfo()) {
        BaseUtils.info(SQL);
      }

      // we cannot use the Prepare statements, because the query is only at the processing
      // phase complete
      Statement stm = con.createStatement();
      engine.engineState.currentStatement = stm;
      
      RowSourceFactory.setStatementFetchSize(engine.engineState, stm);
      
      return datasource.getDatabase().executeQuery(stm, SQL, null);
      //case PROCEDURE
    } else if (getType() == TYPE_PROCEDURE) {
      //case PARAMETERS
      if (keepParameterValues) {
        parameters.clearValues();
      } else {
        bindProcedureParameters();
      }
      return datasource.getDatabase().executeProcedure(engine, this);
      //case DEFAULT
    } else {
      String SQL = buildSelectStatement();

      if (BaseUtils.isInfo()) {
        BaseUtils.info(SQL);
      }

      Statement stm = datasource.getConnection().createStatement();
      engine.engineState.currentStatement = stm;
      return datasource.getDatabase().executeQuery(stm, SQL, null);
    }
  }
  /**
   * Gets select statement for {@link #TYPE_TABLE_OR_VIEW}
   * @return SQL Statement
   * @throws SQLException if an SQL error occurs
   * @throws ReportException if an error occurs
   */
  private String buildSelectStatement() throws SQLException, ReportException {
    String name = getEscapedIdentifier();

    DatabaseFieldList cols = getResultColumns(null, null);
    StringBuffer sb = new StringBuffer();
    sb.append("SELECT ");

    // without columns this will cause: SELECT 1 FROM x
    int colCount = cols.size();

    if (colCount > 0) {
      Database d = datasource.getDatabase();
      for (int n = 0; n < colCount; n++) {
        if (n > 0) {
          sb.append(',').append(' ');
        }
        sb.append(
            d.getSqlIdentifier_Alias(engine.getDatabaseTables(), cols.get(n).getName()));
      }
    } else {
      sb.append('1');
    }
    sb.append(" FROM ").append(name).append(
        ' ').append(this.datasource.getDatabase().configuration.getAliasToken()).append(' ').append(
        this.alias);

    return sb.toString();
  }
  /**
   * Creates a procedure call clause Statement for {@link #TYPE_PROCEDURE}
   * @return procedure clause
   * @throws ReportException if an error occurs
   * @throws SQLException if an SQL error occurs
   */
  private String buildCallStatement() throws ReportException, SQLException {
    StringBuffer sb = new StringBuffer();
    if (!typeResolved){
      determineType();
    }
    if (parameters.hasReturnValue()) {
      sb.append("{?=call ");
    } else {
      sb.append("{call ");
    }

    String name = getEscapedIdentifier();
    sb.append(name);
    int pcount = parameters.size();
    for (int i = 0; i < pcount; i++) {
      if (i == 0) {
        sb.append('(').append('?');
      } else {
        sb.append(',').append('?');
      }
      if (i == pcount - 1) {
        sb.append(')');
      }
    }
    sb.append('}');
    return sb.toString();
  }
  
  /**
   * performs a simple select that should return no record
   * on the current datasource. This method is useful if the
   * connection data changed.
   *
   * @throws ReportException describes the problem if the datasource or the table
   *           origin has changed or the key word is wrong
   */
  public void checkExistsOnCurrentDatasource() throws ReportException {
    //touch the datasource
    try {
      //case: command
      if (getType() == TYPE_COMMAND) {
        refresh();
        return;

        //case parameter    
      } else if (getType() == TYPE_PROCEDURE) {
        bindProcedureParameters();

        datasource.getDatabase().executeProcedure(engine, this);

        //case table/view    
      } else { // getType()==TYPE_TABLE_OR_VIEW
        DatabaseFieldList cols = getResultColumns(null, null);

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");

        // without columns this will cause: SELECT 1 FROM x
        if (cols.size() > 0) {
          for (int n = 0; n < cols.size(); n++) {
            if (n > 0) {
              sb.append(',').append(' ');
            }
            sb.append(
                datasource.getDatabase().getSqlIdentifier_Alias(
                    engine.getDatabaseTables(), cols.get(n).getName()));
          }
        } else {
          sb.append('1');
        }
        sb.append(" FROM ").append(getEscapedIdentifier()).append(
            ' ').append(this.datasource.getDatabase().configuration.getAliasToken()).append(' ').append(
            this.alias);

        String sql = sb.toString();
        sql = DatabaseTables.normalizeSql(sql);

        if (!datasource.getDatabase().useJdbcDriver()) {
          if (datasource.getConnection() == null) {
            return;
          }
        }

        // we cannot use the Prepare statements, because the query is only at the processing
        // phase complete
        Statement stm = datasource.getConnection().createStatement();
        engine.engineState.currentStatement = stm;
        stm.executeQuery(sql);

        return;
      }
    } catch (SQLException sex) {
      // close connections to jdbc to force the driver reestablish connection
      try {
        datasource.getConnection().close();
      } catch (SQLException e) {
        // ignore if already closed
      }

      if (getSql() != null) {
        throw EngineReportExceptionFactory.createReportException(engine,
            "commandDoesNotWorkAnymore", getAlias(), sex.getLocalizedMessage());
      } else {
        throw EngineReportExceptionFactory.createReportException(engine,
            "reportDoesNotWorkAnymore", getAlias(), sex.getLocalizedMessage());
      }
    }
  }
  
  /**
   * Giving default values for procedure 
   * Get the parameters from fields
   */
  private void bindProcedureParameters() {
    PromptField [] fields = engine.engineState.getPromptFields();
    if (fields != null) {
      for (int i = 0; i < fields.length; i++) {
        String sprocName = fields[i].sprocName;
        
        if (fields[i].tableSource == this) {
          if (sprocName != null && sprocName.trim().length() != 0) {
            
            // wenn nicht vorhanden nicht setzen
            if (parameters.contains(sprocName)) {
              try {
                parameters.setValue(sprocName, fields[i].getValue());
                if (BaseUtils.isDebug()) {
                  BaseUtils.debug(
                      "[DB] SP Parameter" + i + " sprocName " + sprocName + " set value: " +
                      fields[i].getValue()
                      );


                }
              } catch (ReportException err) {
                //impossible to get exception because parameter already exists
              }
            } else {
              if (BaseUtils.isDebug()) {
                BaseUtils.debug(
                    "[DB] Parameter " + sprocName + " not found. Available parameters:");
                for (int j = 0; j < parameters.size(); j++) {
                  if (parameters.get(j) == null) {
                    continue;
                  }
                  BaseUtils.debug(
                      "[DB] " + parameters.get(j).name);
                }
              }
            } 
          }
        }
      }
      } 
    
    if(engine.engineState.getDatabaseTables().getSpParameterValues()!=null){
      
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("[DB] sp_parameter_for_buggy_JDBCDriver");
      
        for (int i = 0; i < engine.engineState.getDatabaseTables().getSpParameterValues().size(); i++) {
          BaseUtils.debug("[DB] " + engine.engineState.getDatabaseTables().getSpParameterValues().elementAt(i));
        }
      }
      
      int varCount = 0;
      for (int i = 0; i < parameters.size(); i++) {
        Database.Parameter o = parameters.get(i);
        if(o.name == "der Treiber hat keinen Namen geliefert" || o.name.startsWith("(expression)")) {
          try {
            if (o.isInput) {
              if(o.isCursor == false) {
                setParameterValue(o, engine.engineState.getDatabaseTables().getSpParameterValues().elementAt(varCount++), false);
                
              }
            }
          } catch(ReportException ex) {
            // retry with quotes only for CHAR, VARCHAR, CLOB and OTHER parameters
            if (o.sqlType != 12 && o.sqlType != 1 && o.sqlType != 2005 && o.sqlType != 1111) {
              if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
              }
            } else {
              try {
                String formula = engine.engineState.getDatabaseTables().getSpParameterValues().elementAt(varCount - 1);
                if (BaseUtils.isDebug()) {
                  BaseUtils.debug("Parsing the formula of " + formula + " failed, retrying with additional quotes");
                }
                setParameterValue(o, formula, true);
              } catch(ReportException ex2) {
                // ignore
              }
            }
          } catch(NullPointerException fe) {

          } catch(ArrayIndexOutOfBoundsException fe) {
            o.value = null;
          }
        } 
      }
    }
    
  }
  
  /**
   * set the final value to the parameter
   * 
   * @param o the parameter
   * @param v the value to set
   * @param withQuotes if true value v will enclosed in quotes
   * @throws ReportException if the formula is not valid
   */
  private void setParameterValue(Database.Parameter o, String v, boolean withQuotes) throws ReportException {
    if(v==null) {
      v = "";
    }
    
    // remove enclosing quotes
    String vSave = v.trim();
    if(vSave.length() > 1 &&
       ((vSave.charAt(0) == '"' && vSave.charAt(vSave.length() - 1) == '"') ||
       (vSave.charAt(0) == '\'' && vSave.charAt(vSave.length() - 1) == '\''))) {
      v = vSave.substring(1, vSave.length() - 1);
    }
    
    Object value = null;
    boolean isFormula = false;
    if (v.toUpperCase().startsWith("FORMULA:")) {
      isFormula = true;
      v = v.substring(8);
    } 
      
    if(isFormula) {
      if(withQuotes) {
        v = "\"" + v + "\"";
      }
      value = engine.engineState.formulaParser.parse(v, false, null, null);
    } else {
      value = v;
    }
    
    if (BaseUtils.isDebug()) {
      BaseUtils.debug(
          "[DB] set sproc value: " +
          value
          );    
    }
    o.value = value;    
  }

  /**
   * Adds a column to this tableSource.
   *
   * @param columnName in the database
   * @param type according to the <code>DatabaseField</code> type constants and ReportConfig.
   * @exception ReportException if columnName or type is wrong.
   * @see DatabaseField
   * @see ReportConfig
   */
  public void addColumn(String columnName, int type) throws ReportException {
    if (!ReportConfig.isValidColumnType(type)) {
      throw EngineReportExceptionFactory.createReportException("InvalidColumnType", new Object[]{new Integer(type)}, engine.getMsg());
    }
    if (columnName != null) {
      DatabaseField field=createDatabaseField(columnName, type);
      addDatabaseField(field); 
      Fields.fieldAdded(engine,field, 0);
    }
  }

  /**
   * Adds a column to this tableSource.
   *
   * @param columnName in the database
   * @param type according to the <code>DatabaseField</code> type constants and ReportConfig.
   * @param label optional alias for the column (<code>null</code> or empty for none)
   * @exception ReportException if columnName or type is wrong.
   * @see DatabaseField
   * @see ReportConfig
   */
  public void addColumn(String columnName, int type, String label) throws ReportException {
    if (!ReportConfig.isValidColumnType(type)) {
      throw EngineReportExceptionFactory.createReportException("InvalidColumnType", new Object[]{new Integer(type)}, engine.getMsg());
    }
    if (columnName != null) {
      DatabaseField field=createDatabaseField(columnName, type);
      addDatabaseField(field);
      field.setColumnLabel(label);
      Fields.fieldAdded(engine,field, 0);
    }
  }
  
  /**
   * add an databasefield into list of columns
   * 
   * @param field
   */
  void addDatabaseField(DatabaseField field){
    field.tableSource=this;
    columns.add(field);
    engine.engineState.getDatabaseFields().add(field);
  }
  
  /**
   * remove an databasefield from the list of columns
   * 
   * @param field
   * @throws ReportException if it still has real references
   */
  void removeDatabaseField(DatabaseField field) throws ReportException{
    checkFieldNotUsed(field);
    engine.engineState.getDatabaseFields().remove(field);
    columns.remove(field);
  }

  /**
   * Create a new databaseField according to aliasName, columnName and type.
   * 
   * @param columnName name of the column in the table
   * @param type of the new Field
   * @return the created DatabaseField
   * @throws ReportException
   */
  private DatabaseField createDatabaseField(String columnName, int type) throws ReportException{
    if (!ReportConfig.isValidColumnType(type)) {
      throw EngineReportExceptionFactory.createReportException("InvalidColumnType", new Object[]{new Integer(type)}, engine.getMsg());
    }
    if (columnName == null || columnName.length()==0) {
      throw EngineReportExceptionFactory.createReportException("InvalidColumnName", new Object[]{columnName}, engine.getMsg());
    }
    DatabaseField field= new DatabaseField(engine.engineState);
    field.name = alias + '.' + columnName;
    field.tableSource=this;
    field.valueType = type;
    field.shortName = columnName;
    return field;
  }

  /**
   * Gets a column of this tableSource.
   *
   * @param index Index of the column.
   * @return a column of this tableSource.
   */
  public DatabaseField getDatabaseField(int index) {
    return columns.get(index);
  }

  /**
   * Gets a column of this tableSource.
   *
   * @param name Name of the column.
   * @return a column of this tableSource or <code>null</code> if there is no such column.
   */
  public DatabaseField getDatabaseField(String name){
    int i=columns.indexOfName(alias+'.'+name);
    return i>=0 ? columns.get(i) : null; 
  }

  /**
   * Gets all columns (DatabaseField) of this tableSource.
   *
   * @return all columns of this tableSource.
   */
  public DatabaseField[] getDatabaseFields() {
    return columns.toArray();
  }

  /**
   * Gets the name of a column of this tableSource.
   *
   * @param column Index of the column.
   * @return The name of the column
   */
  public String getColumnName(int column) {
    return columns.get(column).getShortName(); // short name without table alias
  }

  /**
   * Get the names of all columns. The index of the value is the index of the
   * column.
   * 
   * @return array that holds all column names
   */
  public String[] getColumnNames() {
     int length= getColumnCount();
     String[] names=new String[length];
     for(int i=0;i<length;i++){
       names[i]= getColumnName(i);
     }
     return names;
  }
  
  /**
   * Gets the tyes of all columns of this tableSource.
   *
   * @return The types of all columns.
   * @see DatabaseField
   */
  public int[] getColumnTypes() {
    int length= getColumnCount();
    int[] types=new int[length];
    for(int i=0;i<length;i++){
      types[i]= getColumnType(i);
    }
    return types;   
  }
  
  /**
   * Get the type of a column of this tableSource.
   *
   * @param column Index of the column.
   * @return The type of the column or -1 if it can not be determined.
   * @see DatabaseField
   */
  public int getColumnType(int column) throws IndexOutOfBoundsException {
    try {
      return columns.get(column).getValueType();
    } catch (ReportException r) {
      return -1;
    }
  }

  /**
   * get the type of a column by name
   * 
   * @param columnName name of the column
   * @return the type of the column
   * @throws ReportException if there is no column with this name
   */
  int getColumnTypeByName(String columnName) throws ReportException {
    if (columnName == null) {
      throw EngineReportExceptionFactory.createReportException(engine, "column null not found");
    }
    
    for (int i = 0; i < columns.size(); i++) {
      if (columnName.equalsIgnoreCase(columns.get(i).getShortName())) {
        return columns.get(i).getValueType();
      }
    }
    throw EngineReportExceptionFactory.createReportException(engine, "column " + columnName + " not found");
  }

  /**
   * Removes a column.
   *
   * @param name Name of the column.
   *
   * @exception ReportException if the column is still used.
   */
  public void removeColumn(String name) throws ReportException {
    if((columns.indexOfName(this.alias+'.'+name)==-1)){
      return;
    }
    checkColumnUnused(name);
    Fields cmdFields = engine.getFields();

    JoinList jl = engine.engineState.getDatabaseTables().getJoinList();
    for (int i = 0; i < jl.size(); i++) {
      final Join join = jl.get(i);
      if (join.getSourceAlias().equals(getAlias())) {
        for (int j = 0; j < join.getConditionCount(); j++) {
          if (join.getConditionSourceColumn(j).equals(name)) {
            join.removeCondition(j);
            j--;
          }
        }
      }
      if (join.getTargetAlias().equals(getAlias())) {
        for (int j = 0; j < join.getConditionCount(); j++) {
          if (join.getConditionTargetColumn(j).equals(name)) {
            join.removeCondition(j);
            j--;
          }
        }
      }
      if (join.getConditionCount() == 0) {
        jl.remove(i);
        i--;
      }
    }

    DatabaseField df = cmdFields.getDatabaseField(this.alias + '.' + name);
    if( df!=null ){
      BaseUtils.info(engine.getMsg("removing", df.paramString()));
    }
    engine.engineState.getDatabaseFields().remove(df);
    
    columns.remove(df);
    if( df!=null ){
      engine.engineState.getFieldChangeNotifier().notifyChanged( df,1 );
    }
  }

  /**
   * Checks if a column is unused. The column column is unused if it is not used in
   * the report and only by a join.
   */
  void checkColumnUnused(String name) throws ReportException{
    Fields cmdFields = engine.getFields();
    DatabaseField field = cmdFields.getDatabaseField(this.alias + '.' + name);
    if( field==null )return;
    checkFieldNotUsed( field );
  }
  /**
   * Checks if a field is used or not.
   */
  private void checkFieldNotUsed(DatabaseField field) throws ReportException{
    if (field.getReferenceHolderCount() > 0) {
      boolean onlyUsedByJoin = true;
      Object[] referenceHolders = field.getReferenceHolders();
      for (int i = 0; i < referenceHolders.length; i++) {
        if (!(referenceHolders[i] instanceof Join)) {
          onlyUsedByJoin = false;
          break;
        }
      }
      if (!onlyUsedByJoin) {
        String locations = "";
        ArrayList args=new ArrayList();
        args.add(field.getName());
        args.add(this.alias);
        int referenceHolderNumber = 2;
        for (int i = 0; i < field.getReferenceHolderCount(); i++) {
          Object holder = field.getReferenceHolders()[i];
          if (holder instanceof Field) {
            holder = ((Field)holder).getRefName() + " (" + holder.getClass().getSimpleName() + ")";
          } else if (holder instanceof FieldElement) {
            FieldElement fe = (FieldElement) holder;
            String sectionDesc = "";
            Section sec = (Section) fe.getParent();
            if (sec != null) {
              Area a = (Area) sec.getParent();
              sectionDesc = sectionDesc + a.getTypeAsString();
              if (a.getSectionCount() > 1) {
                sectionDesc = sectionDesc + '(';
                sectionDesc = sectionDesc + sec.getSectionNameByNumber(sec.indexOf());
                sectionDesc = sectionDesc + ')';
              }
            }
            holder = "Field element at position (" + (fe.getX() / 15) + ", " + (fe.getY() / 15) + ")" + " in " + sectionDesc;
          }
          locations += holder + "\n";
          referenceHolderNumber++;
        }
        args.add(locations);
        throw EngineReportExceptionFactory.createReportException("DBFieldIsUsed", args.toArray(), engine.getMsg());
      }
    }
  }
  /**
   * Checks if a prompt is used or not.
   */
  void checkPromptFieldUsed(String name) throws ReportException{
    PromptField pf = engine.getFields().getPromptField(name);
    if (pf.isUsed()) {
      if (!pf.isOnlyUsedBy(this)) {
        throw EngineReportExceptionFactory.createReportException(engine, "usedByField", pf, pf.getReferenceHolders());
      }
    }
    
  }
  
  void clearColumns(){
     columns.clear();
  }

  void setAlias(String alias) throws ReportException {
    validateAlias(alias);
    this.alias = alias;
  }

  /** Sets the alias without validating it. */
  void restoreAlias(String alias) {
    this.alias = alias;
  }

  private static HashMap keywords = new HashMap();
  static {
    keywords.put("SELECT", null);
    keywords.put("FROM", null);
    keywords.put("ORDER", null);
    keywords.put("GROUP", null);
    keywords.put("BY", null);
    keywords.put("AS", null);
    keywords.put("WHERE", null);
    keywords.put("UNION", null);
    keywords.put("JOIN", null);
    keywords.put("INNER", null);
    keywords.put("OUTER", null);
    keywords.put("LEFT", null);
    keywords.put("RIGHT", null);
    keywords.put("FULL", null);
    keywords.put("AND", null);
    keywords.put("OR", null);
    keywords.put("ON", null);
    keywords.put("DISTINCT", null);
    keywords.put("SOUNDEX", null);
    keywords.put("ALL", null);
    keywords.put("INTO", null);
    keywords.put("AND", null);
    keywords.put("IS", null);
    keywords.put("ANY", null);
    keywords.put("JOIN", null);
    keywords.put("AS", null);
    keywords.put("LEFT", null);
    keywords.put("ASC", null);
    keywords.put("LIKE", null);
    keywords.put("AVG", null);
    keywords.put("LOCAL", null);
    keywords.put("BETWEEN", null);
    keywords.put("MATCH", null);
    keywords.put("BY", null);
    keywords.put("MAX", null);
    keywords.put("CAST", null);
    keywords.put("MIN", null);
    keywords.put("CORRESPONDING", null);
    keywords.put("NATURAL", null);
    keywords.put("COUNT", null);
    keywords.put("NOT", null);
    keywords.put("CREATE", null);
    keywords.put("NULL", null);
    keywords.put("CROSS", null);
    keywords.put("ON", null);
    keywords.put("DELETE", null);
    keywords.put("OR", null);
    keywords.put("DESC", null);
    keywords.put("ORDER", null);
    keywords.put("DISTINCT", null);
    keywords.put("OUTER", null);
    keywords.put("DROP", null);
    keywords.put("RIGHT", null);
    keywords.put("ESCAPE", null);
    keywords.put("SELECT", null);
    keywords.put("EXCEPT", null);
    keywords.put("SET", null);
    keywords.put("EXISTS", null);
    keywords.put("SOME", null);
    keywords.put("FALSE", null);
    keywords.put("SUM", null);
    keywords.put("FROM", null);
    keywords.put("TABLE", null);
    keywords.put("FULL", null);
    keywords.put("TEMPORARY", null);
    keywords.put("GLOBAL", null);
    keywords.put("TRUE", null);
    keywords.put("GROUP", null);
    keywords.put("UNION", null);
    keywords.put("HAVING", null);
    keywords.put("UNIQUE", null);
    keywords.put("IN", null);
    keywords.put("UNKNOWN", null);
    keywords.put("INNER", null);
    keywords.put("UPDATE", null);
    keywords.put("INSERT", null);
    keywords.put("USING", null);
    keywords.put("INTERSECT", null);
    keywords.put("VALUES", null);
  }

  /**
   * Checks Alias
   * @param alias
   * @throws ReportException if type of alias is not allowed
   */
  private void validateAlias(String alias) throws ReportException{

    if (alias == null || alias.length()==0) {
      throw EngineReportExceptionFactory.createReportException(engine, "noEmptyAliasAllowed", new Object[0]);
    }
    if (alias.charAt(0) == '\"' && alias.charAt(alias.length() - 1) == '\"') {
      alias = alias.substring(1, alias.length() - 1);
    }
    //TODO: check the premises that allow user to enter an alias
    char[] c = alias.toCharArray();        
    for (int i = 0; i < c.length; i++) {
      if (i == 0) {
        if (!Character.isLetter(c[i]) && c[i] != '[') {
          throw EngineReportExceptionFactory.createReportException(engine, "firstCharIsNotALetter", new Object[0]);
        }
      } else {
        if (!Character.isLetterOrDigit(c[i]) && c[i] != '_' &&
            c[i] != ';' && c[i] != '-' && c[i] != '$' && c[i] != ']') {
          throw EngineReportExceptionFactory.createReportException(engine, "illegalCharInAliasname", new Character(c[i]));
        }
      }
    }
    //TODO: check if there can be database specific keywords as alias
    if (keywords.containsKey(alias.toUpperCase())) {
      throw EngineReportExceptionFactory.createReportException(engine, "keywordsAsAlias", alias);
    }    
  }
  
  /**
   * Changes all references for this Tablesource to the given name
   * @param aliasName
   * @throws ReportException if aliasName is used before
   */
  public void changeAliasReferences(String aliasName) throws ReportException{
    String oldAlias = getAlias();
    if (engine.engineState.getDatabaseTables().containsAlias( aliasName )) {
      throw EngineReportExceptionFactory.createReportException(engine, "DuplicateAliases",  aliasName);
    }
    this.setAlias(aliasName);
    engine.getFields().changeAllAliases(oldAlias,
        aliasName, this.getDatasource());
  }

  /**
   * Sets the identifier. An identifier containing "proc(...)" is rearranged
   * so that the content of the brackets is used.
   *
   * @param identifier The table name to normalize.
   */
  void normalizeIdentifier(String identifier){
    int procIdx = identifier.toLowerCase().indexOf("proc(");
    if( procIdx>=0 ){
      String inner = identifier.substring(procIdx+5, identifier.length() -1);
      int dotIdx = inner.indexOf('.');
      if( dotIdx!=-1 ){
        if (procIdx > 0) {
          procIdx--;
        }
        identifier = inner.substring(0, dotIdx+1) + identifier.substring(0, procIdx) + inner.substring(dotIdx, inner.length());
      }else{
        identifier = identifier.substring(0, procIdx) + inner;        
      }
    }
    this.databaseIdentifier = identifier;
  }

  /**
   * Sets the identifier of the table or stored procedure. This may include escape character
   * for the table name.
   *
   * @param databaseIdentifier New identifier.
   * @throws ReportException if database Id is not correct
   */
  public void setDatabaseIdentifierName(String databaseIdentifier) throws ReportException {
    if (databaseIdentifier == null || databaseIdentifier.length()==0) {
      throw EngineReportExceptionFactory.createReportException(engine, "noEmptyIdentifierNameAllowed", new Object[0]);
    }

    normalizeIdentifier(databaseIdentifier);
  }

  /**
   * Gets the number of columns for this tableSource.
   *
   * @return number of columns
   */
  public int getColumnCount() {
    return columns.size();
  }

  /**
   * Gets the alias of the table (Tablesource).
   * 
   * @return alias of this table
   */
  public String getAlias() {
    return alias;
  }

  /**
   * Gets the identifier (tablename or stored procedure name) name.
   * 
   * @return identifier of the table (eg. table)
   */
  public String getDatabaseIdentifier() {
    return databaseIdentifier;
  }
  /**
   * Gets the identifier name for database usage (escaped)
   * @return escaped identifier name
   */
  String getEscapedIdentifier() {
    return this.datasource.getDatabase().getEscapedIdentifier(this, 
        this.datasource.getDatabase().configuration.isUseEscapeEverything()
    );
  }
  /**
   * Gets the identifier name for database usage (unquoted)
   * @return unquoted identifier name
   */
  String getUnquotedIdentifier() {
    String name = getEscapedIdentifier();
    if (name == null) {
      return null;
    }

    String instring = datasource.getDatabase().getIdentifierQuoteString();
    if (instring == null || instring.length() == 0) {
      return name;
    }

    for (int i=0; (i = name.indexOf(instring)) != -1;) {
      name = name.substring(0, i) + name.substring(i + 1);
    }
    return name;    
  }
  /**
   * Sets new location of the stored procedure or table.
   *
   * @param newlocation new schema/catalog name or catalog. Use an empty string to remove the existing location.
   * @param newDatasource new datasource
   */
  public void setLocation(String newlocation, Datasource newDatasource) {
    if(BaseUtils.isDebug()){
      BaseUtils.debug("[TableSource "+getAlias()+" DS#"+getDatasource().getId()+ "]setLocation "+newlocation+"  new DS#"+newDatasource);
    }
    typeResolved = false;
    if(newDatasource != null && datasource != newDatasource) {
      datasource.moveTableSource(this, newDatasource);
    }    
    if(newlocation==null) {
      return;
    }
    int cutIndex=databaseIdentifier.lastIndexOf('.');
    if(cutIndex==-1){
      if(newlocation.length()>0) {
        databaseIdentifier=newlocation+'.'+databaseIdentifier;
      }
    }else{
      if(newlocation.length()>0){
        databaseIdentifier=newlocation+'.'+databaseIdentifier.substring(cutIndex+1, databaseIdentifier.length());
      }else{
        databaseIdentifier=databaseIdentifier.substring(cutIndex+1, databaseIdentifier.length());  
      }
    }
  }

  @Override
  public String toString() {
    return this.alias;
  }

  /**
   * Checks if the object is equal. Two table sources are equal if they have the same alias.
   *
   * @param obj TableSource that is compared to this one.
   * @return if the tableSources are equal
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TableSource)) {
      return false;
    }
    TableSource ot = (TableSource) obj;
    if (ot.alias == null) {
      return false;
    }    
    if(ot.alias.equals(this.alias)){
      return true;
    }
    return false;
  }

  /**
   * Returns the SQL of the content of this tablesource.
   *
   * @return The SQL of the content of this tablesource.
   */
  public String getSql() {
    return sql;
  }

  /**
   * Insert the current prompt field values into the sql statement set by {@link #setSql(String)}
   * @return the current sql with the placeholders replaced by prompt field values
   * @throws ReportException on an error if the sql is setup correctly
   */
  public String getSqlWithPromptFieldValues() throws ReportException{
    String s=datasource.getDatabase().replacePromptFields(
        new StringBuffer(sql), engine.engineState, false);
    return s;
  }

  
  /**
   * Gets the SQL to execute with a Statement.
   * For Sql statement it returns the SQL set by {@link #setSql(String)}.
   * For stored procedures a "call" procedure parameters" SQL is created.
   * For normal tables a "select" SQL is build
   * @return SQL statement
   * @throws ReportException on an error if the sql is setup correctly
   * @throws SQLException if an SQL error occurs
   */
  String getStatementSql() throws ReportException, SQLException {
    if(getType()==TYPE_COMMAND) {
      return sql;
    } else if(getType()==TYPE_PROCEDURE) {
      return buildCallStatement();
    } else {
      return buildSelectStatement();
    }
  }

  /**
   * Sets the SQL content of this tablesource.
   *
   * @param s The SQL.
   */
  public void setSql(String s) {
    resetReferences();
    
    if( s!=null && s.trim().length()==0 ){
      s=null;
    }

    sql = s;

    setReferences();

    type = TYPE_COMMAND;
    if( s == null ) {
      typeResolved = false;
    }
  }

  /**
   * Gets the datasource of this tableSource.
   * A datasource is a database connection and identifies
   * uniquely the database and the schema, catalog and
   * username.
   *
   * @return the datasource of this tablesource.
   */
  public Datasource getDatasource() {
    return datasource;
  }

  /**
   * Sets the datasource used for this tablesource.
   *
   * @param d The datasource for this tablesource.
   */
  void setDatasource(Datasource d) {
    datasource = d;
  }
  /**
   * Return the names of the promptFields used for the input parameters
   * 
   * @return the name of the promptfields
   */
  String[] getInputParameterNames() {
    return inputParameterNames;
  }
  /**
   * Set the names of the promptFields used for the input parameters
   * 
   * @param inputParameterNames name of the prompt fields
   */
  void setInputParameterNames( String[] inputParameterNames ) {
    this.inputParameterNames = inputParameterNames;
  }
  /**
   * Makes this tableSource to stored procedure call. The input parameter are taken as CrystalReports types
   *
   * @param inputParameterNames Names of the input parameters.
   * @param inputParameterTypes Types of the input parameters. The types is a convertible value
   *   according to {@link com.inet.report.DatabaseField}.
   * @throws ReportException if the arrays have different lengths.
   * @see com.inet.report.DatabaseField
   */
  public void setInputParameter( String[] inputParameterNames, int[] inputParameterTypes ) throws ReportException {
    setInputParameter(inputParameterNames, inputParameterTypes, null);
  }

  /**
     * Makes this tableSource to stored procedure call. The input parameter are taken as CrystalReports types
     *
     * @param inputParameterNames Names of the input parameters.
     * @param inputParameterTypes Types of the input parameters. The types is a convertible value
     */
    public void setInputParameter( String[] inputParameterNames, int[] inputParameterTypes, Object[] inputParameterDefaultValues ) throws ReportException {

    // name/type check
    if( inputParameterNames.length!=inputParameterTypes.length ){
      throw EngineReportExceptionFactory.createReportException(engine, "inputParamsOfDifferentSize", new Integer(inputParameterNames.length),
          new Integer(inputParameterTypes.length) );
    }

    // create prompt fields 
    Fields fds = engine.getFields();
    for( int i=0, valueIndex=0; i<inputParameterNames.length; i++ ) {
      switch (inputParameterTypes[i]) {
        case -10:
        case 1111:
          // create no prompt fields for these parameter types
          break;
        default:
          PromptField pf = fds.addPromptField(
              uniquePromptFieldName(inputParameterNames[i], engine.engineState.getPromptFields()), 
              "", inputParameterTypes[i]);
          pf.sprocName=inputParameterNames[i];
          pf.tableSource=this;
          if( inputParameterDefaultValues != null && inputParameterDefaultValues[valueIndex] != null ) {
            pf.setPromptValue( inputParameterDefaultValues[valueIndex] );
          }
          valueIndex++;
          break;
      }
    }

    // set names
    setInputParameterNames( inputParameterNames );
  }

  /**
   * Makes this tableSource to stored procedure call. The input parameter are taken as JDBC types 
   *
   * @param inputParameterNames Names of the input parameters.
   * @param inputParameterTypes Types of the input parameters. The types is a convertible value
   */
  public void setInputParameter_TypesOfSQLType( String[] inputParameterNames, int[] inputParameterTypes ) throws ReportException {
    setInputParameter_TypesOfSQLType(inputParameterNames, inputParameterTypes, null);
  }

  /**
   * Makes this tableSource to stored procedure call. The input parameter are taken as JDBC types 
   *
   * @param inputParameterNames Names of the input parameters.
   * @param inputParameterTypes Types of the input parameters. The types is a convertible value
   */
  public void setInputParameter_TypesOfSQLType( String[] inputParameterNames, int[] inputParameterTypes, Object[] inputParameterDefaultValues ) throws ReportException {

    // name/type check
    if( inputParameterNames.length!=inputParameterTypes.length ){
      throw EngineReportExceptionFactory.createReportException(engine, "inputParamsOfDifferentSize", new Integer(inputParameterNames.length),
          new Integer(inputParameterTypes.length) );
    }

    // make types compatible
    for( int i = 0; i < inputParameterTypes.length; i++ ){
      switch (inputParameterTypes[i]) {
        case -10:
        case 1111:
          // don't map these parameter types
          break;
        default:
          int r = DatabaseTables.mapSqlTypeToCCType(inputParameterTypes[i]);
          if(BaseUtils.isDebug()) {
            BaseUtils.debug("[TableSource "+this.alias+"] parameter "+inputParameterNames[i]+" map sql type "+inputParameterTypes[i]+" to "+r);
          }
          inputParameterTypes[i] = r;
          break;
      }
    }
    setInputParameter(inputParameterNames, inputParameterTypes, inputParameterDefaultValues);
  }

  private static String uniquePromptFieldName(String s, PromptField[] pfs) {
    boolean changed;
    int count = 0;
    String newName = s;
    do {
      changed = false;
      if(count==0) {
        newName = s;
      } else {
        newName = s + '_' + count;
      }
      for( int i=0; pfs != null && i<pfs.length; i++ ){
        if( pfs[i].name.equalsIgnoreCase(newName) ){
          count++;
          changed=true;
          break;
        }
      }
    } while( changed );
    
    return newName;
  }
  
  /**
   * returns the result columns of the table source.
   * 
   * @param joins joins to consider while computing the columns ({@code null} to not consider any join)
   * @param rs result set to get the columns from ({@code null} for table and view)
   * @return result set columns
   * @throws ReportException if an error occurs
   * @throws SQLException if an SQL error occurs
   */
  DatabaseFieldList getResultColumns(JoinList joins, ResultSet rs) throws ReportException, SQLException {
    if (getType() == TableSource.TYPE_COMMAND || getType() == TableSource.TYPE_PROCEDURE) {
      DatabaseFieldList ret = new DatabaseFieldList(columns.size());
      ret.setAllowDuplicates(true);
      ResultSetMetaData meta = rs.getMetaData();
      int colcount = meta.getColumnCount();
      for (int i = 1; i <= colcount; i++) {
        String colname = meta.getColumnName(i);
        DatabaseField field = getDatabaseField(colname);
        if (field != null) {
          ret.add(field);
        } else {
          colname = datasource.getDatabase().getDatabaseFieldShortNameOfColumnName(colname, this, i-1);
          field = getDatabaseField(colname);
          if (field != null) {
            ret.add(field);
          } else {
            addColumn(colname, 6);
            ret.add(getDatabaseField(colname));
          }
        }
      }
      return ret;
    } else {
      return collectColumns(joins, true);
    }
  }

  /**
   * Collects the columns to query. The columns are collected from the database fields
   * of this {@link TableSource table source} and from the joins.
   * @param joins joins to ignore while collecting ({@code null} to consider all joins)
   * @param onlyUsed if true only used fields are taken, otherwise also the fields the database requires
   * @return collected columns
   * @throws ReportException if an error occurs
   */
  DatabaseFieldList collectColumns(JoinList joins, boolean onlyUsed) throws ReportException {
    DatabaseFieldList collectedColumns = new DatabaseFieldList();

    // collect database fields of this table source
    if (engine.engineState.getDatabaseFields() != null) {
      for (int i = 0; i < engine.engineState.getDatabaseFields().size(); i++) {
        DatabaseField df = engine.engineState.getDatabaseFields().get(i);
        if (df.tableSource == this) {
          if (df.isUsed() || (!onlyUsed && Database.isFieldRequired(df, engine.engineState))) {
            collectedColumns.add(df);
          }
        }
      }
    }

    // collect columns from joins
    JoinList joinList = engine.engineState.getDatabaseTables().getJoinList();
    DatabaseTables db = engine.engineState.getDatabaseTables();
    for (int i = 0, size = joinList.size(); i < size; i++) {
      Join join = joinList.get(i);
      if (joins == null || !joins.contains(join)) {
        if (db.getTablesource(join.getSourceAlias()) == this) {
          collectedColumns.addAll(join.getConditionSourceFields());
        } else if (join.getTargetTableSource() == this) {
          collectedColumns.addAll(join.getConditionTargetFields());
        }
      }
    }

    return collectedColumns;
  }
  
  /**
   * Checks if this table source has real references, meaning if fields of this table source
   * are used inside the report or in prompts.
   * @return true if this table source is used or false otherwise
   */
  boolean hasRealReferences() throws ReportException {
    for (int i = 0; i < columns.size(); i++) {
      DatabaseField field = engine.getFields().getDatabaseField(alias.concat(".").concat(getColumnName(i)));
      if (field != null) {
        if (field.getRealReferenceCount() > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Write out the tablesource and all its columns to xml.
   *
   * @param sb The buffer to write to.
   * @param offset offset to prepend to each line.
   */
  void writeTableSourceXml(StringBuffer sb, int offset){
    sb.append(BaseUtils.indent(offset)).append("<Tablesource");
    sb.append(" alias=\"").append(XmlEscaper.escape(this.alias)).append('"');
    sb.append(" databaseIdentifier=\"").append(XmlEscaper.escape(this.databaseIdentifier)).append('\"');
    sb.append(">\n");    
    offset++;

    try {
      for( int i=0; i<columns.size(); i++ ){
        DatabaseField fld=columns.get( i );
        sb.append(BaseUtils.indent(offset)).append("<Column");
        sb.append(" name=\"").append(XmlEscaper.escape(fld.getShortName())).append('\"');
        sb.append(" type=\"").append(fld.getValueType()).append('\"');
        if(fld.hasColumnLabel()) {
        	sb.append(" description=\"").append(XmlEscaper.escape(fld.getColumnLabel())).append('\"');
        }
        sb.append(" />\n");
      }
    } catch( ReportException dummy ){ /* can not happen */ }

    if( sql!=null && sql.length()>0 ){
    	sb.append(BaseUtils.indent(offset)).append("<Sql>\n");
      offset++;
      
      sb.append(BaseUtils.indent(offset)).append("<TextData>");
      sb.append(XmlWriter.encodeText(sql));
      sb.append("</TextData>\n");
      
      offset--;
      sb.append(BaseUtils.indent(offset)).append("</Sql>\n");
    }

    offset--;
    sb.append(BaseUtils.indent(offset)).append("</Tablesource>\n");
  }
  
  void writeTableSourceXmlCompact(StringBuffer sb, int offset){
    sb.append(BaseUtils.indent(offset)).append("<Tablesource");
    sb.append(" alias=\"").append(XmlEscaper.escape(this.alias)).append('"');
    sb.append(" databaseIdentifier=\"").append(XmlEscaper.escape(this.databaseIdentifier)).append('\"');
    sb.append(">\n");    
    offset++;

    try {
      for( int i=0; i<columns.size(); i++ ){
        DatabaseField fld=columns.get( i );
        sb.append(BaseUtils.indent(offset)).append("<Column");
        sb.append(" name=\"").append(XmlEscaper.escape(fld.getShortName())).append('\"');
        sb.append(" type=\"").append(fld.getValueType()).append('\"');
        if(fld.hasColumnLabel()) {
        	sb.append(" description=\"").append(XmlEscaper.escape(fld.getColumnLabel())).append('\"');
        }
        sb.append(" />\n");
      }
    } catch( ReportException dummy ){ /* can not happen */ }

    if( sql!=null && sql.length()>0 ){
    	sb.append(BaseUtils.indent(offset)).append("<Sql>\n");
      offset++;
      
      sb.append(BaseUtils.indent(offset)).append(XmlWriter.encodeText(sql));
      sb.append('\n');
      
      offset--;
      sb.append(BaseUtils.indent(offset)).append("</Sql>\n");
    }

    offset--;
    sb.append(BaseUtils.indent(offset)).append("</Tablesource>\n");
  }
  
  /**
   * Holds all objects using the tablesource
   */
  private final HashMap referencedObjects = new HashMap();


  /**
   * Add another object to the list so you can identifier if it can be disposed.
   * 
   * @param referencedObject the object holding this tablesource as reference
   */
  public final void addReferencedObject(ReferenceTarget referencedObject) {
    ReferenceCount refCount = (ReferenceCount) referencedObjects.get(referencedObject);
    if (refCount == null) {
      referencedObjects.put(referencedObject, new ReferenceCount(1));
    } else {
      refCount.increment();
    }
  }
  /**
   * Returns all objects using the tablesource
   * @return objects using the tablesource
   */
  public final Object[] getReferencedObjects() {
    return referencedObjects.keySet().toArray();
  }


  /**
   * returns the sum of the reference counts of all referenced objects
   */
  public final int getRealReferencedObjectCount() {
    int count = 0;
    Object[] o = getReferencedObjects();
    for (int i = 0; i < o.length; i++) {
      count += ((ReferenceCount) referencedObjects.get(o[i])).getCount();
    }
    return count;
  }

  /**
   * returns the number of currently referenced objects
   * @return number of referencedObjects
   */
  public final int getReferencedObjectCount() {
    return referencedObjects.size();
  }

  /**
   * Removes an ReferencedObject
   * @param referencedObject Object to remove
   */
  public final void removeReferencedObject(ReferenceTarget referencedObject) {
    ReferenceCount refCount = (ReferenceCount) referencedObjects.get(referencedObject);
    if (refCount != null && refCount.decrement() == 0) {
      referencedObjects.remove(referencedObject);
    }
  }

  /**
   * Sets references to variables that are used as parameters in the sql-command
   */
  public final void setReferences() {
    if (this.sql == null || this.sql.length() == 0) {
      return;
    }
    PromptField[] fields = engine.engineState.getPromptFields();
    if (fields != null) {
      for (int i = 0; i < fields.length; i++) {
        String varname = fields[i].getPlaceholderName();
        // look if variable is used in the sql-string  
        int index = -1;
        while ((index = sql.indexOf(varname, index + 1)) != -1) {
          // set reference
          fields[i].addReferenceHolder(this); 
        }
      }
    }
  }
  
  /**
   * removes every reference to prompts and reportobjects
   */
  public final void resetReferences() {
    Object[] refObjs = getReferencedObjects();
    for (int i = 0; i < refObjs.length; i++) {
      while (referencedObjects.get(refObjs[i]) != null) {
        ((ReferenceTarget)refObjs[i]).removeReferenceHolder(this);
      }
    }
    PromptField[] fields = engine.engineState.getPromptFields();
    if (fields != null) {
      for (int i = 0; i < fields.length; i++) {
        fields[i].removeReferenceHolder(this);
      }
    }
  }
  
  /**
   * refresh the current table source and remove obsolete fields.
   * @throws ReportException if a column is stored in a field, that was removed 
   * @throws SQLException other database error
   */
  public void refresh() throws ReportException, SQLException {
    try {
      refreshColumns(false);
      
    } catch (ReportException rePex) {
      if (getType() != TYPE_PROCEDURE) {
        throw rePex;
      }
      // stored procedure: retry with reset parameter values
      refreshColumns(true);
      
    } catch (SQLException sqlPex) {
      if (getType() != TYPE_PROCEDURE) {
        throw sqlPex;
      }
      // stored procedure: retry with reset parameter values
      refreshColumns(true);
    }
  }

  private void refreshColumns(boolean resetParameters) throws ReportException, SQLException {
    if(BaseUtils.isDebug()) {
      BaseUtils.debug("[TableSource "+this.alias+"] start refresh");
    }
    
    ColumnRefreshException removeRefEx = new ColumnRefreshException();
    // ODBC Version
    if( !datasource.getDatabase().useJdbcDriver() ){
      switch (getType()) {
        case TYPE_TABLE_OR_VIEW: {

          // get column information from database
          ResultSet rs = this.datasource.getDatabase().getColumns(
              this.datasource,
              this.datasource.getCatalog(),
              this.datasource.getSchema(),
              getUnquotedIdentifier()
              );

          // collect information
          StringList colnames = new StringList(); //db columns
          IntList coltypes = new IntList();       //db column types
          while( rs.next() ){
            colnames.addElement( rs.getString( 4 ) );
            coltypes.addElement( DatabaseTables.mapSqlTypeToCCType(rs.getInt( 5 )) );
          }
          rs.close();

          StringList toDeleteColumns = new StringList();
          // check for colums to remove and change their type
          for( int i=0; i<getColumnCount(); i++ ){
            String colname = getColumnName( i ); // report fields
            int index;
            if( (index = colnames.indexOfIgnoreCase( colname ))==-1 ){
              collectRemovableColumn(colname, toDeleteColumns, removeRefEx);
              
            } else {
              DatabaseField field = getDatabaseField( colname ); // report fields
              try{
                field.setValueType( coltypes.elementAt( index ) );
              } catch (IllegalArgumentException iae) {
                collectRemovableColumn(colname, toDeleteColumns, removeRefEx);
              }
            }
          }
          
          // remove columns from report
          for( int i=0; i<toDeleteColumns.size(); i++ ){
            String colname=toDeleteColumns.elementAt(i);
            if(BaseUtils.isDebug()) {
              BaseUtils.debug("[TableSource(Tbl) "+this.alias+"] remove Column "+colname);
            }
            removeColumn(colname);
          }
          
          // collect columns to add
          for (int i = 0; i < colnames.size(); i++){
            String name = colnames.elementAt(i);
            if( !columns.containsName(alias+'.'+name) ){
              int type = coltypes.elementAt(i);
              if(BaseUtils.isDebug()) {
                BaseUtils.debug("[TableSource(Tbl) "+this.alias+"]add Column "+name +" "+type);
              }
              try {
                addColumn(name, type);
              } catch (ReportException ex) {                  
                if(BaseUtils.isDebug()) {
                  BaseUtils.debug("[TableSource(Tbl) "+this.alias+"] ignore Column "+name+" because of invalid column type "+type);
                }
              }
            }
          }

          break;
        }

        case TYPE_PROCEDURE: {
          parameters = new Database.ParameterList();

          StringList colnames = new StringList();   //result columns names
          IntList coltypes = new IntList();         //result columns types
          StringList prompPList = new StringList(); //procedure parameter names
          IntList promptTList = new IntList();      //procedure parameter types

          ResultSet rs = this.datasource.getDatabase().getProcedureColumns(
              this.datasource,
              this.datasource.getCatalog(),
              this.datasource.getSchema(),
              getUnquotedIdentifier()
              );
          while( rs.next() ){
            String name = rs.getString( 4 );
            int columnType = rs.getInt( 5 );
            int dataType = rs.getInt( 6 );
            int scale = rs.getInt( 10 );
            switch (columnType) {
              case 1:
              case 2:
              case 4:
              case 5:
                // parameters
                parameters.add(new Database.Parameter(name, columnType, dataType, scale,
                    datasource.getDatabase().isCursor(dataType)));
                prompPList.addElement(name);
                promptTList.addElement(DatabaseTables.mapSqlTypeToCCType(dataType));
                break;
              case 3:
                // result columns
                colnames.addElement(name);
                coltypes.addElement(DatabaseTables.mapSqlTypeToCCType(dataType));
                break;
              default:
                break;
            }
          }

          PromptField pFields[] = engine.engineState.getPromptFields();
          // Creating new prompts if they do not exists
          for (int i = 0; i < prompPList.size(); i++) {
            boolean exists = false;
            for (int j = 0; pFields != null && j < pFields.length; j++) {
              if (pFields[j].name.equalsIgnoreCase(prompPList.elementAt(i))) {
                exists = true;
                pFields[j].tableSource = this;
                pFields[j].sprocName = prompPList.elementAt(i);
                pFields[j].setValueType(promptTList.elementAt(i));
                break;
              }
            }
            if (!exists){
              PromptField defaultPP = engine.getFields().addPromptField(prompPList.elementAt(i), "",
                  promptTList.elementAt(i));
              defaultPP.tableSource = this;
              defaultPP.sprocName=prompPList.elementAt(i);
            }
          }

          FieldList ppToRemove = new FieldList();
          StringList toDeleteColumns = new StringList();
          // check columns to delete and check change type
          for( int i=0; i<getColumnCount(); i++ ){
            String colname = getColumnName( i ); // report fields/columns names
            int index;
            
            if( (index = colnames.indexOfIgnoreCase( colname ))==-1 ){
              collectRemovableColumn(colname, toDeleteColumns, removeRefEx);                
            } else {
              DatabaseField field = getDatabaseField( colname ); // report fields
              try{
                field.setValueType( coltypes.elementAt( index ) );
              } catch (IllegalArgumentException iae) {
                collectRemovableColumn(colname, toDeleteColumns, removeRefEx);
              }
            }
          }

          // delete prompts if they are no longer part of SP
          for (int i = 0; pFields != null && i < pFields.length; i++) {
            final PromptField pp = pFields[i];
            String name = pp.getName();
            if (pp.tableSource == this && !prompPList.containsIgnoreCase(name)) {
              ppToRemove.add(pp);
              checkPromptFieldUsed(name);
            }
          }
          
          // Deleting columns
          for( int i=0; i<toDeleteColumns.size(); i++ ){
            String colname=toDeleteColumns.elementAt(i);
            if(BaseUtils.isDebug()) {
              BaseUtils.debug("[TableSource(SP) "+this.alias+"] remove Column "+colname);
            }
            removeColumn(colname);
          }
          // Deleting Prompts
          for (int i = 0; i < ppToRemove.size(); i++) {
            final PromptField pp = (PromptField) ppToRemove.get(i);
            pp.tableSource = null;
            pp.sprocName = null;
            
            if(BaseUtils.isDebug()) {
              BaseUtils.debug("[TableSource(SP) "+this.alias+"]remove PromptField "+pp.getName());
            }
            engine.getFields().removePromptField(pp.indexOf());
          }

          // collect columns to add
          for(int i=0; i<colnames.size(); i++){
            String name = colnames.elementAt(i);
            if( !columns.containsName(alias+'.'+name) ){
              int type = coltypes.elementAt(i);
              if(BaseUtils.isDebug()) {
                BaseUtils.debug("[TableSource(SP) "+this.alias+"]add Column "+name +" "+type);
              }
              try {
                addColumn(name, type);
              } catch (ReportException ex) {                  
                if(BaseUtils.isDebug()) {
                  BaseUtils.debug("[TableSource(Tbl) "+this.alias+"] ignore Column "+name+" because of invalid column type "+type);
                }
              }
            }
          }

          break;
        }

        default:
          break;
      }
      return;
    }

    // JDBC Version
    // Only refresh if it is currently connected
    if (datasource.getConnection() == null) {
      return;
    }
    switch (getType()) {
      case TYPE_TABLE_OR_VIEW:
      case TYPE_COMMAND: {

        Statement dbStatement = datasource.getConnection().createStatement();

        try {
          
          // collect field informations, for tables by constraint 1=0
          String SQLcommand = null;
          if (getType() == TYPE_COMMAND ) {
            SQLcommand = DatabaseTables.normalizeSql(sql);
            SQLcommand = datasource.getDatabase().replacePromptFields(new StringBuffer(
                SQLcommand ), engine.engineState, true);
          } else {
            SQLcommand = "select * from "+getEscapedIdentifier()+" where 1=0";
          }
          ResultSetMetaData meta = dbStatement.executeQuery(SQLcommand).getMetaData();
          int columnCount = meta.getColumnCount();

          // collect information about columns
          StringList colnames = new StringList(columnCount); //db columns names
          IntList coltypes = new IntList();       //db columns types
          for( int i=0; i<columnCount; i++ ){
            colnames.addElement( meta.getColumnName(i+1 ) );
            coltypes.addElement( DatabaseTables.mapSqlTypeToCCType(meta.getColumnType( i+1 ) ) );
          }

          StringList toDeleteColumns = new StringList();
          // check features column to remove or change type
          for( int i=0; i<getColumnCount(); i++ ){
            String colname = getColumnName( i ); // report fields/columns names
            int index;
            
            if( (index = colnames.indexOfIgnoreCase( colname ))==-1 ){
              collectRemovableColumn(colname, toDeleteColumns, removeRefEx);                
            } else {
              DatabaseField field = getDatabaseField( colname ); // report fields
              try{
                field.setValueType( coltypes.elementAt( index ) );
              } catch (IllegalArgumentException iae) {
                collectRemovableColumn(colname, toDeleteColumns, removeRefEx);
              }
            }
          }

          for( int i=0; i<toDeleteColumns.size(); i++ ){
            String colname=toDeleteColumns.elementAt(i);
            if(BaseUtils.isDebug()) {
              BaseUtils.debug("[TableSource(Cmd) "+this.alias+"] remove Column "+colname);
            }
            removeColumn(colname);
          }
          
          // collect columns to add
          for (int i = 0; i < colnames.size(); i++){
            String name = colnames.elementAt(i);
            if( !columns.containsName(alias+'.'+name) ){
              int type = coltypes.elementAt(i);
              if(BaseUtils.isDebug()) {
                BaseUtils.debug("[TableSource(Cmd) "+this.alias+"]add Column "+name +" "+type);
              }
              try {
                addColumn(name, type);
              } catch (ReportException ex) {                  
                if(BaseUtils.isDebug()) {
                  BaseUtils.debug("[TableSource(Tbl) "+this.alias+"] ignore Column "+name+" because of invalid column type "+type);
                }
              }
            }
          }
          
          datasource.getDatabase().findColumnLabels(this);
          
          if(removeRefEx.getColumnNames().size() > 0) { 
            throw removeRefEx;
          }
          
        } catch (ReportException reEx) {
          throw reEx;
        } catch (SQLException sqlEx) {
          throw sqlEx;
        } finally {
          try {
            dbStatement.close();
          } catch (Throwable t) {
            // ignore
          }
        }
        
        break;
      }

      case TYPE_PROCEDURE: {
        parameters = new Database.ParameterList(); // no params by default
        
        datasource.getDatabase().scanSourceType(this, parameters, false);
        
        StringList prompPList = new StringList(); //inserting data prompts named
        IntList promptTList = new IntList();      //inserting data prompts type

        if(resetParameters) {
          parameters.clearValues(); // clear values 
        }
        
        // Setting default parameters values for Sproc
        bindProcedureParameters();
        
        // only input parameters which are no cursors
        for (int i = 0; i < parameters.size(); i++) {
          Database.Parameter p = parameters.get(i);
          if (p.isInput && !p.isCursor) {
            prompPList.addElement(p.name);
            promptTList.addElement(DatabaseTables.mapSqlTypeToCCType(p.sqlType));
          }
        }

        PromptField pFields[] = engine.engineState.getPromptFields();
        // Creating new prompts if they do not exists and not overwriting existing prompt if any
        for (int i = 0; i < prompPList.size(); i++) {
          boolean exists = false;
          for (int j = 0; pFields != null && j < pFields.length; j++) {
            if (pFields[j].sprocName != null && 
                pFields[j].sprocName.equalsIgnoreCase(prompPList.elementAt(i))) {
              if (pFields[j].tableSource == null || pFields[j].tableSource == this) {
                // overwrite existing prompt
                exists = true;
                pFields[j].tableSource = this;
                pFields[j].setValueType(promptTList.elementAt(i));
                break;
              }
            }
          }
          if (!exists){
            PromptField defaultPP = engine.getFields().addPromptField(prompPList.elementAt(i), "",
                promptTList.elementAt(i));
            defaultPP.tableSource = this;
            defaultPP.sprocName=prompPList.elementAt(i);
          }
        }
        
        // get information about db columns returned by sproc at first
        if (resetParameters) {
          // keep the reset parameter values while requesting the result set
          keepParameterValues = true;
        }
        ResultSet rs = getResultSet();  // info about returned by sp columns
        keepParameterValues = false;
          
        ResultSetMetaData meta = getResultSetMetaData(rs);
        int columnCount = meta.getColumnCount();
        
        // collect information
        StringList colnames = new StringList(columnCount); //db columns names
        IntList coltypes = new IntList();       //db columns type
        for( int i=0; i<columnCount; i++ ){
          String name = meta.getColumnName(i+1);
          if("(expression)".equals(name)) {
            name = name + ':' + (i+1);
          }
          colnames.addElement(name);
          coltypes.addElement( DatabaseTables.mapSqlTypeToCCType(meta.getColumnType(i+1) ) );
        }
        
        FieldList ppToRemove = new FieldList();
        StringList toDeleteColumns = new StringList();
        // check columns to delete and check change type
        for( int i=0; i<getColumnCount(); i++ ){
          String colname = getColumnName( i ); // report fields/columns names
          int index;
          
          if( (index = colnames.indexOfIgnoreCase( colname ))==-1 ){
            collectRemovableColumn(colname, toDeleteColumns, removeRefEx);                
          } else {
            DatabaseField field = getDatabaseField( colname ); // report fields
            try{
              field.setValueType( coltypes.elementAt( index ) );
            } catch (IllegalArgumentException iae) {
              collectRemovableColumn(colname, toDeleteColumns, removeRefEx);
            }
          }
        }

        // delete prompts if they are no longer part of SP
        for (int i = 0; pFields != null && i < pFields.length; i++) {
          final PromptField pp = pFields[i];
          String sprocName = pp.sprocName;
          if (pp.tableSource == this && !prompPList.containsIgnoreCase(sprocName)) {
            ppToRemove.add(pp);
            checkPromptFieldUsed(pp.getName());
          }
        }
        
        // Deleting columns
        for( int i=0; i<toDeleteColumns.size(); i++ ){
          String colname=toDeleteColumns.elementAt(i);
          if(BaseUtils.isDebug()) {
            BaseUtils.debug("[TableSource(SP) "+this.alias+"] remove Column "+colname);
          }
          removeColumn(colname);
        }
        // Deleting Prompts
        for (int i = 0; i < ppToRemove.size(); i++) {
          final PromptField pp = (PromptField) ppToRemove.get(i);
          pp.tableSource = null;
          pp.sprocName = null;
          
          if(BaseUtils.isDebug()) {
            BaseUtils.debug("[TableSource(SP) "+this.alias+"]remove PromptField "+pp.getName());
          }
          engine.getFields().removePromptField(pp.indexOf());
        }

        // collect columns to add
        for(int i=0; i<colnames.size(); i++){
          String name = colnames.elementAt(i);
          if( !columns.containsName(alias+'.'+name) ){
            int type = coltypes.elementAt(i);
            if(BaseUtils.isDebug()) {
              BaseUtils.debug("[TableSource(SP) "+this.alias+"]add Column "+name +" "+type);
            }
            try {
              addColumn(name, type);
            } catch (ReportException ex) {                  
              if(BaseUtils.isDebug()) {
                BaseUtils.debug("[TableSource(Tbl) "+this.alias+"] ignore Column "+name+" because of invalid column type "+type);
              }
            }
          }
        }

        break;
      }

      default:
        break;
    }

    if(BaseUtils.isDebug()) {
      BaseUtils.debug("[TableSource "+this.alias+"] refresh finished");
    }
  }

  /**
   * add the <code>colname</code> into <code>toDeleteColumns</code> 
   * if it has no more references
   * otherwise put it into <code>removeRefEx</code>
   * @param colname
   * @param toDeleteColumns
   * @param removeRefEx
   */
  private void collectRemovableColumn(String colname, StringList toDeleteColumns, ColumnRefreshException removeRefEx) {
    try {
      checkColumnUnused(colname);
      toDeleteColumns.addElement(colname);
    } catch (ReportException pex) {
      //the field obj couldnt be deleted, because of references
      removeRefEx.addColumnName(colname);
    }
  }
  
  /**
   * get the result metadata of the resultset
   * @param rs resultset
   * @return ReesultSetMetaData
   * @throws SQLException if an SQL error occurs
   */
  private ResultSetMetaData getResultSetMetaData(ResultSet rs) throws SQLException {
    try {
      return rs.getMetaData();
    } catch (SQLException ex) {
      // workaround for the Oracle JDBC driver: read the metadata
      // from the cursor returned as first parameter of the statement
      String message = ex.getMessage();
      if (datasource.getDatabase() instanceof DatabaseOracle && 
          message.indexOf("invalid SQL statement") != -1 && 
          parameters != null && parameters.hasCursor) {

        try {
          ResultSetMetaData rsmd = ((ResultSet)((CallableStatement)rs.getStatement()).getObject(1)).getMetaData();
          if(BaseUtils.isDebug()){
            BaseUtils.debug("Use workaround for oracle JDBC driver to receive ResultSetMetaData.");
          }
          return rsmd;
        } catch (Throwable t) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug(t);
          }
        }
      }
      throw ex;
    }
  }
  
  
  /**
   * Replaces the {@link DatabaseField} equal to the given one in the {@link #columns}
   * (or adds it if missing) and in the database fields of the engine state.
   * @param field database field changed
   * @see #addColumn
   * @see #createDatabaseField(String, int)
   * @see #getDatabaseField(int)
   * @see #getDatabaseField(String)
   * @see #getDatabaseFields()
   */
  void updateDatabaseField(DatabaseField field) {
    int index = columns.indexOf(field);
    if (index != -1) {
      columns.set(field, index);
    } else {
      columns.add(field);
    }
    index = engine.engineState.getDatabaseFields().indexOf(field);
    if (index != -1) {
      engine.engineState.getDatabaseFields().set(field, index);
    }
  }

  public boolean isDOMParser() {
    return false;
  }

  public void parseDOM(Node node, Map store) throws ElementParseException {
  }

  public NodeParser parseElement(ReportElement element, String el, Attributes attr, Map store) throws ElementParseException {
    if (el.equals("Sql")) {
      store.put("TableSourceIsCurrentlySqlTag", Boolean.TRUE);
    } else {
      store.remove("TableSourceIsCurrentlySqlTag");
    }
    try {
      if (ReportElement.fromName(el) == ReportElement.Column) {
        addColumn(attr.getValue("name"), Integer.valueOf(attr.getValue("type").toString()).intValue(), attr.getValue("description"));
      }
    } catch (ReportException ex) {
      BaseUtils.error(ex);
    }
    return null;
  }

  public void parseEndElement(ReportElement element, String el, Map store) throws ElementParseException {
  }

  public void parseText(String text, Map store) {
    if (store.get("TableSourceIsCurrentlySqlTag") != null) {
      setSql(text);
    }
  }

}

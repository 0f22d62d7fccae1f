package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.logging.LogManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DataFactoryUtils;
import com.inet.report.database.JdbcData;
import com.inet.report.database.StoredProcedureCall;
import com.inet.report.database.sql.PromptPlaceholderReplacer;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.Serializable;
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
 *
 * This class represents a table or view in a database.
 *
 * This class is a container for the database fields of a report.
 *
 */
@PublicApi
public class TableSource implements ReferencingObject, NodeParser, Serializable
{
  /** The alias under which the table or view is called in the report. */
  private String alias;

  /** The name of the table or the view. */
  private String databaseIdentifier;

  /** List of the database fields of this table source. */
  private DatabaseFieldList databaseFields = new DatabaseFieldList();

  /**
   * <code>SQL</code> statement needed when getting result set directly from
   * <code>TableSource.getResultSet()</code>
   */
  private String sql;
  /**
   * the status of promptFields stringType
   */
  private boolean quoteStringPrompts = true;

  private Datasource datasource;

  //if procedure
  private ParameterList parameters;
  private String[] paramNames;

  /**
   * This TableSource is a table source.
   */
  public static final int TYPE_TABLE_OR_VIEW = 1;
  /**
   * This TableSource is a procedure.
   */
  public static final int TYPE_PROCEDURE = 2;
  /**
   * This TableSource is a command.
   */
  public static final int TYPE_COMMAND = 3;

  /** Type name used for tables. */
  public static final String TYPE_NAME_TABLE = "TABLE";
  /** Type name used for views. */
  public static final String TYPE_NAME_VIEW = "VIEW";
  /** Type name used for system tables (system views). */
  public static final String TYPE_NAME_SYSTEM_TABLE = "SYSTEM TABLE";

  /**
   * 0 is the unresolved state. getRawType exposes this value without triggering resolution.
   */
  private int type = 0;
  /*package*/Engine engine;

  /*package*/TableSource(Engine engine, Datasource ds)
  {
    this.engine = engine;
    datasource = ds;
  }

  /**
   * Creates an empty TableSource with the given <code>alias</code> and
   * <code>databaseIdentifier</code>.
   *
   * @param  databaseIdentifier
   *           the name of the table in the database
   * @param  aliasName
   *           the alias under which the table is called in the report
   * @param  engine
   * @param  ds
   * @throws  ReportException
   *            Exception occurs when <code>alias</code> or
   *            <code>databaseIdentifier</code> is null or empty.
   * @throws  ReportException
   *            if the given alias is invalid.
   */
  /*package*/TableSource(String databaseIdentifier, String aliasName, Engine engine, Datasource ds) throws ReportException
  {
    // The datasource must be set before setAlias, which asks it for the data factory to choose the
    // validation rules.
    this(engine, ds);
    setAlias(aliasName);
    setDatabaseIdentifierName(databaseIdentifier);
  }

  /**
   * Returns the type of this table source.
   *
   * @return  TYPE_TABLE_OR_VIEW, TYPE_PROCEDURE, TYPE_COMMAND
   */
  public int getType() throws ReportException
    {
    // A type of 0 means "not yet resolved". setLocation sets it back to 0 so the next call
    // resolves it again against the current datasource.
    if (type == 0)
      resolveType();
    return type;
  }

  /**
   * Fills in the lazily cached type. A set SQL statement always wins. Otherwise, only a Database
   * factory is asked whether the identifier is a stored procedure, and every other factory is
   * treated as a table or view.
   */
  private void resolveType() throws ReportException
  {
    if (sql != null)
    {
      type = TYPE_COMMAND;
      return;
    }

    // The list is created before the database is asked, so the parameter list is never null
    // afterwards, even if the lookup below fails. For a command the method returns before this
    // point, so parameters stays untouched.
    parameters = new ParameterList();
    try
    {

      DataFactory factory = datasource.resolveDataFactory(false);
      if (factory instanceof Database)
      {
        try (Connection connection = datasource.getConnection())
        {
          // isStoredProcedure fills the parameter list as a side effect. The connection is opened
          // only for the duration of this check and is closed by the try-with-resources.
          if (((Database)factory).isStoredProcedure(this, parameters, true))
            type = TYPE_PROCEDURE;
          else
            type = TYPE_TABLE_OR_VIEW;
        }
      } else
      {
        type = TYPE_TABLE_OR_VIEW;
      }

    } catch (SQLException e)
    {
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }
  }

  /**
   * Returns a parameter list for SQL in this table source.
   *
   * @return  a parameter list for the SQL of this table source.
   */
  /*package*/ParameterList getParameters()
  {
    // The null check doubles as an "unresolved" marker. Errors are only logged, so callers get
    // whatever list resolveType managed to create, or null if it failed before creating one.
    if (parameters == null)
    {
      try
      {
        resolveType();
      } catch (Exception e)
      {
        BaseUtils.error("Check type of TableSource is failed");
        BaseUtils.error(e);
      }
    }
    return parameters;
  }


  /**
   * Fills all References, which means, all Fields, which are contained within the SQL-statement gets
   * references to this TableSource.
   */
  private void updateReferences()
  {
    if (type == TYPE_COMMAND)
    {
      resetReferences();
      if (sql != null && sql.length() > 0)
        setReferences();
    }
  }

  /**
   * gets the result set for this TableSource.
   *
   * @return  the result set for this TableSource.
   * @throws  ReportException
   *            Exception occurs when the data factory does not use a JDBC driver.
   */
  @Nonnull
  public ResultSet getResultSet() throws ReportException, SQLException
  {
    DataFactory dataFactory = datasource.getDataFactory();
    ResultSet resultSet;

    // The cast to Database below relies on this check.
    if (!DataFactoryUtils.usesJdbcDriver(dataFactory))
      throw ReportExceptionFactory.createReportException(ReportErrorCode.useJDBCIsFalse, dataFactory.getClass().getName());

    // The connection stays open for the returned result set. It is closed here only on failure.
    Connection con = datasource.getConnection();
    try
    {
      Database db = (Database)dataFactory;
      switch (getType())
      {
        case TYPE_COMMAND:
        {

          updateReferences();
          // Placeholders are replaced with the current prompt values, quoted according to
          // quoteStringPrompts.
          String sqlStatement = new PromptPlaceholderReplacer(db.getSqlSyntax())
              .setQuoteStringPrompts(quoteStringPrompts).replace(sql, engine.controller.getFields());
          // The statement is stored on the controller, replacing any statement kept there before.
          // Only this branch also registers it with StatementRegistry.
          engine.controller.currentStatement = con.createStatement();
          StatementRegistry.register(engine.controller, engine.controller.currentStatement);
          resultSet = DataFactoryUtils.executeQuery2(engine.controller.currentStatement, sqlStatement, null);
          break;
        }
        case TYPE_PROCEDURE:
        {
          // Prompt values are taken from the controller at execution time, not from the values
          // kept in the parameter list.
          PromptField[] prompts = engine.controller.getPromptFieldArray();
          StoredProcedureCall cmd = new StoredProcedureCall(db, con, this);
          resultSet = cmd.setParameters(getParameters()).setPromptFields(prompts).execute();
          break;
        }
        default:
        {
          String sqlQuery = buildSelectSql();
          if (BaseUtils.isInfo())
            BaseUtils.info(sqlQuery);
          engine.controller.currentStatement = con.createStatement();
          resultSet = DataFactoryUtils.executeQuery2(engine.controller.currentStatement, sqlQuery, null);
          break;
        }
      }
    }
    catch (Throwable e)
    {
      if (con != null)
        con.close();
      throw e;
    }
    return resultSet;
  }

  private String buildSelectSql() throws SQLException, ReportException
  {
    // Produces "SELECT <cols> FROM <identifier> [<token>] <alias>". When no column is used,
    // "SELECT 1" keeps the statement valid. For example, "SELECT a, b FROM dbo.T AS t" with alias
    // token "AS".
    String tableSql = getQuotedIdentifier();
    DatabaseFieldList fields = getColumnsFromResultSet((List)null, (ResultSet)null);
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    if (fields.size() > 0)
    {
      Database db = (Database)datasource.getDataFactory();
      for (int j = 0; j < fields.size(); ++j)
      {
        if (j > 0)
          sb.append(',').append(' ');
        sb.append(db.convertIdentifier(datasource, fields.getField(j).getName()));
      }
    } else
    {
      sb.append('1');
    }
    sb.append(" FROM ").append(tableSql).append(' ');
    // This local alias is the driver's alias token, and it shadows the field. this.alias below is
    // the table alias. An empty or single-space token is left out, so no double blank appears.
    String alias = ((Database)datasource.getDataFactory()).getConfiguration().getAliasToken();
    if (!alias.isEmpty() && !alias.equals(" "))
      sb.append(alias).append(' ');
    sb.append(this.alias);
    return sb.toString();
  }

  /**
   * Returns a statement for calling a procedure.
   *
   * @return  a statement for calling a procedure.
   */
  private String buildCallSql(boolean fillPrompts) throws ReportException, SQLException
  {
    StringBuilder sb = new StringBuilder();

    // buildCallSql may be reached through getDefaultSql before any type resolution has happened,
    // so the type and the parameter list are forced here.
    if (type == 0)
      resolveType();
    ParameterList pl = getParameters();

    // Builds JDBC call escape syntax. For two parameters this gives "{call X(?,?)}", or "{?=call
    // X(?,?)}" when the procedure returns a cursor. With fillPrompts set, the markers become
    // "{?a},{?b}" using the prompt names. With no parameters no parentheses are written: "{call
    // X}".
    if (pl.hasReturnCursor())
    {
      sb.append("{?=call ");
    } else
    {
      sb.append("{call ");
    }
    /*append identifier*/sb.append(getQuotedIdentifier());

    int len = pl.paramCount();

    for (int i = 0; i < len; i++)
    {
      sb.append(i == 0 ? '(' : ',');
      /*append parameter*/sb.append(fillPrompts
                                ? new StringBuilder().append("{?").append(pl.elementAt(i).getPromptName()).append("}").toString()
                                : "?");

      // The closing parenthesis is only written together with the last parameter, which is why an
      // empty list produces no "()" at all.
      if (i == len - 1)
      {
        sb.append(')');
      }
    }

    sb.append('}');

    return sb.toString();
  }

  /** Checks if the table exists on the current database. */
  public void checkExistsOnCurrentDatasource() throws ReportException
  {
    try (Connection con = datasource.getConnection())
    {
      // Commands are checked by refreshing their columns, and procedures by executing them with
      // the current prompt values.
      if (getType() == TYPE_COMMAND)
      {
        refresh();
      }
      else if (getType() == TYPE_PROCEDURE)
      {
        PromptField[] prompts = engine.controller.getPromptFieldArray();
        try (StoredProcedureCall cmd = new StoredProcedureCall((JdbcData)datasource.getDataFactory(), con, this))
        {
          cmd.setParameters(getParameters()).setPromptFields(prompts).execute();
        }
      }
      else
      {
        //to check whether table works or not, we need a simple select statement
        DatabaseFieldList fields = getColumnsFromResultSet((List)null, (ResultSet)null);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        Database db = (Database)datasource.getDataFactory();
        if (fields.size() > 0)
        {
          for (int j = 0; j < fields.size(); ++j)
          {
            if (j > 0)
              sb.append(',').append(' ');
            sb.append(db.convertIdentifier(datasource, fields.getField(j).getName()));
          }
        }
        else
        {
          sb.append('1');
        }
        sb.append(" FROM ").append(getQuotedIdentifier()).append(' ').append(db.getConfiguration().getAliasToken())
            .append(' ').append(alias);
        final String sql = DatabaseTables.changeWhereToNoRows(sb.toString());
        if (db.useJdbcDriver() || con != null)
        {
          engine.controller.currentStatement = con.createStatement();
          DataFactoryUtils.executeQuery2(engine.controller.currentStatement, sql, null);
        }
      }
    }
    catch (SQLException sqle)
    {
      // A set SQL statement reports commandDoesNotWorkAnymore, and anything else reports
      // reportDoesNotWorkAnymore. Both receive the alias and the driver's message.
      if (getSql() != null)
      {
        Object[] params = { getAlias(), sqle.getLocalizedMessage() };
        throw ReportExceptionFactory.createReportException(ReportErrorCode.commandDoesNotWorkAnymore, params);
      }
      else
      {
        Object[] params = { getAlias(), sqle.getLocalizedMessage() };
        throw ReportExceptionFactory.createReportException(ReportErrorCode.reportDoesNotWorkAnymore, params);
      }
    }
  }

  /**
   * Adds a column to this TableSource with the specified name and value type.
   *
   * @param  name
   *           the column's name
   * @param  sqlType
   *           the column's value type
   * @throws  ReportException
   *             Exception occurs when the given type is not allowed or
   *             the given name is empty.
   */
  public void addColumn(String name, int sqlType) throws ReportException
  {
    if (!EngineSupport.isValidValueType(sqlType))
      throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidColumnType,new Integer(sqlType));
    // A null name is ignored silently, while an empty name is rejected by createField.
    if (name != null)
    {
      final DatabaseField field = createField(name, sqlType);
      databaseFields.addField(field);
      // The field goes into both this source's list and the controller's global list, and the
      // change event fires after both additions.
      engine.controller.getDatabaseFieldList().addField(field);
      Fields.notifyFieldChanged(engine.controller, field, 0);
    }
  }

  /**
   * Adds a column to this TableSource with the specified name, value type and column
   * label. 
   *
   * @param  name
   *           the column's name.
   * @param  sqlType
   *           the column's value type.
   * @param columnLabel
   *           the column's description.
   * @throws  ReportException
   *             Exception occurs when the given type is not allowed or
   *             the given name is empty.
   */
  public void addColumn(String name, int sqlType, String columnLabel) throws ReportException
  {
    if (!EngineSupport.isValidValueType(sqlType))
      throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidColumnType,new Integer(sqlType));
    if (name != null)
    {
      final DatabaseField field = createField(name, sqlType);
      databaseFields.addField(field);
      engine.controller.getDatabaseFieldList().addField(field);
      // The label is set before the change event, so listeners see the complete field.
      field.setColumnLabel(columnLabel);
      Fields.notifyFieldChanged(engine.controller, field, 0);
    }
  }

  /**
   * Adds the field to this table source and to the database field list
   * without firing a field-changed event.
   *
   */
  void addFieldToList(DatabaseField newDBField)
  {
    // Unlike addColumn, no change event is fired and the caller supplies the field.
    newDBField.owningTableSource = this;
    databaseFields.addField(newDBField);
    engine.controller.getDatabaseFieldList().addField(newDBField);
  }

  /**
   * Removes the field without firing a remove change event.
   *
   */
  void removeField(DatabaseField field) throws ReportException
  {
    // Checked first so that a field still referenced outside joins stays in both lists.
    checkRemovable(field);
    engine.controller.getDatabaseFieldList().removeField(field);
    databaseFields.removeField(field);
  }

  private DatabaseField createField(String columnName, int sqlType)
    throws ReportException
  {
    if (!EngineSupport.isValidValueType(sqlType))
      throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidColumnType,new Integer(sqlType));
    if (columnName == null || columnName.length() == 0)
      throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidColumnName,columnName);

    DatabaseField field = new DatabaseField(engine.controller);
    // The full field name is "<alias>.<column>", for example "Orders.Id". The name-based lookups
    // in this class build the same form.
    field.name = alias + "." + columnName;
    field.owningTableSource = this;
    field.valueType = sqlType;
    field.columnName = columnName;
    return field;
  }

  /**
   * Gets the field at the specified index in add order
   */
  public DatabaseField getDatabaseField(int i)
  {
    return databaseFields.getField(i);
  }

  /**
   * Gets from the fields list a field which is a part of this TableSource
   * with the specified column name. If there is no such field, then
   * <code>null</code> is returned.
   *
   * @param name the column's name
   * @return the field with the specified column name or <code>null</code>
   */
  public DatabaseField getDatabaseField(String name)
  {
    String fieldName;
    // The lookup needs the alias-prefixed name, so a bare column name must be passed.
    fieldName = alias + "." + name;
    int index = databaseFields.indexOfName(fieldName);
    if (index >= 0)
      return databaseFields.getField(index);
    else
      return null;
  }

  /**
   * Gets all database fields of this table source.
   * @return the database fields of this table source.
   */
  public DatabaseField[] getDatabaseFields()
  {
    return databaseFields.toArray();
  }

  /**
   * Gets the name of the column with the specified index.
   *
   * @param idx the index of the column
   * @return the name of the column with the given index
   * @see #getColumnCount
   */
  public String getColumnName(int idx)
  {
    return databaseFields.getField(idx).getShortName();
  }

  /**
   * Gets the names of all columns from this table source. 
   *
   * @return the names of all columns from this table source.
   * @see #getColumnCount
   */
  public String[] getColumnNames()
  {
    int j = getColumnCount();
    String[] ret = new String[j];
    for (int i = 0; i < j; i++)
      ret[i] = getColumnName(i);
    return ret;
  }

  /**
   * Gets the types of  all columns from this table source.
   * @return the types of all column from this table source
   * @see #getColumnCount
   */
  public int[] getColumnTypes()
  {
    int j = getColumnCount();
    int[] ret = new int[j];
    for (int i = 0; i < j; i++)
      ret[i] = getColumnType(i);
    return ret;
  }

  /**
   * Returns the value type of the column with the specified index.
   *
   * @param idx the index of which the type of the column is to be returned
   * @return the value type of the column
   * @throws IndexOutOfBoundsException
   *			- If the column index is invalid.
   * @see #getColumnTypes
   */
  public int getColumnType(int idx) throws IndexOutOfBoundsException
  {
    return databaseFields.getField(idx).getValueType();
  }

  int getColumnTypeByName(String name) throws ReportException
  {
    if (name == null)
    {
      Object[] p = {};
      throw ReportExceptionFactory.createReportException(ReportErrorCode.NoColumn, p);
    }

    // Compares short names ignoring case and returns the first match. A null name throws NoColumn
    // without arguments.
    for (int i = 0; i < databaseFields.size(); i++)
    {
      if (name.equalsIgnoreCase(databaseFields.getField(i).getShortName()))
        return databaseFields.getField(i).getValueType();
    }
    Object[] p = {name};
    throw ReportExceptionFactory.createReportException(ReportErrorCode.NoColumn, p);
  }

  /**
   * Removes a column from this table source depending on a specified name.
   *
   * @param  name of the column.
   * @throws  ReportException
   *            Exception occurs when the column can not be removed.
   */
  public void removeColumn(String name) throws ReportException
  {
    //common entry point for deleting column
    String fieldname;

    fieldname = alias + "." + name;

    if (databaseFields.indexOfName(fieldname) == -1)
      //There's nothing to delete, so we quit
      return;

    //just to be sure to get Exception
    canRemoveColumn(name);

    Fields fields = engine.controller.getFields();
    // remove the join conditions with this column:
    List joins = engine.controller.getDatabaseTables().getJoinList();
    for (int i = 0; i < joins.size(); i++)
    {
      Join join = (Join)joins.get(i);
      // is the column used in a condition of the source table? then remove the condition
      if (join.getSourceAlias().equals(getAlias()))
      {
        // Decrementing after removeCondition revisits the index that now holds the next condition,
        // so adjacent matches are not skipped.
        for (int j = 0; j < join.getConditionCount(); j++)
        {
          if (join.getConditionSourceColumn(j).equals(name))
          {
            join.removeCondition(j);
            j--;
          }
        }
      }
      // is the column used in a condition of the target table? then remove the condition
      if (join.getTargetAlias().equals(getAlias()))
      {
        for (int j = 0; j < join.getConditionCount(); j++)
        {
          if (join.getConditionTargetColumn(j).equals(name))
          {
            join.removeCondition(j);
            j--;
          }
        }
      }
      // A join left without conditions is removed entirely, and i is stepped back for the same
      // index-shift reason.
      if (join.getConditionCount() == 0)
      {
        joins.remove(i);
        i--;
      }
    }
    DatabaseField field = fields.getDatabaseField(fieldname);

    if (field != null)
    {
      BaseUtils.info(MessageBundle.getMsg("removing", field.paramString()));
    }

    // The field is removed from the global list first, then from this source, and the remove event
    // fires only after both lists are consistent.
    engine.controller.getDatabaseFieldList().removeField(field);
    // remove field from the fieldlist:
    databaseFields.removeField(field);

    // fire the removed event
    if (field != null)
      engine.controller.getFields().fireFieldChanged(field, 1);
  }

  /**
   * Checks if the column with the given name can be removed from this TableSource.
   *
   * @param name
   *           the column's name
   * @throws  ReportException
   *             Exception occurs when the field of the column is referenced
   *             by other objects than joins, otherwise nothing happens.
   */
  public void canRemoveColumn(String name) throws ReportException
  {
    Fields fields = engine.controller.getFields();
    String fieldname;

    fieldname = alias + "." + name;
    DatabaseField field = fields.getDatabaseField(fieldname);
    if (field == null)
      return;

    checkRemovable(field);
  }

  private void checkRemovable(DatabaseField field) throws ReportException
  {
    // Removal is allowed when all holders are joins, because removeColumn deletes those join
    // conditions itself. Any other holder causes DBFieldIsUsed.
    if (field.getReferenceHolderCount() > 0)
    {
      boolean containsOnlyJoins = true;
      ReferencingObject[] holders = field.getReferenceHolders();
      for ( int i = 0; i < holders.length; i++ )
      {
        if (holders[i] instanceof Join == false)
        {
          containsOnlyJoins = false;
          break;
        }
      }
      if (!containsOnlyJoins)
      {
        String err = "";
        ArrayList<String> msg = new ArrayList<String>();
        msg.add(field.getName());
        msg.add(this.alias);
        int counter = 2;
        for ( int i = 0; i < field.getReferenceHolderCount(); i++ )
        {
          Object objRef = field.getReferenceHolders()[i];
          String obj;
          if (objRef instanceof Field)
            obj = ((Field)objRef).getRefName() + " (" + objRef.getClass().getSimpleName() + ")";
          else if (objRef instanceof FieldElement)
          {
            FieldElement fe = (FieldElement)objRef;
            Section sec = (Section)fe.getParent();

            String secTitle = "";
            if (sec != null)
            {
              Area area = (Area)sec.getParent();
              secTitle += area.getTypeAsString();

              if (area.getSectionCount() > 1)
                secTitle += "(" + sec.getSectionNameByNumber(sec.indexOf()) + ")";
            }

            obj = MessageBundle.getMsg(ReportErrorCode.DBFieldIsUsedFieldPosition.name(),
                fe.getX() / 15, fe.getY() / 15, secTitle);
          }
          else
            obj = objRef.getClass().getSimpleName();
          err += obj + "\n";
          counter++;
        }
        msg.add(err);
        Object[] ro = msg.toArray();
        throw ReportExceptionFactory.createReportException(ReportErrorCode.DBFieldIsUsed, ro);
      }
    }
  }

  /**
   * Checks if the specified PromptField is not used or if this TableSource uses
   * this prompt field for a SP parameter.
   *
   * @param promptField the specific prompt field
   * @return true if this PromptField is not used or is a parameter of this TableSource,
   *         otherwise false
   */
  private boolean isPromptFieldInUse(PromptField promptField) throws ReportException
  {
    if (promptField == null)
      return true;
    if (!promptField.isUsed())
      return true;
    if (promptField.isParameterOf(this))
      return true;
    return false;
  }

  /**
   * Removes all <code>DatabaseFields</codes> from this TableSource but does
   * not remove them from the list of fields.
   */
  void clearFields()
  {
    // The controller's global field list keeps these fields.
    databaseFields.clear();
  }

  /**
   * Sets the alias for this TableSource. The alias must not be null, empty, or
   * <code>SQL</code> keyword. Only letters, digits, and some special
   * characters can be used in an alias.
   *
   * @param tableAlias the new alias for this TableSource.
   *
   * @throws ReportException
   *           Exception occurs when the given alias is null or empty, or
   *           contains illegal character or is a <code>SQL</code> keyword.
   *
   * @see #getAlias
   */
  void setAlias(String tableAlias) throws ReportException
  {
    // Sources backed by a JDBC driver additionally reject SQL keywords. Other sources only get the
    // character rules.
    if (DataFactoryUtils.usesJdbcDriver(datasource.resolveDataFactory(false)))
      checkAliasValidity(tableAlias);
    else
      validateAliasName(tableAlias);
    // The alias is stored as given. Surrounding quotes are stripped only for validation.
    this.alias = tableAlias;
  }

  /**
   * Sets the alias for this TableSource. Do NO checking!!!
   */
  void setAliasRaw(String tableAlias)
  {
    // No validation takes place, so the caller is responsible for a usable alias.
    this.alias = tableAlias;
  }

  /**
   * SQL keywords which are not allowed as alias names.
   */
  private static Set<String> keywords = new HashSet<String>();
  /**
   * Repeated entries below have no effect because this is a set. Lookups compare upper case.
   */
  static
  {
    keywords.add("SELECT");
    keywords.add("FROM");
    keywords.add("ORDER");
    keywords.add("GROUP");
    keywords.add("BY");
    keywords.add("AS");
    keywords.add("WHERE");
    keywords.add("UNION");
    keywords.add("JOIN");
    keywords.add("INNER");
    keywords.add("OUTER");
    keywords.add("LEFT");
    keywords.add("RIGHT");
    keywords.add("FULL");
    keywords.add("AND");
    keywords.add("OR");
    keywords.add("ON");
    keywords.add("DISTINCT");
    keywords.add("SOUNDEX");
    keywords.add("ALL");
    keywords.add("INTO");
    keywords.add("AND");
    keywords.add("IS");
    keywords.add("ANY");
    keywords.add("JOIN");
    keywords.add("AS");
    keywords.add("LEFT");
    keywords.add("ASC");
    keywords.add("LIKE");
    keywords.add("AVG");
    keywords.add("LOCAL");
    keywords.add("BETWEEN");
    keywords.add("MATCH");
    keywords.add("BY");
    keywords.add("MAX");
    keywords.add("CAST");
    keywords.add("MIN");
    keywords.add("CORRESPONDING");
    keywords.add("NATURAL");
    keywords.add("COUNT");
    keywords.add("NOT");
    keywords.add("CREATE");
    keywords.add("NULL");
    keywords.add("CROSS");
    keywords.add("ON");
    keywords.add("DELETE");
    keywords.add("OR");
    keywords.add("DESC");
    keywords.add("ORDER");
    keywords.add("DISTINCT");
    keywords.add("OUTER");
    keywords.add("DROP");
    keywords.add("RIGHT");
    keywords.add("ESCAPE");
    keywords.add("SELECT");
    keywords.add("EXCEPT");
    keywords.add("SET");
    keywords.add("EXISTS");
    keywords.add("SOME");
    keywords.add("FALSE");
    keywords.add("SUM");
    keywords.add("FROM");
    keywords.add("TABLE");
    keywords.add("FULL");
    keywords.add("TEMPORARY");
    keywords.add("GLOBAL");
    keywords.add("TRUE");
    keywords.add("GROUP");
    keywords.add("UNION");
    keywords.add("HAVING");
    keywords.add("UNIQUE");
    keywords.add("IN");
    keywords.add("UNKNOWN");
    keywords.add("INNER");
    keywords.add("UPDATE");
    keywords.add("INSERT");
    keywords.add("USING");
    keywords.add("INTERSECT");
    keywords.add("VALUES");
  }

  private static String validateAliasName(String name) throws ReportException
  {
    if (name == null ||
        name.length() == 0)
      throw ReportExceptionFactory.createReportException(ReportErrorCode.noEmptyAliasAllowed);

    // Surrounding double quotes are removed before the checks, and the stripped name is returned.
    // This way '"select"' is still caught as a keyword by checkAliasValidity.
    if (name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"')
    {
      name = name.substring(1, name.length() - 1);
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (i == 0)
      {
        // The first character must be a letter or '['. Later characters may be letters, digits, or
        // one of _ ; - $ ].
        if (!Character.isLetter(c) && c != '[')
        {
          throw ReportExceptionFactory.createReportException(ReportErrorCode.firstCharIsNotALetter);
        }
        continue;
      }
      if (!Character.isLetterOrDigit(c) &&
          c != '_' &&
          c != ';' &&
          c != '-' &&
          c != '$' &&
          c != ']')
      {
        throw ReportExceptionFactory.createReportException(ReportErrorCode.illegalCharInAliasname, new Character(c));
      }
    }
    return name;
  }

  /**
   * Checks if the given name is compliant to the rules for TableSource aliases.
   * @param name the name to test
   * @throws ReportException if the name is not a valid alias name
   */
  public static void checkAliasValidity(String name) throws ReportException
  {
    name = validateAliasName(name);
    if (keywords.contains(name.toUpperCase()))
    {
      throw ReportExceptionFactory.createReportException(ReportErrorCode.keywordsAsAlias, name);
    }
  }

  /**
   * Replace all occurrences of the alias of this TableSource to the new alias <code>newAlias</code> in
   * all fields.
   *
   * @param newAlias  the new alias which will replace the previous one.
   *
   * @throws ReportException
   *            Exception occurs when the specified alias contains illegal characters or
   *            there already are TableSource with the same alias or
   *            the given alias is a keyword of SQL.
   */
  public void changeAliasReferences(String newAlias) throws ReportException
  {
    String oldAlias = getAlias();

    // Checked before setAlias, so a duplicate leaves the alias and all field names untouched.
    if (engine.controller.getDatabaseTables().containsAlias(newAlias))
      throw ReportExceptionFactory.createReportException(ReportErrorCode.DuplicateAliases, new Object[]{newAlias});

    setAlias(newAlias);

    Fields fields = engine.controller.getFields();

    // The old alias was captured before setAlias, which is needed to rename the alias-prefixed
    // fields.
    fields.changeAllAliases(oldAlias, newAlias, getDatasource());
  }

  /**
   * Sets the database identifier. An identifier which contains "proc(" is
   * rearranged before.
   */
  void setIdentifier(String tableName)
  {
    // Rearranges identifiers that wrap the procedure name in "proc(...)". The last character is
    // taken to be the closing parenthesis and is dropped. If the inner part has a dot, its first
    // segment goes in front of the text before "proc(". So "schema.proc(dbo.myproc)" becomes
    // "dbo.schema.myproc", and "x.proc(a)" becomes "x.a".
    int brace = tableName.toLowerCase().indexOf("proc(");
    if (brace >= 0)
    {
      String beginning = tableName.substring(brace + 5, tableName.length() - 1);
      int points = beginning.indexOf('.');
      if (points != -1)
      {
        // Steps back over the one-character separator in front of "proc(", so the separator is not
        // copied along with the prefix.
        if (brace > 0) brace--;
        tableName = beginning.substring(0, points + 1) + tableName.substring(0, brace) + beginning.substring(points, beginning.length());
      }
      else
      {
        tableName = tableName.substring(0, brace) + beginning;
      }
    }
    databaseIdentifier = tableName;
  }

  /**
   * Sets the name of the database identifier for this TableSource. The name of
   * the database identifier must not be <code>null</code> or empty.
   *
   * @param  newName
   *           the new name of the database identifier of this TableSource.
   * @throws  ReportException
   *           the given database identifier name is
   *            <code>null</code> or empty.
   */
  public void setDatabaseIdentifierName(String newName) throws ReportException
  {
    if (newName == null || newName.length() == 0)
      throw ReportExceptionFactory.createReportException(ReportErrorCode.noEmptyIdentifierNameAllowed);

    setIdentifier(newName);
  }

  /**
   * Gets the number of columns in this TableSource.
   *
   * @return the number of columns in this TableSource.
   */
  public int getColumnCount()
  {
    return databaseFields.size();
  }

  /**
   * Gets the alias name of this TableSource.
   *
   * @return the alias name of this TableSource.
   */
  public String getAlias()
  {
    return alias;
  }

  /**
   * Gets the database identifier of this TableSource.
   *
   * @return the database identifier of this TableSource.
   */
  public String getDatabaseIdentifier()
  {
    return databaseIdentifier;
  }

  /**
   * Gets the full identifier name of the database identifier of this TableSource
   * (if any) according to the currently used JDBC driver. The returned string
   * can be directly used in a <code>SQL</code> string. That means, if there are
   * separators or special characters which must be escaped, everything is done
   * already with this string within this method.
   *
   * @return the full identifier name of the database identifier of this TableSource
   */
  String getQuotedIdentifier()
  {
    DataFactory dbFactory = datasource.resolveDataFactory(false);
    // The escaping depends on the factory's "escape everything" setting. The cast assumes a
    // Database factory.
    return ((Database)dbFactory).getFullIdentifier(this, dbFactory.getConfiguration().isUseEscapeEverything());
  }

  /**
   * Gets the full identifier name of the database identifier of this TableSource
   * (if any) according to the currently used JDBC driver. The returned string
   * can not be directly used in a <code>SQL</code> string. That means, if
   * there are separators or special characters which must be escaped, nothing
   * is done only a simple combination of names and separators.
   * Attention: There is no checking if this info can be used directly
   *            in generating SQL statements.
   *
   * @return the full identifier name of the database identifier of this TableSource
   */
  String getUnquotedIdentifier()
  {
    String qe = getQuotedIdentifier();
    if (qe == null)
      return null;

    String q = ((Database)datasource.getDataFactory()).getIdentifierQuoteString();
    if (q == null || q.length() == 0)
      return qe;

    int i;
    //should work also for multiple occurences
    while ((i = qe.indexOf(q)) != -1)
    {
      qe = qe.substring(0, i) + qe.substring(i + 1);
    }
    return qe;
  }


  /**
   * Sets the database identifier location to the given location (i.e.
   * catalog/scheme/...) of this TableSource without change the identifier name. */
  public void setLocation(String objectPath, Datasource newConnection)
  {
    if(BaseUtils.isDebug())
      BaseUtils.debug("[TableSource "+ getAlias() +" DS#"+getDatasource().getDatasourceIndex()+
        "]setLocation "+objectPath+"  new DS#"+newConnection);
    // Resetting the type must happen before the move, so the next getType resolves against the new
    // datasource rather than reusing a type cached for the old one.
    this.type = 0;
    if (newConnection != null && datasource != newConnection)
    {
      // The datasource itself transfers this table source. A null connection, or the same
      // connection, keeps the current datasource.
      datasource.moveTableSourceTo(this, newConnection);
    }
    if (objectPath == null)
      return;

    // Only the part after the last dot is kept as the object name. "db.dbo.Orders" with path
    // "sales.dbo" becomes "sales.dbo.Orders", and with an empty path it becomes "Orders". "Orders"
    // with path "x" becomes "x.Orders". A null path leaves the identifier unchanged.
    int lastPoint = databaseIdentifier.lastIndexOf('.');
    if (lastPoint == -1)
    {
      if (objectPath.length() > 0)
        databaseIdentifier = objectPath + '.' + databaseIdentifier;
      return;
    }
    if (objectPath.length() > 0)
    {
      databaseIdentifier = objectPath + '.' +
          databaseIdentifier.substring(lastPoint + 1, databaseIdentifier.length());
    }
    else
    {
      databaseIdentifier = databaseIdentifier.substring(lastPoint + 1, databaseIdentifier.length());
    }

  }

  /**
   * Returns the ID (alias) of this table source.
   *
   * @return the ID of this table source.
   * @see java.lang.Object#toString
   */
  @Override
  public String toString()
  {
    return alias;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality depends only on the alias, not on identifier or datasource. An object with a null
    // alias is equal to nothing but itself.
    if (this == o)
      return true;

    if (!(o instanceof TableSource))
      return false;

    final TableSource other = (TableSource)o;

    if (other.alias == null)
      return false;

    if (other.alias.equals(this.alias))
      return true;
    else
      return false;
  }

  /**
   * gets the raw <code>SQL</code> statement of this TableSource.
   *
   * @return  the raw <code>SQL</code> statement of this TableSource.
   */
  public String getSql()
  {
    return sql;
  }

  /**
   * Returns the <code>SQL</code> statement with the values of the prompt fields.
   *
   * @return  the SQL statement with the values of the prompt fields.
   */
  public String getSqlWithPromptFieldValues() throws ReportException
  {
    // References are rebuilt first so that prompt or formula fields added since setSql are taken
    // into account.
    updateReferences();
    PromptPlaceholderReplacer sqlBuilder = new PromptPlaceholderReplacer(
        ((Database)datasource.getDataFactory()).getSqlSyntax()).setQuoteStringPrompts(quoteStringPrompts);
    return sqlBuilder.replace(sql, engine.controller.getFields());
  }

  /**
   * Returns the default <code>SQL</code> statement of this TableSource.
   *
   * @param replacePrompts if true, the prompt placeholders are kept instead of being replaced by their values
   * @return the default <code>SQL</code> statement of this TableSource.
   */
  String getDefaultSql(boolean replacePrompts) throws ReportException, SQLException
  {
    DataFactory dataFactory = datasource.getDataFactory();
    if (!DataFactoryUtils.usesJdbcDriver(dataFactory))
    {
      if (BaseUtils.isDebug())
        BaseUtils.debug("Call of getDefaultSql from non JDBC database class.");
      return "";
    }

    // With replacePrompts true, commands return the raw text with placeholders, and procedures get
    // "{?name}" markers. With false, prompt values are substituted. Non-JDBC factories get an
    // empty string.
    switch (getType())
    {
      case TYPE_COMMAND:
        if (replacePrompts)
          return sql;
        else
        {
          SqlSyntax syntax = ((Database)dataFactory).getSqlSyntax();
          PromptPlaceholderReplacer replacer = new PromptPlaceholderReplacer(syntax)
              .setQuoteStringPrompts(quoteStringPrompts);
          return replacer.replace(sql, engine.controller.getFields());
        }
      case TYPE_PROCEDURE:
        return buildCallSql(replacePrompts);
      default:
        return buildSelectSql();
    }
  }

  /**
   * Sets the SQL statement needed when getting the result set directly from this TableSource.
   *
   * @param newSQL
   *          a new SQL for this TableSource, an empty statement is handled as null.
   */
  public void setSql(String newSQL)
  {
    // Holders derived from the old text are dropped before the text changes, and then rebuilt from
    // the new text.
    resetReferences();
    // Whitespace-only statements are stored as null. The type is then 0 and resolved again.
    if (newSQL != null && newSQL.trim().length() == 0)
      newSQL = null;
    this.sql = newSQL;
    setReferences();
    type = newSQL != null ? TYPE_COMMAND : 0;
  }

  /**
   * Sets the status of stringTypePromptFields in the sql.
   * True for surrounding all stringTypePromptFields with '',
   * false for not surrounding all stringTypePromptFields with ''.
   *
   * @param newPromptStatus 
   *          a flag for promptFields-surrounding of this TableSource.
   */
  public void setQuoteStringPrompts(boolean newPromptStatus)
  {
    quoteStringPrompts = newPromptStatus;
  }

  /**
   * gets the status of promptFields.
   *
   * @return the status of promptFields.
   */
  public boolean getQuoteStringPrompts()
  {
    return quoteStringPrompts;
  }


  public Datasource getDatasource()
  {
    return datasource;
  }

  void setDatasource(Datasource newConnection)
  {
    datasource = newConnection;
  }

  String[] getParamNames()
  {
    return paramNames;
  }

  void setParamNames(String[] newNames)
  {
    paramNames = newNames;
  }


  /**
   * Sets the input parameter for the procedure represented by this TableSource.
   * All parameter names and parameter types must be valid and not null or empty.
   * The given number of field names and the number of field types must be the same.
   *
   * @param fname
   *           the names of the field which are used in the stored procedure.
   * @param ffieldtypes
   *           the value types of the fields.
   */
  public void setInputParameter(String[] fname, int[] ffieldtypes) throws ReportException
  {
    setInputParameter(fname, ffieldtypes, null);
  }

  /**
   * Sets the input parameter for the procedure represented by this TableSource.
   * All parameter names and parameter types must be valid and not null or empty.
   * The given number of field names and the number of field types must be the same.
   * Set the parameter with values.
   *
   * @param fname
   *           the names of the field which are used in the stored procedure.
   * @param ffieldtypes
   *           the value types of the fields.
   * @param values
   *           the values for the handled input parameters
   */
  public void setInputParameter(String[] fname, int[] ffieldtypes, Object[] values) throws ReportException
  {
    if (fname.length != ffieldtypes.length)
    {
      Object[] params = {new Integer(fname.length), new Integer(ffieldtypes.length)};
      throw ReportExceptionFactory.createReportException(ReportErrorCode.inputParamsOfDifferentSize, params);
    }

    List tmpPromptFields = new ArrayList();
    int i = 0;
    // index into the values, counts only the handled parameters
    int valueIndex = 0;
    Fields fields = engine.controller.getFields();
    loop:
    for (i = 0; i < fname.length; i++)
    {
      String paramName = fname[i];
      PromptField promptField = null;
      switch (ffieldtypes[i])
      {
        // Parameters typed -10 or Types.OTHER get no prompt field and do not advance valueIndex.
        case -10:
        case Types.OTHER:
          continue loop;
        default:
      }
      promptField = fields.getPromptField(paramName);
      // An existing prompt field is reused only when it already belongs to this table source.
      // Otherwise a new one is created under a name that does not clash, so a same-named prompt of
      // another source stays untouched.
      if (promptField == null || promptField.tableSource != this)
      {
        // create prompt field
        promptField = fields.addPromptField(uniqueName(paramName, engine.controller.getPromptFieldArray()),
            "", ffieldtypes[i]);
        promptField.sprocParameterName = paramName;
        promptField.tableSource = this;
      }
      if (values != null && values[valueIndex] != null)
        promptField.setPromptValue(values[valueIndex]);
      // add prompt field
      tmpPromptFields.add(promptField);
      valueIndex++;
    }
    // A command keeps its type, and anything else becomes a procedure once parameters are set.
    if (this.type != TYPE_COMMAND)
      this.type = TYPE_PROCEDURE;
    setParamNames(fname);

    // Now remove the promptField, which has no valid association:
    // for all prompt fields which has this TableSource:
    for (i = fields.getPromptFieldsCount() - 1; i >= 0; i--)
    {
      PromptField field = fields.getPromptField(i);
      if (field.tableSource == this && !tmpPromptFields.contains(field) && isPromptFieldInUse(field))
      {
        field.tableSource = null;
        field.sprocParameterName = null;
        fields.removePromptField(i);
      }
    }
  }

  /**
   * Returns a list of the prompt fields which are input parameters of this TableSource.
   *
   * @return a list of input prompt fields.
   * @throws  ReportException if the prompt fields can not be read.
   */
  public List<PromptField> getInputParameters() throws ReportException
  {
    List<PromptField> tmpPromptFields = new ArrayList<PromptField>();
    Fields fields = engine.controller.getFields();
    for (int i = 0; i < fields.getPromptFieldsCount(); i++)
    {
      PromptField field = fields.getPromptField(i);
      if (field.tableSource == this)
      {
        tmpPromptFields.add(field);
      }
    }
    return tmpPromptFields;
  }

  /**
   * Sets the input parameter for the procedure represented by this TableSource.
   * The given types are SQL types which are mapped to value types first.
   *
   * @param fname
   *           the names of the field which are used in the stored procedure.
   * @param ffieldtypes
   *           the sql type of the fields.
   * @see java.sql.Types
   */
  @Deprecated
  public void setInputParameter_TypesOfSQLType(String[] fname, int[] ffieldtypes) throws ReportException
  {
    LogManager.deprecatedMessage();
    setInputParameter_TypesOfSQLType(fname, ffieldtypes, null);
  }

  /**
   * Sets the input parameter with values for the procedure represented by this TableSource.
   * The given types are SQL types which are mapped to value types first.
   *
   * @param fname
   *           the names of the field which are used in the stored procedure.
   * @param ffieldtypes
   *           the sql type of the fields.
   * @param values
   *           the values for the input parameter
   * @see java.sql.Types
   */
  @Deprecated
  public void setInputParameter_TypesOfSQLType(String[] fname, int[] ffieldtypes, Object[] values) throws ReportException
  {
    LogManager.deprecatedMessage();
    if (fname.length != ffieldtypes.length)
    {
      Object[] params = {new Integer(fname.length), new Integer(ffieldtypes.length)};
      throw ReportExceptionFactory.createReportException(ReportErrorCode.inputParamsOfDifferentSize, params);
    }

    // Converts the caller's array in place from SQL types to value types. The array passed in is
    // changed.
    for (int i = 0; i < ffieldtypes.length; i++)
    {
      int sqlType = ffieldtypes[i];
      switch (sqlType)
      {
        case -10:
        case Types.OTHER:
          continue;
        default:
          int ccType = DatabaseTables.mapSqlTypeToCCType(sqlType);
          if(BaseUtils.isDebug())
            BaseUtils.debug("[TableSource "+alias+"] parameter "+fname[i]+" map sql type "+sqlType+" to "+ccType);
          ffieldtypes[i] = ccType;
      }
    }
    setInputParameter(fname, ffieldtypes, values);
  }


  /**
   * Returns the given name, or the name with an appended counter if the name is
   * already used by one of the given prompt fields.
   *
   * @param name
   * @param fields
   * @return a name which is not used by the given prompt fields
   */
  private static String uniqueName(String name, PromptField[] fields)
  {
    // Matching is case-insensitive, and each new candidate rescans all fields. With "id" and
    // "ID_1" taken, "id" yields "id_2". A null array returns the name unchanged.
    int counter = 0;
    boolean nameFound = true;
    String presentValue = name;
    while (nameFound)
    {
      nameFound = false;
      // name exists in fields  ??
      presentValue = (counter == 0) ? name : name + "_" + counter; // get name
      for (int i = 0; (fields != null && i < fields.length); i++)
      {
        // dublicate name?
        if (fields[i].name.equalsIgnoreCase(presentValue))
        {
          counter++; // then try with greaterCounter
          nameFound = true;
          break;
        }
      }
    }
    return presentValue;
  }


  /**
   * Returns the columns of this table source in the order of the columns of the given result set.
   * Columns of the result set which are not known are added to this table source.
   * Without a result set the used columns are returned.
   *
   * @return list of columns
   */
  DatabaseFieldList getColumnsFromResultSet(List<Join> excludedJoins, ResultSet resultSet)
      throws ReportException, SQLException
  {
    // The returned list follows the result set's column order, not add order. Each column is
    // looked up by its translated name, then by its raw name, then by its label. A column that
    // still has no match is added to this table source with value type 6.
    if (resultSet != null)
    {
      // If the result set already exists, then check which columns are in it
      // (Maybe there are now other Fields than in the Field-List)
      // Use the Structure of the result set (otherwise we get an exception)

      DatabaseFieldList result = new DatabaseFieldList(databaseFields.size());
      result.setNullsAllowed(true);

      //get result set meta data
      ResultSetMetaData rsmd = resultSet.getMetaData();
      //get the number of columns in this result set
      final int columnCount = rsmd.getColumnCount();
      for (int i = 1; i <= columnCount; i++)
      {
        // Only simple, add to list "as is" what was received
        String columnName = rsmd.getColumnName(i);
        String columnLabel = rsmd.getColumnLabel(i);
        DatabaseField field = getDatabaseField(translateColumnName(columnName, columnLabel, i-1));
        if (field != null)
        {
          result.addField(field); // name match, so we are done
        }
        else
        {
          DatabaseField altField = getDatabaseField(columnName);
          if(altField!=null)
            result.addField(altField);
          else
          {
            //use a generated name if the driver returns no column name
            final String colNamePrefix = "EmptyColumnName";
            // Drivers may return an empty column name. The 1-based position is appended, so an
            // unnamed third column becomes "EmptyColumnName3".
            if(columnName==null||columnName.trim().length()==0)
              columnName= colNamePrefix+i;
            // When name and label agree ignoring case, the label lookup would repeat the name
            // lookup that already failed, so the column is added at once.
            if(columnName.equalsIgnoreCase(columnLabel))
            {
              if (BaseUtils.isDebug())
                BaseUtils.debug("Addtional Column: " + columnName + ", alias: " + columnLabel);
              addColumn(columnName, 6);
              result.addField(getDatabaseField(columnName));
            }
            else
            {
              field = getDatabaseField(columnLabel);
              if(field!=null)
                result.addField(field);
              else
              {
                //neither column name nor label exists match, create a temporary field
                if (BaseUtils.isDebug())
                  BaseUtils.debug("Addtional Column: " + columnName + ", alias: " + columnLabel);
                addColumn(columnName, 6);
                result.addField(getDatabaseField(columnName));
              }
            }
          }
        }
      }
      return result;
    }
    else
    {
      // Without a result set the answer comes from the used fields and the join conditions, not
      // from the database.
      return getColumnsFor(excludedJoins, true);
    }

  }

  /**
   * Returns the used columns of this table source and the columns used in joins,
   * except the columns of the given joins.
   *
   * @return list of columns
   */
  DatabaseFieldList getColumnsFor(List<Join> excludedJoins, boolean ignoreNullFields) throws ReportException
  {
    // Only fields owned by this source are taken: those that are used, or, when ignoreNullFields
    // is false, those the Database reports as needed. Join condition fields are then appended,
    // skipping the excluded joins.
    final DatabaseFieldList fields = new DatabaseFieldList();
    if (engine.controller.getDatabaseFieldList() != null)
      for (int i = 0; i < engine.controller.getDatabaseFieldList().size(); i++)
      {
        DatabaseField field = engine.controller.getDatabaseFieldList().getField(i);
        if (field.owningTableSource == this)
          if(field.isUsed() || (!ignoreNullFields && Database.isFieldNeeded(field, engine.controller)))
            fields.addField(field);
      }

    final List joins = engine.controller.getDatabaseTables().getJoinList();
    final DatabaseTables tables = engine.controller.getDatabaseTables();
    for (int j = 0; j < joins.size(); j++)
    {
      Join join = (Join)joins.get(j);
      if (excludedJoins == null || !excludedJoins.contains(join))
      {
        // The source side is matched through an alias lookup and the target side by reference.
        // Because of the else, a join whose source and target are both this table contributes only
        // its source fields.
        if (tables.getTablesource(join.getSourceAlias()) == this)
          fields.addFields(join.getConditionSourceFields());
        else if (join.getTargetTableSource() == this)
          fields.addFields(join.getConditionTargetFields());
      }
    }
    return fields;
  }

  /** Returns true if at least one Field of this TableSource is referenced by another. */
  boolean hasReferencedColumns() throws ReportException
  {
    int j;
    for (j = 0; j < databaseFields.size(); ++j)
    {
      // Looks the field up in the global fields by its "<alias>.<column>" name and only counts
      // real references.
      DatabaseField f = engine.controller.getFields().getDatabaseField(alias.
          concat(".").concat(getColumnName(j)));
      if (f != null)
      {
        if (f.getRealReferenceCount() > 0)
          return true;
      }
    }
    return false;
  }

  void appendXml(StringBuilder sb, int nestedLevel)
  {

    sb.append(BaseUtils.getIndent(nestedLevel));
    sb.append("<").append("Tablesource").append(AttributeWriter.formatAttribute("alias", alias)).
        append(AttributeWriter.formatAttribute("databaseIdentifier", databaseIdentifier));

    sb.append(">\n").append("\n");

    for (int j = 0; j < databaseFields.size(); j++)
    {
      DatabaseField field = databaseFields.getField(j);
      sb.append(BaseUtils.getIndent(nestedLevel + 1));
      sb.append("<").append("Column").
          append(AttributeWriter.formatAttribute("name", field.getShortName())).
          append(AttributeWriter.formatAttribute("type", "" + field.getValueType()));
      if (field.hasColumnLabel())
        sb.append(AttributeWriter.formatAttribute("description", field.getColumnLabel()));
      sb.append(" />\n");
    }
    // The QuoteStringPrompts attribute is written only for false, since true is the default that
    // parseElement assumes when the attribute is absent.
    if (sql != null && sql.length() > 0)
    {
      sb.append(BaseUtils.getIndent(nestedLevel + 1));
      sb.append("<").append("Sql");
      if (!quoteStringPrompts)
        sb.append(AttributeWriter.formatAttribute("QuoteStringPrompts", "false"));
      sb.append(">\n").append("\n");
      sb.append(BaseUtils.getIndent(nestedLevel + 2)).append(AttributeWriter.escapeText(sql)).append("\n");
      sb.append(BaseUtils.getIndent(nestedLevel + 1));
      sb.append("<").append("/").append("Sql").append(">\n").append("\n");
    }

    sb.append(BaseUtils.getIndent(nestedLevel)).append("<").append("/").append("Tablesource").
        append(">\n").append("\n");

  }

  private ReferenceHelper referenceTracker = new ReferenceHelper(this);

  /**
   * Add the ReferenceHoldingObject <code>obj</code> to
   * the list of objects, that hold a reference to this object.
   *
   * @param  obj   The holding object.
   */
  @Override
  public final void addReferencedObject(ReferenceHolder obj)
  {
    referenceTracker.addReferencedObject(obj);
  }

  /**
   * Returns all objects that hold a reference to this object.
   *
   * @return        the array of all ReferenceHoldingObjects,
   *                that hold a reference to this object.
   */
  @Override
  public final ReferenceHolder[] getReferencedObjects()
  {
    return referenceTracker.getReferencedObjects();
  }

  /**
   * Returns the number of the real referencing objects.
   *
   * @return        the number of all ReferenceHoldingObjects,
   *                that hold a reference to this object.
   */
  public final int getRealReferencedObjectCount()
  {
    return referenceTracker.getRealReferencedObjectCount();
  }

  /**
   * Returns the number of the referencing objects.
   *
   * @return        the number of all ReferenceHoldingObjects,
   *                that hold a reference to this object.
   */
  public final int getReferencedObjectCount()
  {
    return referenceTracker.getReferencedObjectCount();
  }

  /**
   * Remove the ReferenceHoldingObject <code>obj</code>
   * from the list of references on this object.
   *
   * @param  obj    The holding object to be deleted.
   */
  @Override
  public final void removeReferencedObject(ReferenceHolder obj)
  {
    referenceTracker.removeReferencedObject(obj);
  }

  /**
   * Find out, where references to this object exists in other objects and
   * save them in this object.
   */
  @Override
  public final void setReferences()
  {
    String concat;

    if (sql == null || sql.length() == 0)
      return;

    PromptField[] pF = engine.controller.getPromptFieldArray();
    if (pF != null)
      for (PromptField field : pF)
      {
        concat = field.getPlaceholderName();
        int id = -1;
        while ((id = sql.indexOf(concat, id + 1)) != -1)
        {
          field.addReferenceHolder(this);
        }
      }
    // A failure to read the formula fields is logged. The prompt references added above stay in
    // place.
    try
    {
      Fields fields = engine.getFields();
      for (int i = 0; i < fields.getFormulaFieldsCount(); i++)
      {
        FormulaField formulaField = fields.getFormulaField(i);
        concat = formulaField.getPlaceholderName();
        int id = -1;
        while ((id = sql.indexOf(concat, id + 1)) != -1)
        {
          formulaField.addReferenceHolder(this);
        }
      }
    }
    catch (ReportException ex)
    {
      BaseUtils.error(ex);
    }

  }

  /**
   * Reset all references to this object and remove the pointers in
   * other objects to this object.
   */
  @Override
  public final void resetReferences()
  {
    // Clears both directions: this object's own holders and this source's entry in every prompt
    // and formula field.
    referenceTracker.resetReferences();

    PromptField[] pF = engine.controller.getPromptFieldArray();
    if (pF != null)
      for (int i = 0; i < pF.length; i++)
      {
        pF[i].removeReferenceHolder(this);
      }

    if (engine.controller.formulaFieldArray != null)
    {
      FormulaField[] ff = engine.controller.formulaFieldArray;
      for (FormulaField formulaField : ff)
      {
        formulaField.removeReferenceHolder(this);
      }
    }

  }


  /**
   * Refresh all columns of this TableSource. The columns and parameters are
   * read again from the data factory, new columns are added and no longer
   * existing columns are removed from this table source.
   *
   * @throws ReportException if columns which no longer exist can not be removed
   * @throws SQLException if reading the columns fails
   */
  public void refresh() throws ReportException, SQLException
  {
    try
    {
      refreshColumns();
    }
    catch (ReportException e)
    {
      if (BaseUtils.isDebug())
        BaseUtils.debug(e);
      throw e;
    }

  }

  private void refreshColumns() throws ReportException, SQLException
  {
    if (BaseUtils.isDebug())
      BaseUtils.debug("[TableSource "+ alias +"] start refresh");
    // Type and stored-procedure parameters are re-read before the columns, so a table that became
    // a procedure, or the reverse, is classified correctly.
    this.resolveType();

    //create here since refresh can collect all missing objects
    FieldsNotExistException fieldsNotExistException = new FieldsNotExistException();
    //get columns from database
    DataFactory dataFactory = datasource.getDataFactory();
    List tableColumns;
     tableColumns = dataFactory.getColumns(this);
    // result columns
    StringList nColumnName = new StringList();
    IntList nType = new IntList();
    // parameters of a stored procedure
    StringList pkColumnName = new StringList();
    IntList pkType = new IntList();
    int columnType;
    for (int i = 0; i < tableColumns.size(); i++)
    {
      // find out valid columns
      final ColumnInfo eachColumn = (ColumnInfo)tableColumns.get(i);
      switch (eachColumn.getSqlType())
      {
        case -10:
        case Types.OTHER:
          break;
        default:
         switch (eachColumn.getColumnType())
         {
           case 1: // in
           case 2: // in/out
           case 4: // out
           {
             pkColumnName.addElement(eachColumn.getName());
             pkType.addElement(eachColumn.getDataType());
             continue;
           }
           case 3: // result column
           {
             nColumnName.addElement(eachColumn.getName());
             nType.addElement(eachColumn.getDataType());
             continue;
           }
           default:
             continue;
         }

      }
    }

    // PromptField need to be added or already exist fields updated?
    List promptFields1 = new ArrayList();
    String columnName;
    PromptField[] pF = engine.controller.getPromptFieldArray();
    for (int j = 0; j < pkColumnName.size(); j++)
    {
      columnName = (String)pkColumnName.elementAt(j);
      columnType = pkType.elementAt(j);
      boolean found = false;

      // A prompt field is first matched as an existing SP parameter of this source by its
      // parameter name. Failing that, a prompt of the same name that belongs to this source or to
      // none is adopted as the parameter.
      for (int k = 0; pF != null && k < pF.length; k++)
      {
        PromptField f = (PromptField)pF[k];
        if (f.tableSource == this && columnName.equalsIgnoreCase(f.sprocParameterName))
        {
          //ok - is already SP parameter
          found = true;
          f.setValueType(columnType);
          promptFields1.add(f);
          break;
        }
        else if (f.tableSource == this || f.tableSource == null)
        {
          // dummy reference or default parameter!!!!
          if (columnName.equalsIgnoreCase(f.name))
          {
            f.tableSource = this;
            f.sprocParameterName = columnName;
            found = true;
            f.setValueType(columnType);
            promptFields1.add(f);
            break;
          }
        }
      }
      //now if a new PromptField
      if (!found)
      {
        PromptField f = engine.controller.getFields().addPromptField(uniqueName(columnName,
            engine.controller.getPromptFieldArray()), "", columnType);
        f.tableSource = this;
        f.sprocParameterName = columnName;
        promptFields1.add(f);
      }
    }
    // prompt fields which are no longer parameters and will be removed
    List promptFields = new ArrayList();
    // are fields removable?
    // if yes, do it
    StringList removableFields = new StringList();
    // go through all of my columns
    for (int k = 0; k < getColumnCount(); k++)
    {
      // find out if these columns exist still
      columnName = getColumnName(k);
      int index = -1;
      // A column gone from the database is queued for removal if nothing but joins references it.
      // Otherwise it is reported as missing.
      if ((index = nColumnName.indexOfIgnoreCase(columnName)) == -1)
      {
        try
        {
          canRemoveColumn(columnName);
          removableFields.addElement(columnName);
        }
        catch (ReportException ex)
        {
          fieldsNotExistException.addMissingField(columnName);
        }
      }
      else
      {
        // simply update it, if it exists. type may have changed!
        DatabaseField field = getDatabaseField(columnName);
        int type = nType.elementAt(index);
        try
        {
          field.setValueType(type);
        }
        catch (IllegalArgumentException e)
        {
          // datatype is not available any longer
          collectRemovableColumn(columnName, removableFields, fieldsNotExistException);
        }
      }
    }
    for (int j = 0; pF != null && j < pF.length; j++)
    {
      PromptField f = (PromptField)pF[j];
      if (f.tableSource == this && !promptFields1.contains(f))
      {
        // Prompts that are no longer parameters are removed when isPromptFieldInUse returns true.
        // Otherwise they are only detached from this table source and stay in the report.
        if (isPromptFieldInUse(f))
        {
          promptFields.add(f);
        }
        else
        {
          f.tableSource = null;
          f.sprocParameterName = null;
        }
      }
    }

    // column can be removed
    for (int i = 0; i < removableFields.size(); i++)
    {
      final String cn1 = (String)removableFields.elementAt(i);
      if (BaseUtils.isDebug())
        BaseUtils.debug("[TableSource(SP) "+ alias +"] remove Column " +cn1);
      removeColumn(cn1);
    }
    //remove the prompt fields which are no longer parameters
    for (int i = 0; i < promptFields.size(); i++)
    {
      PromptField f = (PromptField)promptFields.get(i);
      f.tableSource = null;
      f.sprocParameterName = null;
      if (BaseUtils.isDebug())
        BaseUtils.debug("[TableSource(SP) "+ alias +"]remove PromptField " + f.getName());
      // The index is looked up for each removal because earlier removals shift later indices.
      engine.controller.getFields().removePromptField(f.indexOf());
    }

    //add the new columns
    for (int m = 0; m < nColumnName.size(); m++)
    {
      String cn = (String)nColumnName.elementAt(m);
      if (getDatabaseField(cn) == null)
      {
        int type = nType.elementAt(m);
        if (BaseUtils.isDebug())
          BaseUtils.debug("[TableSource(SP) "+ alias +"]add Column " + cn + " " + type);
        // A new column with an unsupported type is skipped instead of aborting the refresh.
        try
        {
          addColumn(cn, type);
        }
        catch (ReportException e)
        {
          if (BaseUtils.isDebug())
            BaseUtils.debug("[TableSource(Tbl) "+ alias +"] ignore Column " + cn+" because of invalid column type " + type);
        }
      }
    }

    // Reached only after all other changes are done, so the caller sees the applied refresh
    // together with the list of columns that could not be removed.
    if (fieldsNotExistException.getMissingFields().size() > 0)
      throw fieldsNotExistException;

    // not for data views
    if (dataFactory instanceof Database && !engine.controller.getReportSource().getFile().endsWith(".dataview"))
    {
      ((Database)dataFactory).updateTableSource(this);
    }

  }

  /**
   * Adds the column to the removable columns if it can be removed,
   * otherwise remembers it as missing field.
   */
  private void collectRemovableColumn(String columnName, StringList removableFields,
                                      FieldsNotExistException
                                      fieldsNotExistException)
  {
    try
    {
      canRemoveColumn(columnName);
      removableFields.addElement(columnName);
    }
    catch (ReportException ex)
    {
      fieldsNotExistException.addMissingField(columnName);
    }
  }

  /**
   * Replaces the given DatabaseField in the field list of this table source, or adds it
   * if it is not contained. In the global field list the field is only replaced.
   *
   * @param dbF DatabaseField
   */
  void addFieldToListRemoval(DatabaseField dbF)
  {
    // The field is replaced in place or appended here. In the global list it is only replaced,
    // never added.
    int index = databaseFields.indexOfField(dbF);
    if (index != -1)
    {
      databaseFields.setField(dbF, index);
    }
    else
    {
      databaseFields.addField(dbF);
    }
    //replaces the field in global field list
    index = engine.controller.getDatabaseFieldList().indexOfField(dbF);
    if (index != -1)
      engine.controller.getDatabaseFieldList().setField(dbF, index);
  }

  @Override
  public boolean isDOMParser()
  {
    return false;
  }

  @Override
  public void parseDOM(Node node, Map<String, Object> session) throws FatalParserException
  {
    //not needed
  }

  @Override
  public NodeParser parseElement(ReportElementType parent, String nodeName, Attributes attr, Map<String, Object> session) throws FatalParserException
  {
    try
    {
       // The flag is cleared at every element start, so parseText only passes text to setSql while
       // the current element is Sql.
       session.remove("TableSourceIsCurrentlySqlTag");
       ReportElementType xmlElement = ReportElementType.fromName(nodeName);
       switch (xmlElement)
       {
         case Sql:
         {
            session.put("TableSourceIsCurrentlySqlTag", Boolean.TRUE);
            String s = attr.getValue("QuoteStringPrompts");
            if (s != null)
            {
              quoteStringPrompts = Boolean.parseBoolean(s);
            }

            break;
         }
         case Column:
         {
            // Column types are read as integers. A ReportException, such as an invalid type or an
            // empty name, is logged and the element is skipped while parsing continues.
            addColumn(attr.getValue("name"), Integer.valueOf(attr.getValue("type").toString()).intValue(), attr.getValue("description"));
            break;
         }
       }
    }
    catch (ReportException e)
    {
      BaseUtils.printStackTrace(e);
    }
    // Returning null means this parser handles its own child elements.
    return null;
  }

  @Override
  public void parseEndElement(ReportElementType group, String name, Map<String, Object> session) throws FatalParserException
  {
    //nothing to do
  }

  @Override
  public void parseText(String text, Map<String, Object> session)
  {
    if (session.get("TableSourceIsCurrentlySqlTag") != null)
      this.setSql(text);
  }

  /**
   * Returns the type without resolving it.
   */
  int getRawType()
  {
    return type;
  }

  /**
   * Removes the DatabaseField from the field list of this table source.
   *
   * @param dbF DatabaseField
   */
  void removeFieldFromList(DatabaseField dbF)
  {
    databaseFields.removeField(dbF);
  }

  /**
   * Translates the column name of a result set column to the column name
   * used in this table source.
   *
   * @param name
   * @param label
   * @return the translated column name
   */
  String translateColumnName(String name, String label, int originalColumnIndex)
      throws SQLException, ReportException
  {
    DataFactory ds = datasource.getDataFactory();
    if (ds instanceof Database)
    {
      int dmv = -1;
      try (Connection con = datasource.getConnection())
      {
        // Without a connection the driver major version is passed as -1.
        if (con != null)
          dmv = con.getMetaData().getDriverMajorVersion();
        return ((Database)ds).translateColumnName(name, label, dmv, this, originalColumnIndex);
      }
    }
    return name;
  }

  /**
   * Returns true if a column of this TableSource is used or the TableSource is part of a join.
   */
  public boolean isUsed() throws ReportException
  {
    try
    {
      // canRemoveColumn throws when any column is referenced by something other than a join, which
      // counts as used. Join membership is checked afterwards.
      for (int i = 0; i < getColumnCount(); i++)
      {
        canRemoveColumn(getColumnName(i));
      }
    } catch (ReportException e)
    {
      return true;
    }
    List joins = this.datasource.getEngine().getDatabaseTables().getJoinsEntries();
    for (Join j : (Vector<Join>)joins)
    {
      if (equals(j.getSourceTableSource()) || equals(j.getTargetTableSource()))
        return true;
    }
    return false;
  }

}

package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.JoinList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The TableSource object represents a database table, view, stored procedure or sql command.
 * It has an alias name and the identifier name of the table, view or procedure. The alias name
 * is required to reference the TableSource object in joins, formulas and columns.
 *
 * @see Datasource
 * @see Report
 */
public class TableSource implements ReferenceHolder, NodeParser, Serializable {

    private final static String TABLE_SOURCE_IS_CURRENTLY_SQL_TAG = "TableSourceIsCurrentlySqlTag";
    private static final long serialVersionUID = 3973650008984698095L;

    private String aliasName = null; // the alias name of the database table
    private String identifierName = null; // the name of the database table
    private DatabaseFieldList columns = new DatabaseFieldList(); // the database columns of the table
    private String sqlText = null; // the sql statement

    // the datasource of this table source
    private Datasource datasource = null;

    private Database.ProcedureInfo procInfo;

    // parameter names set by setInputParameter
    private String[] inputParamNames;

    // this is the type CURSOR the JDBC drivers is using
    private static final int DATATYPE_CURSOR = -10;
    // the cursor type of the oracle JDBC driver
    private static final int DATATYPE_CURSOR_ORACLE = 1111;

    // true while refresh() requests the result set with prepared procedure parameters
    private boolean refreshingParams = false;

    public final static int TYPE_TABLE_OR_VIEW = 1;
    public final static int TYPE_PROCEDURE = 2;
    public final static int TYPE_COMMAND = 3;

    private final static int TYPE_UNKNOWN = 0;

    // These are the names of the table and view types.
    public final static String TYPE_NAME_TABLE = "TABLE";
    public final static String TYPE_NAME_VIEW = "VIEW";
    public final static String TYPE_NAME_SYSTEM_TABLE = "SYSTEM TABLE";

    private int type = TYPE_UNKNOWN;
    // the report context
    Engine engine;

    /**
     * Constructor for deserialisation
     * @param engine the report engine
     */
    TableSource( Engine engine )
    {
        this.engine = engine;
    }

    /**
     * Creates a new TableSource object with the specified alias name, from the table identifier name. The alias
     * name is later required to reference the table in joins, formula or in columns.
     * 
     * @param databaseIdentifierName The identifier name of the table (without an alias name)
     * @param alias The alias name of the table.
     */
    TableSource(String databaseIdentifierName, String alias, Engine engine) throws ReportException
    {
        this( engine );
        setAliasName(alias);
        setDatabaseIdentifierName(databaseIdentifierName);
    }

    /**
     * Returns the type of this TableSource:
     * TableSource.TYPE_TABLE_OR_VIEW, TableSource.TYPE_PROCEDURE or TableSource.TYPE_COMMAND
     */
    public int getType() throws SQLException, ReportException
    {
        // The type is found once and cached until setLocation resets it.
        if( type == TYPE_UNKNOWN )
        {
            determineType();
        }
        return type;
    }

    //determines whether this TableSource is a command, a procedure or a table/view
    private void determineType() throws SQLException, ReportException
    {
        // SQL text always makes this a command, and procInfo then stays null.
        if( sqlText != null )
        {
            type = TYPE_COMMAND;
            return;
        }

        procInfo = new Database.ProcedureInfo();
        // Without a connection the source is taken to be a table or view. Only a database that
        // does not use a JDBC driver is checked for a procedure of the same name, matched exactly
        // on case.
        if( datasource.getConnection() == null )
        {
            type = TYPE_TABLE_OR_VIEW;
            if( !datasource.getDatabase().useJdbcDriver() )
            {
                // without a JDBC driver check if there is a stored procedure of that name
                ResultSet procs = datasource.getDatabase().getProcedures( getDatasource(), datasource.getCatalog() );
                while( procs.next() )
                {
                    if( procs.getString( 3 ).equals( getDatabaseIdentifier() ) )
                    {
                        type = TYPE_PROCEDURE;
                        break;
                    }
                }
                procs.close();
            }
            return;
        }

        // first try if it is a procedure
        if( datasource.getDatabase().scanSourceType( this, procInfo, true ) )
        {
            type = TYPE_PROCEDURE;
        }
        else
        {
            // if not, assume table
            type = TYPE_TABLE_OR_VIEW;
        }
    }

    // @return the procedure info, determines the type first if needed
    Database.ProcedureInfo getProcInfo()
    {
        // Errors are only logged. For commands the result stays null.
        if( procInfo == null )
        {
            try
            {
                determineType();
            }
            catch( Exception ex )
            {
                BaseUtils.error( "Check type of TableSource is failed" );
                BaseUtils.error( ex );
            }
        }
        return procInfo;
    }

    /**
     * Executes a select with all required columns for this TableSource object and returns the result set.
     * @return The ResultSet for the Sql statement (for the table or view).
     */
    public ResultSet getResultSet() throws ReportException, SQLException
    {
        if( !datasource.getDatabase().useJdbcDriver() )
        {
            Object[] msgParameters = new Object[]{datasource.getDatabase().getClass().getName()};
            throw ReportExceptionFactory.createReportException( ErrorCode.useJDBCIsFalse, msgParameters );
        }
        Connection connection = datasource.getConnection();
        if( getType() == TableSource.TYPE_COMMAND ) // we have SQL created by user
        {
            // Prompt placeholders are replaced in a copy of the SQL; sqlText itself is not
            // changed.
            String sql = datasource.getDatabase().replacePromptFieldValues( new StringBuffer( sqlText ), engine.reportContext, false );
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( sql );
            }
            engine.reportContext.statement = connection.createStatement();
            RowBufferSupport.prepare( engine.reportContext, engine.reportContext.statement );
            return EngineUtils.executeQuery( engine.reportContext.statement, sql, null );
        }
        else if( getType() == TableSource.TYPE_PROCEDURE )
        { // we have a procedure or function
            // During a prepared-parameter refresh, prepared values are used instead of the prompt
            // values.
            if( refreshingParams )
            {
                getProcInfo().prepareParameters();
            }
            else
            {
                applyProcParams();
            }
            return datasource.getDatabase().executeProcedure( engine, this );
        }
        String sql = buildSelectSql();
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( sql );
        }
        Statement statement = datasource.getConnection().createStatement();
        engine.reportContext.statement = statement;
        return EngineUtils.executeQuery( statement, sql, null );
    }

    //  create the sql Text for a Statement
    private String buildSelectSql() throws SQLException, ReportException
    {
        String sqlIdentifier = getQualifiedIdentifier();
        DatabaseFieldList usedDatabaseFields = getUsedColumns( null, null );
        StringBuffer sql = new StringBuffer();
        sql.append( "SELECT " );
        // With no used columns, "SELECT 1" is sent, so the query is still valid. Example: "SELECT
        // a, b FROM T AS x" when the alias token is AS.
        if( usedDatabaseFields.size() > 0 )
        {
            Database db = datasource.getDatabase();
            for( int i = 0; i < usedDatabaseFields.size(); i++ )
            {
                if( i > 0 )
                {
                    sql.append( ',' ).append( ' ' );
                }
                sql.append( db.getSqlIdentifier_Alias( engine.getDatabaseTables(), usedDatabaseFields.getField( i ).getName() ) );
            }
        }
        else
        {
            sql.append( '1' );
        }
        sql.append( " FROM " ).append( sqlIdentifier ).append( ' ' ).append( datasource.getDatabase().configuration.getAliasToken() ).append( ' ' ).append( aliasName );
        return sql.toString();
    }

    // create the sql Text for a Procedure call
    //@param useNames true if the parameter names can be used
    private String buildCallSql( boolean useNames ) throws ReportException, SQLException
    {
        StringBuffer sql = new StringBuffer();
        // The type is settled first so that getProcInfo() below does not return a stale or null
        // ProcedureInfo.
        if( type == TYPE_UNKNOWN )
        {
            determineType();
        }
        Database.ProcedureInfo proc = getProcInfo();
        if( proc.hasReturnValue() )
        {
            sql.append( "{?=call " );
        }
        else
        {
            sql.append( "{call " );
        }
        sql.append( getQualifiedIdentifier() );

        // Example: two parameters and a return value give "{?=call NAME(?,?)}". With useNames this
        // becomes "{?=call NAME({?a},{?b})}". With no parameters, no parentheses are written.
        int nullBlock = proc.getParameterCount();
        for( int i = 0; i < nullBlock; i++ )
        {
            sql.append( i == 0 ? '(' : ',' );
            sql.append( useNames ? ("{?" + proc.getParameter( i ).columnName + "}") : "?" );
            if( i == nullBlock - 1 )
            {
                sql.append( ')' );
            }
        }

        sql.append( '}' );
        return sql.toString();
    }

    /**
     * Using this method we can check if the table or view exists on the current
     * Datasource. If there is a table or field which was changed a
     * ReportException is raised.
     *
     */
    public void checkExistsOnCurrentDatasource() throws ReportException
    {
        try
        {
            if( getType() == TableSource.TYPE_COMMAND )
            {
                refresh();
            }
            else if( getType() == TableSource.TYPE_PROCEDURE )
            {
                applyProcParams();
                datasource.getDatabase().executeProcedure( engine, this );
            }
            else
            {
                DatabaseFieldList usedDatabaseFields = getUsedColumns( null, null );
                StringBuffer sql = new StringBuffer();
                sql.append( "SELECT " );
                if( usedDatabaseFields.size() > 0 )
                {
                    for( int i = 0; i < usedDatabaseFields.size(); i++ )
                    {
                        if( i > 0 )
                        {
                            sql.append( ',' ).append( ' ' );
                        }
                        sql.append( datasource.getDatabase().getSqlIdentifier_Alias( engine.getDatabaseTables(), usedDatabaseFields.getField( i ).getName() ) );
                    }
                }
                else
                {
                    sql.append( '1' );
                }
                sql.append( " FROM " ).append( getQualifiedIdentifier() ).append( ' ' ).append( datasource.getDatabase().configuration.getAliasToken() ).append( ' ' ).append( aliasName );
                // The table check changes the WHERE clause to return no rows, so it reads no data.
                String noRows = DatabaseTables.changeWhereToNoRows( sql.toString() );
                // Without a JDBC driver and without a connection, nothing is executed for a table.
                if( datasource.getDatabase().useJdbcDriver() || datasource.getConnection() != null )
                {
                    Statement st = datasource.getConnection().createStatement();
                    engine.reportContext.statement = st;
                    EngineUtils.executeQuery( st, noRows, null );
                }
            }
        }
        catch( SQLException e )
        {
            try
            {
                // The connection is closed before the error is reported, whatever the cause.
                datasource.getConnection().close();
            }
            catch( SQLException ignore )
            {
            }
            // Commands and other sources report different error codes.
            if( getSql() != null )
            {
                Object[] msgParameters = new Object[]{getAlias(), e.getLocalizedMessage()};
                throw ReportExceptionFactory.createReportException( ErrorCode.commandDoesNotWorkAnymore, msgParameters );
            }
            else
            {
                Object[] msgParameters = new Object[]{getAlias(), e.getLocalizedMessage()};
                throw ReportExceptionFactory.createReportException( ErrorCode.reportDoesNotWorkAnymore, msgParameters );
            }
        }
    }

    private void applyProcParams()
    {
        // set parameters
        PromptField[] promptFields = engine.reportContext.getPromptFieldArray();
        // Only prompt fields bound to this TableSource with a non-blank procedure parameter name
        // are applied. Parameters that no prompt matches keep their current value.
        if( promptFields != null )
        {
            for( int i = 0; i < promptFields.length; i++ )
            {
                String sprocName = promptFields[i].sprocParameterName;
                if( promptFields[i].tableSource != this || sprocName == null || sprocName.trim().length() == 0 )
                {
                    continue;
                }
                Database.ProcedureInfo procInfo = getProcInfo();
                if( procInfo.hasParameter( sprocName ) )
                {
                    try
                    {
                        // A value the parameter rejects is left as it was, and the next prompt
                        // field is processed.
                        procInfo.setParameterValue( sprocName, promptFields[i].getValue() );
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "[DB] SP Parameter" + i + " sprocName " + sprocName + " set value: " + promptFields[i].getValue() );
                        }
                    }
                    catch( ReportException e )
                    {
                    }
                }
                else
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[DB] Parameter " + sprocName + " not found. Available parameters:" );
                        for( int p = 0; p < procInfo.getParameterCount(); p++ )
                        {
                            if( procInfo.getParameter( p ) != null )
                            {
                                BaseUtils.debug( "[DB] " + procInfo.getParameter( p ).columnName );
                            }
                        }
                    }
                }
            }
        }

        // this is the buggy JDBC driver work around
        // for JDBC drivers that don't return the proper parameter names
        if( engine.reportContext.getDatabaseTables().getBuggyDriverProcParams() != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[DB] sp_parameter_for_buggy_JDBCDriver" );
                for( int i = 0; i < engine.reportContext.getDatabaseTables().getBuggyDriverProcParams().size(); i++ )
                {
                    BaseUtils.debug( "[DB] " + engine.reportContext.getDatabaseTables().getBuggyDriverProcParams().elementAt( i ) );
                }
            }
            // curParam walks through the list of values and advances only for unnamed input
            // parameters that are not cursors. Values are matched to those parameters by position.
            int curParam = 0;
            Database.ProcedureInfo procInfo = getProcInfo();
            for( int i = 0; i < procInfo.getParameterCount(); i++ )
            {
                Database.ProcedureParameter param = procInfo.getParameter( i );
                if( param.columnName == "der Treiber hat keinen Namen geliefert" || param.columnName.startsWith( "(expression)" ) )
                {
                    try
                    {
                        if( param.input && !param.cursor )
                        {
                            setProcParamValue( param, engine.reportContext.getDatabaseTables().getBuggyDriverProcParams().elementAt( curParam++ ), false );
                        }
                    }
                    catch( ReportException e )
                    {
                        if( param.dataType == Types.VARCHAR || param.dataType == Types.CHAR || param.dataType == Types.CLOB || param.dataType == Types.OTHER )
                        {
                            try
                            {
                                // curParam was already advanced when the first attempt failed, so
                                // curParam - 1 is the value that just failed.
                                String data = engine.reportContext.getDatabaseTables().getBuggyDriverProcParams().elementAt( curParam - 1 );
                                if( BaseUtils.isDebug() )
                                {
                                    BaseUtils.debug( "Parsing the formula of " + data + " failed, retrying with additional quotes" );
                                }
                                setProcParamValue( param, data, true );
                            }
                            catch( ReportException e2 )
                            {
                                // it failed again -> ignore the parameter
                            }
                        }
                        else if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( e );
                        }
                    }
                    catch( NullPointerException e )
                    {
                    }
                    catch( ArrayIndexOutOfBoundsException e )
                    {
                        // When the list holds fewer values than unnamed parameters, the rest are
                        // set to null.
                        param.value = null;
                    }
                }
            }
        }
    }

    private void setProcParamValue( Database.ProcedureParameter param, String data, boolean escaped ) throws ReportException
    {
        // A null value from the list is treated as an empty string and stored as "".
        if( data == null )
        {
            data = "";
        }
        // Quotes are checked on the trimmed text, but unquoted input keeps its surrounding
        // whitespace. Example: 'FORMULA:1+2' loses its quotes, then the 8-character "FORMULA:"
        // prefix, and "1+2" is evaluated.
        String trimmed = data.trim(); // ignore surrounding whitespaces when checking for quotations
        if( trimmed.length() > 1 // strip quotations
                && ((trimmed.charAt( 0 ) == '"' && trimmed.charAt( trimmed.length() - 1 ) == '"') || (trimmed.charAt( 0 ) == '\'' && trimmed.charAt( trimmed.length() - 1 ) == '\'')) )
        {
            data = trimmed.substring( 1, trimmed.length() - 1 );
        }
        Object value = null;
        boolean isFormula = false;
        if( data.toUpperCase().startsWith( "FORMULA:" ) )
        {
            isFormula = true;
            data = data.substring( 8 );
        }
        if( isFormula )
        {
            // On the retry the formula text is wrapped in double quotes, so it is evaluated as a
            // string literal.
            if( escaped )
            {
                data = '"' + data + '"';
            }
            value = engine.reportContext.getFormulaEvaluator().evaluate( data, false, null, null );
        }
        else
        {
            value = data;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DB] set sproc value: " + value );
        }
        param.value = value;
    }

    /**
     * <p>
     * Adds a new database column with the specified name and type to the currently
     * defined database columns of the table. </p><p>
     * The supported column types are TYPE_NUMBER, TYPE_CURRENCY, TYPE_DATE,
     * TYPE_DATE_TIME, TYPE_BOOLEAN and TYPE_STRING.
     * If a column is added it can be used in formulas of database table joins.
     * </p>
     *
     * @param columnName the name of the new column.
     * @param columnType the type of the new column.
     */
    public void addColumn(String columnName, int columnType) throws ReportException
    {
        // Invalid types throw even when columnName is null. A null name is otherwise ignored
        // without an error.
        if (!EngineUtils.isValidColumnType(columnType))
        {
            Object[] msgParameters = new Object[]{new Integer(columnType)};
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidColumnType, msgParameters);
        }

        if (columnName != null)
        {
            DatabaseField field = createDatabaseField( columnName, columnType );
            columns.add( field );
            engine.reportContext.getDatabaseFieldList().add( field );

            Fields.notifyFieldAdded(engine.reportContext, field, 0);
        }
    }

    /**
     * <p>
     * Adds a new database column with the specified name and type to the currently
     * defined database columns of the table. </p><p>
     * The supported column types are TYPE_NUMBER, TYPE_CURRENCY, TYPE_DATE,
     * TYPE_DATE_TIME, TYPE_BOOLEAN and TYPE_STRING.
     * If a column is added it can be used in formulas of database table joins.
     * </p>
     *
     * @param columnName the name of the new column.
     * @param columnType the type of the new column.
     * @param description the description of the new column.
     */
    public void addColumn(String columnName, int columnType, String description) throws ReportException
    {
        if (!EngineUtils.isValidColumnType(columnType))
        {
            Object[] msgParameters = new Object[]{new Integer(columnType)};
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidColumnType, msgParameters);
        }

        if (columnName != null)
        {
            DatabaseField field = createDatabaseField( columnName, columnType );
            columns.add( field );
            engine.reportContext.getDatabaseFieldList().add( field );
            // The label is set after the field is registered, so the notification below already
            // sees it.
            field.setColumnLabel( description );

            Fields.notifyFieldAdded(engine.reportContext, field, 0);
        }
    }

    /**
     * Adds an existing field to this TableSource and to the database fields of the report.
     */
    void addFieldReference(DatabaseField df)
    {
        // The field is bound to this TableSource and added to both lists without any name check.
        df.tableSource = this;
        columns.add( df );
        engine.reportContext.getDatabaseFieldList().add( df );
    }

    /**
     * Remove the field from the TableSource. It is checked, if the field has no references.
     */
    void removeFieldReference(DatabaseField df) throws ReportException
    {
        // Removal fails before anything changes if the field is used outside joins.
        checkNotReferenced( df );
        engine.reportContext.getDatabaseFieldList().remove( df );
        columns.remove( df );
    }

    private DatabaseField createDatabaseField(String columnName, int type) throws ReportException
    {
        // Names are stored as "alias.column"; shortName keeps only the column part.
        if (!EngineUtils.isValidColumnType(type))
        {
            Object[] msgParameters = new Object[]{new Integer(type)};
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidColumnType, msgParameters);
        }

        if (columnName == null || columnName.length() == 0)
        {
            Object[] msgParameters = new Object[]{columnName};
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidColumnName, msgParameters);
        }
        DatabaseField field = new DatabaseField( engine.reportContext );
        field.name = aliasName + "." + columnName;
        field.tableSource = this;
        field.valueType = type;
        field.shortName = columnName;
        return field;
    }

    public DatabaseField getDatabaseField(int columnIndex)
    {
        return columns.getField(columnIndex);
    }

    public DatabaseField getDatabaseField(String columnName)
    {
        // The lookup uses "alias.column" and returns null when it is missing.
        int idx = columns.indexOf( aliasName + "." + columnName ); 
        if( idx >= 0 )
        {
            return columns.getField( idx );
        }
        return null;
    }

    public DatabaseField[] getDatabaseFields()
    {
        return columns.toArray();
    }

    /**
     * Returns the name of the specified database column for this TableSource object. The index parameter defines 
     * the position of the column in the database table. A Table with five columns has indizies 0 to 4. So the 
     * first column has index 0 and the last index 4. 
     * 
     * @param columnIndex The index position of the name to get.
     * @return the name of the table column at the specified position
     */
    public String getColumnName(int columnIndex)
    {
        return columns.getField(columnIndex).getShortName();
    }

    /**
     * Returns an array of all column names for this TableSource. Each element (column name) of the
     * array has the corresponding column position. 
     * 0 is the first column, 1 is the second column and so on. The length of the array is the same as the column count of this
     * TableSource
     * @return the array of all column names.
     */
    public String[] getColumnNames()
    {
        int count = getColumnCount();
        String[] names = new String[count];
        for (int i = 0; i < count; ++i)
        {
            names[i] = getColumnName(i);
        }
        return names;
    }

    /**
     * Returns an array of all column types for this TableSource. Each element (column type) of the
     * array has the corresponding column position. 
     * 0 is the first column, 1 is the second column and so on. The length of the array is the same as the column count of this
     * TableSource
     * @return the array of all column types.
     */
    public int[] getColumnTypes()
    {
        int count = getColumnCount();
        int[] types = new int[count];
        for (int i = 0; i < count; ++i)
        {
            types[i] = getColumnType(i);
        }
        return types;
    }

    /**
     * Returns the type of the specified database column for this TableSource object. The index parameter defines 
     * the position of the column in the table. A table with five columns has index 0 to 4. So the 
     * first column has index 0 and the last index 4. It throws IndexOutOfBoundsException if the table
     * has not more than iIndex columns.
     * 
     * @param columnIndex the index of the column to get the type from.
     * @return the value type of the specified table column
     * @throws IndexOutOfBoundsException if table has not more than iIndex columns.
     */
    public int getColumnType(int columnIndex) throws IndexOutOfBoundsException
    {
        return columns.getField(columnIndex).getValueType();
    }

    /**
     * Internal method to get the valueType of a column by its name
     * @throws ReportException if the column does not exist in the TableSource 
     */
    int getColumnTypeByName(String columnName) throws ReportException
    {
        if (columnName == null)
        {
            Object[] msgParameters = new Object[0];
            throw ReportExceptionFactory.createReportException(ErrorCode.NoColumn, msgParameters);
        }

        for (int i = 0; i < columns.size(); ++i)
        {
            // Unlike getDatabaseField(String), this lookup ignores case.
            if (columnName.equalsIgnoreCase(columns.getField(i).getShortName()))
            {
                return columns.getField(i).getValueType();
            }
        }
        Object[] msgParameters = new Object[]{columnName};
        throw ReportExceptionFactory.createReportException(ErrorCode.NoColumn, msgParameters);
    }

    /**
     * Removes the specified column from the column list of this TableSource object.
     * Nothing happens if the column does not exist.
     * 
     * @param columnName specifies the column to remove from the table source.
     */
    public void removeColumn(String columnName) throws ReportException
    {
        // remove it from the Fields too
        if( columns.indexOf( aliasName + "." + columnName ) == -1 )
        {
            return;
        }
        canRemoveColumn( columnName );
        Fields fields = engine.reportContext.getFields();
        JoinList joins = engine.reportContext.getDatabaseTables().getJoinList();
        for( int i = 0; i < joins.size(); i++ )
        {
            Join join = joins.getJoin( i );
            if( join.getSourceAlias().equals( getAlias() ) )
            {
                for( int c = 0; c < join.getConditionCount(); c++ )
                {
                    // After a condition is removed, the following conditions move down by one. c--
                    // makes the same index get checked again.
                    if( join.getConditionSourceColumn( c ).equals( columnName ) )
                    {
                        join.removeCondition( c );
                        c--;
                    }
                }
            }
            if( join.getTargetAlias().equals( getAlias() ) )
            {
                for( int c = 0; c < join.getConditionCount(); c++ )
                {
                    if( join.getConditionTargetColumn( c ).equals( columnName ) )
                    {
                        join.removeCondition( c );
                        c--;
                    }
                }
            }
            // A join left with no conditions is taken out of the join list.
            if( join.getConditionCount() == 0 )
            {
                joins.removeAt( i );
                i--;
            }
        }
        // The field is looked up by "alias.column" in the report's Fields. The remove calls still
        // run if it is missing.
        DatabaseField field = fields.getDatabaseField( aliasName + "." + columnName );
        if( field != null )
        {
            BaseUtils.info( LocalizedMessages.getMsg( "removing", field.paramString() ) );
        }
        engine.reportContext.getDatabaseFieldList().remove( field );
        columns.remove( field );
        if( field != null )
        {
            engine.reportContext.getFields().notifyFieldRemoved( field, 1 );
        }
    }

    /**
     * Used internally to check, if the field can be removed
     */
    public void canRemoveColumn(String columnName) throws ReportException
    {
        DatabaseField field = engine.reportContext.getFields().getDatabaseField( aliasName + "." + columnName );
        // A field missing from the report's Fields is allowed to be removed.
        if( field == null )
        {
            // don't throw an Exception here, the TableSource is out of sync with Report and it is Ok.
            // -> do nothing
            return;
        }
        //Check if the field is still in use
        checkNotReferenced( field );
    }

    /**
     * Checks if the field is still in use
     */
    private void checkNotReferenced(DatabaseField field) throws ReportException
    {
        if( field.getReferenceHolderCount() > 0 )
        {
            boolean onlyUsedInJoins = true;
            Object[] ref = field.getReferenceHolders();
            for( int i = 0; i < ref.length; i++ )
            {
                if( !(ref[i] instanceof Join) )
                {
                    onlyUsedInJoins = false;
                    break;
                }
            }
            // A field referenced only by joins may be removed, because removeColumn clears its
            // join conditions itself. Any other holder blocks removal.
            if( !onlyUsedInJoins )
            {
                String refNames = "";
                ArrayList arguments = new ArrayList();
                arguments.add( field.getName() );
                arguments.add( aliasName );
                int dynamicFields = 2;
                for( int i = 0; i < field.getReferenceHolderCount(); i++ )
                {
                    String reference = null;
                    Object targetObject = field.getReferenceHolders()[i];
                    if( targetObject instanceof Field )
                    {
                        reference = ((Field)targetObject).getRefName() + " (" + targetObject.getClass().getSimpleName() + ")";
                    }
                    else if( targetObject instanceof FieldElement )
                    {
                        FieldElement fe = (FieldElement)targetObject;
                        Section section = (Section)fe.getParent();
                        String area = "";
                        if( section != null )
                        {
                            Area parentArea = (Area)section.getParent();
                            area += (parentArea).getTypeAsString();
                            if( parentArea.getSectionCount() > 1 )
                            {
                                // The section name is added only when the area has more than one
                                // section.
                                area += "(" + section.getSectionNameByNumber( section.indexOf() ) + ")";
                            }
                        }
                        // The element's x and y are divided by 15 before they go into the message.
                        reference = LocalizedMessages.getMsg( ErrorCode.DBFieldIsUsedFieldPosition.name(), new Object[]{fe.getX() / 15, fe.getY() / 15, area} );
                    }
                    else
                    {
                        reference = targetObject.getClass().getSimpleName();
                    }
                    refNames += reference + "\n";
                    dynamicFields++;
                }
                arguments.add( refNames );
                Object[] msgParameters = arguments.toArray();
                throw ReportExceptionFactory.createReportException( ErrorCode.DBFieldIsUsed, msgParameters );
            }
        }
    }

    /**
     * Check if this prompt field is used by other objects than this TableSource
     * @param promptFieldName the name of the prompt field
     * @throws ReportException if the prompt field is used elsewhere
     */
    void checkPromptFieldUsage(String promptFieldName) throws ReportException
    {
        // Without an engine, a context or Fields, no check is made.
        if( engine == null || engine.reportContext == null || engine.reportContext.getFields() == null )
        {
            return;
        }
        PromptField promptField = engine.reportContext.getFields().getPromptField( promptFieldName );
        if( promptField == null )
        {
            return;
        }
        // A prompt used only by this TableSource may be removed.
        if( promptField.isUsed() && !promptField.isUsedOnlyBy( this ) )
        {
            Object[] msgParameters = new Object[]{promptField, promptField.getReferenceHolders()};
            throw ReportExceptionFactory.createReportException( ErrorCode.usedByField, msgParameters );
        }
    }

    /**
     * Removes all column names from this TableSource object. A developer normally don't need to call this 
     * method and has to use addColumn() and removeColumn() to work with the database columns.
     */
    void clearColumns()
    {
        columns.clear();
    }

    //checks and sets the alias name
    void setAliasName(String aliasName) throws ReportException
    {
        checkAliasName(aliasName);
        this.aliasName = aliasName;
    }

    /**
     * Change the alias, without update references like Fields
     * @param newAlias
     */
    void setAliasNameOnly(String newAlias)
    {
        this.aliasName = newAlias;
    }

    private static HashMap reservedWords;

    /**
     * Checks that the alias name is not empty, contains only allowed characters
     * and is not a reserved word.
     */
    private void checkAliasName(String sName) throws ReportException
    {
        if (sName == null || sName.length() == 0)
        {
            throw ReportExceptionFactory.createReportException(ErrorCode.noEmptyAliasAllowed);
        }
        // Surrounding double quotes are removed for checking only. setAliasName stores the name
        // exactly as it was passed in.
        if (sName.charAt(0) == '"' && sName.charAt(sName.length() - 1) == '"')
        {
            // strip the surrounding quotes
            sName = sName.substring(1, sName.length() - 1);
        }
        char[] chars = sName.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            char c = chars[i];
            // Example: "[My-Table]" passes, since '[' may start the name and '-' and ']' may
            // follow. "1abc" fails on its first character.
            if (i == 0) //first character must be a letter or '['
            {
                if (Character.isLetter(c) == false && c != '[')
                {
                    throw ReportExceptionFactory.createReportException(ErrorCode.firstCharIsNotALetter);
                }
            }
            else
            {
                // we also accept some characters that are not lettters to allow more flexible names
                if (Character.isLetterOrDigit(c) == false && c != '_' && c != ';' && c != '-' && c != '$' && c != ']')
                {
                    Object[] msgParameters = new Object[]{new Character(c)};
                    throw ReportExceptionFactory.createReportException(ErrorCode.illegalCharInAliasname, msgParameters);
                }
            }
        }
        // The check ignores case, because the name is upper-cased before the lookup. Only the keys
        // of reservedWords matter; their values are always null.
        if (reservedWords.containsKey(sName.toUpperCase()))
        {
            Object[] msgParameters = new Object[]{sName};
            throw ReportExceptionFactory.createReportException(ErrorCode.keywordsAsAlias, msgParameters);
        }
    }

    /**
     * Set the new alias name and change corresponding references in Fields and formulas.
     *
     * @param newAlias the new alias name for the table source.
     * @see Fields#changeAllAliases(String, String, Datasource)
     */
    public void changeAliasReferences(String newAlias) throws ReportException
    {
        String old = getAlias();
        // A duplicate alias is rejected before anything changes. setAliasName can still throw
        // before the Fields are updated.
        if (engine.reportContext.getDatabaseTables().containsAlias(newAlias))
        {
            Object[] msgParameters = new Object[]{newAlias};
            throw ReportExceptionFactory.createReportException(ErrorCode.DuplicateAliases, msgParameters);
        }

        setAliasName(newAlias);
        engine.reportContext.getFields().changeAllAliases(old, newAlias, getDatasource());
    }

    // stores the identifier, a "proc(...)" identifier is rewritten first
    void storeIdentifier(String sValue)
    {
        // extract the ps name
        int index = sValue.toLowerCase().indexOf( "proc(" );
        if( index >= 0 )
        {
            // The name inside "proc(" is taken up to the last character, which is assumed to be
            // ')'. Example: "proc(abc)" gives "abc". "x.proc(s.p)" gives name "s.p" with the dot
            // at 1, and index 2 becomes 1, so the result is "s." + "x" + ".p" = "s.x.p".
            String name = sValue.substring( index + 5, sValue.length() - 1 );
            int dotIndex = name.indexOf( '.' );
            if( dotIndex != -1 )
            {
                if( index > 0 )
                {
                    index--;
                }
                sValue = name.substring( 0, dotIndex + 1 ) + sValue.substring( 0, index ) + name.substring( dotIndex, name.length() );
            }
            else
            {
                // Without a dot, the text before "proc(" is kept and the wrapper is dropped.
                // Example: "dbo.proc(abc)" becomes "dbo.abc".
                sValue = sValue.substring( 0, index ) + name;
            }
        }
        identifierName = sValue;
    }

    /**
     * Sets the identifier name of the TableSource object.
     * An identifier is the name of a database table, view or procedure
     *
     * @param sValue The table or view identifier name.
     * @exception ReportException when The value of sValue is null or an empty string.
     */
    public void setDatabaseIdentifierName(String sValue) throws ReportException
    {
        if (sValue == null || sValue.length() == 0)
        {
            throw ReportExceptionFactory.createReportException(ErrorCode.noEmptyIdentifierNameAllowed);
        }
        storeIdentifier( sValue );
    }

    /**
     * Returns the number of columns of this TableSource.
     * @return the number of columns.
     */
    public int getColumnCount()
    {
        return columns.size();
    }

    /**
     * Returns the alias name of the TableSource object.
     * @return The alias name.
     */
    public String getAlias()
    {
        return aliasName;
    }

    /**
     * Returns the identifier name of the TableSource object.
     * An identifier is the name of a database table, view or procedure
     * @return The identifier name.
     */
    public String getDatabaseIdentifier()
    {
        return identifierName;
    }

    /**
     * Return the identifier as the database uses it in sql statements.
     */
    String getQualifiedIdentifier()
    {
        return datasource.getDatabase().getQualifiedIdentifier( this, datasource.getDatabase().configuration.isUseEscapeEverything() );
    }

    /**
     * Return the qualified identifier with the identifier quote characters removed.
     */
    String getUnquotedIdentifier()
    {
        String identifier = getQualifiedIdentifier();
        if (identifier == null)
        {
            return null;
        }
        String identifierQuote = datasource.getDatabase().getIdentifierQuoteString();
        // Databases that report no quote string get the qualified identifier back unchanged.
        if (identifierQuote == null || identifierQuote.length() == 0)
        {
            return identifier;
        }
        int index;
        while ((index = identifier.indexOf(identifierQuote)) != -1)
        {
            // One character is removed at each match of the quote string. Example: with '"', the
            // identifier "dbo"."T" becomes dbo.T.
            identifier = identifier.substring(0, index) + identifier.substring(index + 1);
        }
        return identifier;
    }

    /**
     * Replaces the part of the identifier before the last dot with the given location
     * and moves this TableSource to the new datasource if one is given.
     */
    public void setLocation(String space, Datasource newDatasource)
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[TableSource " + getAlias() + " DS#" + getDatasource().getIndex() + "]setLocation " + space + "  new DS#" + newDatasource );
        }
        //neu lesen, da sich der name geändert haben kann
        type = TYPE_UNKNOWN;
        // The TableSource moves first. A null space then leaves the identifier unchanged.
        if( newDatasource != null && datasource != newDatasource )
        {
            datasource.moveTableSource( this, newDatasource );
        }
        if( space == null )
        {
            return;
        }
        // Example: "old.T" with "new" becomes "new.T", and with "" becomes "T". "T" with "s"
        // becomes "s.T".
        int index = identifierName.lastIndexOf( '.' );
        if( index == -1 )
        {
            if( space.length() > 0 )
            {
                identifierName = space + "." + identifierName;
            }
            return;
        }
        if( space.length() > 0 )
        {
            identifierName = space + "." + identifierName.substring( index + 1, identifierName.length() );
        }
        else
        {
            identifierName = identifierName.substring( index + 1, identifierName.length() );
        }
    }

    /**
     * Returns the alias name of the TableSource object.
     * @return The alias name.
     */
    @Override
    public String toString()
    {
        return aliasName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if( this == obj )
        {
            return true;
        }
        if( obj instanceof TableSource == false )
        {
            return false;
        }

        TableSource other = (TableSource)obj;
        // Equality depends only on the alias. A TableSource whose alias is null equals only
        // itself.
        if( other.aliasName == null )
        {
            return false;
        }
        if( other.aliasName.equals( this.aliasName ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the sql statement that is used by the query to 
     * fill the resultset. If there was no sql statement set, null is returned. 
     * The sql statement is only used if getType() returns TYPE_COMMAND
     * @return the sql statement or null
     */
    public String getSql()
    {
        return sqlText;
    }

    /**
     * Return the sqlText with prompt values.
     * @throws ReportException
     * @return the sqlText of the command with the prompt values inserted
     */
    public String getSqlWithPromptFieldValues() throws ReportException
    {
        return datasource.getDatabase().replacePromptFieldValues( new StringBuffer( sqlText ), engine.reportContext, false );
    }

    // Returns the Sql, which is used to retrieve the ResultSet. If the type is TableName
    // a select statmement is created. If type is TYPE_COMMAND the Sql is returned.
    // If the type is TYPE_PROCEDURE a call sql text is created.
    // if useNames is true and type is TYPE_PROCEDURE a parameterized call with the parameter names
    // is returned to display the sql value
    String getSqlText(boolean useNames) throws ReportException, SQLException
    {
        if( getType() == TableSource.TYPE_COMMAND )
        {
            return sqlText;
        }
        else if( getType() == TableSource.TYPE_PROCEDURE )
        {
            return buildCallSql( useNames );
        }
        else
        {
            return buildSelectSql();
        }
    }

    /**
     * Replaces the current sql statement of this TableSource
     * with the specified sql statement. This method should be used
     * to promote a TableSource object to a command. After a call of setSql getType() returns TYPE_COMMAND.
     * To change the table or procedure the setDatabaseIdentiferName() method has to be called.
     */
    public void setSql(String sSql)
    {
        // Old references are dropped before the text changes and rebuilt from the new text
        // afterwards. Reversing this order would leave prompt fields referenced by SQL that no
        // longer contains them.
        resetReferences();
        // Blank or whitespace-only SQL is stored as null, so a later getSql() returns null for it.
        // The type then becomes unknown and is detected again.
        if( sSql != null && sSql.trim().length() == 0 )
        {
            sSql = null;
        }
        this.sqlText = sSql;
        setReferences();
        type = sSql != null ? TYPE_COMMAND : TYPE_UNKNOWN;
    }

    /**
     * Returns the datasource to create the ResultSet of this
     * TableSource.
     * @see Datasource
     */
    public Datasource getDatasource()
    {
        return datasource;
    }

    /**
     * This is used to set the Datasource of the TableSource.
     */
    void setDatasource(Datasource datasource)
    {
        this.datasource = datasource;
    }

    // @return the parameter names set by setInputParameter
    String[] getInputParamNames()
    {
        return inputParamNames;
    }

    void setInputParamNames(String[] inputParamNames)
    {
        this.inputParamNames = inputParamNames;
    }

    /**
     * Set the input parameters of type "int" or "String"
     * types are of com.inet.report.ReportConstants.TYPE_*
     */
    public void setInputParameter(String[] names, int[] types) throws ReportException
    {
        setInputParameter( names, types, null );
    }

    /**
     * Set the input parameters of type "int" or "String"
     * types are of com.inet.report.ReportConstants.TYPE_*
     */
    public void setInputParameter(String[] names, int[] types, Object[] values) throws ReportException
    {
        if( names.length != types.length )
        {
            Object[] msgParameters = new Object[]{new Integer( names.length ), new Integer( types.length )};
            throw ReportExceptionFactory.createReportException( ErrorCode.inputParamsOfDifferentSize, msgParameters );
        }

        Fields fields = engine.reportContext.getFields();
        int valuesIndex = 0;
        for( int i = 0; i < names.length; i++ )
        {
            PromptField promptField;
            String paramName = names[i];
            switch( types[i] )
            {
                // Cursor parameters get no prompt field.
                case DATATYPE_CURSOR_ORACLE:
                case DATATYPE_CURSOR:
                    break;
                default:
                    promptField = fields.getPromptField( paramName );
                    // The existing prompt is reused only when it already belongs to this
                    // TableSource. Otherwise a new one is created under a unique name.
                    if( promptField == null || promptField.tableSource != this )
                    {
                        promptField = fields.addPromptField( uniqueParamName( paramName, engine.reportContext.getPromptFieldArray() ), "", types[i] );
                    }
                    promptField.sprocParameterName = paramName;
                    promptField.tableSource = this;
                    // values is indexed only by the non-cursor entries. Example: names [a, cur, b]
                    // with a cursor type at position 1 takes values[0] for a and values[1] for b.
                    if( values != null && values[valuesIndex] != null )
                    {
                        promptField.setPromptValue( values[valuesIndex] );
                    }
                    valuesIndex++;
            }
        }
        // A command stays a command. Any other source becomes a procedure once input parameters
        // are set.
        if( type != TableSource.TYPE_COMMAND )
        {
            type = TableSource.TYPE_PROCEDURE;
        }
        setInputParamNames( names );
    }

    public List<PromptField> getInputParameters() throws ReportException
    {
        List<PromptField> retValue = new ArrayList<PromptField>();
        Fields fields = engine.reportContext.getFields();
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
        {
            PromptField promptField = fields.getPromptField( i );
            if( promptField.tableSource == this )
            {
                retValue.add( promptField );
            }
        }
        return retValue;
    }

    /**
     * Set the input parameters of parameter types from java.sql.Types
     * the implementation maps these types by com.inet.report.ReportConstants.TYPE_*
     * and delegated the work to setInputParameter
     */
    public void setInputParameter_TypesOfSQLType(String[] names, int[] types) throws ReportException
    {
        setInputParameter_TypesOfSQLType( names, types, null );
    }

    /**
     * Set the input parameters of parameter types from java.sql.Types
     * the implementation maps these types by com.inet.report.ReportConstants.TYPE_*
     * and delegated the work to setInputParameter
     */
    public void setInputParameter_TypesOfSQLType(String[] names, int[] types, Object[] values) throws ReportException
    {
        if( names.length != types.length )
        {
            Object[] msgParameters = new Object[]{new Integer( names.length ), new Integer( types.length )};
            throw ReportExceptionFactory.createReportException( ErrorCode.inputParamsOfDifferentSize, msgParameters );
        }
        for( int i = 0; i < types.length; i++ )
        {
            switch( types[i] )
            {
                case DATATYPE_CURSOR_ORACLE:
                case DATATYPE_CURSOR:
                    break;
                default:
                    int tempNewType = DatabaseTables.mapSqlTypeToCCType( types[i] );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[TableSource " + aliasName + "] parameter " + names[i] + " map sql type " + types[i] + " to " + tempNewType );
                    }
                    // The caller's types array is changed in place to the mapped report types.
                    types[i] = tempNewType;
            }
        }
        setInputParameter( names, types, values );
    }

    // find a unique name for param
    private static String uniqueParamName(String paramName, PromptField[] promptFields)
    {
        // Names are compared ignoring case. Example: if "id" and "ID_1" exist, the result is
        // "id_2".
        boolean exists = true;
        int i = 0;
        String newName = paramName;
        while( exists )
        {
            exists = false;
            newName = (i == 0 ? paramName : paramName + "_" + i);
            for( int p = 0; promptFields != null && p < promptFields.length; p++ )
            {
                if( promptFields[p].name.equalsIgnoreCase( newName ) )
                {
                    i++;
                    exists = true;
                    break;
                }
            }
        }
        return newName;
    }

    /**
     * The columns used in this TableSource
     * @param joins The currently available joins. The columns used by these joins must be excluded from the result. 
     * @param rs The ResultSet used for the TableSource (retrieved only in case of procedure or command).
     * @return All the column, used in this TableSource
     * @throws ReportException
     * @throws SQLException
     */
    DatabaseFieldList getUsedColumns(JoinList joins, ResultSet rs) throws ReportException, SQLException
    {
        if( getType() == TableSource.TYPE_COMMAND || getType() == TableSource.TYPE_PROCEDURE )
        {
            // For commands and procedures, rs must not be null. Duplicates are allowed so that
            // entry n of the result lines up with result column n + 1.
            DatabaseFieldList retValue = new DatabaseFieldList( columns.size() );
            retValue.setAllowDuplicates( true );

            ResultSetMetaData rsdmd = rs.getMetaData();
            int nColumns = rsdmd.getColumnCount();
            for( int i = 1; i <= nColumns; i++ )
            {
                String name = rsdmd.getColumnName( i );
                String label = rsdmd.getColumnLabel( i );
                DatabaseField fixField = getDatabaseField( name );
                String shortName = null;
                if( fixField == null )
                {
                    // Columns not found by their raw name are looked up again under the short name
                    // the database derives from the name and label.
                    shortName = datasource.getDatabase().getDatabaseFieldShortNameOfColumnName( name, label, datasource.getConnection().getMetaData().getDriverMajorVersion(), this, i - 1 );
                    fixField = getDatabaseField( shortName );
                }
                if( fixField == null )
                {
                    // we need to add the field
                    if( fixField == null )
                    {
                        String colName;
                        if( shortName == null || shortName.trim().length() == 0 )
                        {
                            // the driver may return no column name
                            colName = "EmptyColumnName" + i;
                        }
                        else
                        {
                            colName = shortName;
                        }

                        addColumn( colName, 6 );
                        fixField = getDatabaseField( colName );
                    }
                }
                retValue.add( fixField );
            }
            return retValue;
        }
        // Tables and views ignore rs and collect the columns used by fields and joins.
        return collectColumns( joins, true );
    }

    // Returns a list with all columns of this TableSource that are used in fields or joins
    DatabaseFieldList collectColumns(JoinList newJoins, boolean onlyUsed) throws ReportException
    {
        DatabaseFieldList retValue = new DatabaseFieldList();
        //Felder in den Zeilen
        if( engine.reportContext.getDatabaseFieldList() != null )
        {
            for( int i = 0; i < engine.reportContext.getDatabaseFieldList().size(); i++ )
            {
                DatabaseField field = engine.reportContext.getDatabaseFieldList().getField( i );
                if( field.tableSource != this )
                {
                    continue;
                }
                // With onlyUsed false, fields that are unused but required by the database are
                // included too.
                if( field.isUsed() || (!onlyUsed && Database.isRequiredField( field, engine.reportContext )) )
                {
                    retValue.add( field );
                }
            }
        }

        //Felder in den Joins
        JoinList joins = engine.reportContext.getDatabaseTables().getJoinList();
        DatabaseTables databaseTables = engine.reportContext.getDatabaseTables();
        for( int i = 0; i < joins.size(); i++ )
        {
            Join join = joins.getJoin( i );
            // Joins in newJoins are skipped, so their columns are not in the result.
            if( newJoins != null && newJoins.contains( join ) )
            {
                continue;
            }
            // A join adds this source's fields from its source side or from its target side, never
            // both.
            if( databaseTables.getTablesource( join.getSourceAlias() ) == this ) // Der erste Table in dem Join
            {
                retValue.addAll( join.getConditionSourceFields() );
            }
            else if( join.getTargetTableSource() == this )
            {
                retValue.addAll( join.getConditionTargetFields() );
            }
        }
        return retValue;
    }

    // returns true if this TableSource contains referenced columns
    // that means the columns that are used from this TableSource
    boolean hasReferencedColumns() throws ReportException
    {
        for( int i = 0; i < columns.size(); i++ )
        {
            DatabaseField rf = engine.reportContext.getFields().getDatabaseField( aliasName.concat( "." ).concat( getColumnName( i ) ) );
            if( rf != null && rf.getRealReferenceCount() > 0 )
            {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------------------

    void writeXml(StringBuffer output, int level)
    {
        output.append( BaseUtils.getSpaces( level ) );
        output.append( "<" ).append( "Tablesource" ).append( XmlWriter.attribute( "alias", aliasName ) ).append( XmlWriter.attribute( "databaseIdentifier", identifierName ) );
        output.append( ">\n" ).append( "\n" );
        level++;
        for( int i = 0; i < columns.size(); i++ )
        {
            DatabaseField field = columns.getField( i );
            output.append( BaseUtils.getSpaces( level ) );
            // Each column is written as a Column element with its short name and numeric type. The
            // description is added only when a label exists.
            output.append( "<" ).append( "Column" ).append( XmlWriter.attribute( "name", field.getShortName() ) ).append( XmlWriter.attribute( "type", "" + field.getValueType() ) );
            if( field.hasColumnLabel() )
            {
                output.append( XmlWriter.attribute( "description", field.getColumnLabel() ) );
            }
            output.append( " />\n" );
        }
        // The SQL is written as CDATA only when it is non-empty.
        if( sqlText != null && sqlText.length() > 0 )
        {
            output.append( BaseUtils.getSpaces( level ) );
            output.append( "<" ).append( "Sql" ).append( ">\n" ).append( "\n" );
            level++;
            output.append( BaseUtils.getSpaces( level ) ).append( XmlWriter.toCDataText( sqlText ) ).append( "\n" );
            level--;
            output.append( BaseUtils.getSpaces( level ) );
            output.append( "<" ).append( "/" ).append( "Sql" ).append( ">\n" ).append( "\n" );
        }
        level--;
        output.append( BaseUtils.getSpaces( level ) ).append( "<" ).append( "/" ).append( "Tablesource" ).append( ">\n" ).append( "\n" );
    }

    // -------------------------------------------------------------------------------------

    // the objects referencing this TableSource with their reference counts
    private final HashMap referencedObjects = new HashMap();

    static
    {
        reservedWords = new HashMap();
        reservedWords.put("SELECT", null);
        reservedWords.put("FROM", null);
        reservedWords.put("ORDER", null);
        reservedWords.put("GROUP", null);
        reservedWords.put("BY", null);
        reservedWords.put("AS", null);
        reservedWords.put("WHERE", null);
        reservedWords.put("UNION", null);
        reservedWords.put("JOIN", null);
        reservedWords.put("INNER", null);
        reservedWords.put("OUTER", null);
        reservedWords.put("LEFT", null);
        reservedWords.put("RIGHT", null);
        reservedWords.put("FULL", null);
        reservedWords.put("AND", null);
        reservedWords.put("OR", null);
        reservedWords.put("ON", null);
        reservedWords.put("DISTINCT", null);
        reservedWords.put("SOUNDEX", null);



        reservedWords.put("ALL", null);
        reservedWords.put("INTO", null);
        reservedWords.put("AND", null);
        reservedWords.put("IS", null);
        reservedWords.put("ANY", null);
        reservedWords.put("JOIN", null);
        reservedWords.put("AS", null);
        reservedWords.put("LEFT", null);
        reservedWords.put("ASC", null);
        reservedWords.put("LIKE", null);
        reservedWords.put("AVG", null);
        reservedWords.put("LOCAL", null);
        reservedWords.put("BETWEEN", null);
        reservedWords.put("MATCH", null);
        reservedWords.put("BY", null);
        reservedWords.put("MAX", null);
        reservedWords.put("CAST", null);
        reservedWords.put("MIN", null);
        reservedWords.put("CORRESPONDING", null);
        reservedWords.put("NATURAL", null);
        reservedWords.put("COUNT", null);
        reservedWords.put("NOT", null);
        reservedWords.put("CREATE", null);
        reservedWords.put("NULL", null);
        reservedWords.put("CROSS", null);
        reservedWords.put("ON", null);
        reservedWords.put("DELETE", null);
        reservedWords.put("OR", null);
        reservedWords.put("DESC", null);
        reservedWords.put("ORDER", null);
        reservedWords.put("DISTINCT", null);
        reservedWords.put("OUTER", null);
        reservedWords.put("DROP", null);
        reservedWords.put("RIGHT", null);
        reservedWords.put("ESCAPE", null);
        reservedWords.put("SELECT", null);
        reservedWords.put("EXCEPT", null);
        reservedWords.put("SET", null);
        reservedWords.put("EXISTS", null);
        reservedWords.put("SOME", null);
        reservedWords.put("FALSE", null);
        reservedWords.put("SUM", null);
        reservedWords.put("FROM", null);
        reservedWords.put("TABLE", null);
        reservedWords.put("FULL", null);
        reservedWords.put("TEMPORARY", null);
        reservedWords.put("GLOBAL", null);
        reservedWords.put("TRUE", null);
        reservedWords.put("GROUP", null);
        reservedWords.put("UNION", null);
        reservedWords.put("HAVING", null);
        reservedWords.put("UNIQUE", null);
        reservedWords.put("IN", null);
        reservedWords.put("UNKNOWN", null);
        reservedWords.put("INNER", null);
        reservedWords.put("UPDATE", null);
        reservedWords.put("INSERT", null);
        reservedWords.put("USING", null);
        reservedWords.put("INTERSECT", null);
        reservedWords.put("VALUES", null);
    }

    /**
     * Counts how often the given container references this TableSource.
     */
    public final void addReferencedObject(ReferenceHolderContainer object)
    {
        // Each container is counted, so a holder added twice must be removed twice.
        ReferenceCount counter = (ReferenceCount)referencedObjects.get(object);
        if (counter == null)
        {
            referencedObjects.put(object, new ReferenceCount(1));
        }
        else
        {
            counter.increment();
        }
    }

    public final Object[] getReferencedObjects()
    {
        return referencedObjects.keySet().toArray();
    }

    /**
     * This is the sum of all counts, whereas getReferencedObjectCount counts distinct containers.
     */
    public final int getRealReferencedObjectCount()
    {
        int retValue = 0;
        final Object[] vec = getReferencedObjects();
        for (int i = 0; i < vec.length; ++i)
        {
            retValue += ((ReferenceCount) referencedObjects.get(vec[i])).getValue();
        }
        return retValue;
    }

    public final int getReferencedObjectCount()
    {
        return referencedObjects.size();
    }

    public final void removeReferencedObject(ReferenceHolderContainer dbt)
    {
        final ReferenceCount tempCounter = (ReferenceCount) referencedObjects.get(dbt);
        // The entry is dropped only when its count reaches zero. Unknown containers are ignored.
        if (tempCounter != null && tempCounter.decrement() == 0)
        {
            referencedObjects.remove(dbt);
        }
    }

    // Der ReportContext muss gesetzt sein, bevor diese Methode aufgerufen wird
    public final void setReferences()
    {
        if (sqlText == null || sqlText.length() == 0)
        {
            return;
        }
        PromptField[] promptFields = engine.reportContext.getPromptFieldArray();
        if (promptFields != null)
        {
            for (int i = 0; i < promptFields.length; ++i)
            {
                String s = promptFields[i].getPlaceholderName();
                int index = -1;
                // Every occurrence of the placeholder in the SQL adds one reference holder, so a
                // prompt used twice in the command is counted twice. Starting the next search at
                // index + 1 finds overlapping occurrences as well.
                while ((index = sqlText.indexOf(s, index + 1)) != -1)
                {
                    promptFields[i].addReferenceHolder(this);
                }
            }
        }
    }

    // Der ReportContext muss gesetzt sein, bevor diese Methode aufgerufen wird
    public final void resetReferences()
    {
        // the objects that reference this TableSource
        Object[] vec = getReferencedObjects();

        for (int i = 0; i < vec.length; ++i)
        {
            // This loop ends only once the container's entry is gone from referencedObjects. Each
            // removeReferenceHolder(this) call must therefore lead back to removeReferencedObject
            // for that container, lowering its count by one. If it doesn't, the loop never ends.
            while (referencedObjects.get(vec[i]) != null)
            {
                ((ReferenceHolderContainer)vec[i]).removeReferenceHolder(this);
            }
        }

        PromptField[] promptFields = engine.reportContext.getPromptFieldArray();
        if (promptFields != null)
        {
            for (int i = 0; i < promptFields.length; ++i)
            {
                promptFields[i].removeReferenceHolder(this);
            }
        }
    }

    /**
     *  Refresh the table info and data from the database.
     *  If the refresh of a procedure fails, it is retried with prepared parameters.
     */
    public void refresh() throws ReportException, SQLException
    {
        try
        {
            refreshInternal( false );
        }
        catch( ReportException e )
        {
            // The prepared-parameter retry is made only for procedures. A ColumnsInUseException is
            // passed on unchanged, because running again would find the same columns still in use.
            if( getType() != TYPE_PROCEDURE || e instanceof ColumnsInUseException )
            {
                throw e;
            }
            refreshInternal( true );
        }
        catch( SQLException e )
        {
            if( getType() != TYPE_PROCEDURE )
            {
                throw e;
            }
            refreshInternal( true );
        }
    }

    private void refreshInternal(boolean prepareParams) throws ReportException, SQLException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[TableSource " + aliasName + "] start refresh" );
        }
        ColumnsInUseException exceptionToThrow = new ColumnsInUseException();
        if( !datasource.getDatabase().useJdbcDriver() )
        {
            switch( getType() )
            {
            case TableSource.TYPE_TABLE_OR_VIEW:
                ResultSet rs = datasource.getDatabase().getColumns( datasource, datasource.getCatalog(), datasource.getSchema(), getUnquotedIdentifier() );
                IntList types = new IntList();
                StringList names = new StringList();
                while( rs.next() )
                {
                    names.addElement( rs.getString( 4 ) );
                    types.addElement( DatabaseTables.mapSqlTypeToCCType( rs.getInt( 5 ) ) );
                }
                rs.close();
                StringList removeColumns = new StringList();
                for( int i = 0; i < getColumnCount(); i++ )
                {
                    String columnName = getColumnName( i );
                    int pos;
                    if( (pos = names.indexOfIgnoreCase( columnName )) == -1 )
                    {
                        tryRemoveColumn( columnName, removeColumns, exceptionToThrow );
                    }
                    else
                    {
                        DatabaseField field = getDatabaseField( columnName );
                        try
                        {
                            field.setValueType( types.elementAt( pos ) );
                        }
                        catch( IllegalArgumentException e )
                        {
                            tryRemoveColumn( columnName, removeColumns, exceptionToThrow );
                        }
                    }
                }
                for( int i = 0; i < removeColumns.size(); i++ )
                {
                    String columnName = removeColumns.elementAt( i );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] remove Column " + columnName );
                    }
                    removeColumn( columnName );
                }

                // Columns new in the metadata are added. Types that addColumn rejects are skipped,
                // not reported.
                for( int i = 0; i < names.size(); i++ )
                {
                    String name = names.elementAt( i );
                    if( !columns.contains( aliasName + "." + name ) )
                    {
                        int type1 = types.elementAt( i );
                        if( BaseUtils.isDebug() )
                            BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "]add Column " + name + " " + type1 );
                        try
                        {
                            addColumn( name, type1 );
                        }
                        catch( ReportException e )
                        {
                            if( BaseUtils.isDebug() )
                                BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + name + " because of invalid column type " + type1 );
                        }
                    }
                }
                return;
            case TableSource.TYPE_PROCEDURE:
                // The procedure info is rebuilt from the metadata. In, in/out, out and return
                // entries become parameters. Result entries become columns.
                procInfo = new Database.ProcedureInfo();
                StringList colNames = new StringList();
                IntList colTypes = new IntList();
                StringList resultTypeNames = new StringList();
                IntList resultTypes = new IntList();
                rs = datasource.getDatabase().getProcedureColumns( datasource, datasource.getCatalog(), datasource.getSchema(), getUnquotedIdentifier() );
                while( rs.next() )
                {
                    String name = rs.getString( 4 );
                    int direction = rs.getInt( 5 );
                    int columnType = rs.getInt( 6 );
                    int nullable = rs.getInt( 10 );
                    switch( direction )
                    {
                    case DatabaseMetaData.procedureColumnIn:
                    case DatabaseMetaData.procedureColumnInOut:
                    case DatabaseMetaData.procedureColumnOut:
                    case DatabaseMetaData.procedureColumnReturn:
                        procInfo.addParameter( new Database.ProcedureParameter( name, direction, columnType, nullable, datasource.getDatabase().isCursor( columnType ) ) );
                        resultTypeNames.addElement( name );
                        resultTypes.addElement( DatabaseTables.mapSqlTypeToCCType( columnType ) );
                        break;
                    case DatabaseMetaData.procedureColumnResult:
                        colNames.addElement( name );
                        colTypes.addElement( DatabaseTables.mapSqlTypeToCCType( columnType ) );
                        break;
                    }
                }
                // link the procedure parameters to prompt fields, missing prompt fields are created
                PromptField[] promptFieldsParam = engine.reportContext.getPromptFieldArray();
                for( int r = 0; r < resultTypeNames.size(); r++ )
                {
                    boolean found = false;
                    for( int p = 0; promptFieldsParam != null && p < promptFieldsParam.length; p++ )
                    {
                        // Prompts are matched to parameters by name, ignoring case, and are
                        // rebound to this TableSource with the parameter's type.
                        if( promptFieldsParam[p].name.equalsIgnoreCase( resultTypeNames.elementAt( r ) ) )
                        {
                            found = true;
                            promptFieldsParam[p].tableSource = this;
                            promptFieldsParam[p].sprocParameterName = resultTypeNames.elementAt( r );
                            promptFieldsParam[p].setValueType( resultTypes.elementAt( r ) );
                            break;
                        }
                    }
                    if( !found )
                    {
                        PromptField pf = engine.reportContext.getFields().addPromptField( resultTypeNames.elementAt( r ), "", resultTypes.elementAt( r ) );
                        pf.tableSource = this;
                        pf.sprocParameterName = resultTypeNames.elementAt( r );
                    }
                }
                // remove missing column from the table source
                // remove column first, because the prompt field can be used in the column
                FieldList removePromptFieldCandidates = new FieldList();
                removeColumns = new StringList();
                for( int i = 0; i < getColumnCount(); i++ )
                {
                    String columnName = getColumnName( i );
                    int pos;
                    if( (pos = colNames.indexOfIgnoreCase( columnName )) == -1 )
                    {
                        tryRemoveColumn( columnName, removeColumns, exceptionToThrow );
                    }
                    else
                    {
                        DatabaseField field = getDatabaseField( columnName );
                        try
                        {
                            field.setValueType( colTypes.elementAt( pos ) );
                        }
                        catch( IllegalArgumentException e )
                        {
                            tryRemoveColumn( columnName, removeColumns, exceptionToThrow );
                        }
                    }
                }
                // remove the prompt field which in not used as parameter (any more)
                for( int r = 0; promptFieldsParam != null && r < promptFieldsParam.length; r++ )
                {
                    PromptField pf = promptFieldsParam[r];
                    String sprocName = pf.getName();
                    if( pf.tableSource != this || resultTypeNames.containsIgnoreCase( sprocName ) )
                    {
                        continue;
                    }
                    removePromptFieldCandidates.add( pf );
                    checkPromptFieldUsage( sprocName );
                }
                for( int i = 0; i < removeColumns.size(); i++ )
                {
                    String columnName = removeColumns.elementAt( i );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[TableSource(SP) " + aliasName + "] remove Column " + columnName );
                    }
                    removeColumn( columnName );
                }

                // Each prompt field is unbound before it is removed from the report's Fields.
                for( int i = 0; i < removePromptFieldCandidates.size(); i++ )
                {
                    PromptField pf = (PromptField)removePromptFieldCandidates.getField( i );
                    pf.tableSource = null;
                    pf.sprocParameterName = null;
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[TableSource(SP) " + aliasName + "]remove PromptField " + pf.getName() );
                    }
                    engine.reportContext.getFields().removePromptField( pf.indexOf() );
                }

                for( int i = 0; i < colNames.size(); i++ )
                {
                    String name = colNames.elementAt( i );
                    if( !columns.contains( aliasName + "." + name ) )
                    {
                        int type1 = colTypes.elementAt( i );
                        if( BaseUtils.isDebug() )
                            BaseUtils.debug( "[TableSource(SP) " + aliasName + "]add Column " + name + " " + type1 );
                        try
                        {
                            addColumn( name, type1 );
                        }
                        catch( ReportException e )
                        {
                            if( BaseUtils.isDebug() )
                                BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + name + " because of invalid column type " + type1 );
                        }
                    }
                }
            }
            return;
        }
        // Without a valid connection, the connection returned by the datasource is used for this
        // refresh only and closed in the finally block. If there is none at all, the refresh does
        // nothing.
        boolean usePreparedConnection = !datasource.hasValidConnection();
        if( usePreparedConnection && datasource.getConnection() == null )
        {
            return;
        }
        try
        {
            refreshStatement( prepareParams, exceptionToThrow );
        }
        finally
        {
            if( usePreparedConnection )
            {
                datasource.getConnection().close();
            }
        }
    }

    private void refreshStatement(boolean prepareParams, ColumnsInUseException exceptionToThrow) throws SQLException, ReportException
    {
        switch( getType() )
        {
        case TYPE_COMMAND:
        case TYPE_TABLE_OR_VIEW:
            Statement st = datasource.getConnection().createStatement();
            try
            {
                String sql;
                if( getType() == TableSource.TYPE_COMMAND )
                {
                    // The WHERE clause is changed to return no rows, and prompt values are filled
                    // in, so only the metadata is fetched.
                    String noRows = DatabaseTables.changeWhereToNoRows( sqlText );
                    sql = datasource.getDatabase().replacePromptFieldValues( new StringBuffer( noRows ), engine.reportContext, true );
                }
                else
                {
                    // "where 1=0" returns no rows, so only the column layout is read.
                    sql = "select * from " + getQualifiedIdentifier() + " where 1=0";
                }
                ResultSet rs = EngineUtils.executeQuery( st, sql, null );
                ResultSetMetaData rsmd = rs.getMetaData();
                int nColumns = rsmd.getColumnCount();
                StringList names = new StringList( nColumns );
                StringList labels = new StringList( nColumns );
                IntList types = new IntList();
                for( int i = 0; i < nColumns; i++ )
                {
                    names.addElement( rsmd.getColumnName( i + 1 ) );
                    labels.addElement( rsmd.getColumnLabel( i + 1 ) );
                    types.addElement( DatabaseTables.mapSqlTypeToCCType( rsmd.getColumnType( i + 1 ) ) );
                }
                // Removals are collected first and carried out after the loop, so the indexes of
                // the column list do not shift while it is being read.
                StringList removeColumns = new StringList();
                for( int i = 0; i < getColumnCount(); i++ )
                {
                    String columnName = getColumnName( i );
                    int pos;
                    if( (pos = names.indexOfIgnoreCase( columnName )) == -1 )
                    {
                        tryRemoveColumn( columnName, removeColumns, exceptionToThrow );
                    }
                    else
                    {
                        DatabaseField field = getDatabaseField( columnName );
                        try
                        {
                            field.setValueType( types.elementAt( pos ) );
                        }
                        catch( IllegalArgumentException e )
                        {
                            tryRemoveColumn( columnName, removeColumns, exceptionToThrow );
                        }
                    }
                }
                for( int i = 0; i < removeColumns.size(); i++ )
                {
                    String columnName = (String)removeColumns.elementAt( i );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[TableSource(Cmd) " + aliasName + "] remove Column " + columnName );
                    }
                    removeColumn( columnName );
                }
                for( int i = 0; i < names.size(); i++ )
                {
                    String name = names.elementAt( i );
                    if( !columns.contains( aliasName + "." + name ) )
                    {
                        int type1 = types.elementAt( i );
                        if( BaseUtils.isDebug() )
                            BaseUtils.debug( "[TableSource(Cmd) " + aliasName + "]add Column " + name + " " + type1 );
                        try
                        {
                            addColumn( name, type1 );
                        }
                        catch( ReportException e )
                        {
                            if( BaseUtils.isDebug() )
                                BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + name + " because of invalid column type " + type1 );
                        }
                    }
                    DatabaseField field = getDatabaseField( name );
                    String label = labels.elementAt( i );
                    // The label is stored only when it is non-blank and differs from the short
                    // name.
                    if( field != null && label != null && label.trim().length() > 0 && !label.equals( field.getShortName() ) )
                    {
                        field.setColumnLabel( label );
                    }
                }
                datasource.getDatabase().findColumnLabels( this );
            }
            catch( ReportException r )
            {
                throw r;
            }
            catch( SQLException e )
            {
                throw e;
            }
            finally
            {
                try
                {
                    // Errors while closing are ignored, so they cannot hide the result or the
                    // exception of the query.
                    st.close();
                }
                catch( Throwable t )
                {
                }
            }
            break;
        case TYPE_PROCEDURE:
            // The procedure info is rebuilt on every refresh. applyProcParams then fills it from
            // the prompt fields before the call.
            procInfo = new Database.ProcedureInfo();
            datasource.getDatabase().scanSourceType( this, procInfo, false );

            StringList names = new StringList();
            IntList types = new IntList();
            if( prepareParams )
            {
                procInfo.prepareParameters();
            }
            applyProcParams();
            for( int i = 0; i < procInfo.getParameterCount(); i++ )
            {
                Database.ProcedureParameter param = procInfo.getParameter( i );
                // Only input parameters that are not cursors become prompt fields.
                if( param.input && !param.cursor )
                {
                    names.addElement( param.columnName );
                    types.addElement( DatabaseTables.mapSqlTypeToCCType( param.dataType ) );
                }
            }
            // link the parameters to prompt fields that belong to no other TableSource, missing prompt fields are created
            PromptField[] promptFieldsParam = engine.reportContext.getPromptFieldArray();
            Fields fields = engine.reportContext.getFields();
            for( int r = 0; r < names.size(); r++ )
            {
                boolean found = false;
                for( int p = 0; promptFieldsParam != null && p < promptFieldsParam.length; p++ )
                {
                    // A prompt is reused only if it names this parameter and belongs to no
                    // TableSource or to this one. Prompts bound to another TableSource are left
                    // alone.
                    if( promptFieldsParam[p].sprocParameterName == null || !promptFieldsParam[p].sprocParameterName.equalsIgnoreCase( names.elementAt( r ) ) )
                    {
                        continue;
                    }
                    if( promptFieldsParam[p].tableSource != null && promptFieldsParam[p].tableSource != this )
                    {
                        continue;
                    }
                    found = true;
                    promptFieldsParam[p].tableSource = this;
                    promptFieldsParam[p].setValueType( types.elementAt( r ) );
                    break;
                }
                if( !found )
                {
                    String fieldName = names.elementAt( r );
                    PromptField promptField = fields.getPromptField( fieldName );
                    if( promptField != null )
                    {
                        // The same suffix scheme is used here. Example: "p" taken and "p_1" taken
                        // gives "p_2".
                        int j = 1;
                        while( fields.getPromptField( fieldName + "_" + j ) != null )
                        {
                            j++;
                        }
                        fieldName = fieldName + "_" + j;
                    }
                    PromptField pf = fields.addPromptField( fieldName, "", types.elementAt( r ) );
                    pf.tableSource = this;
                    pf.sprocParameterName = names.elementAt( r );
                }
            }
            // While this flag is set, getResultSet() calls prepareParameters() instead of
            // applyProcParams(). It is reset right after the call, also when the call fails.
            if( prepareParams )
            {
                refreshingParams = true;
            }
            ResultSet rs;
            try
            {
                rs = getResultSet();
            }
            finally
            {
                refreshingParams = false;
            }
            ResultSetMetaData rsmd;
            rsmd = getMetaDataSafe( rs );
            int nColumns = rsmd.getColumnCount();
            StringList resultNames = new StringList( nColumns );
            IntList resultTypes = new IntList();
            for( int i = 0; i < nColumns; i++ )
            {
                String name = rsmd.getColumnName( i + 1 );
                // Unnamed expression columns get their position added. Example: "(expression):3".
                // This keeps several of them apart.
                if( "(expression)".equals( name ) )
                {
                    name += ":" + (i + 1);
                }
                resultNames.addElement( name );
                resultTypes.addElement( DatabaseTables.mapSqlTypeToCCType( rsmd.getColumnType( i + 1 ) ) );
            }
            // remove no longer used fields
            // remove column first, because the prompt field can be used in the column
            FieldList removePromptFieldCandidates = new FieldList();
            StringList removeColumns = new StringList();
            for( int i = 0; i < getColumnCount(); i++ )
            {
                String columnName = getColumnName( i );
                int pos;
                if( (pos = resultNames.indexOfIgnoreCase( columnName )) == -1 )
                {
                    tryRemoveColumn( columnName, removeColumns, exceptionToThrow );
                }
                else
                {
                    DatabaseField field = getDatabaseField( columnName );
                    try
                    {
                        field.setValueType( resultTypes.elementAt( pos ) );
                    }
                    catch( IllegalArgumentException e )
                    {
                        tryRemoveColumn( columnName, removeColumns, exceptionToThrow );
                    }
                }
            }

            // remove the prompt field which in not used as parameter (any more)
            for( int r = 0; promptFieldsParam != null && r < promptFieldsParam.length; r++ )
            {
                PromptField pf = promptFieldsParam[r];
                String sprocName = pf.sprocParameterName;
                if( pf.tableSource != this || names.containsIgnoreCase( sprocName ) )
                {
                    continue;
                }
                removePromptFieldCandidates.add( pf );
                checkPromptFieldUsage( pf.getName() );
            }

            for( int i = 0; i < removeColumns.size(); i++ )
            {
                String columnName = (String)removeColumns.elementAt( i );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[TableSource(SP) " + aliasName + "] remove Column " + columnName );
                }
                removeColumn( columnName );
            }

            for( int i = 0; i < removePromptFieldCandidates.size(); i++ )
            {
                PromptField pf = (PromptField)removePromptFieldCandidates.getField( i );
                pf.tableSource = null;
                pf.sprocParameterName = null;
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[TableSource(SP) " + aliasName + "]remove PromptField " + pf.getName() );
                }
                fields.removePromptField( pf.indexOf() );
            }

            // add the new fields
            for( int i = 0; i < resultNames.size(); i++ )
            {
                String name = resultNames.elementAt( i );
                if( !columns.contains( aliasName + "." + name ) )
                {
                    int type1 = resultTypes.elementAt( i );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[TableSource(SP) " + aliasName + "]add Column " + name + " " + type1 );
                    }
                    try
                    {
                        addColumn( name, type1 );
                    }
                    catch( ReportException e )
                    {
                        if( BaseUtils.isDebug() )
                            BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + name + " because of invalid column type " + type1 );
                    }
                }
            }
        }
        // Columns that could not be removed because they are still in use are reported together
        // only after all other changes have been made.
        if( exceptionToThrow.getColumns().size() > 0 )
        {
            throw exceptionToThrow;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[TableSource " + aliasName + "] refresh finished" );
        }
    }

    private void tryRemoveColumn(String columnName, StringList removeColumns, ColumnsInUseException exceptionToThrow)
    {
        try
        {
            canRemoveColumn( columnName );
            removeColumns.addElement( columnName );
        }
        catch( ReportException e )
        {
            exceptionToThrow.addColumn( columnName );
        }
    }

    private ResultSetMetaData getMetaDataSafe(ResultSet rs) throws SQLException
    {
        try
        {
            return rs.getMetaData();
        }
        catch( SQLException e )
        {
            // For Oracle functions that fail here, the metadata is read from the result set
            // returned in output parameter 1. If that fails as well, the original exception is
            // thrown.
            if( datasource.getDatabase() instanceof DatabaseOracle && e.getMessage().indexOf( "invalid SQL statement" ) != -1 && getProcInfo().hasReturnValue() )
            {
                try
                {
                    ResultSetMetaData metadata = ((ResultSet)((CallableStatement)rs.getStatement()).getObject( 1 )).getMetaData();
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Use workaround for oracle JDBC driver to receive ResultSetMetaData." );
                    }
                    return metadata;
                }
                catch( Throwable e2 )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e2 );
                    }
                }
            }
            throw e;
        }
    }

    /**
     * Replace a column with a new one. If the column does not exist in this TableSource it is added.
     */
    void replaceColumn(DatabaseField field)
    {
        // A field already present is replaced in place, so its position is kept. Otherwise it is
        // added at the end.
        int index = columns.indexOf2( field );
        if( index != -1 )
        {
            columns.setField( field, index );
        }
        else
        {
            columns.add( field );
        }
        // The report's list is changed only if it already holds the field.
        index = engine.reportContext.getDatabaseFieldList().indexOf2( field );
        if( index != -1 )
        {
            engine.reportContext.getDatabaseFieldList().setField( field, index );
        }
    }

    // -----------  the code is needed to read the sql from the report xml -----------------

    public boolean isDOMParser()
    {
        return false;
    }

    public void parseDOM(Node rootNode, Map<String, Object> parserContext) throws FatalParserException
    {
        
    }

    public NodeParser parseElement(ReportElementType elementType, String tagname, Attributes attributes, Map<String, Object> parserContext) throws FatalParserException
    {
        // The context flag tells parseText that text belongs to a Sql element. Any other tag
        // clears it.
        if( tagname.equals( "Sql" ) )
        {
            parserContext.put( TABLE_SOURCE_IS_CURRENTLY_SQL_TAG, Boolean.TRUE );
        }
        else
        {
            parserContext.remove( TABLE_SOURCE_IS_CURRENTLY_SQL_TAG );
        }
        try
        {
            // A Column element adds a column. A bad type is only printed, and parsing goes on.
            if( ReportElementType.fromName( tagname ) == ReportElementType.Column )
            {
                addColumn( attributes.getValue( "name" ), Integer.valueOf( attributes.getValue( "type" ).toString() ).intValue(), attributes.getValue( "description" ) );
            }
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    public void parseEndElement(ReportElementType elementType, String tagname, Map<String, Object> parserContext) throws FatalParserException
    {
    }

    public void parseText(String text, Map<String, Object> parserContext)
    {
        // Text outside a Sql element is ignored.
        if( parserContext.get( TABLE_SOURCE_IS_CURRENTLY_SQL_TAG ) != null )
        {
            setSql( text );
        }
    }

    // return the int value of the type
    int getTypeValue()
    {
        return type;
    }

    /**
     * Remove the column from list of columns, but without update other data
     */
    void removeColumnOnly(DatabaseField fieldToRemove)
    {
        // Unlike removeColumn, this does not touch joins, the report's field list or the
        // notifications.
        columns.remove( fieldToRemove );
    }
}

package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.IntList;
import com.inet.report.list.JoinList;
import com.inet.report.list.StringList;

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

/**
 * A TableSource in a report. A TableSource could be a view, a table, a stored procedure or a SQL command.
 * A view is the same as a table. How to find a specific view in the given datasource is up to the Database implementation.
 */
public class TableSource implements Serializable, ReferenceHolder {

    /**
     * The user-defined alias of the table.
     */
    private String alias = null;
    /**
     * The name of the table in the database.
     */
    private String databaseIdentifier = null;
    /**
     * List of the chosen Tablefields.
     */
    private DatabaseFieldList fields = new DatabaseFieldList();

    private String sql = null;

    private Datasource datasource = null;

    private Database.ParameterList parameterList;
    private String[] inputParameterNames;

    private boolean typeResolved = false; // false está como valor por defecto para realizar una nueva resolucion
                                          // cuando se proporcione un nuevo datasource


    public static final int TYPE_TABLE_OR_VIEW = 1;

    public static final int TYPE_PROCEDURE = 2;

    public static final int TYPE_COMMAND = 3;

    private int type;

    /**
     * The reference of the Engine.
     */
    Engine engine;

    private boolean resultSetPending = false;

    private static HashMap reservedKeywords = new HashMap();

    /**
     * Creates a new empty TableSource.
     * 
     * @param dbe the Reference to the Engine, this TableSource belongs to.
     */
    TableSource( Engine dbe )
    {
        // The keyword set is static and filled again by every constructor call; duplicate keys
        // only overwrite the same entry.
        reservedKeywords.put( "SELECT", null );
        reservedKeywords.put( "FROM", null );
        reservedKeywords.put( "ORDER", null );
        reservedKeywords.put( "GROUP", null );
        reservedKeywords.put( "BY", null );
        reservedKeywords.put( "AS", null );
        reservedKeywords.put( "WHERE", null );
        reservedKeywords.put( "UNION", null );
        reservedKeywords.put( "JOIN", null );
        reservedKeywords.put( "INNER", null );
        reservedKeywords.put( "OUTER", null );
        reservedKeywords.put( "LEFT", null );
        reservedKeywords.put( "RIGHT", null );
        reservedKeywords.put( "FULL", null );
        reservedKeywords.put( "AND", null );
        reservedKeywords.put( "OR", null );
        reservedKeywords.put( "ON", null );
        reservedKeywords.put( "DISTINCT", null );
        reservedKeywords.put( "SOUNDEX", null );
        reservedKeywords.put( "ALL", null );
        reservedKeywords.put( "INTO", null );
        reservedKeywords.put( "AND", null );
        reservedKeywords.put( "IS", null );
        reservedKeywords.put( "ANY", null );
        reservedKeywords.put( "JOIN", null );
        reservedKeywords.put( "AS", null );
        reservedKeywords.put( "LEFT", null );
        reservedKeywords.put( "ASC", null );
        reservedKeywords.put( "LIKE", null );
        reservedKeywords.put( "AVG", null );
        reservedKeywords.put( "LOCAL", null );
        reservedKeywords.put( "BETWEEN", null );
        reservedKeywords.put( "MATCH", null );
        reservedKeywords.put( "BY", null );
        reservedKeywords.put( "MAX", null );
        reservedKeywords.put( "CAST", null );
        reservedKeywords.put( "MIN", null );
        reservedKeywords.put( "CORRESPONDING", null );
        reservedKeywords.put( "NATURAL", null );
        reservedKeywords.put( "COUNT", null );
        reservedKeywords.put( "NOT", null );
        reservedKeywords.put( "CREATE", null );
        reservedKeywords.put( "NULL", null );
        reservedKeywords.put( "CROSS", null );
        reservedKeywords.put( "ON", null );
        reservedKeywords.put( "DELETE", null );
        reservedKeywords.put( "OR", null );
        reservedKeywords.put( "DESC", null );
        reservedKeywords.put( "ORDER", null );
        reservedKeywords.put( "DISTINCT", null );
        reservedKeywords.put( "OUTER", null );
        reservedKeywords.put( "DROP", null );
        reservedKeywords.put( "RIGHT", null );
        reservedKeywords.put( "ESCAPE", null );
        reservedKeywords.put( "SELECT", null );
        reservedKeywords.put( "EXCEPT", null );
        reservedKeywords.put( "SET", null );
        reservedKeywords.put( "EXISTS", null );
        reservedKeywords.put( "SOME", null );
        reservedKeywords.put( "FALSE", null );
        reservedKeywords.put( "SUM", null );
        reservedKeywords.put( "FROM", null );
        reservedKeywords.put( "TABLE", null );
        reservedKeywords.put( "FULL", null );
        reservedKeywords.put( "TEMPORARY", null );
        reservedKeywords.put( "GLOBAL", null );
        reservedKeywords.put( "TRUE", null );
        reservedKeywords.put( "GROUP", null );
        reservedKeywords.put( "UNION", null );
        reservedKeywords.put( "HAVING", null );
        reservedKeywords.put( "UNIQUE", null );
        reservedKeywords.put( "IN", null );
        reservedKeywords.put( "UNKNOWN", null );
        reservedKeywords.put( "INNER", null );
        reservedKeywords.put( "UPDATE", null );
        reservedKeywords.put( "INSERT", null );
        reservedKeywords.put( "USING", null );
        reservedKeywords.put( "INTERSECT", null );
        reservedKeywords.put( "VALUES", null );
        this.referencedObjects = new HashMap();
        this.engine = dbe;
    }

    /**
     * Creates a new TableSource from the database tableName and aliasName.
     * 
     * @param tblName the new name of the table.
     * @param aliasName the user-defined alias of this table
     * @param dbe the Reference to the Engine, this TableSource belongs to.
     * @exception ReportException if the tableName or aliasName is null or if the name contains illegal characters.
     */
    TableSource( String tblName, String aliasName, Engine dbe ) throws ReportException
    {
        this( dbe );
        setAlias( aliasName );
        setDatabaseIdentifierName( tblName );
    }

    /**
     * Returns if this object is a table, view, stored procedure or SQL command.
     * 
     * @return {@link #TYPE_TABLE_OR_VIEW}, {@link #TYPE_PROCEDURE} or {@link #TYPE_COMMAND}
     * @throws SQLException
     * @throws ReportException
     */
    public int getType() throws SQLException, ReportException
    {
        // The type is resolved once and cached until setLocation clears the flag; determineType
        // also rebuilds parameterList.
        if( !typeResolved )
        {
            determineType();
            typeResolved = true;
        }
        return type;
    }

    private void determineType() throws SQLException, ReportException
    {
        // Any SQL command text makes this a command, whatever the identifier names.
        if( sql != null )
        {
            this.type = TYPE_COMMAND;
            return;
        }
        parameterList = new Database.ParameterList();

        Connection con;
        // Without a connection the type defaults to table or view; when no JDBC driver is used,
        // the procedure list of the database is searched for a name equal to the identifier,
        // compared with case.
        if( ( con = datasource.getConnection() ) == null )
        {
            this.type = TYPE_TABLE_OR_VIEW;
            if( datasource.getDatabase().useJdbcDriver() )
            {
                return;
            }
            // no jdbc driver
            // test remote engine for supported stored procedures
            ResultSet rs = datasource.getDatabase().getProcedures( getDatasource(), datasource.getCatalog() );
            while( rs.next() )
            {
                if( rs.getString( 3 ).equals( getDatabaseIdentifier() ) )
                {
                    this.type = TYPE_PROCEDURE;
                    break;
                }
            }
            rs.close();
            return;
        }
        boolean isProc;
        // checks if tablename is a procedure
        if( isProc = datasource.getDatabase().loadProcedureParameters( this, parameterList, true ) )
        {
            this.type = TYPE_PROCEDURE;
            return;
        }
        this.type = TYPE_TABLE_OR_VIEW;
    }

    final Database.ParameterList getParameterList()
    {
        return parameterList;
    }

    /**
     * Executes the TableSource and delivers the resulting ResultSet.
     * 
     * @return the ResultSet representing this TableSource.
     */
    public ResultSet getResultSet() throws ReportException, SQLException
    {
        if( !datasource.getDatabase().useJdbcDriver() )
        {
            // using jdbc driver is false
            throw ReportExceptionFactory.createReportException( engine, "useJDBCIsFalse", datasource.getDatabase().getClass().getName() );
        }
        // jdbc driver is used
        Connection con = datasource.getConnection();
        // Commands use the SQL with prompt values filled in; procedures go through
        // executeProcedure; tables and views run the generated select.
        if( getType() == TYPE_COMMAND )
        {
            String commandText = datasource.getDatabase().replacePromptFieldValues( new StringBuffer( sql ),
                    engine.reportState, false );
            if( ReportViewerSupport.isInfoEnabled() )
            {
                ReportViewerSupport.logMessage( commandText );
            }
            // The statement is stored in the report state for the engine to use.
            engine.reportState.statement = con.createStatement();
            BufferRowSourceFactory.applyFetchSize( engine.reportState, engine.reportState.statement );
            return datasource.getDatabase().executeQuery( engine.reportState.statement, commandText, null );
        }
        if( getType() == TYPE_PROCEDURE )
        {
            // A pending refresh retry runs the procedure with cleared values; otherwise prompt
            // field values are bound first so the call sees the current prompts.
            if( resultSetPending )
            {
                parameterList.clearValues();
            }
            else
            {
                bindPromptFieldValues(); // bind promptfieldvalues before calling
            }
            return datasource.getDatabase().executeProcedure( engine, this );
        }
        String commandText = buildSelectSql();
        if( ReportViewerSupport.isInfoEnabled() )
        {
            ReportViewerSupport.logMessage( commandText );
        }
        Statement s = datasource.getConnection().createStatement();
        engine.reportState.statement = s;
        return datasource.getDatabase().executeQuery( s, commandText, null );
    }

    /**
     * Derives and returns a SQL String out of this TableSource. Please note: This method will not take promptfield values in account. You should use
     * {@link #getResultSet()} instead
     * 
     * @return the SQL string representing this TableSource.
     * @see #getResultSet
     */
    private String buildSelectSql() throws SQLException, ReportException
    {
        String tablename = getQualifiedName();

        // With no used or joined fields the statement selects the constant 1, so "SELECT 1 FROM
        // ..." still yields one row per table row.
        DatabaseFieldList dfl = getColumnsFromResultSet( null, null );
        StringBuffer select = new StringBuffer();
        select.append( "SELECT " ); //$NON-NLS-1$
        if( dfl.size() > 0 )
        {
            Database database = datasource.getDatabase();
            for( int i = 0; i < dfl.size(); i++ )
            {
                if( i > 0 )
                {
                    select.append( ',' ).append( ' ' );
                }
                DatabaseField field = dfl.getField( i );
                select.append( database.getSqlIdentifier_Alias( engine.getDatabaseTables(), field.getName() ) );
            }
        }
        else
        {
            select.append( '1' );
        }
        // The alias always follows the table name, separated by the database's alias token.
        select.append( " FROM " ).append( tablename ).append( ' ' ).append( datasource.getDatabase().configuration.getAliasToken() ).append( ' ' ).append(
                alias );
        return select.toString();
    }

    private String buildCallSql() throws ReportException, SQLException
    {
        StringBuffer callStatement = new StringBuffer();
        // The type is resolved here so that parameterList exists before it is read; the cached
        // flag is not set by this call.
        if( !typeResolved )
        {
            determineType();
        }
        // create escape call syntax
        if( parameterList.hasReturnValue )
        {
            // procedure with return value or function call
            callStatement.append( "{?=call " ); //$NON-NLS-1$
        }
        else
        {
            callStatement.append( "{call " ); //$NON-NLS-1$
        }
        callStatement.append( getQualifiedName() );

        // One '?' is written per parameter, plus a leading "?=" when there is a return value; e.g.
        // three parameters give "{call name(?,?,?)}", and no parameters give "{call name}" with no
        // brackets.
        int count = parameterList.size();
        for( int i = 0; i < count; i++ )
        {
            if( i == 0 )
            {
                callStatement.append( '(' ).append( '?' );
            }
            else
            {
                callStatement.append( ',' ).append( '?' );
            }
            if( i == count - 1 )
            {
                callStatement.append( ')' );
            }
        }
        callStatement.append( '}' );

        return callStatement.toString();
    }

    /**
     * Validate if the defined {@link TableSource} command exists or is still working in the current datasource. if is broken, throws an exception.
     * 
     * @throws ReportException
     */
    public void checkExistsOnCurrentDatasource() throws ReportException
    {
        try
        {
            if( getType() == TYPE_COMMAND )
            {
                // A command is checked by refreshing its columns, which runs the SQL.
                refresh();
                return;
            }
            else if( getType() == TYPE_PROCEDURE )
            {
                bindPromptFieldValues(); // bind promptfields before calling
                datasource.getDatabase().executeProcedure( engine, this );
                return;
            }
            // only table or view left
            DatabaseFieldList dfl = getColumnsFromResultSet( null, null );
            StringBuffer select = new StringBuffer();
            select.append( "SELECT " ); //$NON-NLS-1$
            if( dfl.size() > 0 )
            {
                for( int i = 0; i < dfl.size(); i++ )
                {
                    if( i > 0 )
                    {
                        select.append( ',' ).append( ' ' );
                    }
                    DatabaseField dbField = dfl.getField( i );
                    select.append( dbField.getName() );
                }
            }
            else
            {
                select.append( '1' );
            }
            select.append( " FROM " ).append( getQualifiedName() ).append( ' ' ).append( //$NON-NLS-1$
                    datasource.getDatabase().configuration.getAliasToken() ).append( ' ' ).append( alias );
            String cmd = DatabaseTables.normalizeSql( select.toString() );
            // Without a JDBC driver and without a connection only the statement is built, and
            // nothing is executed.
            if( datasource.getDatabase().useJdbcDriver() == false && datasource.getConnection() == null )
            {
                return;
            }
            // only with active connection
            Statement s = datasource.getConnection().createStatement();
            engine.reportState.statement = s;
            // try to execute command
            s.executeQuery( cmd );
        }
        catch( SQLException se )
        {
            try
            {
                // On failure the connection is closed before the error is reported, and close
                // errors are ignored.
                datasource.getConnection().close();
            }
            catch( SQLException ie )
            {
                // ignore for closing of connection
            }
            // Commands and other sources report the failure under different messages.
            if( getSql() != null )
            {
                // error during command call
                throw ReportExceptionFactory.createReportException( engine, "commandDoesNotWorkAnymore", getAlias(),
                        se.getLocalizedMessage() );
            }
            throw ReportExceptionFactory.createReportException( engine, "reportDoesNotWorkAnymore", getAlias(), se.getLocalizedMessage() );
        }
    }

    /**
     * Retrieves The PromptField Value from promptField object and send to ParameterList when there is a stored procedure.
     */
    private void bindPromptFieldValues()
    {
        PromptField[] pfs = engine.reportState.promptFields;
        String ph;
        TableSource ts;

        if( pfs != null )
        {
            for( int i = 0; i < pfs.length; i++ )
            {
                ph = pfs[i].parameterName;
                // detect if parameter is used in sql for this tblsrc
                if( ( ts = pfs[i].tableSource ) != this || ph == null || ph.trim().length() == 0 )
                {
                    continue; // no target or calling template name
                }
                // set promptfieldValues as input parameter
                // check if parameter exists in parameterList
                if( parameterList.contains( ph ) )
                {
                    try
                    {
                        // set inputValue from promptfield
                        parameterList.setValue( ph, pfs[i].getValue() );
                    }
                    catch( ReportException re )
                    {
                        // ignore when parameter has illegal name
                        continue;
                    }
                }
            }
        }

        if( engine.reportState.databaseTables.ccParameters != null )
        {
            // promptNames are only searched in promptfieldnames
            int ccParameterPosition = 0; // unknown parameters can only be set from ccParameters
            Database.Parameter p;
            for( int i = 0; i < parameterList.size(); i++ )
            {
                p = parameterList.get( i );
                // only parameters for which the driver delivered no name
                if( p.name == "der Treiber hat keinen Namen geliefert" || p.name.startsWith( "(expression)" ) )
                {
                    try
                    {
                        if( p.input && !p.returnValue )
                        {
                            // only for input parameters and non return values
                            String s = engine.reportState.databaseTables.ccParameters.get( ccParameterPosition++ );
                            // The "formula:" prefix is 8 characters long, so substring(8) leaves
                            // only the formula text.
                            if( s.startsWith( "formula:" ) )
                            {
                                s = s.substring( 8 );
                            }
                            p.value = engine.reportState.formulaParser.parse( s, false, null, null );
                        }
                    }
                    catch( ReportException re )
                    {
                        // can't determine type of parameter
                        if( p.sqlType != Types.VARCHAR && p.sqlType != Types.CHAR && p.sqlType != Types.CLOB
                                && p.sqlType != Types.OTHER )
                        {
                            if( ReportViewerSupport.isDetailEnabled() )
                            {
                                ReportViewerSupport.logDebug( re );
                            }
                        }
                        else
                        {
                            // we always set a String value to allow at least partial success
                            try
                            {
                                if( ReportViewerSupport.isDetailEnabled() )
                                    ReportViewerSupport.logDebug( "change " +
                                            engine.reportState.databaseTables.ccParameters.get( ccParameterPosition - 1 ) +
                                            " to '" + engine.reportState.databaseTables.ccParameters.get( ccParameterPosition - 1 ) + "'" );
                                // retry expression with ccParameterValue 
                                p.value = engine.reportState.formulaParser.parse( "'" +
                                        engine.reportState.databaseTables.ccParameters.get(
                                                ccParameterPosition - 1 ) + "'", false, null, null );
                            }
                            catch( ReportException re2 )
                            {
                            }
                        }
                    }
                    catch( NullPointerException npe )
                    {
                        // no parser available?
                    }
                    catch( ArrayIndexOutOfBoundsException e )
                    {
                        // array ends for script properties
                        p.value = null;
                    }
                }
            }
        }
    }

    /**
     * (Creates and) adds a new field with the specified name to the credited table.
     * 
     * @param fieldName the given name of the new field
     * @param fieldType an integer defined of the field's type
     * @exception ReportException if fieldName is null or not a valid field's name, or if you add an already existing namefield to the table with another
     *            fieldType
     * @see #createField
     */
    public void addColumn( String fieldName, int fieldType ) throws ReportException
    {
        // The type is checked before the null name test, so a null name with a valid type is
        // silently ignored.
        if( !ReportViewerSupport.isDatabaseCommand( fieldType ) )
        {
            throw ReportExceptionFactory.createReportException( "InvalidColumnType", new Object[] { new Integer( fieldType ) }, //$NON-NLS-1$
                    engine.getMsg() );
        }

        if( fieldName != null )
        {
            DatabaseField field = createField( fieldName, fieldType );
            fields.add( field );
            engine.reportState.databaseFields.add( field );

            Fields.registerField( engine, field, 0 );
        }
    }

    /**
     * (Creates and) adds a new Field with the specified name and label to the credited table.
     * 
     * @param fieldName the given name of the new field
     * @param fieldType an integer defined of the field's type
     * @param label the label for this field
     * @exception ReportException if fieldName is null or not a valid field's name, or if you add an already existing namefield to the table with another
     *            fieldType
     * @see #createField
     */
    public void addColumn( String fieldName, int fieldType, String label ) throws ReportException
    {
        if( !ReportViewerSupport.isDatabaseCommand( fieldType ) )
        {
            throw ReportExceptionFactory.createReportException( "InvalidColumnType", new Object[] { new Integer( fieldType ) }, //$NON-NLS-1$
                    engine.getMsg() );
        }

        if( fieldName != null )
        {
            DatabaseField fd = createField( fieldName, fieldType );

            fields.add( fd );
            engine.reportState.databaseFields.add( fd );
            fd.setColumnLabel( label );

            Fields.registerField( engine, fd, 0 );
        }
    }

    /**
     * Adds a existing {@link DatabaseField}.
     * 
     * @param field the field to add
     */
    final void attachField( DatabaseField field )
    {
        field.tableSource = this;
        fields.add( field );
        engine.reportState.databaseFields.add( field );
    }

    /**
     * Creates a new Field with the specified name in the credited table.
     * 
     * @param fieldName the given name of the new field
     * @param fieldType an integer defined of the field's type
     * @exception ReportException if fieldName is null or not a valid field's name
     */
    private DatabaseField createField( String fieldName, int fieldType ) throws ReportException
    {
        if( !ReportViewerSupport.isDatabaseCommand( fieldType ) )
        {
            throw ReportExceptionFactory.createReportException( "InvalidColumnType", new Object[] { new Integer( fieldType ) }, //$NON-NLS-1$
                    engine.getMsg() );
        }
        if( fieldName == null || fieldName.length() == 0 )
        {
            throw ReportExceptionFactory.createReportException( "InvalidColumnName", new Object[] { fieldName }, engine.getMsg() ); //$NON-NLS-1$
        }
        DatabaseField field = new DatabaseField( engine.reportState );
        // Field names are always alias + "." + fieldName, which is the form getDatabaseField and
        // removeColumn look up.
        field.name = alias + "." + fieldName; //$NON-NLS-1$
        field.tableSource = this;
        field.valueType = fieldType;
        field.shortName = fieldName;
        return field;
    }

    final DatabaseField getDatabaseFieldAt( int index )
    {
        return fields.getField( index );
    }

    /**
     * Returns the field with the given name.
     * 
     * @param name the name of the wanted field
     * @return the field with the given name or null if there is no such field.
     */
    public DatabaseField getDatabaseField( String name )
    {
        int index;
        if( ( index = fields.indexOfName( alias + "." + name ) ) >= 0 )
        { //$NON-NLS-1$
            return fields.getField( index );
        }
        return null;
    }

    /**
     * Returns all the fields of the table or SQL string.
     * 
     * @return the fields of the table as an Array.
     */
    public DatabaseField[] getDatabaseFields()
    {
        return fields.toArray();
    }

    /**
     * Returns the name of the field at the given position (index) in the table.
     * 
     * @param index The position of the wanted field.
     * @return the short name of the field
     */
    public String getColumnName( int index )
    {
        return fields.getField( index ).getShortName();
    }

    /**
     * Returns the names of all fields in the table. The order is the same as in {@link #getDatabaseFields()}.
     * 
     * @return an Array with all names.
     */
    public String[] getColumnNames()
    {
        String names[] = new String[getColumnCount()];
        for( int i = 0; i < names.length; i++ )
        {
            names[i] = getColumnName( i );
        }

        return names;
    }

    /**
     * Returns the types of all fields in the table. The order is the same as in {@link #getDatabaseFields()}.
     * 
     * @return an Array with all field types.
     */
    public int[] getColumnTypes()
    {
        int[] arrColType = new int[getColumnCount()];
        for( int i = 0; i < arrColType.length; i++ )
        {
            arrColType[i] = getColumnType( i );
        }

        return arrColType;
    }

    /**
     * Returns the field type of the specified column.
     * 
     * @param columnIndex the index of the column.
     * @return column type
     */
    public int getColumnType( int columnIndex ) throws IndexOutOfBoundsException
    {
        try
        {
            return fields.getField( columnIndex ).getValueType();
        }
        catch( ReportException re )
        {
            // A column whose type cannot be read yields -1.
            return -1;
        }
    }

    /**
     * Returns the field type of the specified column.
     * 
     * @param columnName the name of the column.
     * @return column type
     */
    final int getColumnTypeByName( String columnName ) throws ReportException
    {
        if( columnName == null )
        {
            throw ReportExceptionFactory.createReportException( engine, "column null not found" );
        }
        for( int i = 0; i < fields.size(); i++ )
        {
            // Column names are matched without case; an unknown or null name throws.
            if( columnName.equalsIgnoreCase( fields.getField( i ).getShortName() ) )
            {
                return fields.getField( i ).getValueType();
            }
        }
        throw ReportExceptionFactory.createReportException( engine, "column " + columnName + " not found" );
    }

    /**
     * Removes the field with the given name("AliasName"."FieldName").
     * 
     * @param tableFieldName the name of the field you want to remove.
     */
    public void removeColumn( String tableFieldName ) throws ReportException
    {
        if( fields.indexOfName( alias + "." + tableFieldName ) == -1 )
        { // $NON-NLS-1$
            // not found
            return;
        }
        // check list of fields used from the selected database fields
        checkFieldNotUsed( tableFieldName );

        Fields fieldList = engine.getFields();
        // remove field also from joins
        JoinList jl = engine.reportState.databaseTables.joins;
        for( int i = 0; i < jl.size(); i++ )
        {
            Join j = jl.getJoin( i );
            // Conditions referring to the removed column are dropped from either side of the join;
            // a join left with no conditions is removed entirely, and both loop indices step back
            // to account for the shorter list.
            if( j.getSourceAlias().equals( getAlias() ) ) // if current table is on the left side in the join (could be
                                                            // on the right side too...)
            {
                for( int a = 0; a < j.getConditionCount(); a++ ) // loop through conditions
                {
                    if( j.getConditionSourceColumn( a ).equals( tableFieldName ) ) // if the field we want to remove
                                                                                     // is used as condition
                    {
                        j.removeCondition( a ); // remove condition from this join
                        a--; // decrement loop counter because array is smaller now
                    }
                }
            }
            if( j.getTargetAlias().equals( getAlias() ) ) // same as above but not for the left side , the right side of
                                                            // a join
            {
                for( int a = 0; a < j.getConditionCount(); a++ )
                {
                    if( j.getConditionTargetColumn( a ).equals( tableFieldName ) )
                    {
                        j.removeCondition( a );
                        a--;
                    }
                }
            }
            if( j.getConditionCount() == 0 )
            {
                // if this join is now empty (maybe we removed its last condition)
                // remove whole join
                jl.removeAt( i );
                i--; // the list is smaller now
            }
        }

        // field not used anywhere else anymore, we can remove it
        DatabaseField field;
        // The field is taken from the report field list; if it is not there, remove is still
        // called with null and no change is reported to the listener.
        if( ( field = fieldList.getDatabaseField( alias + "." + tableFieldName ) ) != null )
        {
            ReportViewerSupport.logMessage( engine.getMsg( "removing", field.paramString() ) );
        }

        // and last remove field from DFL
        engine.reportState.databaseFields.remove( field );
        fields.remove( field );
        if( field != null )
        {
            engine.reportState.fieldChangeListener.fieldChanged( field, 1 );
        }
    }

    /**
     * Checks all objects if the {@link DatabaseField} is used.
     * 
     * @param tableFieldName the field name to check
     * @throws ReportException if an object has this field
     */
    final void checkFieldNotUsed( String tableFieldName ) throws ReportException
    {
        Fields fieldList = engine.getFields();
        DatabaseField field;
        if( ( field = fieldList.getDatabaseField( alias + "." + tableFieldName ) ) == null )
        {
            // is not used
            return;
        }
        // Fields referenced only by joins may still be removed, because removeColumn drops those
        // join conditions itself.
        if( field.getReferenceHolderCount() > 0 )
        {
            boolean isOnlyJoin = true;
            Object[] holders = field.getReferenceHolders();
            for( int i = 0; i < holders.length; i++ )
            {
                if( !( holders[i] instanceof Join ) )
                {
                    isOnlyJoin = false;
                    break;
                }
            }
            if( isOnlyJoin )
            {
                return;
            }

            String objects = "";
            // field is used somewhere, forbid removal
            Object[] args;
            ArrayList al = new ArrayList();
            al.add( field.getName() ); // name of field
            al.add( alias ); // name of tablesource
            for( int i = 0; i < field.getReferenceHolderCount(); i++ )
            {
                objects += field.getReferenceHolders()[i] + "\n";
            }
            al.add( objects ); // name of object
            args = al.toArray();
            throw ReportExceptionFactory.createReportException( "DBFieldIsUsed", args, engine.getMsg() );
        }
    }

    /**
     * Checks all objects if the {@link PromptField} is used.
     * 
     * @param promptFieldName the field name to check
     * @throws ReportException if an object has this field
     */
    final void checkPromptFieldNotUsed( String promptFieldName ) throws ReportException
    {
        PromptField field = engine.getFields().getPromptField( promptFieldName );
        // A prompt field blocks removal only when something other than this TableSource uses it.
        if( field.isUsed() && !field.isReferencedBy( this ) )
        {
            throw ReportExceptionFactory.createReportException( engine, "usedByField", field, field.getReferenceHolders() );
        }
    }

    /**
     * Clears the list of columns.
     */
    final void clearFields()
    {
        fields.clear();
    }

    /**
     * @param aliasName The aliasName to set. either "A_ALIAS" or [A_ALIAS]
     * @exception ReportException if aliasName contains illegal characters like prohibited characters or SQL keywords
     */
    final void setAlias( String aliasName ) throws ReportException
    {
        validateAlias( aliasName );

        alias = aliasName;
    }

    /**
     * @param aliasName the aliasName
     */
    final void setAliasUnchecked( String aliasName )
    {
        alias = aliasName;
    }

    /**
     * Validate aliasName. The first character must be a letter or '[', the following characters may be letters, digits or one of _;-$].
     * SQL keywords are not allowed.
     * @param aliasName
     * @throws ReportException if aliasName is null or not valid
     */
    private void validateAlias( String aliasName ) throws ReportException
    {
        if( aliasName == null || aliasName.length() == 0 )
        {
            throw ReportExceptionFactory.createReportException( engine, "noEmptyAliasAllowed" );
        }
        // ignore enclosing quotes
        if( aliasName.charAt( 0 ) == '"' && aliasName.charAt( aliasName.length() - 1 ) == '"' )
        {
            aliasName = aliasName.substring( 1, aliasName.length() - 1 );
        }

        char[] chars = aliasName.toCharArray();
        char character;
        // The first character must be a letter or '['; later characters may be letters, digits or
        // one of _ ; - $ ].
        for( int i = 0; i < chars.length; i++ )
        {
            character = chars[i];
            if( i == 0 )
            {
                if( !Character.isLetter( character ) )
                { // '[' can start an aliasname too
                    if( character != '[' )
                    {
                        throw ReportExceptionFactory.createReportException( engine, "firstCharIsNotALetter" );
                    }
                }
            }
            else
            {
                if( !Character.isLetterOrDigit( character ) && character != '_'
                        && character != ';' && character != '-' && character != '$' && character != ']' )
                {
                    throw ReportExceptionFactory.createReportException( engine, "illegalCharInAliasname", new Character( character ) ); //$NON-NLS-1$
                }
            }
        }

        // check if this is a keyword
        if( reservedKeywords.containsKey( aliasName.toUpperCase() ) )
        {
            // alias name same as reserved keyword
            throw ReportExceptionFactory.createReportException( engine, "keywordsAsAlias", aliasName );
        }
    }

    public void changeAliasReferences( String newAliasName ) throws ReportException
    {
        String oldAliasName = getAlias();

        // a duplicate alias would break the report
        if( engine.reportState.databaseTables.containsAlias( newAliasName ) )
        {
            throw ReportExceptionFactory.createReportException( engine, "DuplicateAliases", newAliasName );
        }

        // Validation in setAlias runs before the references are renamed, so an invalid alias
        // leaves the references unchanged.
        setAlias( newAliasName );

        // also rename the references to this table source 
        engine.getFields().changeAllAliases( oldAliasName, newAliasName, getDatasource() );
    }

    final void parseDatabaseIdentifier( String dbName )
    {
        // resolve proc(xxx) as procedure call
        int i0;
        // A name of the form "proc(...)" is unwrapped; e.g. "proc(pkg.myproc)" becomes
        // databaseIdentifier "pkg..myproc", because the '.' is inserted in front of the existing
        // one, while without a '.' the brackets are simply dropped from the full string.
        if( ( i0 = dbName.toLowerCase().indexOf( "proc(" ) ) >= 0 )
        {
            // extract name within brackets
            String name = dbName.substring( i0 + 5, dbName.length() - 1 );
            // cut "proc("
            dbName = dbName.substring( 0, i0 ) + name;
            int i1 = name.indexOf( '.' );
            // check for missing table name (only procedure name) 
            if( i1 != -1 )
            { // no table name
                // add "." separator
                name = name.substring( 0, i1 ) + '.' + name.substring( i1, name.length() );
                if( ReportViewerSupport.isDetailEnabled() )
                    ReportViewerSupport.logDebug( "no table name -> Oracle ProcSource: " + name );
                this.databaseIdentifier = name;
                return;
            }
        }
        this.databaseIdentifier = dbName;
    }

    /**
     * Set the database tablename for this table. Example: public.layouts
     * 
     * @param dbName the new dbName to set.
     * @exception ReportException if tblName is null.
     */
    public void setDatabaseIdentifierName( String dbName ) throws ReportException
    {
        if( dbName == null || dbName.length() == 0 )
        {
            throw ReportExceptionFactory.createReportException( engine, "noEmptyIdentifierNameAllowed" );
        }
        parseDatabaseIdentifier( dbName );
    }

    /**
     * Returns the number of fields in the table.
     * 
     * @return the number of fields in the table.
     */
    public int getColumnCount()
    {
        return fields.size();
    }

    /**
     * Sets the type of the given field.
     * 
     * @param index the index of the field.
     * @param type the new type for this field.
     */
    final void setColumnType( int index, int type )
    {
        fields.getField( index ).setValueType( type );
    }

    /**
     * Renames the column in the database and all Fieldreference to the given new name.
     * 
     * @param index the index of the column.
     * @param newName new name of the column.
     */
    final void renameColumn( int index, String newName ) throws ReportException
    {
        // The field object is reused: it is removed under its old short name, renamed, and put
        // back at the same index, so references to the object stay valid.
        DatabaseField field = fields.getField( index );

        // remove from Report
        removeColumn( field.getShortName() );

        // rename
        field.shortName = newName;
        // The full name always has the form alias + "." + shortName.
        field.name = alias + "." + newName;

        // add again
        fields.insert( field, index );
        engine.reportState.databaseFields.add( field );
    }

    /**
     * Returns the table's alias.
     * 
     * @return Returns the alias.
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Returns the database's tablename. This is the name of the table inside the original database. Attention: This name is without quotes and escapes.
     * 
     * @return Returns the tableNamme.
     */
    public String getDatabaseIdentifier()
    {
        return databaseIdentifier;
    }

    /**
     * Returns the databasetable name, if necessary prefixed with the owner and/or escaped. This name can be used in SQL statements.
     * 
     * @return database tablename, prefixed with owner and/or escaped if necessary.
     */
    final String getQualifiedName()
    {
        return datasource.getDatabase().getQualifiedIdentifier( this, datasource.getDatabase().configuration.isUseEscapeEverything() ); //$NON-NLS-1$
    }

    /**
     * @return the Name of the tableSource without quoteChar.
     */
    final String getUnquotedName()
    {
        String qualifiedName = getQualifiedName();
        if( qualifiedName == null )
        {
            return null;
        }
        String quoteChar = datasource.getDatabase().getIdentifierQuoteString(); //$NON-NLS-1$
        if( quoteChar == null || quoteChar.length() == 0 )
        {
            return qualifiedName;
        }
        int id;
        // Every occurrence of the quote string is removed, but only its first character is cut
        // each time, so the quote string is expected to be a single character.
        while( ( id = qualifiedName.indexOf( quoteChar ) ) != -1 )
        {
            qualifiedName = qualifiedName.substring( 0, id ) + qualifiedName.substring( id + 1 );
        }
        return qualifiedName;
    }

    /**
     * Sets the location of the database table.
     * 
     * @param newLocation String which represents the new location of the database table.
     */
    public void setLocation( String newLocation, Datasource newDatasource )
    {
        if( ReportViewerSupport.isDetailEnabled() ) ReportViewerSupport.logDebug( "[TableSource " + this.getAlias() + " DS#" + this.getDatasource().getDatasourceIndex() + "]setLocation " + newLocation + "  new DS#" + newDatasource );
        // The type is resolved again on the next getType call, since the new location or
        // datasource may hold a table, view or procedure under the same name.
        typeResolved = false;
        // check if datasource has changed
        if( newDatasource != null && this.datasource != newDatasource )
        {
            // The datasource moves the TableSource itself; this method does not assign the
            // datasource field.
            this.datasource.moveTableSource( this, newDatasource );
        }

        // A null location changes only the datasource; an empty location strips the existing
        // prefix.
        if( newLocation == null ) return;

        // find the last point to set the location
        int oldLocationLength = databaseIdentifier.lastIndexOf( '.' );
        if( oldLocationLength == -1 )
        {
            // table name has no location
            if( newLocation.length() > 0 )
            {
                databaseIdentifier = newLocation + "." + databaseIdentifier;
            }
            return;
        }
        if( newLocation.length() > 0 )
        {
            databaseIdentifier = newLocation + "." + databaseIdentifier.substring( oldLocationLength + 1, databaseIdentifier.length() );
        }
        else
        {
            databaseIdentifier = databaseIdentifier.substring( oldLocationLength + 1, databaseIdentifier.length() );
        }
    }

    /**
     * Returns the aliasName.
     * 
     * @return String containing only the aliasname.
     */
    public String toString()
    {
        return alias;
    }

    /**
     * Compares this TableSource with another object if this is a TableSource too. The equality criteria is having the same alias.
     * 
     * @param other the other object which is compared to
     * @return true if the check of the equality is positive, otherwise false
     */
    public boolean equals( Object other )
    {
        if( this == other )
        {
            return true;
        }
        if( !( other instanceof TableSource ) )
        {
            return false;
        }
        TableSource ts = (TableSource)other;
        // Equality depends only on the alias, so two TableSources with equal aliases compare equal
        // even across datasources.
        if( ts.alias == null )
        {
            return false;
        }
        //  The name uniquely identifies the TableSource,
        if( ts.alias.equals( alias ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the Sql-Command for this database table.
     * 
     * @return the Sql-Command for this database table or null.
     */
    public String getSql()
    {
        return sql;
    }

    /**
     * @return SQL with fixed promptfield values.
     * @throws ReportException
     */
    public String getSqlWithPromptFieldValues() throws ReportException
    {
        return datasource.getDatabase().replacePromptFieldValues( new StringBuffer( sql ), engine.reportState, false );
    }

    /**
     * Returns the command text for this table source.
     * 
     * @return SQL command text, SP call or the select statement for a table source.
     * @throws ReportException
     * @throws SQLException 
     */
    final String getCommandText() throws ReportException, SQLException
    {
        if( getType() == TYPE_COMMAND )
        {
            return sql;
        }
        if( getType() == TYPE_PROCEDURE )
        {
            return buildCallSql();
        }
        return buildSelectSql();
    }

    /**
     * Sets the Sql-Command for this database table or sets this datasource to 'non SQL table' (with sql == null).
     * 
     * @param value the new Sql-Sommand.
     */
    public void setSql( String value )
    {
        // Prompt field references are dropped before the text changes and rebuilt afterwards, so
        // they always match the current SQL.
        resetReferences();
        // Blank SQL is stored as null, and the type is then resolved again.
        if( value != null && value.trim().length() == 0 )
        {
            value = null;
        }
        sql = value;
        setReferences();

        type = TYPE_COMMAND;
        if( value == null )
        {
            typeResolved = false;
        }
    }

    /**
     * Returns the datasource.
     * 
     * @return Returns the datasource.
     */
    public Datasource getDatasource()
    {
        return datasource;
    }

    /**
     * Sets the datasource for this TableSource. This is done automatically when the TableSource is attached to the report. Normally you never change the
     * datasource.
     * 
     * @param datasource the new datasource for this source
     */
    final void setDatasource( Datasource datasource )
    {
        this.datasource = datasource;
    }

    final String[] getInputParameterNames()
    {
        return inputParameterNames;
    }

    final void setInputParameterNames( String[] inputParameterNames )
    {
        this.inputParameterNames = inputParameterNames;
    }

    /**
     * Creates prompt fields for the input parameters of this TableSource's SP call.
     * The PromptFieldName is generated with the given name or a unique numbered variant (name_1,..).
     * The current TableSource is set as the TableSource of each created {@link PromptField}.
     * 
     * @param inputParameterNames
     * @param absoluteCCTypes
     * @throws ReportException 
     */
    public void setInputParameter( String[] inputParameterNames, int[] absoluteCCTypes ) throws ReportException
    {
        setInputParameter( inputParameterNames, absoluteCCTypes, null );
    }

    /**
     * Creates prompt fields with the given values for the input parameters of this TableSource's SP call.
     * @see #setInputParameter(String[], int[])
     * @param inputParameterNames
     * @param absoluteCCTypes
     * @param values the prompt values, can be null
     * @throws ReportException 
     */
    public void setInputParameter( String[] inputParameterNames, int[] absoluteCCTypes, Object[] values ) throws ReportException
    {
        if( inputParameterNames.length != absoluteCCTypes.length )
        {
            throw ReportExceptionFactory.createReportException( engine, "inputParamsOfDifferentSize",
                    new Integer( inputParameterNames.length ), new Integer( absoluteCCTypes.length ) );
        }
        // process each parameter
        PromptField pf;
        Fields fieldList = engine.getFields();
        int valueIndex = 0;
        for( int i = 0; i < inputParameterNames.length; i++ )
        {
            // Parameters with these type codes get no prompt field, and valueIndex does not
            // advance for them, so values[] holds one entry per prompt field actually created, not
            // per parameter.
            switch( absoluteCCTypes[i] )
            {
                case -10:
                case 1111:
                    // no prompt field for these types
                    continue;
            }
            // Use parameter name as PromptFieldName
            pf = fieldList.addPromptField( makeUniqueName( inputParameterNames[i], engine.reportState.promptFields ), "", absoluteCCTypes[i] ); //$NON-NLS-1$
            // set SP parametername for TableSource
            pf.parameterName = inputParameterNames[i];
            pf.tableSource = this;
            // When values is given it needs at least as many entries as prompt fields are created,
            // or the index runs past its end.
            if( values != null && values[valueIndex] != null )
            {
                pf.setPromptValue( values[valueIndex] );
            }
            valueIndex++;
        }
        setInputParameterNames( inputParameterNames );
    }

    /**
     * Same as {@link #setInputParameter(String[], int[])} but maps the given SQL types to CC types first. 
     * @see #setInputParameter(String[], int[])
     * @param inputParameterNames
     * @param absoluteSQLTypes
     * @throws ReportException 
     */
    public void setInputParameter_TypesOfSQLType( String[] inputParameterNames, int[] absoluteSQLTypes ) throws ReportException
    {
        setInputParameter_TypesOfSQLType( inputParameterNames, absoluteSQLTypes, null );
    }

    /**
     * Same as {@link #setInputParameter(String[], int[], Object[])} but maps the given SQL types to CC types first. 
     * @see #setInputParameter(String[], int[])
     * @param inputParameterNames
     * @param absoluteSQLTypes
     * @param values the prompt values, can be null
     * @throws ReportException 
     */
    public void setInputParameter_TypesOfSQLType( String[] inputParameterNames, int[] absoluteSQLTypes, Object[] values ) throws ReportException
    {
        if( inputParameterNames.length != absoluteSQLTypes.length )
        {
            throw ReportExceptionFactory.createReportException( engine, "inputParamsOfDifferentSize",
                    new Integer( inputParameterNames.length ), new Integer( absoluteSQLTypes.length ) );
        }
        // Evaluate real CC member for SQL types
        for( int i = 0; i < absoluteSQLTypes.length; i++ )
        {
            int ccType;
            // Type codes of these values are left unmapped so that setInputParameter can skip them
            // by the same codes.
            switch( absoluteSQLTypes[i] )
            {
                case -10:
                case 1111:
                    // these types are not mapped
                    continue;
            }
            ccType = DatabaseTables.mapSqlTypeToCCType( absoluteSQLTypes[i] );
            if( ReportViewerSupport.isDetailEnabled() ) ReportViewerSupport.logDebug( "[TableSource " + this.alias + "] parameter " + inputParameterNames[i] + " map sql type " + absoluteSQLTypes[i] + " to " + ccType );
            // The caller's array is overwritten in place with the mapped types.
            absoluteSQLTypes[i] = ccType;
        }
        setInputParameter( inputParameterNames, absoluteSQLTypes, values );
    }

    /**
     * @param name
     * @param promptFieldArray an array with promptFields as returned from engine.getPromptFields()
     * @return the name or a numbered variant of it that no prompt field in the array uses
     */
    private static String makeUniqueName( String name, PromptField[] promptFieldArray )
    {
        boolean test = true;
        String fieldName = name;
        int counter = 0;
        // The loop tries name, name_1, name_2 and so on until no prompt field has the candidate,
        // compared without case; e.g. with "id" and "ID_1" already taken the result is "id_2".
        while( test )
        {
            test = false;
            // only use underscore when necessary
            fieldName = counter == 0 ? name : name + '_' + counter;
            // search for equal names
            for( int i0 = 0; promptFieldArray != null && i0 < promptFieldArray.length; i0++ )
            {
                if( promptFieldArray[i0].name.equalsIgnoreCase( fieldName ) )
                {
                    // not valid name
                    counter++;
                    test = true;
                    break;
                }
            }
        }
        return fieldName;
    }

    // resultSet only used for TYPE_COMMAND and TYPE_PROCEDURE
    final DatabaseFieldList getColumnsFromResultSet( JoinList jl, ResultSet rs ) throws ReportException, SQLException
    {

        // For command and procedure types rs must not be null, since its metadata supplies the
        // columns; for tables and views rs is not read and the used fields are returned instead.
        if( getType() == TYPE_COMMAND || getType() == TYPE_PROCEDURE )
        { // SP call = command!
            // get colums from ResultSet
            DatabaseFieldList dfl = new DatabaseFieldList( fields.size() ); // possible buffersize
            // Duplicates are allowed so that the list keeps one entry per result column, even when
            // two columns map to the same field.
            dfl.setAllowDuplicates( true ); // allow records to occur several times
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int columncount = rsMetaData.getColumnCount();

            // we have to map field name to aliasname
            for( int i = 1; i <= columncount; i++ )
            {
                String name = rsMetaData.getColumnName( i );
                DatabaseField dbf = getDatabaseField( name );
                if( dbf == null )
                {
                    // A column unknown by its name is looked up again under the name the database
                    // maps it to; if that still fails it is added as a new column.
                    name = datasource.getDatabase().mapColumnName( name, this, i - 1 );
                    if( ( dbf = getDatabaseField( name ) ) != null )
                    {
                        dfl.add( dbf );
                        continue;
                    }
                    // create new field with the default column type
                    this.addColumn( name, 6 );
                    dbf = getDatabaseField( name );
                }
                dfl.add( dbf );
            }
            return dfl;
        }
        // table or view
        return getUsedFields( jl, true );
    }

    /**
     * Returns a DFL with fields of the table that are marked as used and the fields of the joins of this table.
     * 
     * @return DatabaseFieldList with the used fields
     */
    final DatabaseFieldList getUsedFields( JoinList joinList, boolean useFields ) throws ReportException
    {

        DatabaseFieldList dfl = new DatabaseFieldList();
        // get fields that are marked as used by the user
        if( engine.reportState.databaseFields != null )
        {
            DatabaseField field;
            for( int i = 0; i < engine.reportState.databaseFields.size(); i++ )
            {
                field = engine.reportState.databaseFields.getField( i );
                // When useFields is false, fields required by the report are also included even if
                // they are not marked as used.
                if(
                 // check if field belongs to current TableSource
                (field.tableSource == this) &&
                // used?
                (field.isUsed() || (!useFields && Database.isFieldRequired( field, engine.reportState ))) )
                {
                    dfl.add( field );
                }
            }
        }

        // get the fields that are involved in joins
        JoinList joins = engine.reportState.databaseTables.joins;
        DatabaseTables databaseTables = engine.reportState.databaseTables;
        for( int j = 0; j < joins.size(); j++ )
        {
            Join join = joins.getJoin( j );

            // skip the joins of the given list
            if( joinList == null || !joinList.contains( join ) )
            {
                // check whether this is the source table of this join
                TableSource source = databaseTables.getTablesource( join.getSourceAlias() );
                if( source == this )
                {
                    // yes, add source fields
                    dfl.addAll( join.getConditionSourceFields() );
                }
                else
                {
                    // check whether it's the right side
                    TableSource tblSrc = join.getTargetTableSource();
                    if( tblSrc == this )
                    {
                        // yes, add target field
                        dfl.addAll( join.getConditionTargetFields() );
                    }
                }
            }
        }
        return dfl;
    }

    final boolean hasReferencedColumns() throws ReportException
    {
        Fields fields = engine.getFields();
        for( int i = 0; i < this.fields.size(); i++ )
        {
            // search by name since datafield can be an unused table field
            DatabaseField field = fields.getDatabaseField( alias.concat( "." ).concat(
                    getColumnName( i ) ) );
            if( field != null && field.getRealReferenceCount() > 0 )
            {
                return true;
            }
        }
        return false;
    }

    final void writeXml( StringBuffer sb, int indent )
    {
        // Column names and labels are written without escaping; alias, identifier and the SQL
        // text are escaped.
        sb.append( XmlWriter.getIndent( indent++ ) ).append( "<Tablesource" ).append( " alias=\"" ).append( XmlWriter.escape( alias ) ).append(
                "\"" ).append( " databaseIdentifier=\"" ).append( XmlWriter.escape( databaseIdentifier ) ).append( "\"" ).append(
                ">\n" );

        try
        {
            for( int i = 0; i < fields.size(); i++ )
            {
                DatabaseField field = fields.getField( i );
                sb.append( XmlWriter.getIndent( indent ) ).append( "<Column name=\"" ).append( field.getShortName() ).append(
                        "\"" ).append( " type=\"" ).append( field.getValueType() ).append( "\"" );
                if( field.hasColumnLabel() )
                {
                    sb.append( " description=\"" ).append( field.getColumnLabel() ).append( "\"" );
                }
                sb.append( " />\n" );
            }
        }
        catch( ReportException e )
        {
            // ignore
        }

        // Empty SQL writes no Sql element.
        if( sql != null && sql.length() > 0 )
        {
            sb.append( XmlWriter.getIndent( indent++ ) ).append( "<Sql>\n" );
            sb.append( XmlWriter.getIndent( indent ) ).append( XmlWriter.escape( sql ) ).append( '\n' );
            sb.append( XmlWriter.getIndent( --indent ) ).append( "</Sql>\n" );
        }

        sb.append( XmlWriter.getIndent( --indent ) ).append( "</Tablesource>\n" );
    }

    // ReferenceHolder interface ------------------------------------------------------------------

    /**
     * The objects to which this object points.
     */
    private final HashMap referencedObjects;

    public final void addReferencedObject( ReferenceTarget refObj )
    {
        // Counts per target, so each add needs a matching remove before the target is dropped.
        ReferenceCount count = (ReferenceCount)referencedObjects.get( refObj );
        if( count == null )
        {
            referencedObjects.put( refObj, new ReferenceCount( 1 ) );
        }
        else
        {
            count.increment();
        }
    }

    public final Object[] getReferencedObjects()
    {
        return referencedObjects.keySet().toArray();
    }

    public final int getRealReferencedObjectCount()
    {
        int count = 0;
        Object[] keys = getReferencedObjects();
        for( int i = 0; i < keys.length; i++ )
        {
            // Sums the counts of all targets, whereas getReferencedObjectCount counts distinct
            // targets.
            count += ( (ReferenceCount)referencedObjects.get( keys[i] ) ).getCount();
        }
        return count;
    }

    public final int getReferencedObjectCount()
    {
        return referencedObjects.size();
    }

    public final void removeReferencedObject( ReferenceTarget refObj )
    {
        ReferenceCount count = (ReferenceCount)referencedObjects.get( refObj );
        // only when counts go down to zero 
        // remove references
        if( count != null )
        {
            // The entry is removed only when the count reaches zero; removing an unknown target
            // does nothing.
            if( count.decrement() == 0 )
            {
                referencedObjects.remove( refObj );
            }
        }
    }

    public final void setReferences()
    {
        if( sql == null || sql.length() == 0 )
        {
            return;
        }

        PromptField[] fields = engine.reportState.promptFields;
        if( fields != null )
        {
            for( int i = 0; i < fields.length; i++ )
            {
                String name = fields[i].getPlaceholderName();
                int ph = -1;
                // Each occurrence of a placeholder adds one reference, so a placeholder used twice
                // counts twice.
                while( ( ph = sql.indexOf( name, ph + 1 ) ) != -1 )
                {
                    // pointer of promptField to tableSource
                    fields[i].addReferenceHolder( this );
                }
            }
        }
    }

    public final void resetReferences()
    {
        Object[] keys = getReferencedObjects();
        for( int i = 0; i < keys.length; i++ )
        {
            // Keeps removing until the target's count reaches zero, since a target may be
            // referenced more than once.
            while( referencedObjects.get( keys[i] ) != null )
            {
                ( (ReferenceTarget)keys[i] ).removeReferenceHolder( this );
            }
        }

        PromptField[] fields = engine.reportState.promptFields;
        if( fields != null )
        {
            for( int i = 0; i < fields.length; i++ )
            {
                // remove promptField <-> tableSource refs
                fields[i].removeReferenceHolder( this );
            }
        }
    }

    /**
     * (re)apply database catalog information for this tableSource.
     * 
     * @throws ReportException if an incompatible change has happened this exception would be thrown 
     * @throws SQLException 
     */
    public void refresh() throws ReportException, SQLException
    {
        // A procedure that fails with its current parameter values is refreshed a second time with
        // its values cleared; any other type passes the failure on unchanged.
        try
        {
            refreshColumns( false );
        }
        catch( ReportException e )
        {
            if( getType() == TYPE_PROCEDURE )
            {
                // retry for procedures with reset values
                refreshColumns( true );
            }
            else
            {
                throw e;
            }
        }
        catch( SQLException e )
        {
            if( getType() == TYPE_PROCEDURE )
            {
                // retry for procedures with reset values
                refreshColumns( true );
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * @see #refresh()
     * @throws ReportException
     * @throws SQLException
     */
    private void refreshColumns( boolean bindValues ) throws ReportException, SQLException
    {
        if( ReportViewerSupport.isDetailEnabled() )
            ReportViewerSupport.logDebug( "[TableSource " + this.alias + "] start refresh" );

        // Without a JDBC driver the columns come from catalog metadata; with one, from running a
        // query or the procedure itself.
        if( !datasource.getDatabase().useJdbcDriver() )
        {
            switch( getType() )
            {
                case TYPE_TABLE_OR_VIEW:
                {
                    ResultSet rs = datasource.getDatabase().getColumns( datasource, datasource.getCatalog(),
                            datasource.getSchema(), getUnquotedName() );
                    StringList names = new StringList();
                    IntList types = new IntList();
                    while( rs.next() )
                    {
                        names.add( rs.getString( 4 ) );
                        types.add( DatabaseTables.mapSqlTypeToCCType( rs.getInt( 5 ) ) );
                    }
                    rs.close();
                    StringList toRemove = new StringList();
                    int index;
                    // Missing or no longer typeable columns are only collected here and removed
                    // afterwards; checkFieldNotUsed throws before anything is removed if a report
                    // object still uses one.
                    for( int i = 0; i < getColumnCount(); i++ )
                    {
                        String fieldName = getColumnName( i );
                        if( ( index = names.indexOf( fieldName ) ) == -1 )
                        {
                            // remove field when not exists in table 
                            checkFieldNotUsed( fieldName );
                            toRemove.add( fieldName );
                            continue;
                        }
                        // change columnType of field that can be changed with setValueType
                        DatabaseField field = getDatabaseField( fieldName );
                        try
                        {
                            field.setValueType( types.get( index ) );
                        }
                        catch( IllegalArgumentException iae )
                        {
                            checkFieldNotUsed( fieldName );
                            toRemove.add( fieldName );
                        }
                    }
                    // Removal happens after the loop because removeColumn shortens the list being
                    // iterated.
                    for( int i = 0; i < toRemove.size(); i++ )
                    {
                        String fieldToRemove = toRemove.get( i );
                        if( ReportViewerSupport.isDetailEnabled() )
                        {
                            ReportViewerSupport.logDebug( "[TableSource(Tbl) " + this.alias + "] remove Column " +
                                    fieldToRemove );
                        }
                        removeColumn( fieldToRemove );
                    }
                    // add new fields
                    for( int i = 0; i < names.size(); i++ )
                    {
                        String fName = names.get( i );
                        if( fields.containsName( fName ) )
                        {
                            // field used
                            continue;
                        }
                        // add field to table and fields with cc type
                        int type = types.get( i );
                        if( ReportViewerSupport.isDetailEnabled() )
                        {
                            ReportViewerSupport.logDebug( "[TableSource(Tbl) " + this.alias + "]add Column " +
                                    fName + " " + type );
                        }
                        try
                        {
                            addColumn( fName, type );
                        }
                        catch( ReportException re )
                        {
                            if( ReportViewerSupport.isDetailEnabled() )
                            {
                                ReportViewerSupport.logDebug( "[TableSource(Tbl) " + this.alias + "] ignore Column " +
                                        fName + " because of invalid column type " + type );
                            }
                        }
                    }
                    break;
                }
                case TYPE_PROCEDURE:
                {
                    this.parameterList = new Database.ParameterList();
                    // result columns of the procedure
                    StringList spNames = new StringList();
                    IntList spTypes = new IntList();
                    // parameters of the procedure
                    StringList poutNames = new StringList();
                    IntList poutTypes = new IntList();
                    Database.Parameter p;
                    ResultSet rs = datasource.getDatabase().getProcedureColumns( datasource, datasource.getCatalog(),
                            datasource.getSchema(), getUnquotedName() );
                    while( rs.next() )
                    {
                        String pName = rs.getString( 4 );
                        // Parameters and return values become prompt-field candidates; result
                        // columns become report columns; any other kind is ignored.
                        int pType = rs.getInt( 5 ); // ( in/out/in_out/result/return value )
                        int pSqlType = rs.getInt( 6 );
                        int pLength = rs.getInt( 10 );
                        switch( pType )
                        {
                            case DatabaseMetaData.procedureColumnIn:
                            case DatabaseMetaData.procedureColumnInOut:
                            case DatabaseMetaData.procedureColumnOut:
                            case DatabaseMetaData.procedureColumnReturn:
                                p = new Database.Parameter( pName, pType, pSqlType, pLength,
                                        datasource.getDatabase().isCursor( pSqlType ) );
                                parameterList.add( p );
                                poutNames.add( pName );
                                poutTypes.add( DatabaseTables.mapSqlTypeToCCType( pSqlType ) );
                                continue;
                            case DatabaseMetaData.procedureColumnResult: // save result columns
                                spNames.add( pName );
                                spTypes.add( DatabaseTables.mapSqlTypeToCCType( pSqlType ) );
                                continue;
                            default:
                                continue;
                        }
                    }

                    // parameters : set promptfield names and types
                    PromptField[] pfs = engine.reportState.promptFields;
                    for( int i = 0; i < poutNames.size(); i++ )
                    {
                        String name = poutNames.get( i ); // SP name
                        boolean found = false;

                        // search for equal promptFieldName for SP name i
                        for( int i1 = 0; pfs != null && i1 < pfs.length; i1++ )
                        {
                            // An existing prompt field with the same name, compared without case,
                            // is taken over for this procedure instead of creating a second one.
                            if( pfs[i1].name.equalsIgnoreCase( name ) )
                            {
                                // reuse existing prompt field
                                found = true;
                                pfs[i1].tableSource = this;
                                pfs[i1].parameterName = poutNames.get( i );
                                pfs[i1].setValueType( poutTypes.get( i ) );
                                break;
                            }
                        }
                        if( !found )
                        {
                            PromptField promptField = engine.getFields().addPromptField( poutNames.get( i ), "", poutTypes.get( i ) );
                            promptField.tableSource = this;
                            promptField.parameterName = poutNames.get( i );
                        }
                    }
                    FieldList toBeRemoved = new FieldList();
                    StringList toRemove = new StringList();
                    int index;
                    for( int i = 0; i < getColumnCount(); i++ )
                    {
                        String fieldName = getColumnName( i );
                        if( ( index = spNames.indexOf( fieldName ) ) == -1 )
                        {
                            checkFieldNotUsed( fieldName );
                            toRemove.add( fieldName );
                            continue;
                        }

                        // change columnType of field that can be changed with setValueType
                        DatabaseField field = getDatabaseField( fieldName );
                        try
                        {
                            field.setValueType( spTypes.get( index ) );
                        }
                        catch( IllegalArgumentException iae )
                        {
                            checkFieldNotUsed( fieldName );
                            toRemove.add( fieldName );
                        }
                    }
                    // prompt fields of this SP that are no parameter anymore
                    for( int i = 0; pfs != null && i < pfs.length; i++ )
                    {
                        PromptField promptField = pfs[i];
                        String fName = promptField.getName();
                        if( promptField.tableSource == this )
                        {
                            if( !poutNames.contains( fName ) )
                            {
                                // no parameter now -> can be removed
                                toBeRemoved.add( promptField );
                                checkPromptFieldNotUsed( fName );
                                continue;
                            }
                        }
                    }
                    for( int i = 0; i < toRemove.size(); i++ )
                    {
                        String fieldToRemove = toRemove.get( i );
                        if( ReportViewerSupport.isDetailEnabled() )
                        {
                            ReportViewerSupport.logDebug( "[TableSource(SP) " + this.alias + "] remove Column " +
                                    fieldToRemove );
                        }
                        removeColumn( fieldToRemove );
                    }
                    for( int i = 0; i < toBeRemoved.size(); i++ )
                    {
                        PromptField pf = (PromptField)toBeRemoved.get( i );
                        pf.tableSource = null;
                        pf.parameterName = null;
                        if( ReportViewerSupport.isDetailEnabled() )
                        {
                            ReportViewerSupport.logDebug( "[TableSource(SP) " + this.alias + "]remove PromptField " +
                                    pf.getName() );
                        }
                        engine.getFields().removePromptField( pf.indexOf() );
                    }
                    // add new result columns
                    for( int i = 0; i < spNames.size(); i++ )
                    {
                        String fName = spNames.get( i );
                        if( fields.containsName( fName ) )
                        {
                            continue;
                        }
                        // add field to table and fields with cc type
                        int type = spTypes.get( i );
                        if( ReportViewerSupport.isDetailEnabled() )
                        {
                            ReportViewerSupport.logDebug( "[TableSource(SP) " + this.alias + "]add Column " +
                                    fName + " " + type );
                        }
                        try
                        {
                            addColumn( fName, type );
                        }
                        catch( ReportException re )
                        {
                            if( ReportViewerSupport.isDetailEnabled() )
                            {
                                ReportViewerSupport.logDebug( "[TableSource(Tbl) " + this.alias + "] ignore Column " +
                                        fName + " because of invalid column type " + type );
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
        else
        {
            if( datasource.getConnection() == null )
            {
                return;
            }
            switch( getType() )
            {
                case TYPE_TABLE_OR_VIEW:
                case TYPE_COMMAND:
                {
                    Connection con;
                    Statement stmt = ( con = datasource.getConnection() ).createStatement();
                    try
                    {
                        ResultSetMetaData rsMetaData;
                        int columnCount;
                        ResultSet resultSet;
                        String cmd;
                        if( getType() == TYPE_COMMAND )
                        {
                            // Prompt placeholders are filled in before the query, so the command
                            // can run to read its columns.
                            String sqlStatement = DatabaseTables.normalizeSql( sql );
                            cmd = datasource.getDatabase().replacePromptFieldValues( new StringBuffer( sqlStatement ), engine.reportState, true );
                        }
                        else
                        {
                            // The condition 1=0 returns no rows, so only the column metadata is
                            // read.
                            cmd = "select * from " + getQualifiedName() + " where 1=0";
                        }
                        resultSet = stmt.executeQuery( cmd );
                        columnCount = ( rsMetaData = resultSet.getMetaData() ).getColumnCount();

                        StringList names = new StringList( columnCount );
                        IntList types = new IntList();
                        for( int i = 0; i < columnCount; i++ )
                        {
                            names.add( rsMetaData.getColumnName( i + 1 ) );
                            // save original type of column
                            types.add( DatabaseTables.mapSqlTypeToCCType( rsMetaData.getColumnType( i + 1 ) ) );
                        }
                        StringList toRemove = new StringList();
                        int index;
                        for( int i = 0; i < getColumnCount(); i++ )
                        {
                            String fieldName = getColumnName( i );
                            if( ( index = names.indexOf( fieldName ) ) == -1 )
                            {
                                checkFieldNotUsed( fieldName );
                                toRemove.add( fieldName );
                                continue;
                            }
                            // update columnType of field when it can be changed
                            DatabaseField field = getDatabaseField( fieldName );
                            try
                            {
                                field.setValueType( types.get( index ) );
                            }
                            catch( IllegalArgumentException iae )
                            {
                                checkFieldNotUsed( fieldName );
                                toRemove.add( fieldName );
                            }
                        }
                        for( int i = 0; i < toRemove.size(); i++ )
                        {
                            String fieldToRemove = toRemove.get( i );
                            if( ReportViewerSupport.isDetailEnabled() )
                            {
                                ReportViewerSupport.logDebug( "[TableSource(Cmd) " + this.alias +
                                        "] remove Column " + fieldToRemove );
                            }
                            removeColumn( fieldToRemove );
                        }
                        // add new columns
                        for( int i = 0; i < names.size(); i++ )
                        {
                            String fName = names.get( i );
                            if( fields.containsName( fName ) )
                            {
                                continue;
                            }

                            // add field to table and fields with cc type
                            int type = types.get( i );

                            if( ReportViewerSupport.isDetailEnabled() )
                            {
                                ReportViewerSupport.logDebug( "[TableSource(Cmd) " + this.alias + "]add Column " +
                                        fName + " " + type );
                            }
                            try
                            {
                                addColumn( fName, type );
                            }
                            catch( ReportException re )
                            {
                                if( ReportViewerSupport.isDetailEnabled() )
                                {
                                    ReportViewerSupport.logDebug( "[TableSource(Tbl) " + this.alias + "] ignore Column " +
                                            fName + " because of invalid column type " + type );
                                }
                            }
                        }
                        datasource.getDatabase().afterRefresh( this );
                    }
                    finally
                    {
                        try
                        {
                            // Closing failures are ignored so they cannot hide an exception from
                            // the refresh.
                            stmt.close();
                        }
                        catch( Throwable t )
                        {
                            // ignore closing of stmts
                        }
                    }
                    break;
                }
                case TYPE_PROCEDURE:
                {
                    this.parameterList = new Database.ParameterList();
                    // The false argument loads parameters without testing whether the identifier
                    // is a procedure.
                    datasource.getDatabase().loadProcedureParameters( this, parameterList, false ); // do not check for procedure type

                    StringList names = new StringList();
                    IntList types = new IntList();
                    if( bindValues )
                    {
                        parameterList.clearValues();
                    }
                    bindPromptFieldValues();
                    // from parameter list detect used parameters
                    for( int i = 0; i < parameterList.size(); i++ )
                    {
                        Database.Parameter p = parameterList.get( i );
                        if( p.input && !p.returnValue )
                        {
                            names.add( p.name );
                            types.add( DatabaseTables.mapSqlTypeToCCType( p.sqlType ) );
                        }
                    }

                    // set promptfield names and types
                    PromptField[] pfs = engine.reportState.promptFields;
                    for( int i = 0; i < names.size(); i++ )
                    {
                        String name = names.get( i ); // SP parameter names
                        boolean found = false;

                        // search for promptFieldNames for SP parameter name i
                        for( int i1 = 0; pfs != null && i1 < pfs.length; i1++ )
                        {
                            if( pfs[i1].name.equalsIgnoreCase( name ) )
                            {
                                found = true;
                                pfs[i1].tableSource = this;
                                pfs[i1].parameterName = names.get( i );
                                pfs[i1].setValueType( types.get( i ) );
                                break;
                            }
                        }
                        if( !found )
                        {
                            // add promptfield and set value type
                            PromptField promptField = engine.getFields().addPromptField( names.get( i ), "", types.get( i ) );
                            promptField.tableSource = this;
                            promptField.parameterName = names.get( i );
                        }
                    }

                    if( bindValues )
                    {
                        // With bindValues set, getResultSet clears the parameter values instead of
                        // binding prompt field values, so this retry runs the procedure with reset
                        // values; the flag is cleared again right after the call.
                        resultSetPending = true;
                    }
                    ResultSet resultSet = getResultSet();
                    resultSetPending = false;
                    ResultSetMetaData rsMetaData;
                    int columnCount = ( rsMetaData = getResultSetMetaData( resultSet ) ).getColumnCount();
                    StringList columnNames = new StringList( columnCount );
                    IntList columnTypes = new IntList();
                    for( int i = 0; i < columnCount; i++ )
                    {
                        String column = rsMetaData.getColumnName( i + 1 );
                        if( "(expression)".equals( column ) )
                        {
                            // Several driver-generated columns can share the name "(expression)";
                            // appending the 1-based position, e.g. "(expression):3", keeps each
                            // one distinct so indexOf and containsName match them one to one.
                            column = column + ":" + ( i + 1 ); // make the generated name unique
                        }
                        columnNames.add( column );
                        // save original type of column
                        columnTypes.add( DatabaseTables.mapSqlTypeToCCType( rsMetaData.getColumnType( i + 1 ) ) );
                    }

                    FieldList toBeRemoved = new FieldList();
                    StringList toRemove = new StringList();
                    int index;
                    for( int i = 0; i < getColumnCount(); i++ )
                    {
                        String fieldName = getColumnName( i );
                        if( ( index = columnNames.indexOf( fieldName ) ) == -1 )
                        {
                            checkFieldNotUsed( fieldName );
                            toRemove.add( fieldName );
                            continue;
                        }
                        // update columnType of field when it can be changed
                        DatabaseField field = getDatabaseField( fieldName );
                        try
                        {
                            field.setValueType( columnTypes.get( index ) );
                        }
                        catch( IllegalArgumentException iae )
                        {
                            checkFieldNotUsed( fieldName );
                            toRemove.add( fieldName );
                        }
                    }
                    // prompt fields of this SP that are no parameter anymore
                    for( int i = 0; pfs != null && i < pfs.length; i++ )
                    {
                        PromptField promptField = pfs[i];
                        String fName = promptField.getName();
                        if( promptField.tableSource == this && !names.contains( fName ) )
                        {
                            toBeRemoved.add( promptField );
                            checkPromptFieldNotUsed( fName );
                        }
                    }
                    for( int i = 0; i < toRemove.size(); i++ )
                    {
                        String fieldToRemove = toRemove.get( i );
                        if( ReportViewerSupport.isDetailEnabled() )
                        {
                            ReportViewerSupport.logDebug( "[TableSource(SP) " + this.alias + "] remove Column " +
                                    fieldToRemove );
                        }
                        removeColumn( fieldToRemove );
                    }
                    for( int i = 0; i < toBeRemoved.size(); i++ )
                    {
                        PromptField pf = (PromptField)toBeRemoved.get( i );
                        pf.tableSource = null;
                        pf.parameterName = null;
                        if( ReportViewerSupport.isDetailEnabled() )
                        {
                            ReportViewerSupport.logDebug( "[TableSource(SP) " + this.alias + "]remove PromptField " +
                                    pf.getName() );
                        }
                        engine.getFields().removePromptField( pf.indexOf() );
                    }
                    // add new result columns
                    for( int i = 0; i < columnNames.size(); i++ )
                    {
                        String fName = columnNames.get( i );
                        if( fields.containsName( fName ) )
                        {
                            continue;
                        }
                        int type = columnTypes.get( i );
                        if( ReportViewerSupport.isDetailEnabled() )
                        {
                            ReportViewerSupport.logDebug( "[TableSource(SP) " + this.alias + "]add Column " +
                                    fName + " " + type );
                        }
                        try
                        {
                            addColumn( fName, type );
                        }
                        catch( ReportException re )
                        {
                            if( ReportViewerSupport.isDetailEnabled() )
                            {
                                ReportViewerSupport.logDebug( "[TableSource(Tbl) " + this.alias + "] ignore Column " +
                                        fName + " because of invalid column type " + type );
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if( ReportViewerSupport.isDetailEnabled() )
            ReportViewerSupport.logDebug( "[TableSource " + this.alias + "] refresh finished" );
    }

    /**
     * Return ResultSetMetaData from ResultSet or, for Oracle functions, from the ResultSet returned by the CallableStatement.
     */
    private ResultSetMetaData getResultSetMetaData( ResultSet rs ) throws SQLException
    {
        ResultSetMetaData rsMetaData = null;
        try
        {
            rsMetaData = rs.getMetaData();
        }
        catch( SQLException e )
        {
            // Metadata is taken from the callable statement's first output object only for a
            // DatabaseOracle database, a message containing "invalid SQL statement" and a
            // parameter list with a return value; in every other case the original exception is
            // rethrown.
            if( datasource.getDatabase() instanceof DatabaseOracle 
                    && e.getMessage().indexOf( "invalid SQL statement" ) != -1
                    && parameterList != null && parameterList.hasReturnValue )
            {
                try
                {
                    // workaround for oracle jdbc driver not implementing resultSetMetaData correctly
                    CallableStatement cs = ( (CallableStatement)rs.getStatement() );
                    ResultSet rsObject = (ResultSet)cs.getObject( 1 );
                    rsMetaData = rsObject.getMetaData();
                    ReportViewerSupport.logDebug( "Use workaround for oracle JDBC driver to receive ResultSetMetaData." );
                }
                catch( Throwable t )
                {
                    ReportViewerSupport.logDebug( t );
                    // Any failure in the fallback rethrows the original SQLException rather than
                    // the fallback's own error.
                    throw e;
                }
            }
            else
            {
                throw e;
            }
        }
        return rsMetaData;
    }

    /* Replaces the given field in the column list at its position or appends it.
     * Also replaces it in the database field list of the report if it is contained there.
     */
    final void removeFieldFromList( DatabaseField field )
    {
        int i0;
        // The field replaces an equal entry at its position, or is appended when none exists.
        if( ( i0 = fields.indexOf( field ) ) != -1 )
        {
            fields.set( field, i0 );
        }
        else
        {
            fields.add( field );
        }
        // In the report's list it is only replaced, never appended.
        if( ( i0 = engine.reportState.databaseFields.indexOf( field ) ) != -1 )
        {
            engine.reportState.databaseFields.set( field, i0 );
        }
    }
}

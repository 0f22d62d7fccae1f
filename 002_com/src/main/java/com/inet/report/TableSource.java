package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.QueryExecutor;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.JoinList;
import com.inet.report.list.JoinOrder;
import com.inet.report.list.QueryLog;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The connection (TableSource) between a Datasource and database table. This object is owner of the
 * DatabaseFields.
 *
 * @see TableSource#getDatabaseFields()
 */
public class TableSource implements ReferenceHolder, NodeParser, Serializable {

    /**
     * Type of the TableSource as SqlCommand.
     */
    public static final int TYPE_COMMAND = 3;

    /**
     * Type flag of the Database Table Definition representing a Table to select from.
     * <PRE>
     * == DatabaseTable:
     * a) alias
     * b) databaseIdentifier (Name of the Table)
     * c) variant1: columns
     * c) variant2: joins
     * </PRE>
     */
    public static final int TYPE_TABLE_OR_VIEW = 1;

    public static final String TYPE_NAME_TABLE = "TABLE";
    public static final String TYPE_NAME_VIEW = "VIEW";
    public static final String TYPE_NAME_SYSTEM_TABLE = "SYSTEM TABLE";

    private String aliasName;
    private String databaseIdentifier;
    private JoinOrder columns = new JoinOrder();
    private String sql;
    /**
     * Defaults to true. It is written to XML only when false.
     */
    private boolean quoteStringPrompts = true;
    private Datasource datasource;
    private Database.RoutineSignature sprocInfo;
    private String[] inputParameterNames;

    /**
     * Type flag of the Database Table Definition representing a Procedure to execute. The database table is a
     * stored procedure within a database. Primary key is the alias.
     */
    public static final int TYPE_PROCEDURE = 2;
    /**
     * Set only while refreshFromDatabase calls getResultSet with output parameters dropped.
     */
    private boolean sprocRefreshing = false;
    /*
     * TYPE_COMMAND:
     * a) alias
     * b) sql
     * c) columns
     *
     * TYPE_PROCEDURE:
     * "Procedure" belongs together with PromptFields.
     */
    private int type = 0;
    Engine engine;

    TableSource(Engine engine, Datasource datasource) {
        this.engine = engine;
        this.datasource = datasource;
    }

    TableSource(String databaseIdentifier, String alias, Engine engine, Datasource datasource) throws ReportException {
        this(engine, datasource);
        setAliasName(alias);
        setDatabaseIdentifierName(databaseIdentifier);
    }

    /**
     * Get the type of this TableSource.
     * @return {@link #TYPE_TABLE_OR_VIEW}, {@link #TYPE_PROCEDURE} or {@link #TYPE_COMMAND}
     * @throws SQLException if there was an error while determine the type.
     * @throws ReportException internal exception.
     */
    public int getType() throws SQLException, ReportException {
        // A type of 0 means not yet determined. setLocation resets it to 0, so the next call
        // detects the type again.
        if (type == 0) {
            determineType();
        }
        return type;
    }

    private void determineType() throws SQLException, ReportException {
        // A set SQL command decides the type without asking the database.
        if (sql != null) { // sqlCommand
            type = TYPE_COMMAND;
            return;
        }
        // sprocInfo is created before the scan, so it is non-null for procedures and for tables
        // alike. For commands the method returns earlier and sprocInfo stays unset.
        sprocInfo = new Database.RoutineSignature();
        DataFactory df = datasource.getDataFactoryChecked(false);
        if (df instanceof Database && ((Database) df).scanSourceType(this, sprocInfo, true)) { // stored procedure
            type = TableSource.TYPE_PROCEDURE;
        } else {
            type = TableSource.TYPE_TABLE_OR_VIEW;
        }
    }

    /**
     * Errors during detection are only logged. For a command table source, or when detection
     * failed early, this returns null.
     */
    Database.RoutineSignature getSprocInfo() {
        if (sprocInfo == null) {
            try {
                determineType();
            } catch (Exception e) {
                BaseUtils.error("Check type of TableSource is failed");
                BaseUtils.error(e);
            }
        }
        return sprocInfo;
    }

    private void updateReferences() {

        // Prompt and formula references are tracked only for command table sources. They are
        // rebuilt from the current SQL each time.
        if (type == TableSource.TYPE_COMMAND) {
            resetReferences();
            if (sql != null && sql.length() > 0) {
                setReferences();
            }
        }
    }

    /**
     * Opens a ResultSet for this TableSource. The caller of this method must always close the ResultSet with
     * {@link ResultSet#close()}, otherwise a connection leak will occur. The most safe way to call this method
     * is within a try block:
     *
     * <pre>
     * ResultSet resultSet = tableSource.getResultSet();
     * try {
     * while( resultSet.next() ){
     * do...
     * }
     * } finally {
     * resultSet.close();
     * }
     * </pre>
     * @return Opens the ResultSet for this TableSource, must not be null
     * @throws ReportException if the SQL is invalid or other errors occurred.
     * @throws SQLException if the JDBC-API does not allow the execution
     * @see Database#useJdbcDriver()
     */
    public @Nonnull ResultSet getResultSet() throws ReportException, SQLException {
        DataFactory df = datasource.getDataFactory();
        if (!QueryExecutor.isJdbc(df)) {
            // Only JDBC factories can produce a ResultSet here. Any other factory raises
            // useJDBCIsFalse.
            throw ReportExceptionFactory.createReportException(ErrorCode.useJDBCIsFalse, df.getClass().getName());
        }
        Connection con = datasource.getConnection();

        ResultSet rs;
        final Database database = (Database) df;
        switch (getType()) {
            case TableSource.TYPE_PROCEDURE:
                // During a refresh that drops output parameters, refreshFromDatabase has already
                // applied the prompt values. Here only the output parameters are removed before
                // the procedure runs.
                if (sprocRefreshing) {
                    getSprocInfo().removeOutputParameters();
                } else {
                    applySprocParameters();
                }
                rs = database.executeProcedure(engine, this);
                break;

            case TableSource.TYPE_COMMAND:
                updateReferences();
                String sql = database.replacePromptValues(this.sql, engine.reportData, false, quoteStringPrompts);
                // The statement is stored as the report's active statement before the query runs.
                engine.reportData.activeStatement = con.createStatement();
                StatementRegistry.applyFetchSize(engine.reportData, engine.reportData.activeStatement);
                rs = QueryExecutor.executeQuery(engine.reportData.activeStatement, sql, null);
                break;

            default:
                String selectSql = buildSelectSql();
                if (BaseUtils.isInfo()) {
                    BaseUtils.info(selectSql);
                }
                Statement st = datasource.getConnection().createStatement();
                engine.reportData.activeStatement = st;
                rs = QueryExecutor.executeQuery(st, selectSql, null);
        }
        return rs;
    }

    /**
     * @return "SELECT field1, field2, .. , fieldn FROM databaseIdentifier aliasName"
     * @throws SQLException if the database access fails
     * @throws ReportException if the columns can not be determined
     */
    private String buildSelectSql() throws SQLException, ReportException {
        String identifier = getQuotedIdentifier();

        JoinOrder referencedColumns = getColumnsForResultSet((JoinList) null, (ResultSet) null);
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");

        // With no referenced columns the statement selects the constant 1, so the SQL stays valid.
        if (referencedColumns.size() > 0) {
            Database database = datasource.getDatabase();
            for (int i = 0; i < referencedColumns.size(); i++) {
                if (i > 0) {
                    sb.append(',').append(' ');
                }
                sb.append(database.getSqlIdentifier_Alias(engine.getDatabaseTables(),
                        referencedColumns.getField(i).getName()));
            }
        } else {
            sb.append('1');
        }

        // This yields, for example, "SELECT c.ID, c.NAME FROM CUSTOMERS AS c" when the configured
        // alias token is "AS".
        sb.append(" FROM ").append(identifier) // Table
                .append(' ').append(datasource.getDatabase().getConfiguration().getAliasToken()).append(' ') // AS
                .append(aliasName); // Alias

        return sb.toString();
    }

    /**
     * {[? =]CALL [owner/]{proc_name}[([{?out_param},] parameter[,...])]}
     * @return {[? =]CALL [database/]{proc_name}[([{?out_param},] parameter[,...])]}
     */
    private String buildCallSql(boolean fullSql) throws ReportException, SQLException {

        StringBuffer temp = new StringBuffer();
        // Type detection also fills sprocInfo, which the call syntax below needs.
        if (type == 0) {
            determineType();
        }
        Database.RoutineSignature info = getSprocInfo();

        if (info.hasReturnValue()) {
            temp.append("{?=call ");
        } else {
            temp.append("{call ");
        }
        temp.append(getQuotedIdentifier());
        // Two parameters and a return value give "{?=call NAME(?,?)}". With no parameters no
        // parentheses are written, as in "{call NAME}". With fullSql each "?" becomes
        // "{?paramName}".
        int count = info.getParameterCount();
        for (int i = 0; i < count; i++) {
            temp.append(i == 0 ? '(' : ',');

            if (fullSql) {
                temp.append("{?" + info.getParameter(i).columnName + "}");
            } else {
                temp.append("?");
            }
            if (i == count - 1) {
                temp.append(')');
            }
        }
        temp.append('}');

        return temp.toString();
    }

    /**
     * Checks whether this TableSource still works on the current datasource. For a database table a SELECT
     * without rows is executed.
     * @throws ReportException if the TableSource does not work anymore
     */
    public void checkExistsOnCurrentDatasource() throws ReportException {
        try {
            if (getType() == TableSource.TYPE_COMMAND) {
                // For a command the check is a full refresh, which can also add or remove columns.
                refresh();
            } else if (getType() == TableSource.TYPE_PROCEDURE) {
                applySprocParameters();
                datasource.getDatabase().executeProcedure(engine, this);
            } else {
                JoinOrder referencedColumns = getColumnsForResultSet((JoinList) null, (ResultSet) null);
                StringBuffer sb = new StringBuffer();
                sb.append("SELECT ");

                if (referencedColumns.size() > 0) {
                    for (int i = 0; i < referencedColumns.size(); i++) {
                        if (i > 0) {
                            sb.append(',').append(' ');
                        }
                        sb.append(datasource.getDatabase().getSqlIdentifier_Alias(engine.getDatabaseTables(),
                                referencedColumns.getField(i).getName()));
                    }
                } else {
                    sb.append('1');
                }

                sb.append(" FROM ").append(getQuotedIdentifier()) // Table
                        .append(' ').append(datasource.getDatabase().getConfiguration().getAliasToken()).append(' ') // AS
                        .append(aliasName); // Alias
                // The same SELECT as buildSelectSql is rewritten to return no rows, so only the
                // existence of the table and columns is tested.
                String sql2 = DatabaseTables.changeWhereToNoRows(sb.toString());
                if (datasource.getDatabase().useJdbcDriver() || datasource.getConnection() != null) {
                    Statement st = datasource.getConnection().createStatement();
                    engine.reportData.activeStatement = st;
                    QueryExecutor.executeQuery(st, sql2, null);
                }
            }
        } catch (SQLException e) {
            // The connection is closed before the error is reported. The error code depends on
            // whether a SQL command is set.
            datasource.closeConnection(); // didn't work and close connection
            Object[] parameters;
            if (getSql() != null) {
                parameters = new Object[]{getAlias(), e.getLocalizedMessage()};
                throw ReportExceptionFactory.createReportException(ErrorCode.commandDoesNotWorkAnymore, parameters);
            } else {
                parameters = new Object[]{getAlias(), e.getLocalizedMessage()};
                throw ReportExceptionFactory.createReportException(ErrorCode.reportDoesNotWorkAnymore, parameters);
            }
        }
    }

    private void applySprocParameters() {
        PromptField[] pfs = engine.reportData.getPromptFieldArray();
        if (pfs != null) {
            for (int i = 0; i < pfs.length; i++) {
                String sprocName = pfs[i].sprocParamName;
                // Only prompts bound to this table source with a non-blank parameter name supply
                // values.
                if (pfs[i].sprocTableSource != this || sprocName == null || sprocName.trim().length() == 0) {
                    continue;
                }

                // we have found a PromptField which is for correct Tablesource with correct sprocName
                Database.RoutineSignature info = getSprocInfo();
                if (info.hasParameter(sprocName)) {
                    try {
                        info.setParameterValue(sprocName, pfs[i].getValue());
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[DB] SP Parameter" + i + " sprocName " + sprocName + " set value: "
                                    + pfs[i].getValue());
                        }
                    } catch (ReportException e) {
                        // the value is ignored
                    }
                } else {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[DB] Parameter " + sprocName + " not found. Available parameters:");
                        for (int k = 0; k < info.getParameterCount(); k++) {
                            if (info.getParameter(k) != null) {
                                BaseUtils.debug("[DB] " + info.getParameter(k).columnName);
                            }
                        }
                    }
                }
            }
        }

        DatabaseTables tables = engine.reportData.getDatabaseTables();
        if (tables.getSprocParametersForBuggyDriver() != null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[DB] sp_parameter_for_buggy_JDBCDriver");
                for (int i = 0; i < engine.reportData.getDatabaseTables().getSprocParametersForBuggyDriver().size(); i++) {
                    BaseUtils.debug("[DB] " + engine.reportData.getDatabaseTables().getSprocParametersForBuggyDriver().elementAt(i));
                }
            }
            // Workaround for JDBC drivers that return stored procedure parameters without names:
            // the configured values are set in order to the unnamed parameters.
            int i = 0;
            Database.RoutineSignature info = getSprocInfo();
            for (int k = 0; k < info.getParameterCount(); k++) {
                Database.SprocParameter sp = info.getParameter(k);
                if (sp.columnName == "der Treiber hat keinen Namen geliefert"
                        || sp.columnName.startsWith("(expression)")) {
                    try {
                        if (sp.inParameter && !sp.outParameter) {
                            setSprocParameterValue(sp, engine.reportData.getDatabaseTables().getSprocParametersForBuggyDriver().elementAt(i++), false);
                        }
                    } catch (ReportException reportEx1) {
                        // for string parameters retry the formula with additional quotes
                        if (sp.dataType == Types.VARCHAR || sp.dataType == Types.CHAR
                                || sp.dataType == Types.CLOB || sp.dataType == Types.OTHER) {
                            try {

                                // i was already incremented before the failing call, so i - 1 is
                                // the value whose formula failed.
                                String s = engine.reportData.getDatabaseTables().getSprocParametersForBuggyDriver().elementAt(i - 1);
                                if (BaseUtils.isDebug()) {
                                    BaseUtils.debug("Parsing the formula of " + s
                                            + " failed, retrying with additional quotes");
                                }
                                setSprocParameterValue(sp, s, true);

                            } catch (ReportException e) {
                                // Not much to do here
                            }
                        } else if (BaseUtils.isDebug()) {
                            BaseUtils.debug(reportEx1);
                        }
                    } catch (NullPointerException e) {
                        // default values(are already set)
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // more parameters than configured values: do not keep a random value
                        sp.value = null;
                    }
                }
            }
        }
    }

    /**
     * A null value counts as "". One pair of matching outer double or single quotes is stripped. A
     * "FORMULA:" prefix, matched case-insensitively, marks the rest as a formula. If ll is set,
     * that formula is wrapped in double quotes before evaluation. For example, "'formula:x'" is
     * evaluated as x.
     */
    private void setSprocParameterValue(Database.SprocParameter sp, String value, boolean ll) throws ReportException {
        if (value == null) {
            value = "";
        }

        String str = value.trim();
        if (str.length() > 1 && (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"'
                || str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'')) {
            value = str.substring(1, str.length() - 1);
        }

        Object pfvalue = null;
        boolean isformula = false;

        if (value.toUpperCase().startsWith("FORMULA:")) { // sqlFormulaLabel
            isformula = true;
            // 8 is the length of "FORMULA:".
            value = value.substring(8);
        }

        if (isformula) {

            if (ll) {
                value = "\"" + value + "\"";
            }

            pfvalue = engine.reportData.getFormulaParser().evaluate(value, false, null, null);
        } else {
            pfvalue = value;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[DB] set sproc value: " + pfvalue);
        }
        sp.value = pfvalue;
    }

    /**
     * Adds a column to this TableSource.
     * @param columnName the name of the column.
     * @param valueType the type of the added column as defined by {@link ComponentConstants} DATATYPE_TYPE_...
     * @throws ReportException if the type is not allowed.
     */
    public void addColumn(String columnName, int valueType) throws ReportException {
        if (!DataTypes.isValidType(valueType)) {
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidColumnType, new Integer(valueType));
        }
        if (columnName != null) {
            DatabaseField s = createField(columnName, valueType);
            columns.addField(s);
            engine.reportData.getDatabaseFieldList().addField(s);
            // The field is in both the column list and the report field list before listeners are
            // notified.
            Fields.notifyFieldChanged(engine.reportData, s, 0);
        }
    }

    /**
     * Adds a column to this TableSource.
     * @param columnName the internal name of the column.
     * @param valueType the type of the added column as defined by {@link ComponentConstants} DATATYPE_TYPE_...
     * @param title The display name of the column.
     * @throws ReportException if the type is not allowed.
     */
    public void addColumn(String columnName, int valueType, String title) throws ReportException {
        if (!DataTypes.isValidType(valueType)) {
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidColumnType, new Integer(valueType));
        }
        if (columnName != null) {
            DatabaseField s = createField(columnName, valueType);
            columns.addField(s);
            engine.reportData.getDatabaseFieldList().addField(s);
            // The label is set before the notification, so listeners see it.
            s.setColumnLabel(title);
            Fields.notifyFieldChanged(engine.reportData, s, 0);
        }
    }

    /**
     * This performs no type or name check and sends no change notification.
     */
    void attachField(DatabaseField s) {
        s.tableSource = this;
        columns.addField(s);
        engine.reportData.getDatabaseFieldList().addField(s);
    }

    /**
     * The check runs first, so a field that is still in use stays in both lists.
     */
    void removeColumnField(DatabaseField field) throws ReportException {
        ensureFieldRemovable(field);
        engine.reportData.getDatabaseFieldList().removeField(field);
        columns.removeField(field);
    }

    private DatabaseField createField(String name, int valueType) throws ReportException {
        if (!DataTypes.isValidType(valueType)) {
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidColumnType, new Integer(valueType));
        }
        if (name == null || name.length() == 0) {
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidColumnName, name);
        }

        DatabaseField s = new DatabaseField(engine.reportData);
        // Full names are "alias.column". Alias "c" and column "ID" give "c.ID", with short name
        // "ID".
        s.name = aliasName + "." + name;
        s.tableSource = this;
        s.valueType = valueType;
        s.shortName = name;

        return s;
    }

    /**
     * Returns a Field that has a name=alias.columnName
     * @param index int
     * @return Field
     */
    public DatabaseField getDatabaseField(int index) {
        return columns.getField(index);
    }

    /**
     * Returns a field with given name. The prefix "alias." is added automatically.
     * @param columnName the name of the column.
     * @return Field
     */
    public DatabaseField getDatabaseField(String columnName) {
        // Lookup is by the alias-prefixed name, so the column name passed in must not contain the
        // alias.
        int i = columns.indexOf(aliasName + "." + columnName);
        if (i >= 0) {
            return columns.getField(i);
        } else {
            return null;
        }
    }

    /**
     * Returns an array of the DatabaseFields that belong to this TableSource.
     * @return the fields.
     */
    public DatabaseField[] getDatabaseFields() {
        return columns.toFieldArray();
    }

    /**
     * Return the column name of the column with the given index.
     * @param columnIndex the index of the column to get
     * @return Name of the column.
     */
    public String getColumnName(int columnIndex) {
        return columns.getField(columnIndex).getShortName();
    }

    /**
     * Returns the names of all columns.
     * @return the column names.
     */
    public String[] getColumnNames() {
        int size = getColumnCount();
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = getColumnName(i);
        }
        return names;
    }

    /**
     * Returns the types of all columns.
     * @return the column types.
     */
    public int[] getColumnTypes() {
        int size = getColumnCount();
        int[] names = new int[size];
        for (int i = 0; i < size; i++) {
            names[i] = getColumnType(i);
        }
        return names;
    }

    /**
     * Return the type of the column with the given index.
     * @param columnIndex the index of the column to get
     * @return int Type of the column.
     * @throws IndexOutOfBoundsException if the index is wrong
     * @see com.inet.report.ComponentConstants#DATATYPE_STRING
     * @see com.inet.report.ComponentConstants#DATATYPE_BYTEARRAY
     * @see com.inet.report.ComponentConstants#DATATYPE_BOOLEAN
     */
    public int getColumnType(int columnIndex) throws IndexOutOfBoundsException {
        return columns.getField(columnIndex).getValueType();
    }

    int getColumnTypeByName(String name) throws ReportException {
        if (name == null) {
            throw ReportExceptionFactory.createReportException(ErrorCode.NoColumn, new Object[]{});
        }
        for (int i = 0; i < columns.size(); i++) {
            // Short names are compared case-insensitively, and the first match wins.
            if (name.equalsIgnoreCase(columns.getField(i).getShortName())) {
                return columns.getField(i).getValueType();
            }
        }
        throw ReportExceptionFactory.createReportException(ErrorCode.NoColumn, new Object[]{name});
    }

    /**
     * Removes and deletes a column out of the column list of this TableSource. A column can only be removed if
     * it is not refered from other ReportComponents like Tables. A refered column has numerous references like
     * Formulas, Columns in Table-ReportComponents, Section expert etc. You have to remove all these references
     * first before you is able to delete the column.
     * @param columnName Name of the column to delete
     * @throws ReportException if the column is still in use
     */
    public void removeColumn(String columnName) throws ReportException {
        // A missing column is ignored. An in-use column throws before any join is changed.
        if (columns.indexOf(aliasName + "." + columnName) == -1) {
            return;
        }
        canRemoveColumn(columnName);
        Fields pfs = engine.reportData.getFields();
        // Remove Joins
        JoinList jl = engine.reportData.getDatabaseTables().getJoinList();
        // Join conditions that use the removed column on this table source's side are dropped.
        // Joins left without conditions are removed.
        for (int i = 0; i < jl.size(); i++) {
            Join j = jl.get(i);
            if (j.getSourceAlias().equals(this.getAlias())) {
                for (int k = 0; k < j.getConditionCount(); k++) {
                    if (j.getConditionSourceColumn(k).equals(columnName)) {
                        // Remove Condition from Join because it is invalid
                        j.removeCondition(k);
                        // Stepping back makes the loop check the condition that moved into slot k.
                        k--;
                        continue;
                    }
                }
            }
            if (j.getTargetAlias().equals(this.getAlias())) {
                for (int k = 0; k < j.getConditionCount(); k++) {
                    if (j.getConditionTargetColumn(k).equals(columnName)) {
                        // Remove Condition from Join because it is invalid
                        j.removeCondition(k);
                        k--;
                        continue;
                    }
                }
            }

            if (j.getConditionCount() == 0) {
                // remove join
                jl.removeAt(i);
                i--;
            }
        }
        DatabaseField df = pfs.getDatabaseField(aliasName + "." + columnName);
        if (df != null) {
            BaseUtils.info(Msg.getMsg("removing", df.paramString()));
        }
        engine.reportData.getDatabaseFieldList().removeField(df);
        columns.removeField(df);
        if (df != null) {
            engine.reportData.getFields().fieldChanged(df, 1);
        }
    }

    /**
     * Check if the column exists and is is not referenced. This call do not removes the a column. It just check
     * if the column can be removed.
     * @param columnName Name of the column
     * @throws ReportException with the ErrorCode DBFieldIsUsed
     */
    public void canRemoveColumn(String columnName) throws ReportException {
        Fields pfs = engine.reportData.getFields();
        DatabaseField field = pfs.getDatabaseField(aliasName + "." + columnName);
        if (field == null) { // field does not exists
            return;
        }
        ensureFieldRemovable(field);
    }

    private void ensureFieldRemovable(DatabaseField field) throws ReportException {
        // References held only by joins do not block removal, because removeColumn cleans up the
        // joins itself.
        if (field.getReferenceHolderCount() > 0) {
            boolean onlyJoins = true;
            ReferenceHolder[] refs = field.getReferenceHolders();
            for (int i = 0; i < refs.length; i++) {
                if (!(refs[i] instanceof Join)) {
                    onlyJoins = false;
                    break;
                }
            }
            if (!onlyJoins) {
                String refList = "";
                ArrayList<Object> refList2 = new ArrayList<Object>();
                refList2.add(field.getName());
                refList2.add(aliasName);
                String temp;
                int index = 2;
                for (int j = 0; j < field.getReferenceHolderCount(); j++) {

                    ReferenceHolder holder = field.getReferenceHolders()[j];
                    if (holder instanceof Field) {
                        temp = ((Field) holder).getRefName();
                        temp = temp + " (" + holder.getClass().getSimpleName() + ")";
                    } else if (holder instanceof FieldElement) {
                        FieldElement fe = (FieldElement) holder;
                        Section section = (Section) fe.getParent();
                        String sectionName = "";
                        if (section != null) {
                            Area area = (Area) section.getParent();
                            sectionName += area.getTypeAsString();
                            // The section name is appended only when the area has more than one
                            // section.
                            if (area.getSectionCount() > 1) {
                                sectionName += "(" + section.getSectionNameByNumber(section.indexOf()) + ")";
                            }
                        }

                        // The position is the element's coordinates divided by 15 with integer
                        // division, so x = 300 is reported as 20.
                        temp = Msg.getMsg(ErrorCode.DBFieldIsUsedFieldPosition.name(), Integer.valueOf(fe.getX() / 15),
                                Integer.valueOf(fe.getY() / 15), sectionName);

                    } else {
                        temp = holder.getClass().getSimpleName();
                    }
                    refList += temp + '\n';
                    index++;
                }
                refList2.add(refList);
                // The message arguments are the field name, the alias and the holders, one per
                // line.
                throw ReportExceptionFactory.createReportException(ErrorCode.DBFieldIsUsed, refList2.toArray());
            }
        }
    }

    void checkPromptFieldUnused(String name) throws ReportException {
        // Without an engine, report data or field list there is nothing to check.
        if (engine == null || engine.reportData == null || engine.reportData.getFields() == null) {
            return;
        }

        PromptField prompt = engine.reportData.getFields().getPromptField(name);
        if (prompt == null) {
            return;
        }
        // A prompt referenced only by this table source may be removed. Any other use throws
        // usedByField and lists all holders.
        if (prompt.isUsed() && !prompt.isOnlyReferencedBy(this)) {
            StringBuilder sb = new StringBuilder();
            ReferenceHolder[] referenceHolders = prompt.getReferenceHolders();
            for (int i = 0; i < referenceHolders.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                ReferenceHolder h = referenceHolders[i];
                if (h instanceof Field) {
                    String fieldname = ((Field) h).getName();
                    sb.append(fieldname);
                } else if (h instanceof ReportComponent) {
                    sb.append(((ReportComponent) h).paramString());
                } else {
                    sb.append(h);
                }
            }
            throw ReportExceptionFactory.createReportException(ErrorCode.usedByField, prompt.getName(), sb);
        }
    }

    void clearColumns() {
        columns.clear();
    }

    /**
     * JDBC data sources also reject reserved keywords, while others get only the character check.
     * The name is stored as given, including quotes.
     */
    void setAliasName(String name) throws ReportException {
        if (QueryExecutor.isJdbc(datasource.getDataFactoryChecked(false))) {
            checkAliasValidity(name);
        } else {
            validateAliasName(name);
        }
        this.aliasName = name;
    }

    void setAliasNameUnchecked(String name) {
        this.aliasName = name;
    }

    /**
     * Static initializers run in source order, so this set exists before the static block below
     * fills it.
     */
    private static Set<String> reservedKeywords = new HashSet<String>();

    /**
     * Surrounding double quotes are stripped first. The first character must be a letter or '['.
     * The rest may be letters, digits, '_', ';', '-', '$' or ']'. The unquoted name is returned.
     */
    private static String validateAliasName(String c) throws ReportException {
        if (c == null || c.length() == 0) {
            throw ReportExceptionFactory.createReportException(ErrorCode.noEmptyAliasAllowed);
        }

        if (c.charAt(0) == '"' && c.charAt(c.length() - 1) == '"') {
            c = c.substring(1, c.length() - 1);
        }

        // ALPHANUM | '_' | ';' | '-' | '$'
        for (int i = 0; i < c.length(); i++) {
            char cur = c.charAt(i);
            if (i == 0) {
                if (!Character.isLetter(cur) && cur != '[') {
                    throw ReportExceptionFactory.createReportException(ErrorCode.firstCharIsNotALetter);
                }
            } else {
                if (!Character.isLetterOrDigit(cur) && cur != '_' && cur != ';' && cur != '-' && cur != '$'
                        && cur != ']') {
                    throw ReportExceptionFactory.createReportException(ErrorCode.illegalCharInAliasname,
                            new Character(cur));
                }
            }
        }
        return c;
    }

    /**
     * @param alias the alias to check
     * @throws ReportException with ErrorCode.keywordsAsAlias, ErrorCode.firstCharIsNotALetter,
     * ErrorCode.illegalCharInAliasname or ErrorCode.noEmptyAliasAllowed
     */
    public static void checkAliasValidity(String alias) throws ReportException {
        String s = validateAliasName(alias);
        // Entries are upper case, so the keyword check ignores case. A quoted "Order" is rejected
        // as ORDER.
        if (reservedKeywords.contains(s.toUpperCase())) {
            throw ReportExceptionFactory.createReportException(ErrorCode.keywordsAsAlias, s);
        }
    }

    // -------------------------------------------------------------------
    // Renaming of Alias
    // -------------------------------------------------------------------

    /**
     * The Alias of this TableSource will be changed. This changes all references and column entries.
     * @param newName the new alias name
     * @throws ReportException with ErrorCode.DuplicateAliases
     */
    public void changeAliasReferences(String newName) throws ReportException {
        // The duplicate check and the alias validation happen before any reference is changed. The
        // old name is read first because setAliasName replaces it.
        String oldName = getAlias();
        if (engine.reportData.getDatabaseTables().containsAlias(newName)) {
            throw ReportExceptionFactory.createReportException(ErrorCode.DuplicateAliases, new Object[]{newName});
        }

        setAliasName(newName);
        engine.reportData.getFields().changeAllAliases(oldName, newName, getDatasource());
    }

    /**
     * A proc(...) wrapper is removed case-insensitively, assuming ")" is the last character.
     * "owner.proc(db.sp)" becomes "db.owner.sp", and "owner.proc(sp)" becomes "owner.sp".
     */
    void setIdentifierInternal(String name) {
        int i1 = name.toLowerCase().indexOf("proc(");
        if (i1 >= 0) {
            // strip a proc(...) wrapper from the identifier
            final String dbName = name.substring(i1 + 5, name.length() - 1);
            int pos = dbName.indexOf('.');
            if (pos != -1) {
                if (i1 > 0) {
                    i1--;
                }
                name = dbName.substring(0, pos + 1) + name.substring(0, i1) + dbName.substring(pos, dbName.length());
            } else {
                name = name.substring(0, i1) + dbName;
            }
        }
        this.databaseIdentifier = name;
    }

    /**
     * Sets the name of the database identifier (table or stored procedure name). Ex.: CUSTOMERS
     * @param name the name of the database identifier.
     * @throws ReportException with the ErrorCode noEmptyIdentifierNameAllowed
     */
    public void setDatabaseIdentifierName(String name) throws ReportException {
        // Only null and empty names are rejected, and any proc(...) wrapper is unwrapped.
        if (name == null || name.length() == 0) {
            throw ReportExceptionFactory.createReportException(ErrorCode.noEmptyIdentifierNameAllowed);
        }
        setIdentifierInternal(name);
    }

    /**
     * Returns the number of columns that belong to this TableSource.
     * @return the number of columns
     */
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Returns the name which is unique for this report
     * @return String
     */
    public String getAlias() {
        return aliasName;
    }

    /**
     * Get the name of the Table or the Stored Procedure within a Database Datasource.
     * @return String
     */
    public String getDatabaseIdentifier() {
        return databaseIdentifier;
    }

    /**
     * The data factory must be a Database, because the cast has no check.
     */
    String getQuotedIdentifier() {
        DataFactory df = datasource.getDataFactoryChecked(false);
        return ((Database) df).getSqlIdentifier(this, df.getConfiguration().isUseEscapeEverything());
    }

    /**
     * With a one-character quote string, "\"dbo\".\"T\"" becomes dbo.T. A missing quote string
     * returns the identifier unchanged.
     */
    String getIdentifierWithoutQuotes() {
        String ii = getQuotedIdentifier();
        if (ii == null) {
            return null;
        }

        String q = datasource.getDatabase().getIdentifierQuoteString();
        if (q == null || q.length() == 0) {
            return ii;
        }
        int pos;
        while ((pos = ii.indexOf(q)) != -1) {
            ii = ii.substring(0, pos) + ii.substring(pos + 1);
        }
        return ii;
    }

    /**
     * Replaces the first element of the databaseidentifier by location. For example databaseIdentifier is foo.foo
     * (table foo in database foo) setLocation( "bar", null) would replace it to bar.foo
     * @param location the new location, an empty string removes the location
     * @param newDatasource the new datasource to use. If null the old datasource will be used.
     */
    public void setLocation(String location, Datasource newDatasource) {
        // The type is reset because a new location or data source may hold a different kind of
        // object. The move happens even when location is null.
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[TableSource " + getAlias() + " DS#" + getDatasource().getIndex() + "]setLocation "
                    + location + "  new DS#" + newDatasource);
        }
        type = 0;
        if (newDatasource != null && datasource != newDatasource) {
            datasource.moveTableSource(this, newDatasource);
        }
        if (location == null) {
            return;
        }
        // Everything up to the last dot is replaced. "a.b.c" with "x" gives "x.c", "CUST" with
        // "db" gives "db.CUST", and "" turns "a.b.c" into "c".
        int pos2 = databaseIdentifier.lastIndexOf('.');
        if (pos2 == -1) {
            if (location.length() > 0) {
                databaseIdentifier = location + '.' + databaseIdentifier;
            }
        } else {
            if (location.length() > 0) {
                databaseIdentifier = location + "."
                        + databaseIdentifier.substring(pos2 + 1, databaseIdentifier.length());
            } else {
                databaseIdentifier = databaseIdentifier.substring(pos2 + 1, databaseIdentifier.length());
            }
        }
    }

    /**
     * Returns the aliasName.
     * @return String
     */
    @Override
    public String toString() {
        return aliasName;
    }

    /**
     * Table sources are equal when their aliases are equal. One whose alias is null equals only
     * itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TableSource)) {
            return false;
        }
        TableSource table = (TableSource) o;
        if (table.aliasName == null) {
            return false;
        } else if (table.aliasName.equals(aliasName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return the current SQL without prompt field substitution.
     */
    public String getSql() {
        return sql;
    }

    /**
     * Calculates the query with correctly set promptfield values.
     * @return the query with correctly set promptfield values.
     * @throws ReportException if the prompt values can not be set
     */
    public String getSqlWithPromptFieldValues() throws ReportException {
        // References are rebuilt before substitution so they match the current SQL.
        updateReferences();
        return datasource.getDatabase().replacePromptValues(sql, engine.reportData, false, quoteStringPrompts);
    }

    String getDefaultSql(boolean fullSql) throws ReportException, SQLException {
        if (!QueryExecutor.isJdbc(datasource.getDataFactory())) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Call of getDefaultSql from non JDBC database class.");
            }
            return "";
        }
        switch (getType()) {
            case TableSource.TYPE_PROCEDURE:
                return buildCallSql(fullSql);

            case TableSource.TYPE_COMMAND:
                return this.sql;

            default:
                return buildSelectSql();
        }
    }

    /**
     * Blank SQL is stored as null. References are rebuilt, and the type becomes command even for
     * null.
     */
    public void setSql(String command) {
        resetReferences();
        if (command != null && command.trim().length() == 0) {
            command = null; // prevent an empty Sql
        }
        sql = command;
        setReferences();
        type = TableSource.TYPE_COMMAND;
    }

    /**
     * Specifies whether string prompt values are interpreted as literal or if the are translated into SQL
     * expressions. By default true which uses literal SQL sequences.
     * @param quoteStringPrompts true to quote string prompt values
     */
    public void setQuoteStringPrompts(boolean quoteStringPrompts) {
        this.quoteStringPrompts = quoteStringPrompts;
    }

    public boolean getQuoteStringPrompts() {
        return quoteStringPrompts;
    }

    /**
     * the datasource which is used for this tablesource
     * @return the datasource
     */
    public Datasource getDatasource() {
        return datasource;
    }

    void setDatasource(Datasource datasource) {
        this.datasource = datasource;
    }

    String[] getInputParameterNames() {
        return inputParameterNames;
    }

    void setInputParameterNames(String[] inputParameterNames) {
        this.inputParameterNames = inputParameterNames;
    }

    /**
     * Sets a list of promptnames with given types. If a prompt exists with the exact name than the data type of
     * this prompt is modified to types otherwise a new one is created. Unused DB param prompts will be removed
     * if their types will not match names list.
     * @param names the names of the prompt fields to modify or to create.
     * @param types denotes the types of all new fields or modifies the types of existing ones.
     * @throws ReportException if the arrays have different sizes
     */
    public void setInputParameter(String[] names, int[] types) throws ReportException {
        setInputParameter(names, types, null);
    }

    public void setInputParameter(String[] names, int[] types, Object[] defaultValues) throws ReportException {
        if (names.length != types.length) {
            throw ReportExceptionFactory.createReportException(ErrorCode.inputParamsOfDifferentSize, new Object[]{
                    new Integer(names.length), new Integer(types.length)});
        }
        Fields pfl = engine.reportData.getFields();

        int valueIndex = 0;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            switch (types[i]) {
                // Parameters of type -10 or Types.OTHER get no prompt. valueIndex advances only
                // for the others, so defaultValues is indexed by the non-skipped parameters. With
                // types [INTEGER, OTHER, INTEGER], defaultValues[1] goes to the third name.
                case -10:
                case Types.OTHER:
                    break;
                default:
                    PromptField pf = pfl.getPromptField(name);
                    // An existing prompt is reused only if it already belongs to this table
                    // source. Otherwise a new prompt with a unique name is created, and its
                    // parameter name stays the original one.
                    if (pf == null || pf.sprocTableSource != this) {
                        pf = pfl.addPromptField(uniqueParameterName(name, engine.reportData.getPromptFieldArray()), "", types[i]);
                    }
                    pf.sprocParamName = names[i];
                    pf.sprocTableSource = this;
                    if (defaultValues != null && defaultValues[valueIndex] != null) {
                        pf.setPromptValue(defaultValues[valueIndex]);
                    }
                    valueIndex++;
                    break;
            }
        }
        // A command table source keeps its type. Any other type becomes a procedure, because input
        // parameters only make sense there.
        if (type != TableSource.TYPE_COMMAND) { // must be a select-query
            type = TableSource.TYPE_PROCEDURE;
        }
        // The stored names still include the skipped -10 and Types.OTHER entries.
        setInputParameterNames(names);
    }

    /**
     * Prompts are returned in field list order.
     */
    public List<PromptField> getInputParameters() throws ReportException {
        List<PromptField> inputParameters = new ArrayList<PromptField>();
        Fields pfl = engine.reportData.getFields();
        for (int i = 0; i < pfl.getPromptFieldsCount(); i++) {
            PromptField pf = pfl.getPromptField(i);
            if (pf.sprocTableSource == this) {
                inputParameters.add(pf);
            }
        }
        return inputParameters;
    }

    /**
     * Sets a list of promptnames with given SQL types. If a prompt exists with the exact name than the data
     * type of this prompt is modified to types otherwise a new one is created. The SQL types are valid for all
     * SQL-Databases and will be translated to their appropriate column types as defined by
     * {@link ComponentConstants} DATATYPE_TYPE_... Unused DB param prompts will be deleted if these prompts do
     * not exists anymore in the names list.
     * @param names the names of the prompt fields to modify or to create.
     * @param types denotes the types of all new fields or modifies the types of existing ones. The types must be
     * a SQL type as defined by {@link Types}
     * @throws ReportException if the arrays have different sizes
     */
    public void setInputParameter_TypesOfSQLType(String[] names, int[] types) throws ReportException {
        setInputParameter_TypesOfSQLType(names, types, null);
    }

    public void setInputParameter_TypesOfSQLType(String[] names, int[] types, Object[] defaultValues)
            throws ReportException {
        if (names.length != types.length) {
            throw ReportExceptionFactory.createReportException(ErrorCode.inputParamsOfDifferentSize, new Object[]{
                    new Integer(names.length), new Integer(types.length)});
        }
        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {
                case -10:
                case Types.OTHER:
                    break;
                default:
                    int t = DatabaseTables.mapSqlTypeToCCType(types[i]);
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[TableSource " + aliasName + "] parameter " + names[i] + " map sql type "
                                + types[i] + " to " + t);
                    }
                    // The caller's types array is changed in place to the mapped types before it
                    // is passed on.
                    types[i] = t;
                    break;
            }
        }
        setInputParameter(names, types, defaultValues);
    }

    /**
     * Names are compared case-insensitively. With "ID" and "id_1" taken, "id" becomes "id_2". A
     * null array returns the name unchanged.
     */
    private static String uniqueParameterName(String name, PromptField[] fields) {
        boolean unique = false;
        int ln = 0;
        String p = name;
        while (!unique) {
            unique = true;
            p = ln == 0 ? name : name + '_' + ln;
            for (int i = 0; fields != null && i < fields.length; i++) {
                if (fields[i].name.equalsIgnoreCase(p)) {
                    ln++;
                    unique = false;
                    break;
                }
            }
        }
        return p;
    }

    JoinOrder getColumnsForResultSet(JoinList referencedJoins, ResultSet rs) throws ReportException, SQLException {
        if (rs != null) {
            JoinOrder list = new JoinOrder(columns.size());
            // Duplicates are allowed so the list matches the result set columns position by
            // position, even if two columns resolve to the same field.
            list.setAllowDuplicates(true);
            ResultSetMetaData metaData = rs.getMetaData();
            int count = metaData.getColumnCount();
            for (int i = 1; i <= count; i++) {
                String name = metaData.getColumnName(i);
                String label = metaData.getColumnLabel(i);
                // Result set metadata is 1-based, but resolveColumnName takes a 0-based index.
                DatabaseField s = getDatabaseField(resolveColumnName(name, label, i - 1));
                if (s != null) {
                    list.addField(s);
                } else {
                    // Hmm, maybe somebody uses aliases
                    s = getDatabaseField(name);
                    if (s != null) {
                        list.addField(s);
                    } else {
                        if (name == null || name.trim().length() == 0) {
                            // Blank names get a placeholder with the 1-based position, so the
                            // third column becomes "EmptyColumnName3".
                            name = "EmptyColumnName" + i;
                        }
                        if (!name.equalsIgnoreCase(label)) {
                            s = getDatabaseField(label);
                            if (s != null) {
                                list.addField(s);
                                continue;
                            }
                        }
                        // Additional columns !(are referenced by joins for example like tableName.column)
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("Addtional Column: " + name + ", alias: " + label);
                        }
                        // An unknown column is added with value type 6 and also registered in the
                        // report field list. This keeps the returned list aligned with the result
                        // set.
                        addColumn(name, 6);
                        list.addField(getDatabaseField(name));
                    }
                }
            }
            return list;
        } else {
            return getReferencedColumns(referencedJoins, true);
        }
    }

    /**
     * Get the columns required for Command Tablesources.
     * @param excludedJoins joins whose condition fields are not added, can be null
     * @param addFields if false, fields that are not used but needed by the database are also returned
     * @return JoinOrder the columns
     * @throws ReportException if the fields can not be determined
     */
    JoinOrder getReferencedColumns(JoinList excludedJoins, boolean addFields) throws ReportException {
        JoinOrder fieldList = new JoinOrder();

        // Minimize Datafetch - remove columns that are really not used !

        if (engine.reportData.getDatabaseFieldList() != null) {
            for (int i = 0; i < engine.reportData.getDatabaseFieldList().size(); i++) {
                DatabaseField s = engine.reportData.getDatabaseFieldList().getField(i);
                if (s.tableSource == this) {
                    // With addFields false, fields that are unused but needed by
                    // Database.isNeededForQuery are included as well.
                    if (s.isUsed() || (addFields == false && Database.isNeededForQuery(s, engine.reportData))) {
                        fieldList.addField(s);
                    }
                }
            }
        }

        // Now see if we have to add missing fields from Join conditions
        JoinList js = engine.reportData.getDatabaseTables().getJoinList();
        DatabaseTables lt = engine.reportData.getDatabaseTables();
        for (int i = 0; i < js.size(); i++) {
            Join j = js.get(i);
            if (excludedJoins != null && excludedJoins.contains(j)) {
                continue;
            }
            // The join source is looked up by its alias, while the target is compared by table
            // source reference.
            if (lt.getTablesource(j.getSourceAlias()) == this) {
                fieldList.addFields(j.getConditionSourceFields());
            } else if (j.getTargetTableSource() == this) {
                fieldList.addFields(j.getConditionTargetFields());
            }
        }
        return fieldList;
    }

    boolean hasReferencedColumns() throws ReportException {
        for (int i = 0; i < columns.size(); i++) {
            DatabaseField s = engine.reportData.getFields().getDatabaseField(aliasName.concat(".").concat(getColumnName(i)));

            // Only real references count. A column referenced by nothing else does not make this
            // true.
            if (s != null && s.getRealReferenceCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Columns are written with their short name and type, and a description only when a label
     * exists. QuoteStringPrompts is written only when false, since true is the default read back
     * by the parser.
     */
    void writeXml(StringBuffer sb, int indent) {
        sb.append(BaseUtils.indent(indent));
        sb.append("<").append("Tablesource").append(XmlWriter.attribute("alias", aliasName)).append(
                XmlWriter.attribute("databaseIdentifier", databaseIdentifier));
        sb.append(">\n").append("\n");
        indent++;
        for (int i = 0; i < columns.size(); i++) {
            DatabaseField s = columns.getField(i);
            sb.append(BaseUtils.indent(indent));
            sb.append("<").append("Column") // attribute
                    .append(XmlWriter.attribute("name", s.getShortName())).append(XmlWriter.attribute("type", "" + s.getValueType()));
            if (s.hasColumnLabel()) {
                sb.append(XmlWriter.attribute("description", s.getColumnLabel()));
            }
            sb.append(" />\n");
        }
        if (sql != null && sql.length() > 0) {
            sb.append(BaseUtils.indent(indent));
            sb.append("<").append("Sql");
            if (!quoteStringPrompts) {
                sb.append(XmlWriter.attribute("QuoteStringPrompts", "false"));
            }
            sb.append(">\n").append("\n");
            indent++;
            sb.append(BaseUtils.indent(indent)).append(XmlWriter.encode(sql)).append("\n");
            indent--;
            sb.append(BaseUtils.indent(indent)).append("<").append("/").append("Sql")
                    .append(">\n").append("\n");
        }
        indent--;
        sb.append(BaseUtils.indent(indent)).append("<").append("/").append("Tablesource")
                .append(">\n").append("\n");
    }

    // --------------------------------------------------------------------------------------------
    private ReferenceHelper referenceHelper = new ReferenceHelper(this);

    static {
        // SQL keywords that are not allowed as alias
        reservedKeywords.add("SELECT");
        reservedKeywords.add("FROM");
        reservedKeywords.add("ORDER");
        reservedKeywords.add("GROUP");
        reservedKeywords.add("BY");
        reservedKeywords.add("AS");
        reservedKeywords.add("WHERE");
        reservedKeywords.add("UNION");
        reservedKeywords.add("JOIN");
        reservedKeywords.add("INNER");
        reservedKeywords.add("OUTER");
        reservedKeywords.add("LEFT");
        reservedKeywords.add("RIGHT");
        reservedKeywords.add("FULL");
        reservedKeywords.add("AND");
        reservedKeywords.add("OR");
        reservedKeywords.add("ON");
        reservedKeywords.add("DISTINCT");
        reservedKeywords.add("SOUNDEX");
        reservedKeywords.add("ALL");
        reservedKeywords.add("INTO");
        reservedKeywords.add("AND");
        reservedKeywords.add("IS");
        reservedKeywords.add("ANY");
        reservedKeywords.add("JOIN");
        reservedKeywords.add("AS");
        reservedKeywords.add("LEFT");
        reservedKeywords.add("ASC");
        reservedKeywords.add("LIKE");
        reservedKeywords.add("AVG");
        reservedKeywords.add("LOCAL");
        reservedKeywords.add("BETWEEN");
        reservedKeywords.add("MATCH");
        reservedKeywords.add("BY");
        reservedKeywords.add("MAX");
        reservedKeywords.add("CAST");
        reservedKeywords.add("MIN");
        reservedKeywords.add("CORRESPONDING");
        reservedKeywords.add("NATURAL");
        reservedKeywords.add("COUNT");
        reservedKeywords.add("NOT");
        reservedKeywords.add("CREATE");
        reservedKeywords.add("NULL");
        reservedKeywords.add("CROSS");
        reservedKeywords.add("ON");
        reservedKeywords.add("DELETE");
        reservedKeywords.add("OR");
        reservedKeywords.add("DESC");
        reservedKeywords.add("ORDER");
        reservedKeywords.add("DISTINCT");
        reservedKeywords.add("OUTER");
        reservedKeywords.add("DROP");
        reservedKeywords.add("RIGHT");
        reservedKeywords.add("ESCAPE");
        reservedKeywords.add("SELECT");
        reservedKeywords.add("EXCEPT");
        reservedKeywords.add("SET");
        reservedKeywords.add("EXISTS");
        reservedKeywords.add("SOME");
        reservedKeywords.add("FALSE");
        reservedKeywords.add("SUM");
        reservedKeywords.add("FROM");
        reservedKeywords.add("TABLE");
        reservedKeywords.add("FULL");
        reservedKeywords.add("TEMPORARY");
        reservedKeywords.add("GLOBAL");
        reservedKeywords.add("TRUE");
        reservedKeywords.add("GROUP");
        reservedKeywords.add("UNION");
        reservedKeywords.add("HAVING");
        reservedKeywords.add("UNIQUE");
        reservedKeywords.add("IN");
        reservedKeywords.add("UNKNOWN");
        reservedKeywords.add("INNER");
        reservedKeywords.add("UPDATE");
        reservedKeywords.add("INSERT");
        reservedKeywords.add("USING");
        reservedKeywords.add("INTERSECT");
        reservedKeywords.add("VALUES");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addReferencedObject(ReferencedObject lt) {
        referenceHelper.addReferencedObject(lt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return referenceHelper.getReferencedObjects();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRealReferencedObjectCount() {
        return referenceHelper.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getReferencedObjectCount() {
        return referenceHelper.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferencedObject(ReferencedObject referencedObject) {
        referenceHelper.removeReferencedObject(referencedObject);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setReferences() {
        // addReferenceHolder is called once per occurrence of a placeholder. Starting each search
        // at pos + 1 also finds overlapping occurrences.
        if (sql == null || sql.length() == 0) {
            return;
        }
        PromptField[] pfs = engine.reportData.getPromptFieldArray();
        if (pfs != null) {
            for (PromptField field : pfs) {
                String name = field.getPlaceholderName();
                int pos = -1;
                while ((pos = sql.indexOf(name, pos + 1)) != -1) {
                    field.addReferenceHolder(this); // Adds automatically this Reference to the Field
                }
            }
        }
        try {
            Fields fields = engine.getFields();
            for (int i = 0; i < fields.getFormulaFieldsCount(); i++) {
                FormulaField field = fields.getFormulaField(i);
                String name = field.getPlaceholderName();
                int pos = -1;
                while ((pos = sql.indexOf(name, pos + 1)) != -1) {
                    field.addReferenceHolder(this); // Adds automatically this Reference to the Field
                }
            }
        } catch (ReportException e) {
            BaseUtils.error(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void resetReferences() {
        // This table source is removed as holder from every prompt and formula field, whether or
        // not its SQL names them.
        referenceHelper.resetReferences();
        PromptField[] pfs = engine.reportData.getPromptFieldArray();
        if (pfs != null) {
            for (int i = 0; i < pfs.length; i++) {
                pfs[i].removeReferenceHolder(this);
            }
        }
        if (engine.reportData.formulaFields != null) {
            FormulaField[] formulaFields = engine.reportData.formulaFields;
            for (FormulaField field : formulaFields) {
                field.removeReferenceHolder(this);
            }
        }
    }

    /**
     * Refreshes the name,type and presence of choosen columns. Checks if table exist and columns aren't changed.
     * @throws ReportException if the refresh fails
     * @throws SQLException if the database access fails
     */
    public void refresh() throws ReportException, SQLException {
        try {
            refresh(false);
        } catch (ReportException re) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(re);
            }
            // A procedure that fails to refresh is tried once more without its output parameters.
            // A ColumnRefreshException is not retried, because it means columns are still in use
            // and a second pass would report the same ones.
            if (getType() == TYPE_PROCEDURE && !(re instanceof ColumnRefreshException)) {
                // retry the stored procedure without its output parameters
                refresh(true);
            } else {
                throw re;
            }
        } catch (SQLException se) {
            // For tables and commands an SQLException is passed on unchanged. Only procedures get
            // the second attempt without output parameters.
            if (getType() != TYPE_PROCEDURE) {
                throw se;
            } else {
                refresh(true);
            }
        }
    }

    /**
     * Refreshes a tablesource. A ColumnRefreshException is thrown if columns could not be removed because they
     * are still in use; all other columns are updated.
     * @throws ReportException if the refresh fails
     * @throws SQLException if the database access fails
     */
    private void refresh(boolean dropSprocOutputs) throws ReportException, SQLException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[TableSource " + aliasName + "] start refresh");
        }

        ColumnRefreshException abortException = new ColumnRefreshException();

        DataFactory df = datasource.getDataFactory();
        // Factories that are not JDBC supply column metadata directly. Parameters and result
        // columns are told apart by their column type, and sprocInfo is rebuilt from that
        // metadata.
        if (!QueryExecutor.isJdbc(df)) {
            final String[] identifierParts = QueryExecutor.splitIdentifier(df.getConfiguration(), getDatabaseIdentifier());

            // The identifier is split into three parts, which are passed in order to getColumns
            // together with the current type.
            List<?> columnInfo = df.getColumns(datasource, identifierParts[0], identifierParts[1], identifierParts[2], getType());
            switch (getType()) {
                case TableSource.TYPE_PROCEDURE:
                case TableSource.TYPE_TABLE_OR_VIEW:
                    sprocInfo = new Database.RoutineSignature();
                    StringList colNamesVector = new StringList();
                    IntList globTypesVector = new IntList();

                    StringList inColumnVector = new StringList();
                    IntList tempTable = new IntList();

                    for (int i = 0; i < columnInfo.size(); i++) {
                        ColumnInfo dci = (ColumnInfo) columnInfo.get(i);
                        switch (dci.getColumnType()) {
                            case DatabaseMetaData.procedureColumnIn:
                            case DatabaseMetaData.procedureColumnInOut:
                            case DatabaseMetaData.procedureColumnOut:
                            case DatabaseMetaData.procedureColumnReturn:
                                ColumnInfo p = dci;
                                sprocInfo.addParameter(new Database.SprocParameter(p.getName(), p.getColumnType(), p.getSqlType(), p
                                        .getScale(), false));
                                inColumnVector.addElement(p.getName());
                                tempTable.addElement(p.getDataType());
                                break;
                            case DatabaseMetaData.procedureColumnResult:
                                colNamesVector.addElement(dci.getName());
                                globTypesVector.addElement(dci.getDataType());
                                break;
                            default:
                                break;
                        }
                    }
                    PromptField[] pfs = engine.reportData.getPromptFieldArray();
                    for (int ii = 0; ii < inColumnVector.size(); ii++) {
                        boolean found = false;
                        for (int k = 0; pfs != null && k < pfs.length; k++) {
                            // In this path prompts are matched by their own name and taken over by
                            // this table source whatever their previous owner was.
                            if (pfs[k].name.equalsIgnoreCase(inColumnVector.elementAt(ii))) {
                                found = true;
                                pfs[k].sprocTableSource = this;
                                pfs[k].sprocParamName = inColumnVector.elementAt(ii);
                                pfs[k].setValueType(tempTable.elementAt(ii));
                                break;
                            }
                        }
                        if (!found) {
                            PromptField pf = engine.reportData.getFields().addPromptField(inColumnVector.elementAt(ii), "",
                                    tempTable.elementAt(ii));
                            pf.sprocTableSource = this;
                            pf.sprocParamName = inColumnVector.elementAt(ii);
                        }
                    }
                    QueryLog removePromptFieldVector = new QueryLog();
                    StringList removeCollectionVector = new StringList();

                    for (int i2 = 0; i2 < getColumnCount(); i2++) {
                        String colnames = getColumnName(i2);
                        int i21;
                        // Column names are compared case-insensitively. A known column whose new
                        // type is rejected by setValueType is treated like a missing one.
                        if ((i21 = colNamesVector.indexOfIgnoreCase(colnames)) == -1) {
                            tryMarkColumnForRemoval(colnames, removeCollectionVector, abortException);
                        } else {
                            DatabaseField field = getDatabaseField(colnames);
                            try {
                                field.setValueType(globTypesVector.elementAt(i21));
                            } catch (IllegalArgumentException iae) {
                                tryMarkColumnForRemoval(colnames, removeCollectionVector, abortException);
                            }

                        }
                    }

                    // checkPromptFieldUnused throws before any column or prompt is removed. If it
                    // throws, the refresh stops with the column list only retyped, not shrunk.
                    for (int i = 0; pfs != null && i < pfs.length; i++) {
                        PromptField pf = pfs[i];
                        String name = pf.getName();
                        if (pf.sprocTableSource == this && !inColumnVector.containsIgnoreCase(name)) {
                            removePromptFieldVector.addItem(pf);
                            checkPromptFieldUnused(name);
                        }
                    }

                    // Columns are removed only after the scan over getColumnCount() has finished,
                    // so the indexes of that loop do not shift while it runs.
                    for (int i = 0; i < removeCollectionVector.size(); i++) {
                        String removeColumnName = removeCollectionVector.elementAt(i);
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[TableSource(SP) " + aliasName + "] remove Column " + removeColumnName);
                        }
                        removeColumn(removeColumnName);
                    }

                    for (int i = 0; i < removePromptFieldVector.size(); i++) {
                        PromptField pf = (PromptField) removePromptFieldVector.getItem(i);
                        pf.sprocTableSource = null;
                        pf.sprocParamName = null;
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[TableSource(SP) " + aliasName + "]remove PromptField " + pf.getName());
                        }
                        // indexOf() is read again at each removal, so earlier removals that shift
                        // the prompt list do not hit the wrong entry.
                        engine.reportData.getFields().removePromptField(pf.indexOf());
                    }

                    for (int i = 0; i < colNamesVector.size(); i++) {
                        String ucolname = colNamesVector.elementAt(i);
                        if (!columns.contains(aliasName + '.' + ucolname)) {
                            int dataType = globTypesVector.elementAt(i);
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("[TableSource(SP) " + aliasName + "]add Column " + ucolname + " "
                                        + dataType);
                            }
                            // A column with an invalid type is skipped, so one unknown type does
                            // not stop the other new columns from being added.
                            try {
                                addColumn(ucolname, dataType);
                            } catch (ReportException mce) {
                                if (BaseUtils.isDebug()) {
                                    BaseUtils.debug("[TableSource(Tbl) " + aliasName + "] ignore Column " + ucolname
                                            + " because of invalid column type " + dataType);
                                }
                                // Ignore that, maybe an unknown column type is refered
                            }
                        }
                    }

                    break;
                default:
                    break;
            }

            return;
        }

        // A connection is opened only if none is valid yet, and the finally block closes it only
        // in that case. A connection the caller already held stays open.
        boolean wasConnected = datasource.hasValidConnection();
        if (!wasConnected) { // we must connect to get tables
            final Connection conn = datasource.getConnection();
            if (conn == null) {
                // Without a connection the refresh ends silently and leaves the columns unchanged.
                return;// No sql connection, could not open
            }
        }
        try {
            refreshFromDatabase(dropSprocOutputs, abortException);
        } finally {
            if (!wasConnected) {
                datasource.closeConnection();
            }
        }
    }

    private void refreshFromDatabase(boolean dropSprocOutputs, ColumnRefreshException abortException)
            throws SQLException, ReportException {

        Statement st;
        ResultSet rs;
        ResultSetMetaData rsmd;
        StringList simpleColumnNames;
        String mappedColName;

        switch (getType()) {
            case TableSource.TYPE_COMMAND:
            case TableSource.TYPE_TABLE_OR_VIEW:
                st = datasource.getConnection().createStatement();
                // create empty Resultset for optimum of performance
                try {

                    String sql;
                    if (getType() == TableSource.TYPE_COMMAND) {
                        sql = DatabaseTables.changeWhereToNoRows(this.sql);
                        updateReferences();
                        sql = datasource.getDatabase().replacePromptValues(sql, engine.reportData, true, quoteStringPrompts);
                    } else {
                        // "where 1=0" matches no row, so the query returns only the result set
                        // metadata.
                        sql = "select * from " + getQuotedIdentifier() + " where 1=0";
                    }
                    rs = QueryExecutor.executeQuery(st, sql, null);
                    rsmd = rs.getMetaData();
                    int columnCount = rsmd.getColumnCount();
                    simpleColumnNames = new StringList(columnCount);
                    StringList displayColumnNames = new StringList(columnCount);
                    IntList columnTypes = new IntList();
                    for (int i = 0; i < columnCount; i++) {
                        String beforeAlias = rsmd.getColumnName(i + 1);
                        String afterAlias = rsmd.getColumnLabel(i + 1);
                        // replace invalid columnnames with alias
                        mappedColName = resolveColumnName(beforeAlias, afterAlias, i);

                        simpleColumnNames.addElement(mappedColName);
                        displayColumnNames.addElement(afterAlias);
                        columnTypes.addElement(DatabaseTables.mapSqlTypeToCCType(rsmd.getColumnType(i + 1)));
                    }
                    StringList removeCollection = new StringList();
                    for (int i = 0; i < getColumnCount(); i++) {
                        String colnames = getColumnName(i);
                        int i21;
                        if ((i21 = simpleColumnNames.indexOfIgnoreCase(colnames)) == -1) {
                            tryMarkColumnForRemoval(colnames, removeCollection, abortException);
                        } else {
                            DatabaseField field = getDatabaseField(colnames);
                            try {
                                field.setValueType(columnTypes.elementAt(i21));
                            } catch (IllegalArgumentException iae) {
                                tryMarkColumnForRemoval(colnames, removeCollection, abortException);
                            }
                        }
                    }

                    for (int i = 0; i < removeCollection.size(); i++) {
                        String ucolname2 = removeCollection.elementAt(i);
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[TableSource(Cmd) " + aliasName + "] remove Column " + ucolname2);
                        }
                        removeColumn(ucolname2);
                    }

                    for (int i = 0; i < simpleColumnNames.size(); i++) {
                        String ucolname2 = simpleColumnNames.elementAt(i);

                        if (!columns.contains(aliasName + '.' + ucolname2)) {
                            int dataType = columnTypes.elementAt(i);
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("[TableSource(Cmd) " + aliasName + "]add Column " + ucolname2 + " "
                                        + dataType);
                            }
                            try {
                                addColumn(ucolname2, dataType);
                            } catch (ReportException mce) {
                                if (BaseUtils.isDebug()) {
                                    BaseUtils.debug("[TableSource(Tbl) " + aliasName + "] ignore Column " + ucolname2
                                            + " because of invalid column type " + dataType);
                                }
                                // Ignore that, maybe an unknown column type is refered
                            }
                        }
                        DatabaseField field = getDatabaseField(ucolname2);
                        String columnLabel = displayColumnNames.elementAt(i);
                        // The label is stored only if it is non-blank and differs from the short
                        // name.
                        if (field != null && columnLabel != null && columnLabel.trim().length() > 0
                                && !columnLabel.equals(field.getShortName())) {
                            field.setColumnLabel(columnLabel);
                        }
                    }
                    Database db = datasource.getDatabase();
                    // Column labels are looked up after the column list is complete, so new
                    // columns are included.
                    db.findColumnLabels(this);
                } catch (ReportException mce) {
                    throw mce;
                } catch (SQLException sic) {
                    throw sic;
                } finally {
                    // Closing the statement also closes rs under JDBC rules. A failing close is
                    // ignored, so an exception from the try block is the one that propagates.
                    try {
                        st.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
                break;
            case TableSource.TYPE_PROCEDURE:

                sprocInfo = new Database.RoutineSignature();
                Database database = datasource.getDatabase();
                database.scanSourceType(this, sprocInfo, false);
                StringList inColumnVector = new StringList();
                IntList tempTable = new IntList();

                if (dropSprocOutputs) {
                    sprocInfo.removeOutputParameters();
                }
                applySprocParameters();

                int ccType;
                for (int i = 0; i < sprocInfo.getParameterCount(); i++) {
                    Database.SprocParameter p = sprocInfo.getParameter(i);
                    // Only pure input parameters become prompts. In/out, output and return
                    // parameters are skipped.
                    if (p.inParameter && !p.outParameter) {
                        inColumnVector.addElement(p.columnName);
                        ccType = DatabaseTables.mapSqlTypeToCCType(p.dataType);
                        tempTable.addElement(ccType);
                    }
                }

                PromptField[] pfs = engine.reportData.getPromptFieldArray();
                Fields promptFields = engine.reportData.getFields();
                for (int ii = 0; ii < inColumnVector.size(); ii++) {
                    boolean found = false;
                    for (int k = 0; pfs != null && k < pfs.length; k++) {
                        // In the JDBC path a prompt is matched by its parameter name, and only if
                        // it has no owner yet or already belongs to this table source.
                        if (pfs[k].sprocParamName != null && pfs[k].sprocParamName.equalsIgnoreCase(inColumnVector.elementAt(ii))
                                && (pfs[k].sprocTableSource == null || pfs[k].sprocTableSource == this)) {
                            found = true;
                            pfs[k].sprocTableSource = this;
                            pfs[k].setValueType(tempTable.elementAt(ii));
                            break;
                        }
                    }
                    if (!found) {
                        String name = inColumnVector.elementAt(ii);
                        // A name collision gets the first free numeric suffix. For example, with
                        // "ID" and "ID_1" taken the new prompt is named "ID_2".
                        if (promptFields.getPromptField(name) != null) {
                            int counter = 1;
                            while (promptFields.getPromptField(name + "_" + counter) != null) {
                                counter++;
                            }
                            name += "_" + counter;
                        }
                        PromptField pf = promptFields.addPromptField(name, "", tempTable.elementAt(ii));
                        pf.sprocTableSource = this;
                        pf.sprocParamName = inColumnVector.elementAt(ii);
                    }
                }
                // Only while this flag is set does getResultSet strip the output parameters
                // instead of applying prompt values. It is cleared right after the call, so later
                // calls apply the prompt values again.
                if (dropSprocOutputs) {
                    sprocRefreshing = true;
                }
                rs = getResultSet();
                sprocRefreshing = false;
                rsmd = getResultSetMetaData(rs);
                int columnCount = rsmd.getColumnCount();
                simpleColumnNames = new StringList(columnCount);

                IntList globTypesVector = new IntList();
                for (int i = 0; i < columnCount; i++) {
                    String beforeAlias = rsmd.getColumnName(i + 1);
                    // Unnamed expression columns get their 1-based position appended so they stay
                    // distinct. The third column becomes "(expression):3".
                    if ("(expression)".equals(beforeAlias)) {
                        beforeAlias += ":" + (i + 1);
                    }

                    String afterAlias = rsmd.getColumnLabel(i + 1);
                    // replace invalid columnnames with alias
                    mappedColName = resolveColumnName(beforeAlias, afterAlias, i);

                    simpleColumnNames.addElement(mappedColName);
                    globTypesVector.addElement(DatabaseTables
                            .mapSqlTypeToCCType(rsmd.getColumnType(i + 1)));
                }
                QueryLog removePromptFieldVector = new QueryLog();
                StringList removeCollection = new StringList();

                for (int i2 = 0; i2 < getColumnCount(); i2++) {
                    String colnames = getColumnName(i2);
                    int i21;
                    if ((i21 = simpleColumnNames.indexOfIgnoreCase(colnames)) == -1) {
                        tryMarkColumnForRemoval(colnames, removeCollection, abortException);
                    } else {
                        DatabaseField field = getDatabaseField(colnames);
                        try {
                            field.setValueType(globTypesVector.elementAt(i21));
                        } catch (IllegalArgumentException iae) {
                            tryMarkColumnForRemoval(colnames, removeCollection, abortException);
                        }
                    }
                }

                for (int i = 0; pfs != null && i < pfs.length; i++) {
                    PromptField pf = pfs[i];
                    String name = pf.sprocParamName;
                    if (pf.sprocTableSource == this && !inColumnVector.containsIgnoreCase(name)) {
                        removePromptFieldVector.addItem(pf);
                        checkPromptFieldUnused(pf.getName());
                    }
                }

                for (int i = 0; i < removeCollection.size(); i++) {
                    String removeColumnName = removeCollection.elementAt(i);
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[TableSource(SP) " + aliasName + "] remove Column " + removeColumnName);
                    }
                    removeColumn(removeColumnName);
                }

                for (int i = 0; i < removePromptFieldVector.size(); i++) {
                    PromptField pf = (PromptField) removePromptFieldVector.getItem(i);
                    pf.sprocTableSource = null;
                    pf.sprocParamName = null;
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[TableSource(SP) " + aliasName + "]remove PromptField " + pf.getName());
                    }
                    promptFields.removePromptField(pf.indexOf());
                }

                for (int i = 0; i < simpleColumnNames.size(); i++) {
                    String ucolname2 = simpleColumnNames.elementAt(i);
                    if (!columns.contains(aliasName + '.' + ucolname2)) {
                        int dataType = globTypesVector.elementAt(i);
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("[TableSource(SP) " + aliasName + "]add Column " + ucolname2 + " "
                                    + dataType);
                        }
                        try {
                            addColumn(ucolname2, dataType);
                        } catch (ReportException mce) {
                            if (BaseUtils.isDebug()) {
                                BaseUtils.debug("[TableSource(Tbl) " + aliasName + "] ignore Column " + ucolname2
                                        + " because of invalid column type " + dataType);
                            }
                            // Ignore that, maybe an unknown column type is refered
                        }
                    }
                }

                break;
            default:
                break;
        }

        // Columns that are still in use are collected during the whole pass and thrown together at
        // the end. By then all other columns have already been added, retyped or removed.
        if (abortException.getColumns().size() > 0) {
            throw abortException;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[TableSource " + aliasName + "] refresh finished");
        }
    }

    /**
     * A column that can be removed goes into the list for later removal. A column that is still
     * referenced is recorded in abortException and stays in the column list.
     */
    private void tryMarkColumnForRemoval(String colname, StringList list, ColumnRefreshException abortException) {
        try {
            canRemoveColumn(colname);
            list.addElement(colname);
        } catch (ReportException e) {
            // not usable column detected
            abortException.addColumn(colname);
        }
    }

    private ResultSetMetaData getResultSetMetaData(ResultSet rs) throws SQLException {
        try {
            return rs.getMetaData();
        } catch (SQLException e) {
            // workaround for the Oracle JDBC driver: read the meta data from the returned cursor
            if (datasource.getDatabase() instanceof DatabaseOracle && e.getMessage().indexOf("invalid SQL statement") != -1 && getSprocInfo().hasReturnValue()) {
                try {
                    CallableStatement stmt = (CallableStatement) rs.getStatement();
                    ResultSetMetaData metaData = ((ResultSet) stmt.getObject(1)).getMetaData();
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Use workaround for oracle JDBC driver to receive ResultSetMetaData.");
                    }
                    return metaData;
                } catch (Throwable ex) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(ex);
                    }
                }
            }
            throw e;
        }
    }

    /**
     * Replaces the given column in the column lists or adds it to the columns of this TableSource.
     * @param column DatabaseField
     */
    void updateColumnField(DatabaseField column) {
        // An existing entry is replaced at its index, or appended if missing. In the report field
        // list it is only replaced, never added.
        int index = columns.indexOfField(column);
        if (index != -1) {
            columns.setField(column, index);
        } else {
            columns.addField(column);
        }
        index = engine.reportData.getDatabaseFieldList().indexOfField(column);
        if (index != -1) {
            engine.reportData.getDatabaseFieldList().setField(column, index);
        }
    }

    // XmlParser
    /**
     * @see com.inet.report.parser.NodeParser#isDOMParser()
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node, java.util.Map)
     */
    @Override
    public void parseDOM(Node node, Map<String, Object> useFulls) throws FatalParserException {
        // not supported
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseElement(XMLTag, java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    @Override
    public NodeParser parseElement(XMLTag parentElement, String name, Attributes att, Map<String, Object> useFulls)
            throws FatalParserException {
        try {
            // The flag is cleared at every element start, so text reaches setSql only directly
            // after an Sql element.
            useFulls.remove("TableSourceIsCurrentlySqlTag"); // remove it on default
            XMLTag tag = XMLTag.getValueOf(name);
            String attribute;

            switch (tag) {
                case Sql:
                    useFulls.put("TableSourceIsCurrentlySqlTag", Boolean.TRUE);
                    attribute = att.getValue("QuoteStringPrompts");
                    if (attribute != null) {
                        quoteStringPrompts = Boolean.parseBoolean(attribute);
                    }
                    break;
                case Column:
                    addColumn(att.getValue("name"), Integer.valueOf(att.getValue("type").toString()).intValue(),
                            att.getValue("description"));
                    break;
                default:
                    break;
            }
        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
        }
        // Returning null means no separate parser handles child elements.
        return null;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseEndElement(XMLTag, java.lang.String, java.util.Map)
     */
    @Override
    public void parseEndElement(XMLTag parentElement, String name, Map<String, Object> useFulls)
            throws FatalParserException {
        // not supported
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseText(java.lang.String, java.util.Map)
     */
    @Override
    public void parseText(String text, Map<String, Object> useFulls) {
        if (useFulls.get("TableSourceIsCurrentlySqlTag") != null) {
            // setSql also switches the type to command.
            setSql(text);
        }
    }

    /**
     * Unlike getType this does not trigger detection, so it may return 0.
     */
    int getRawType() {
        return type;
    }

    /**
     * Removes the field from the column list without removing it from its references.
     * @param s DatabaseField
     */
    void removeFromColumnList(DatabaseField s) {
        columns.removeField(s);
    }

    String resolveColumnName(String beforeAlias, String afterAlias, int i) throws SQLException, ReportException {
        DataFactory df = datasource.getDataFactory();
        if (df instanceof Database) {
            // Without a connection the driver version is passed as -1. Factories other than
            // Database return the column name unchanged.
            int driverVersion = -1;
            Connection conn = datasource.getConnection();
            if (conn != null) {
                driverVersion = conn.getMetaData().getDriverMajorVersion();
            }
            return ((Database) df).getColumnName(beforeAlias, afterAlias, driverVersion, this, i);
        } else {
            return beforeAlias;
        }
    }

    /**
     * Check if tablesource is used in the Report. Primary key is alias. A tablesource is used when it "has
     * referenced columns" OR is used in a join.
     * @return true if tablesourcealias is currently used
     * @throws ReportException if the check fails
     */
    public boolean isUsed() throws ReportException {
        try {
            for (int i = 0; i < getColumnCount(); i++) {
                canRemoveColumn(getColumnName(i));
            }
        } catch (ReportException re) {
            return true;
        }
        for (Join join : (Vector<Join>) datasource.getEngine().getDatabaseTables().getJoinsEntries()) {
            if (equals(join.getSourceTableSource()) || equals(join.getTargetTableSource())) {
                return true;
            }
        }
        return false;
    }
}

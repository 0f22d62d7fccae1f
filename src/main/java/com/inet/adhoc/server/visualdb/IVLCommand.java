package com.inet.adhoc.server.visualdb;

import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.Parameter;
import com.inet.adhoc.base.model.RefreshResultVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.server.database.NeedParametersException;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.SQLField;
import com.inet.report.formula.javafunctions.MethodProvider;

import java.util.List;

/**
 * All commands for a visualdb
 */
public interface IVLCommand
{
    /**
     * Informs whether this command is access to a local or a remote engine.
     * <p>
     * If this method returns true the commands to this instance is transfered by a communication channel
     *
     * @return indicates whether this instance is for local or remote use
     */
    boolean isRemote();

    /**
     * Clears this instance.<br>
     * This method will be called if the data no longer used.
     */
    void clean();

    /**
     * Returns a list of all Data Sources inclusive the sources without schema.
     *
     * @return a list of all data sources.<br>
     *         It will never be null.
     * @throws ReportException
     */
    List<DatasourceVO> getAllDatasourceVOs() throws ReportException;

    /**
     * Sets a password for tables of a data source
     * 
     * @param password the password.
     * @param item The schema name. Level 0.
     * @throws ReportException
     * @throws NeedPasswordException
     */
    void setPassword( String password, String item ) throws ReportException;

    /**
     * Checks a password to the server.
     * 
     * @param password the password.
     * @throws PasswordNotValidException
     * @throws ReportException
     */
    void checkPassword( String password ) throws ReportException;

    /**
     * creates a join list with all tables and all joins.
     *
     * @return the join list inclusive all joins, all tables and all columns.
     * @throws ReportException
     */
    JoinListVO getTablesAndJoins() throws ReportException;

    /**
     * Cancels the current database operation.
     */
    void cancel();

    /**
     * Returns the local engine to connect to the database and create the SQL.
     * <p>
     * This engine not valid for the preview.
     * <p>
     * During the connection time all operation with the local engine stop all operations from the remote engine.
     * <p>
     * If the model is loaded by the call <code>JoinListUtil.getJoinList(getEngine());</code> the engine is also in
     * model mode and not in preview mode.
     *
     * @return the engine.<br>
     *         If this DDBService can not create an engine it will return null.
     */
    Engine getLocalEngine();

    /**
     * Returns the engine.
     * <p>
     * <b>Hint:</b> Implementations are encouraged to define a method with no arguments called getEngine() they invoke
     * the most advanced getEngine method with the true value for isVLConnection.
     *
     * @param isPreview set to true if the engine should be initialized in preview mode.<br>
     *            If this value is true then the engine could not used as connection to the database for data modelling.
     * @return the engine.<br>
     *         If this DDBService can not create an engine it will return null.
     */
    Engine getEngine( boolean isPreview );

    /**
     * Executes that this DDBService must activate all changes to all connected client.<br>
     * Means if this service is connected to more than one other instance everyone should be executed.
     * 
     * @param joins the join list out the driver
     * @throws ReportException
     */
    void applyJoins( JoinListVO joins ) throws ReportException;

    /**
     * @param tableSource
     * @param schema the schema name without quotes
     * @param name the table name with quotes
     * @param tableTitle the table title.<br>
     *            This will be set to null if it's no SQL tablesource or XML tablesource
     * @param parameters the parameters for the SQL table if needed.
     * @return a list with all changed instances.
     * @throws ReportException
     */
    RefreshResultVO changeTablesource( TableSourceVO tableSource, String schema, String name, String tableTitle,
            List<Parameter> parameters ) throws ReportException;

    /**
     * Changes the SQL text or create a new Command.
     * 
     * @param sqlSource then source for set the new SQL or null to create a new SQL instance
     * @param command the new SQL
     * @return a list with all require refresh instances.
     * @throws ReportException
     */
    RefreshResultVO changeCommand( TableSourceVO sqlSource, TableSourceVO command ) throws ReportException;

    /**
     * Removes a table or a complete schema from the joinlist.
     * <p>
     * <b>Hint:</b> This implementation mustn't remove the schema if the other VLDriver to still in the joinlist.
     *
     * @param item The table or the schema for removing
     * @throws ReportException
     */
    void removeDBItem( TableSourceVO item ) throws ReportException;

    /**
     * Adds a table or a complete schema to the joinlist.
     *
     * @param parent the parent of the tablesources.<br>
     *               It will be null if the new table added as new schema otherwise a driver in the joinlist.
     * @param item The table or the schema for add.
     * @return created tablesources for all added databases items including the schema names.
     * @throws ReportException
     * @throws NeedParametersException the thrown information expects more required
     */
    TableSourceVO addDBItem( TableSourceVO parent, List<TableSourceVO> item ) throws ReportException, NeedParametersException;

    /**
     * Converts an table to a command.
     * <p>
     * Within some databases and file based drivers a conversion between between a command an a table without loading
     * the fields is possible.<br>
     * <b>Hint:</b> <i>Implementations are encouraged to implement this feature but returning simply the parameter is
     * also valid.</i>
     *
     * @param tableSource the table or command
     * @return the table name or the command text.<br>
     *         If failed the return value must be null;<br>
     *         If changes required a return value.equals(oldTableSource) must return false. It will be omitted of there
     *         are no changes.
     * @throws ReportException
     */
    TableSourceVO convertToCommand( TableSourceVO tableSource ) throws ReportException;

    /**
     * Generates a dummy Command.
     * 
     * @param tableSource a list with tables including all children
     * @return the command text
     * @throws ReportException
     */
    String getSQL( String tableSource ) throws ReportException;

    /**
     * Generates the SQL from the visual database
     * 
     * @return an array of the index 0 is the SQL and index1 is the title
     * @throws ReportException
     */
    String[] showSQL() throws ReportException;

    /**
     * Removes a datasource from the server
     * 
     * @param source the datasource name
     * @throws ReportException
     */
    void removeDatasource( String source ) throws ReportException;

    /**
     * Replace a datasource with another one for the server
     * 
     * @param oldDatasource the old datasource
     * @param newDatasource the new datasource
     * @param skipCache true if the cache could be skipped
     * @param remove true if the old datasource should be removed
     * @return the new DatabaseVO or null if the replacing DatabaseVO already exists in the VisualDB
     * @throws ReportException
     */
    DatabaseVO replaceDatasource( DatasourceVO oldDatasource, DatasourceVO newDatasource, boolean skipCache,
            boolean remove ) throws ReportException;

    /**
     * Refresh a database on server.
     * 
     * @param source the datasource
     * @param checkIfChanges true if the datasource has to be checked if there are changes
     * @return the database if changes or null if no changes
     * @throws ReportException
     * @throws NeedPasswordException the thrown password information
     */
    DatabaseVO refreshDatasource( String source, boolean checkIfChanges ) throws ReportException;

    /**
     * Adds a Data Source. If none dataSource provided all existing DataSources are visible.
     * 
     * @param source the data source config path. If includes the class name they first will hidden in data sources
     *            selection dialog.
     * @param checkIfExist checks if the required datasource is already available.
     * @throws NeedPasswordException the thrown information expects more required
     * @return the new database
     * @throws ReportException
     */
    DatabaseVO addDatasource( String source, boolean checkIfExist ) throws ReportException;

    /**
     * Change all fields in the currently selected tables.
     *
     * @param colsList The new fields very similar to {@link #replaceColumns(java.util.List)}
     * @throws com.inet.report.ReportException if some column is not existing
     */
    void replaceColumns( List<FieldVO[]> colsList ) throws ReportException;

    /**
     * Generates the tablesource with all fields
     * <p>
     * This command is called when a sql table is added.
     * 
     * @param table the unique table name
     * @return the table as dummy table, command table or database table with all fields or the same table if the fields
     *         loaded or the value ist <code>null</code> if no table was found with the name. Returns
     *         <code>null</code> if the UI must select a table for expected.
     * @throws ReportException failed by creation or table does not exist
     * @throws IllegalArgumentException if the table is a dummy table
     * @throws NeedParametersException the thrown information expects more required
     */
    TableSourceVO getFields( TableSourceVO table ) throws ReportException, NeedParametersException,
            IllegalArgumentException;

    /**
     * creates the name of the new destination table, if the data will be stored to the database.
     *
     * @return a unique table name in the current scheme of the used (default) database
     */
    String getDestinationName();

    /**
     * Checks the database settings.
     *
     * @param descriptions a list of the datasource with a hasConfig flag.
     * @return a list with the missing datasource from the database definitions. An list that is empty or null means
     *         that all database definitions are used.
     * @throws ReportException
     */
    List<String> checkDatasources( List<DatasourceDescription> descriptions ) throws ReportException;

    /**
     * @return list of available formula expanders. One instance per line.
     * @throws ReportException
     */
    String getFormulaExpanderClasses() throws ReportException;

    /**
     * @return a {@link MethodProvider} instance, 
     * using the formula expanders provided by {@link #getFormulaExpanderClasses()}.
     * @throws ReportException
     */
    MethodProvider getFormulaMethodProvider() throws ReportException;

    /**
     * Add new SQl field to the tables
     * 
     * @param name the name of the field
     * @param expression the expression
     * @return the {@link SQLField} or null
     * @throws ReportException
     */
    SQLField addSQLField( String name, String expression ) throws ReportException;

    /**
     * Sets the SQL expression.
     * <p>
     * The field will be used for serialization to create a new instance on client side. Therefore the server
     * implementation must ensure that the SQLField has no set connections to the engine or data source. It is only for
     * client side.
     * 
     * @param field the field
     * @param expression the new expression.
     * @return the field
     * @throws ReportException
     */
    SQLField setSQLExpression( SQLField field, String expression ) throws ReportException;

    /**
     * Duplicates a SQLField with a new name.
     * <p>
     * The field will be used for serialization to create a new instance on client side. Therefore the server
     * implementation must ensure that the SQLField has no set connections to the engine or data source. It is only for
     * client side.
     * 
     * @param oldField the original field
     * @param newName the new name for the duplicated field
     * @return new field
     * @throws ReportException
     */
    SQLField duplicateSQLField( SQLField oldField, String newName ) throws ReportException;

    /**
     * Checks whether the database exists but is not used for visual database.<br>
     * If returns null the database is used add as normal driver so if both databases uses drivers a table based would
     * do the first. If one database uses an SQL based driver this have priority.<br>
     * <b>This method is called <code>by addDatasource</code></b>
     *
     * @param source the name of the database
     * @param checkIfExist checks if the required datasource is already available.<br>
     *            Set this value to true if the returned value should be null if the datasource exists in the engine but
     *            not in the visual database.
     * @return an existing database or null
     * @throws ReportException
     */
    DatabaseVO isDatasourceEnabled( String source, boolean checkIfExist ) throws ReportException;

    /**
     * Refreshes a table source.
     * <p>
     * This implementation shouldn't call joinList.refreshFieldsList();
     *
     * @param tableSource
     * @return a list of all changed DatabaseVOs.
     * @throws ReportException
     */
    RefreshResultVO refreshTableSource( TableSourceVO tableSource ) throws ReportException;

    /**
     * Immutable value pairing a datasource name with whether it has a configuration; used as the
     * element type of the list passed to checkDatasources. Both fields are final and set only in
     * the constructor, so an instance never changes after creation.
     */
    public static class DatasourceDescription
    {
        /**
         * May be null; the constructor does not check it, and equals treats two null names as
         * equal.
         */
        private final String  name;

        /**
         * Part of equality: two descriptions with the same name but different config flags are not
         * equal.
         */
        private final boolean config;

        /**
         * 
         * @param name the datasource name
         * @param hasConfig true if the datasource has a configuration.
         */
        public DatasourceDescription( final String name, final boolean hasConfig )
        {
            // Stored as given, with no trimming or case folding, so equals compares names exactly
            // and case-sensitively.
            this.name = name;
            this.config = hasConfig;
        }

        /**
         * @return the name
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return the config
         */
        public boolean hasConfig()
        {
            return config;
        }

        /**
         * equals is overridden without hashCode, so two equal descriptions can land in different
         * buckets of a HashMap or HashSet; only list lookups such as contains or indexOf rely on
         * this equality.
         */
        @Override
        public boolean equals( final Object obj )
        {
            // A null argument fails instanceof and yields false. Because instanceof is used rather
            // than a class comparison, a subclass instance can compare equal to a base instance.
            if( !( obj instanceof DatasourceDescription ) )
            {
                return false;
            }
            final DatasourceDescription dd = (DatasourceDescription)obj;
            // The config flag is compared first, since it is the cheaper check; a mismatch ends
            // the comparison before the names are looked at.
            if( dd.config != config )
            {
                return false;
            }
            // Null-safe name comparison: when the other name is non-null its equals handles a null
            // on this side and returns false; when the other name is null, the result is true only
            // if this name is null too. For example ("a", true) equals ("a", true), ("a", true)
            // does not equal ("a", false), and (null, false) equals (null, false).
            if( dd.name != null )
            {
                return dd.name.equals( name );
            }
            return name == null;
        }
    }

    /**
     * Returns the database name if name of the naive table must be corrected. If there is no need to correct the name
     * then null must be returned.
     *
     * @return database name or null.
     * @throws ReportException
     */
    String getSqlValidateMessage( String name, String userId ) throws ReportException;
}

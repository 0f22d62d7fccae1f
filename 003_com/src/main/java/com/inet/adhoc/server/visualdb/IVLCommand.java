package com.inet.adhoc.server.visualdb;

import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.Parameter;
import com.inet.adhoc.base.model.RefreshResultVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.adhoc.server.database.NeedParametersException;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.SQLField;

import java.util.List;

/**
 * all required commnads to execute in the visual database manager
 *
 */
public interface IVLCommand
{

    /**
     * The name of the engines of a engine pair. One engine is the server engine, the other is the local engine
     * used to apply modification.
     * @return the name
     */
    String getDestinationName();

    /**
     * Once the passwords are available the {@link DatasourceVO} can be set. 
     *  
     * @param datasource The new datasource.
     * @param update set to true: use the removeDatasource and addDatasource
     * @return {@link DatabaseVO} to show in the UI
     * @throws ReportException Error reporting while loading metadata
     */
    DatabaseVO addDatasource( String datasource, boolean update )
        throws ReportException;

    /**
     * remove a datasource from the engine
     * @param datasourceName the logical name of the datasource to remove
     * @throws ReportException Error reporting while loading metadata
     */
    void removeDatasource( String datasourceName )
        throws ReportException;

    /**
     * Refresh a data source.
     * 
     * @param datasourceName The name of the data source. 
     * @param refreshPart true: replace the datasource. false: refresh the password access
     * @return {@link DatabaseVO} to show in the UI
     * @throws ReportException Error reporting while loading metadata
     */
    DatabaseVO refreshDatasource( String datasourceName, boolean refreshPart )
        throws ReportException;

    /**
     * Replace a datasource with another one.
     * 
     * @param oldDatasource The old datasource
     * @param newDatasource The new datasource
     * @param isODBC true: old behavior, false: new behavior
     * @param refreshPart true: replace the datasource with the new one. false: refresh the password in the old one.
     * @return {@link DatabaseVO} to show in the UI
     * @throws ReportException Error reporting while loading metadata
     */
    DatabaseVO replaceDatasource( DatasourceVO oldDatasource, DatasourceVO newDatasource, boolean isODBC,
                                  boolean refreshPart )
        throws ReportException;

    /**
     * Returns all sub queries, the base query, the preAction, the post action info the formated UI
     * 
     * @return the sql parts
     * @throws ReportException Error reporting SQL
     */
    String[] showSQL()
        throws ReportException;

    /**
     * Get the SQL Expression of the metatable
     * 
     * @param metaTable The meta table
     * @return the expression
     * @throws ReportException Error reporting SQL
     */
    String getSQL( String metaTable )
        throws ReportException;

    /**
     * Convert a query, a stored procedure or a proposal to a full {@link TableSourceVO}
     * 
     * @param datasourceName The datasource name
     * @param name The display name
     * @param sql the SQL query, a stored procedure or a proposal
     * @return new meta table
     * @throws ReportException Error reporting SQL
     */
    TableSourceVO convertToCommand( String datasourceName, String name, String sql )
        throws ReportException;

    /**
     * Add a items to the engine data base and add it presentation data to the engine.
     * 
     * @param dbItem the table or command
     * @param tables the available tables to provide a correct hierarchies order
     * @return the created data
     * @throws ReportException Error reporting SQL
     * @throws NeedParametersException The user has to enter more information
     */
    TableSourceVO addDBItem( TableSourceVO dbItem, List<TableSourceVO> tables )
        throws ReportException, NeedParametersException;

    /**
     * Remove a item from the engine data base and remove all its presentation data from the engine.
     * 
     * @param dbItem The item to remove
     * @throws ReportException Error reporting SQL
     */
    void removeDBItem( TableSourceVO dbItem )
        throws ReportException;

    /**
     * Change a command in the engine the presentation data from the engine.
     * 
     * @param metaTable the orignal table
     * @param name the new name
     * @param sql the new sql
     * @param proc the new procedure
     * @return the refresh data
     * @throws ReportException Error reporting SQL
     */
    RefreshResultVO changeCommand( TableSourceVO metaTable, String name, String sql, String proc )
        throws ReportException;

    /**
     * Change a table source in the engine
     * 
     * @param original the table in the view
     * @param name the new name
     * @param sql the new SQL
     * @param proc the new proc
     * @param parameterValues The parameter values
     * @return modified result
     * @throws ReportException Error reporting SQL
     */
    RefreshResultVO changeTablesource( TableSourceVO original, String name, String sql, String proc,
                                       List<Parameter> parameterValues )
        throws ReportException;

    /**
     * Apply all joins to the view and fill the icons in the joins using the engine
     * 
     * @param dbView the view to work on
     * @throws ReportException Error reporting SQL
     * 
     */
    void applyJoins( JoinListVO dbView )
        throws ReportException;

    /**
     * the engine in use.
     * 
     * @param readOnly true: determine if readOnly is set
     * @return the engine
     */
    Engine getEngine( boolean readOnly );

    /**
     * the engine with remote engine. can be null
     * 
     * @return the engine
     */
    Engine getLocalEngine();

    /**
     * cancel the {@link Engine}
     */
    void cancel();

    /**
     * Read the tables from the engine and return the VO data
     * 
     * @return {@link JoinListVO} with all information
     * @throws ReportException Error reporting SQL
     */
    JoinListVO getTablesAndJoins()
        throws ReportException;

    /**
     * set the password to the datasource. Should check if the datasource is happy with them
     * 
     * @param password the password
     * @throws ReportException Error reporting password
     * @throws RequiresPasswordException has no datasource or data source
     */
    void checkPassword( String password )
        throws ReportException, RequiresPasswordException;

    /**
     * Set a password for a password secured data source
     * 
     * @param datasource The name of the datasource
     * @param password The password to set
     * @throws ReportException Error reporting password
     * @throws RequiresPasswordException No datasource stored
     */
    void setPassword( String datasource, String password )
        throws ReportException, RequiresPasswordException;

    /**
     * Retrieve all datasources VOs
     * @return all datasources VOs
     * @throws ReportException if something fails
     */
    List<DatasourceVO> getAllDatasourceVOs()
        throws ReportException;

    /**
     * just some cleaning logic
     */
    void clean();

    /**
     * return true for a remote engine
     * @return true: remote engine
     */
    boolean isRemote();

    /**
     * Add a {@link SQLField}
     * 
     * @param selectedItem the selected item in the UI to add {@link SQLField} into
     * @param name the name of the {@link SQLField}
     * @return the new {@link SQLField}
     * @throws ReportException unknown error
     */
    SQLField addSQLField( String selectedItem, String name )
        throws ReportException;

    /**
     * Set the expression in the {@link SQLField}.
     * 
     * @param sqlField the field
     * @param expression the new expression
     * @return data of the results.
     * @throws ReportException unknown error
     */
    SQLField setSQLExpression( SQLField sqlField, String expression )
        throws ReportException;

    /**
     * Duplicate the field
     * 
     * @param originalField the original field contains the new name
     * @param oldNameOfField the old name of the copy
     * @return the data
     * @throws ReportException unknown error
     */
    SQLField duplicateSQLField( SQLField originalField, String oldNameOfField )
        throws ReportException;

    /**
     * Check if this item is enabled
     * @param datasourceName the datasource
     * @param replaced check result information
     * @return the datasource or null if not found
     * @throws ReportException unknown error
     */
    DatabaseVO isDatasourceEnabled( String datasourceName, boolean replaced )
        throws ReportException;

    /**
     * Refresh the data of this table
     * 
     * @param metaTable the table to refresh
     * @return the data keys in the structure
     * @throws ReportException unknown error
     */
    RefreshResultVO refreshTableSource( TableSourceVO metaTable )
        throws ReportException;

    /**
     * Update the columns in the {@link DatabaseVO}s.
     * @param columns old value and new value to set
     * @throws ReportException if something fails
     */
    void replaceColumns( List<FieldVO[]> columns )
        throws ReportException;

    /**
     * Refresh the fields of a DB Item.
     * @param item the table to update
     * @return the new information
     * @throws ReportException if something fails
     * @throws NeedParametersException no parameter was set in the database
     * @throws IllegalArgumentException no parameter was set in the engine
     */
    public TableSourceVO getFields( TableSourceVO item )
        throws ReportException, NeedParametersException, IllegalArgumentException;
    
    /**
     * This data contains a set of parameters to describe a datasource.
     */
    public static  class DatasourceDescription {
        
        private final String name;
        
        private final boolean withConfig;
        
        
        /**
         * The name may be null; equals treats two null names as equal.
         */
        public DatasourceDescription( String name, boolean withConfig ) {
            super();
            this.name = name;
            this.withConfig = withConfig;
        }

        public String getName()
        {
            return name;
        }

        public boolean hasConfig()
        {
            return withConfig;
        }

        /**
         * Equality is overridden without hashCode, so equal descriptions can still land in
         * different buckets of a hash set or map.
         */
        @Override
        public boolean equals( Object other ) {
            // Also rejects null. Both the config flag and the name must match, and two null names
            // count as equal.
            if(! (other instanceof  DatasourceDescription)) {
                return false;
            }
            DatasourceDescription o = (DatasourceDescription) other;
            if(o.withConfig != withConfig) {
                return false;
            }
            if(o.name!=null) {
                return o.name.equals( name );
            } else {
                return name==null;
            }
        }
    }
    
    /**
     * Check the list
     * @param list the list to check in
     * @return the DatasourceDescription are used as String
     * @throws ReportException if something fails
     */
    List<String> checkDatasources( List<DatasourceDescription> list )
        throws ReportException;
}

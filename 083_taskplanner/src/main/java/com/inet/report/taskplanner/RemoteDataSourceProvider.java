/*
 * Exposes the server's configured data sources to the task planner, gated by the
 * "interface_remotedatasources" permission. getDataSourceNames keeps configurations with no
 * database class name. It also keeps those whose database class uses a JDBC driver; that class is
 * looked up first among plugin-registered factories and otherwise loaded by name. getConnection
 * opens a JDBC connection for one such name through an empty report engine. Both methods check
 * access first, and the permission is created once and cached in the shared singleton.
 */
package com.inet.report.taskplanner;

import com.inet.classloader.LoaderUtils;
import com.inet.error.ErrorCode;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.taskplanner.server.api.series.db.DataSourceProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provider for remote data sources
 */
public class RemoteDataSourceProvider implements DataSourceProvider {

    /**
     * singleton instance
     */
    @Nonnull
    public static final RemoteDataSourceProvider INSTANCE = new RemoteDataSourceProvider();

    /**
     * Stays null until the first access check and is reused afterwards; getConnection relies on
     * hasAccess having set it before it builds the AccessDeniedException.
     */
    private Permission permission;

    private boolean hasAccess(){
        if(permission == null){
            permission = Permission.valueOfExistingOrCreate("interface_remotedatasources");
        }
        return SystemPermissionChecker.checkAccess(permission);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<String> getDataSourceNames() {

        List<String> names = new ArrayList<String>();
        // Without access an empty list is returned instead of an exception, so callers simply see
        // no data sources.
        if(!hasAccess()){
            return names;
        }
        List<DataFactory> dataFactories = ServerPluginManager.getInstance().get( DataFactory.class );

        // If we have a Remote Data Source configuration it must have a jdbc database. If not skip it.
        for (String name : DataSourceConfigurationManager.getDataSourceConfigurationNames()) {
            String databaseClassName = DataSourceConfigurationManager.getDataSource(name).getDatabaseClassname();
            if (!StringFunctions.isEmpty(databaseClassName)) {
                try {
                    DataFactory dataFactory = null;
                    // A factory already registered by a plugin is preferred, matched by exact
                    // class name, before any new instance is created.
                    for (DataFactory df : dataFactories) {
                        if (df.getClass().getName().equals(databaseClassName)) {
                            dataFactory = df;
                            break;
                        }
                    }
                    if (dataFactory == null) {
                        // Falls back to loading the class relative to this provider and calling
                        // its no-argument constructor; a missing class, a failed cast or a
                        // constructor error all land in the catch below.
                        dataFactory = (DataFactory) LoaderUtils.classForName(databaseClassName, this).newInstance();
                    }
                    if (DatabaseUtils.useJdbcDriver( dataFactory ) )
                    {
                        names.add( name ); // we can only handle jdbc configurations
                    }
                } catch (Exception e) {
                    // A failure while resolving or testing one configuration only drops that name;
                    // the loop goes on with the next one.
                    BaseUtils.debug(e);
                }
            } else {
                names.add( name ); // No database configuration found, this must be a database
            }
        }
        return names;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "resource" )
    @Override
    public @Nonnull Connection getConnection( String name ) {
        if(!hasAccess()){
            // permission is not null here, because the hasAccess call just above has set it.
            throw new AccessDeniedException(permission);
        }
        try {
            // Builds an engine with the "java" argument only to reach its database tables and
            // create a data source for the given name; the connection is handed back open, so
            // closing it is left to the caller.
            return RDC.createEmptyEngine( "java" ).getDatabaseTables().createDatasource( name ).getConnection();
        } catch( ReportException e ) {
            // throwAny rethrows the ReportException without a checked declaration; the return
            // below only satisfies the compiler.
            ErrorCode.throwAny( e );
            return null;// Never
        }
    }

}

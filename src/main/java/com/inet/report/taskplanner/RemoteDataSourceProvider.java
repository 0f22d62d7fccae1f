/*
 * Exposes the configured report data sources to the task planner. It lists the data sources that
 * use a JDBC driver and opens a connection to a data source by name. Both operations first check
 * the "interface_remotedatasources" permission. The permission object is created lazily on the
 * first check and then cached in a field.
 */
package com.inet.report.taskplanner;

import com.inet.classloader.LoaderUtils;
import com.inet.error.ErrorCode;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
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
 * This is the implementation of {@link DataSourceProvider} for the report data sources.
 */
public class RemoteDataSourceProvider implements DataSourceProvider {

    /**
     * Filled by isAccessAllowed on its first call. getConnection passes this field to
     * AccessDeniedException, which works because isAccessAllowed has run just before.
     */
    private Permission permission;

    private boolean isAccessAllowed() {
        if (permission == null) {
            permission = Permission.valueOfExistingOrCreate( "interface_remotedatasources" );
        }
        return SystemPermissionChecker.checkAccess( permission );
    }
    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<String> getDataSourceNames() {
        List<String> config = new ArrayList<>();
        // Without the permission the caller gets an empty list, not an exception.
        if (!isAccessAllowed()) {
            return config;
        }
        for (String dsName : DataSourceConfigurationManager.getDataSourceConfigurationNames()) {
            // Looks up each configuration name and reads its data factory class name. If that name
            // is empty, the data source stays listed.
            String dataFactoryName = DataSourceConfigurationManager.getDataSourceConfiguration( dsName, 3 ).getDatabaseClassname();
            // data sources without a data factory class are always listed
            boolean isJDBC = true;
            if (!StringFunctions.isEmpty( dataFactoryName )) {
                try {
                    // The factory class is loaded and instantiated by reflection. Any failure,
                    // such as a missing class, a class that is not a DataFactory, or a failing
                    // constructor, is logged at debug level and the data source is left out.
                    DataFactory factory = (DataFactory)LoaderUtils.classForName( dataFactoryName, this ).newInstance();
                    isJDBC = DatabaseUtils.useJdbcDriver( factory );
                } catch (Exception e) {
                    BaseUtils.debug( e );
                    isJDBC = false;
                }
            }

            if (isJDBC) {
                config.add( dsName );
            }
        }
        return config;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Connection getConnection( String name ) {
        if (!isAccessAllowed()) {
            // Unlike getDataSourceNames, this method fails loudly when the permission is missing.
            throw new AccessDeniedException( permission );
        }
        try {
            // Resolves the name through the database tables of a fresh empty engine, created with
            // "java", and returns the connection of the resulting data source.
            return RDC.createEmptyEngine( "java" ).getDatabaseTables().createDatasource( name ).getConnection();
        } catch (ReportException e) {
            ErrorCode.throwAny( e );
        }
        return null;
    }
}

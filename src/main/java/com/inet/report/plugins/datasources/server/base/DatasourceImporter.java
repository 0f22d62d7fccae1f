package com.inet.report.plugins.datasources.server.base;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourcesAsListResponseData;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of the datasource plugins "import" datasource action. It offers functions to import an existing
 * datasource in add to the currently existing data sources.
 */
public class DatasourceImporter extends JsonRequestHandler<HttpServletRequest, DatasourcesAsListResponseData>
{

    /**
     * Default constructor.
     */
    public DatasourceImporter()
    {
        // default
    }

    /**
     * Imports the data source configurations uploaded with the request.
     *
     * @param request the current servlet request.
     * @return the ids of the imported data sources.
     * @throws IOException thrown on reading errors.
     */
    public DatasourcesAsListResponseData importDatasources( HttpServletRequest request ) throws IOException
    {
        // The result data.
        List<GUID> uids = new ArrayList<>();

        // all parts of the http request are configurations that should be imported
        Collection<Part> parts = new ArrayList<>();
        try
        {
            // The ClientMessageException thrown inside this try is not a ServletException, so it
            // propagates unchanged.
            parts = request.getParts();
            if( parts == null || parts.size() == 0 )
            {
                throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.action.import.noupload" ) );
            }
        }
        catch( ServletException e )
        {
            // When the request is not multipart, the whole body is imported as a single
            // configuration file with an empty file name.
            try ( InputStream inputStream = request.getInputStream() )
            {
                // After this fallback, parts is still the empty list created above, so the loop
                // below does nothing.
                uids.addAll( importConfigurations( "", inputStream ) );
            }
            catch( Throwable th2 )
            {
                // Any failure of the raw body import is reported as "no upload".
                throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.action.import.noupload" ) );
            }
        }

        // Every non-JSON part is treated as a separate configuration file, and the first failing
        // part aborts the remaining ones.
        for( Part part : parts )
        {
            // ignore json part
            if( "json".equals( part.getName() ) )
            {
                continue;
            }

            String fileName = part.getSubmittedFileName();

            try ( InputStream inputStream = part.getInputStream() )
            {
                uids.addAll( importConfigurations( fileName, inputStream ) );
            }
            catch( Throwable th )
            {
                // Data sources imported from earlier parts are kept; only the error is returned.
                throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.action.import.failed", StringFunctions.getUserFriendlyErrorMessage( th ) ) );
            }
        }
        return new DatasourcesAsListResponseData( uids );
    }


    private List<GUID> importConfigurations( String fileName, InputStream inputStream )
    {
        List<GUID> uids = new ArrayList<>();
        try
        {
            // collect the ids of the existing data sources
            Set<GUID> existingIds = Arrays.stream( DataSourceConfigurationManager.getDataSourceConfigurations( 7 ) )
                    .map( DataSourceConfiguration::getUID ).collect( Collectors.toSet() );
            for( DataSourceConfiguration config : DataSourceConfigurationManager.importDataSourceConfigurations( 7, inputStream ) )
            {
                Set<GUID> allowedUserGroups = new HashSet<>( config.getAllowedUserGroups() );
                // A configuration with no allowed groups is opened to all users, so an import
                // never leaves it inaccessible.
                if( allowedUserGroups.size() == 0 )
                {
                    allowedUserGroups.add( UsersAndGroups.GROUPID_ALLUSERS );
                }
                config.setAllowedUserGroups( allowedUserGroups );
                // check if uid is already among the user defined configs
                // if this uid already exists just create the config with a new uid
                if( existingIds.contains( config.getUID() ) || uids.contains( config.getUID() ) )
                {
                    DataSourceConfiguration newConfig = DataSourceConfigurationManager.createDataSourceConfiguration( config.getConfigurationName(), 7 );
                    // Only the name and properties are copied; the group set applied to config
                    // above is not passed to the new configuration.
                    newConfig.addProperties( config.getProperties() );
                    newConfig.save();
                    DataSourceConfigurationManager.removeDatasourceConfiguration( config );
                    uids.add( newConfig.getUID() );
                }
                else
                {
                    uids.add( config.getUID() );
                }
            }
        }
        catch( ReportException e )
        {
            // Any ReportException during the import is reported as "no data source" in the file,
            // naming the uploaded file.
            throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.action.import.nodatasource", fileName ) );
        }
        return uids;
    }
}

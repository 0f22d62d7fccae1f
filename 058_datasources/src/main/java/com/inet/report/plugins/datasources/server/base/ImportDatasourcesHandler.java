/*
 * Imports datasource configurations from uploaded files into the scope used for new datasources
 * and returns the UIDs they end up with. The public method reads a multipart upload and imports
 * every part except the one named json. If the request cannot be parsed as multipart, it imports
 * the raw request body as a single file. Each stream goes through importStream. That method
 * imports the configurations and gives any configuration without allowed groups access for all
 * users. It also re-creates any configuration whose UID is already taken, so the clashing entry is
 * kept under a newly assigned UID.
 */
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Handler for import datasources .xml files
 */
public class ImportDatasourcesHandler extends RequestHandler<HttpServletRequest, DatasourcesAsListResponseData>
{
    /**
     * Import an array of datasources in application scope
     *
     * @param httpRequest the request
     * @return a list with the imported datasourcesUIDs
     * @throws IOException if import fails
     */
    public DatasourcesAsListResponseData importUploadedDatasources( HttpServletRequest httpRequest ) throws IOException
    {
        List<GUID> guids = new ArrayList<>();
        Collection<Part> parts = new ArrayList<>();
        try
        {
            // getParts throws ServletException when the request is not multipart, which leads to
            // the raw-body fallback below; an empty multipart upload is rejected with the
            // no-upload message instead.
            parts = httpRequest.getParts();
            if( parts == null || parts.size() == 0 )
            {
                throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.action.import.noupload" ) );
            }
        }
        catch( ServletException e )
        {
            try( InputStream in = httpRequest.getInputStream() )
            {
                // The raw body has no file name, so an empty name is passed on. Any failure here,
                // including a message thrown by importStream, is replaced by the no-upload
                // message. The parts collection stays empty, so the loop below does nothing.
                guids.addAll( importStream( "", in ) );
            }
            catch( Throwable ex )
            {
                throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.action.import.noupload" ) );
            }
        }

        for( Part part : parts )
        {
            // The part named json carries the request's JSON data, which RequestHandler.readInput
            // reads, rather than a datasource file.
            if( "json".equals( part.getName() ) )
            {
                continue;
            }
            String fileName = part.getSubmittedFileName();
            try( InputStream in = part.getInputStream() )
            {
                guids.addAll( importStream( fileName, in ) );
            }
            catch( Throwable e )
            {
                // A failure in one part aborts the whole request, but configurations already
                // imported from earlier parts are not removed; the client sees a failure text
                // built from the exception.
                throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.action.import.failed",
                                                                                      StringFunctions.getUserFriendlyErrorMessage( e ) ) );
            }
        }
        return new DatasourcesAsListResponseData( guids );
    }

    private List<GUID> importStream( String fileName, InputStream in )
    {
        List<GUID> importedGuids = new ArrayList<>();
        try
        {
            // The existing UIDs are captured before importing, so that after the import a clash
            // with a configuration already in the scope can be detected.
            DataSourceConfiguration[] datasourceConfigurations = DataSourceConfigurationManager.getDataSourceConfigurations(  DatasourcesServerPlugin.NEW_DATASOURCES_SCOPE );
            Set<GUID> currentGuids = Arrays.stream(datasourceConfigurations).map(DataSourceConfiguration::getUID).collect(Collectors.toSet());
            DataSourceConfiguration[] importedConfigs = DataSourceConfigurationManager.importDataSourceConfigurations(  DatasourcesServerPlugin.NEW_DATASOURCES_SCOPE, in );
            for(DataSourceConfiguration dataSourceConfiguration: importedConfigs)
            {
                Set<Object> allowedUserGroups = new HashSet<>( dataSourceConfiguration.getAllowedUserGroups() );
                if(allowedUserGroups.size() == 0)
                {
                    allowedUserGroups.add( UsersAndGroups.GROUPID_ALLUSERS );
                }
                dataSourceConfiguration.setAllowedUserGroups( allowedUserGroups );
                // A UID clashes if it existed before this import or was already returned for an
                // earlier configuration of this stream. Example: the scope holds A and the file
                // contains A and B. A is re-created under a new UID A2 and B is kept, giving [A2,
                // B].
                if (currentGuids.contains( dataSourceConfiguration.getUID() ) || importedGuids.contains( dataSourceConfiguration.getUID() ))
                {
                    // The copy gets the imported configuration's name and properties and is saved
                    // before the imported one is removed, so only the copy remains, under the UID
                    // the manager assigned to it.
                    DataSourceConfiguration newDataSourceConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( dataSourceConfiguration.getConfigurationName(), DatasourcesServerPlugin.NEW_DATASOURCES_SCOPE );
                    newDataSourceConfiguration.addProperties( dataSourceConfiguration.getProperties() );
                    newDataSourceConfiguration.save();
                    DataSourceConfigurationManager.removeDatasourceConfiguration( dataSourceConfiguration );
                    importedGuids.add( newDataSourceConfiguration.getUID() );
                } else
                {
                    importedGuids.add( dataSourceConfiguration.getUID());
                }
            }
        }
        catch( ReportException e )
        {
            // A ReportException is reported with the nodatasource message naming the file;
            // configurations handled before the failure stay imported.
            throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.action.import.nodatasource", fileName ) );
        }
        return importedGuids;
    }
}

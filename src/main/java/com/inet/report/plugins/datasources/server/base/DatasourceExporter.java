package com.inet.report.plugins.datasources.server.base;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DownloadDatasourceRequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of exporting one or multiple data source definitions. An existing data source will be searched by
 * Guid.
 */
public class DatasourceExporter extends JsonRequestHandler<DownloadDatasourceRequestHandler, FastByteArrayOutputStream>
{
    /**
     * The default filename.
     */
    private String fileName = "datasources-export.xml";


    /**
     * Exports the requested data sources as XML.
     *
     * @param downLoadRequest the request with the ids of the data sources
     * @return the exported data
     * @throws IOException thrown on writing errors.
     */
    public FastByteArrayOutputStream export( DownloadDatasourceRequestHandler downLoadRequest ) throws IOException
    {
        // The request may carry no id list at all; that case falls through to the empty check
        // below and fails the same way as unknown ids.
        List<GUID> datasourceIDs = downLoadRequest.getDatasourceIDs();
        List<DataSourceConfiguration> configurations = new ArrayList<>();

        if( datasourceIDs != null )
        {
            for( GUID id : datasourceIDs )
            {
                DataSourceConfiguration configuration = DataSourceConfigurationManager.getDataSource( id );
                // Ids that no longer resolve to a data source are skipped silently, so a partial
                // selection still exports whatever remains.
                if( configuration != null )
                {
                    configurations.add( configuration );
                }
            }
        }

        // no data source found
        if( configurations.size() == 0 )
        {
            // Nothing is exported when no id resolved, so the client gets a message rather than an
            // empty file.
            throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.missing" ) );
        }

        FastByteArrayOutputStream out = new FastByteArrayOutputStream();

        // export as XML
        DataSourceConfiguration[] configs = configurations.toArray( new DataSourceConfiguration[configurations.size()] );
        try
        {
            DataSourceConfigurationManager.exportDataSourceConfigurations( configs, out );
        }
        catch( ReportException e )
        {
            // Export failures are passed back to the client as a readable message instead of a
            // server error.
            throw new ClientMessageException( e.getLocalizedMessage() );
        }

        // Only a single export is named after its configuration; several configurations keep the
        // default file name.
        if( configurations.size() == 1 )
        {
            String name = configurations.get( 0 ).getConfigurationName();

            // The name is capped at 200 characters, so for example a 250 character name becomes
            // its first 200 characters plus ".xml".
            if( name.length() > 200 )
            {
                name = name.substring( 0, 200 );
            }
            // This sets instance state, so getFileName reflects the last export run on this
            // handler object.
            fileName = name + ".xml";
        }

        return out;
    }


    public String getFileName()
    {
        return fileName;
    }
}

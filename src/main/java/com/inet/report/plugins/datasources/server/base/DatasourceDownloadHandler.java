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
 * Handler that exports the requested datasources as XML for download.
 */
public class DatasourceDownloadHandler extends JsonRequestHandler<DownloadDatasourceRequestHandler, FastByteArrayOutputStream> {

    /**
     * This is the default download name. It is only replaced when exactly one datasource is
     * exported.
     */
    private String fileName = "datasources-export.xml";

    public DatasourceDownloadHandler() {
        // nothing more to prepare
    }

    public FastByteArrayOutputStream export( DownloadDatasourceRequestHandler request ) throws IOException {
        // get the datasource guids that should be exported
        List<GUID> guids = request.getDatasourceIDs();

        // search the list of datasources
        List<DataSourceConfiguration> configs = new ArrayList<>();
        // A null ID list, or IDs that match no datasource, are ignored. If nothing remains, the
        // request fails below.
        if( guids != null ) {
            for( GUID guid : guids ) {
                DataSourceConfiguration configuration = DataSourceConfigurationManager.getDataSource( guid );
                //ensure that null-value will not be added to the list
                if( configuration != null ) {
                    configs.add( configuration );
                }
            }
        }

        if( configs.size() == 0 ) {
            throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.missing" ) );
        }

        // store data in bytestream
        FastByteArrayOutputStream fbaos = new FastByteArrayOutputStream();
        DataSourceConfiguration[] dataToExport = configs.toArray( new DataSourceConfiguration[configs.size()] );
        try {
            DataSourceConfigurationManager.exportDataSourceConfigurations( dataToExport, fbaos );
        } catch( ReportException e ) {
            // The report error is turned into a client message, so the user sees its localized
            // text.
            throw new ClientMessageException( e.getLocalizedMessage() );
        }
        if( configs.size() == 1 ) {
            //If there is only one datasource name the file as the datasource.
            String filename = configs.get( 0 ).getConfigurationName();
            //keep the file name below the usual limit of 255 characters
            int maxNameLength = 200;
            // The name is cut to 200 characters before ".xml" is added. For example, a
            // 250-character name becomes 200 characters plus ".xml", 204 in total. The name is not
            // otherwise sanitized here.
            if( filename.length() > maxNameLength ) {
                filename = filename.substring( 0, maxNameLength );
            }
            // This handler keeps state. getFileName is only meaningful after export and only for
            // this instance.
            this.fileName = filename + ".xml";
        }
        return fbaos;
    }

    public String getFileName() {
        return this.fileName;
    }

}

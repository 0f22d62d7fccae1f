package com.inet.remote.gui.modules.datasource;

import com.inet.lib.util.IOFunctions;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import nextapp.echo2.app.filetransfer.DownloadProvider;

/**
 * The download object for downloading a DataSourceConfiguration.
 */
public class ConfigurationDownload implements DownloadProvider {
    private final String fileName;
    private byte[] data;

    /**
     * @param configurations the configurations to export
     * @param fileName the file name to which the configrations are exported.
     * @throws IOException if an IO-Error occours while exporting
     */
    public ConfigurationDownload( DataSourceConfiguration[] configurations, String fileName ) throws IOException {
        this.fileName = fileName;
        // The data is exported to a temporary file and read back into memory, so getSize and
        // writeFile use the same bytes.
        File tempFile = File.createTempFile( "tmpDatasource", "xml" );
        // The file is removed only when the JVM exits, so one file remains per download until
        // then.
        tempFile.deleteOnExit();
        DataSourceConfigurationManager.exportDataSourceConfigurations( configurations, tempFile );
        FileInputStream in = new FileInputStream( tempFile );
        data = IOFunctions.readBytes( in );
        // The stream is not closed if readBytes throws.
        in.close();
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public void writeFile( OutputStream out ) throws IOException {
        out.write( data );
    }

}

/*
 * Stores the setup record as a Java properties file named proxysetup.properties in the
 * installation directory, with the keys type, address, protocol and version. The file path is
 * fixed in the constructor. read returns null when the file is absent or can't be read, save
 * overwrites the whole file, and delete does nothing when the file is missing.
 */
package com.inet.setupwizard.basicsteps.webserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.setupwizard.api.SetupLogger;

/**
 * Keeps the {@link ProxySetupMetaData} in the file <code>proxysetup.properties</code> of the installation directory.
 */
public class ProxySetupMetaDataInFileIO implements ProxySetupMetaDataReader
{
    /** the name of the file */
    public static final String FILE_NAME = "proxysetup.properties";

    private final Path         file;

    /**
     * @param installDir the installation directory
     */
    public ProxySetupMetaDataInFileIO( @Nonnull Path installDir )
    {
        this.file = installDir.resolve( FILE_NAME );
    }

    @Override
    @Nullable
    public ProxySetupMetaData read()
    {
        // A missing file, or a directory of that name, counts as no record.
        if( !Files.isRegularFile( file ) )
        {
            return null;
        }
        Properties props = new Properties();
        try( InputStream in = Files.newInputStream( file ) )
        {
            props.load( in );
        }
        catch( IOException ex )
        {
            SetupLogger.LOGGER.error( ex );
            return null;
        }
        // Missing keys become empty strings, not nulls, matching the non-null fields of the
        // record.
        return new ProxySetupMetaData( props.getProperty( "type", "" ), props.getProperty( "address", "" ), props.getProperty( "protocol", "" ), props.getProperty( "version", "" ) );
    }

    @Override
    public void save( @Nonnull ProxySetupMetaData metaData ) throws IOException
    {
        Properties props = new Properties();
        props.setProperty( "type", metaData.getType() );
        props.setProperty( "address", metaData.getAddress() );
        props.setProperty( "protocol", metaData.getProtocol() );
        props.setProperty( "version", metaData.getVersion() );
        // Opening the stream truncates an existing file, so no keys of the previous record
        // survive.
        try( OutputStream out = Files.newOutputStream( file ) )
        {
            props.store( out, "setup of the web server" );
        }
    }

    @Override
    public void delete() throws IOException
    {
        Files.deleteIfExists( file );
    }
}

package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The connectors which a {@link Listener} should open.
 */
public class ListenerSettings
{

    static final String CONNECTIONTYPE_PLAIN = "plain";

    static final String CONNECTIONTYPE_SECURE = "secure";

    static final String CONNECTIONTYPE_PLAIN_AND_SECURE = "plain_and_secure";

    private ArrayList<ListenerConnector> connectors;

    /**
     * Create a new empty ListenerSettings object.
     * 
     */
    public ListenerSettings()
    {
        this( false, false, null );
    }

    /**
     * Create a new ListenerSettings object.
     * 
     * @param useConfigSettings
     *            <code>true</code> to create settings based on the configuration settings. <code>false</code> to create
     *            a clean settings object and add connectors manually.
     */
    public ListenerSettings( boolean useConfigSettings, boolean autodetectPort, String bindAddress )
    {
        connectors = new ArrayList<ListenerConnector>();
        if( useConfigSettings )
        {
            // Reads the connection type, the ports and the certificate paths from the current
            // configuration.
            String connectionType = (String)new ConfigValue( ConfigKey.LISTENER_CONNECTION_TYPE ).get();
            int port = ( (Integer)new ConfigValue( ConfigKey.LISTENER_PORT ).get()).intValue();
            int sslPort = ( (Integer)new ConfigValue( ConfigKey.LISTENER_SSL_PORT ).get()).intValue();

            String certificatePath = (String)new ConfigValue( ConfigKey.LISTENER_SSL_CERTIFICATE ).get();
            String privateKeyPath = (String)new ConfigValue( ConfigKey.LISTENER_SSL_PRIVATEKEY ).get();

            // The "plain_and_secure" type adds both a plain and a secure connector; any other type
            // adds none, leaving an empty list that Listener rejects.
            if( CONNECTIONTYPE_PLAIN.equals( connectionType ) || CONNECTIONTYPE_PLAIN_AND_SECURE.equals( connectionType ) )
            {
                try
                {
                    // A failure to add the plain connector is logged and skipped, so the secure
                    // connector can still be created.
                    addPlainConnector( port, autodetectPort, bindAddress );
                }
                catch( IOException e )
                {
                    JettyLoggerAdapter.LOGGER.error( "Could not create plain connector." );
                    JettyLoggerAdapter.LOGGER.error( e );
                }
            }
            if( CONNECTIONTYPE_SECURE.equals( connectionType ) || CONNECTIONTYPE_PLAIN_AND_SECURE.equals( connectionType ) )
            {
                InputStream certificateStream = null;
                InputStream privateKeyStream = null;
                try
                {
                    if( certificatePath != null && certificatePath.length() > 0 )
                    {
                        try
                        {
                            // A path is first tried as a URL; only a MalformedURLException falls
                            // back to opening it as a file path.
                            certificateStream = new URL( certificatePath ).openStream();
                        }
                        catch( MalformedURLException e )
                        {
                            certificateStream = new FileInputStream( certificatePath );
                        }
                    }
                }
                catch( IOException e )
                {
                    JettyLoggerAdapter.LOGGER.error( "Could not open ssl certificate at '" + certificatePath + "'" );
                    JettyLoggerAdapter.LOGGER.error( e );
                }
                try
                {
                    if( privateKeyPath != null && privateKeyPath.length() > 0 )
                    {
                        try
                        {
                            privateKeyStream = new URL( privateKeyPath ).openStream();
                        }
                        catch( MalformedURLException e )
                        {
                            privateKeyStream = new FileInputStream( privateKeyPath );
                        }
                    }
                }
                catch( IOException e )
                {
                    JettyLoggerAdapter.LOGGER.error( "Could not open ssl private key at '" + privateKeyPath + "'" );
                    JettyLoggerAdapter.LOGGER.error( e );
                }
                try
                {
                    // The SSL connector is added only if both streams opened. Otherwise the secure
                    // connection is left out, and the only trace is the logged open error; an
                    // empty path logs nothing at all.
                    if( certificateStream != null && privateKeyStream != null )
                    {
                        addSSLConnector( sslPort, autodetectPort, bindAddress, certificateStream, privateKeyStream );
                    }
                }
                catch( IOException e )
                {
                    JettyLoggerAdapter.LOGGER.error( "Could not create ssl connector." );
                    JettyLoggerAdapter.LOGGER.error( e );
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; Listener reads it during init.
     */
    ArrayList<ListenerConnector> getConnectors()
    {
        return connectors;
    }

    /**
     * Add a plain connector.
     * 
     * @param port
     *            the port to listen to. Leave 0 to use port number from configuration settings.
     * @throws IOException
     */
    public void addPlainConnector( int port ) throws IOException
    {
        addPlainConnector( port, false, null );
    }

    /**
     * Add a plain connector.
     * 
     * @param port
     *            the port to listen to. Leave 0 to use port number from configuration settings.
     * @param bindAddress
     *            the host address. Leave empty or <code>null</code> to bind to all interfaces. Use "127.0.0.1" to make
     *            the server configuration only reachable on localhost. This might be of interest when using an
     *            online configuration to prevent exposing sensible data in attached datasources to other hosts
     */
    public void addPlainConnector( int port, String bindAddress ) throws IOException
    {
        addPlainConnector( port, false, bindAddress );
    }

    /**
     * Add a plain connector.
     * 
     * @param port
     *            the port to listen to. Leave 0 to use port number from configuration settings.
     * @param autodetectPort
     *            If the specified port is already in use, the connection is added to the next free port.
     */
    public void addPlainConnector( int port, boolean autodetectPort ) throws IOException
    {
        addPlainConnector( port, autodetectPort, null );
    }

    /**
     * Add a plain connector.
     * 
     * @param port
     *            the port to listen to. Leave 0 to use port number from configuration settings.
     * @param bindAddress
     *            the host address. Leave empty or <code>null</code> to bind to all interfaces. Use "127.0.0.1" to make
     *            the server configuration only reachable on localhost. This might be of interest when using an
     *            online configuration to prevent exposing sensible data in attached datasources to other hosts
     * @param autodetectPort
     *            If the specified port is already in use, the connection is added to the next free port.
     */
    public void addPlainConnector( int port, boolean autodetectPort, String bindAddress ) throws IOException
    {
        // Port 0 is replaced by the port from the configuration, not by an ephemeral port from the
        // system.
        if( port == 0 )
        {
            port = ( (Integer)new ConfigValue( ConfigKey.LISTENER_PORT ).get()).intValue();
        }

        ListenerConnector plainConnector = new ListenerConnector( port, autodetectPort, bindAddress );
        // The duplicate check runs before the connector is added, so a rejected connector never
        // enters the list.
        checkForDuplicate( plainConnector );
        connectors.add( plainConnector );
    }

    /**
     * Add a secure connector.
     * 
     * @param port
     *            the port to listen to. Leave 0 to use port number from configuration settings.
     * @param certificateStream
     *            The {@link InputStream} of the SSL certificate. It is assumed to be either a PEM or DER encoded
     *            X509Certificate.
     * @param privateKeyStream
     *            The {@link InputStream} of the SSL private key. It must be a PKCS8 encoded key.
     * @throws IOException
     */
    public void addSSLConnector( int port, InputStream certificateStream, InputStream privateKeyStream )
        throws IOException
    {
        addSSLConnector( port, false, null, certificateStream, privateKeyStream );
    }

    /**
     * Add a secure connector.
     * 
     * @param port
     *            the port to listen to. Leave 0 to use port number from configuration settings.
     * @param bindAddress
     *            the host address. Leave empty or <code>null</code> to bind to all interfaces. Use "127.0.0.1" to make
     *            the server configuration only reachable on localhost. This might be of interest when using an
     *            online configuration to prevent exposing sensible data in attached datasources to other hosts
     * @param certificateStream
     *            The {@link InputStream} of the SSL certificate. It is assumed to be either a PEM or DER encoded
     *            X509Certificate.
     * @param privateKeyStream
     *            The {@link InputStream} of the SSL private key. It must be a PKCS8 encoded key.
     * @throws IOException
     */
    public void addSSLConnector( int port, String bindAddress, InputStream certificateStream,
                                 InputStream privateKeyStream ) throws IOException
    {
        addSSLConnector( port, false, bindAddress, certificateStream, privateKeyStream );
    }

    /**
     * Add a secure connector.
     * 
     * @param port
     *            the port to listen to. Leave 0 to use port number from configuration settings.
     * @param autodetectPort
     *            If the specified port is already in use, the connection is added to the next free port.
     * @param certificateStream
     *            The {@link InputStream} of the SSL certificate. It is assumed to be either a PEM or DER encoded
     *            X509Certificate.
     * @param privateKeyStream
     *            The {@link InputStream} of the SSL private key. It must be a PKCS8 encoded key.
     * @throws IOException
     */
    public void addSSLConnector( int port, boolean autodetectPort, InputStream certificateStream,
                                 InputStream privateKeyStream ) throws IOException
    {
        addSSLConnector( port, autodetectPort, null, certificateStream, privateKeyStream );
    }

    /**
     * Add a secure connector.
     * 
     * @param port
     *            the port to listen to. Leave 0 to use port number from configuration settings.
     * @param bindAddress
     *            the host address. Leave empty or <code>null</code> to bind to all interfaces. Use "127.0.0.1" to make
     *            the server configuration only reachable on localhost. This might be of interest when using an
     *            online configuration to prevent exposing sensible data in attached datasources to other hosts
     * @param autodetectPort
     *            If the specified port is already in use, the connection is added to the next free port.
     * @param certificateStream
     *            The {@link InputStream} of the SSL certificate. It is assumed to be either a PEM or DER encoded
     *            X509Certificate.
     * @param privateKeyStream
     *            The {@link InputStream} of the SSL private key. It must be a PKCS8 encoded key.
     * @throws IOException
     */
    public void addSSLConnector( int port, boolean autodetectPort, String bindAddress, InputStream certificateStream,
                                 InputStream privateKeyStream ) throws IOException
    {
        if( port == 0 )
        {
            port = ( (Integer)new ConfigValue( ConfigKey.LISTENER_SSL_PORT ).get()).intValue();
        }

        ListenerConnector secureConnector = new ListenerConnector( port, autodetectPort, bindAddress, certificateStream,
            privateKeyStream );
        // Duplicates are checked before the certificate is read, and the connector is added only
        // if the certificate and key are both valid.
        checkForDuplicate( secureConnector );
        secureConnector.initializeSSLCertificate();
        connectors.add( secureConnector );
    }

    private void checkForDuplicate( ListenerConnector newConnector ) throws IOException
    {
        for( ListenerConnector existingPort : connectors )
        {
            // Only connectors with a fixed port are checked; an autodetect connector may share a
            // port here, because Listener moves it later. Two null bind addresses count as equal.
            if( !newConnector.isAutodetectPort() && newConnector.getPort() == existingPort.getPort()
                && (newConnector.getBindAddress() == null ? existingPort.getBindAddress() == null : newConnector.getBindAddress()
                    .equals( existingPort.getBindAddress() )) )
            {
                throw new IOException( "A connector with the port '" + newConnector.getPort()
                    + "' was already added for bindAddress '" + newConnector.getBindAddress() + "'." );
            }
        }
    }
}

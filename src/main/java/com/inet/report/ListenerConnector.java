package com.inet.report;

import com.inet.report.config.structure.model.validator.async.SSLCertificateReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;

/**
 * The connector connects to a listener.
 * 
 * @see Listener
 */
public class ListenerConnector
{

    /**
     * Holds ListenerSettings.CONNECTIONTYPE_PLAIN or CONNECTIONTYPE_SECURE, depending on the
     * constructor used.
     */
    private String type; // secure or plain

    private int port;

    private String bindAddress;

    /**
     * The streams are kept unread until initializeSSLCertificate creates the reader from them.
     */
    private InputStream certificateStream;

    private InputStream privateKeyStream;

    private SSLCertificateReader sslCertificateReader;

    private boolean autodetectPort;

    /**
     * Create a plain connector.
     * 
     * @param port
     *            the port to listen to.
     * @param bindAddress
     *            the host address. Leave empty or <code>null</code> to bind to all interfaces. Use "127.0.0.1" to make
     *            the server configuration only reachable on localhost. This might be of interest when using an
     *            online configuration to prevent exposing sensible data in attached datasources to other hosts
     */
    public ListenerConnector( int port, boolean autodetectPort, String bindAddress )
    {
        this.port = port;
        this.autodetectPort = autodetectPort;
        this.bindAddress = bindAddress;
        this.type = ListenerSettings.CONNECTIONTYPE_PLAIN;
    }

    /**
     * Create a ssl connector.
     * 
     * @param port
     *            the port to listen to.
     * @param bindAddress
     *            the host address. Leave empty or <code>null</code> to bind to all interfaces. Use "127.0.0.1" to make
     *            the server configuration only reachable on localhost. This might be of interest when using an
     *            online configuration to prevent exposing sensible data in attached datasources to other hosts
     * @param certificateStream
     *            an InpuStream with the SSL certificate.
     * @param privateKeyStream
     *            an InpuStream with the SSL private key.
     */
    public ListenerConnector( int port, boolean autodetectPort, String bindAddress, InputStream certificateStream,
                              InputStream privateKeyStream )
    {
        this.port = port;
        this.autodetectPort = autodetectPort;
        this.bindAddress = bindAddress;
        this.certificateStream = certificateStream;
        this.privateKeyStream = privateKeyStream;
        this.type = ListenerSettings.CONNECTIONTYPE_SECURE;
    }

    public boolean isAutodetectPort()
    {
        return autodetectPort;
    }

    /**
     * Get the host address to listen to.
     * 
     * @return the host address
     */
    public String getBindAddress()
    {
        return bindAddress;
    }

    /**
     * Get the port to listen to.
     * 
     * @return the port
     */
    public int getPort()
    {
        return port;
    }

    /**
     * The type of this connector. Either secure or plain.
     * 
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * Get the ssl certificate reader. The reader is ready to get a certificate and a private key.
     * 
     * @return the SSLCertificateReader
     */
    public SSLCertificateReader getSslCertificateReader()
    {
        // Only secure connectors have a reader, and only after initializeSSLCertificate has
        // succeeded.
        if( !ListenerSettings.CONNECTIONTYPE_SECURE.equals( type ) )
        {
            throw new IllegalArgumentException(
                "This connector must be of type '" + ListenerSettings.CONNECTIONTYPE_SECURE
                    + "' to provide a ssl certificate reader." );
        }
        if( sslCertificateReader == null )
        {
            throw new IllegalStateException( "Call initializeSSLCertificate() first to initialize the certificate reader." );
        }
        return sslCertificateReader;
    }

    /**
     * Initialize and test certificate and private key. Use this method to override the certificate and private key with
     * streams.
     * 
     * @throws IOException
     */
    public synchronized void initializeSSLCertificate() throws IOException
    {
        if( !ListenerSettings.CONNECTIONTYPE_SECURE.equals( type ) )
        {
            throw new IllegalArgumentException( "This connector must be of type '"
                + ListenerSettings.CONNECTIONTYPE_SECURE + "' to initialize certificates." );
        }
        // The reader is created only once; later calls test the same reader again instead of
        // reading the streams again.
        if( sslCertificateReader == null )
        {
            sslCertificateReader = new SSLCertificateReader( certificateStream, privateKeyStream );
        }
        try
        {
            // A missing certificate and an unparsable one are both reported as IOException, with
            // different messages.
            if( sslCertificateReader.getCertificate() == null )
            {
                throw new IOException( "No SSL certificate." );
            }
        }
        catch( GeneralSecurityException e )
        {
            throw new IOException( "Certificate not valid.", e );
        }
        try
        {
            if( sslCertificateReader.getPrivateKey() == null )
            {
                throw new IOException( "No private key." );
            }
        }
        catch( GeneralSecurityException e )
        {
            throw new IOException( "Private key not valid. Needs to be a PKCS8 encoded key.", e );
        }
    }

    /**
     * Searches the first free port starting at the given port and uses it for this connector. Only works if port
     * autodetection is enabled.
     * 
     * @param startPort
     *            the first port to check
     * @return <code>true</code> if a free port was found
     */
    public boolean detectFreePort( int startPort )
    {
        // Without autodetection this always returns false and the port is left unchanged.
        if( autodetectPort )
        {
            // The search stops below 65000, while the caller in Listener loops up to 65535.
            for( int conflictingPort = startPort; conflictingPort < 65000; conflictingPort++ )
            {
                try
                {
                    new ServerSocket( conflictingPort ).close();
                    // If a connection to the port can be established, then the port is still used.
                    try
                    {
                        new Socket( "127.0.0.1", conflictingPort ).close();
                        // Found conflicting port
                    }
                    catch( IOException e1 )
                    {
                        // The port field is changed only when a free port is found.
                        this.port = conflictingPort;
                        return true;
                    }
                }
                catch( IOException e )
                {
                    // This port is already in use
                }
            }
        }
        return false;
    }
}

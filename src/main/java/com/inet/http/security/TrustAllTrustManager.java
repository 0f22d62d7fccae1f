package com.inet.http.security;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.net.Socket;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.annotation.SuppressFBWarnings;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This is a "trust all" trust manager. It is intentionally not secure and should only be used for self signed
 * certificates. It tricks a given (client) connection to simply trust all certificates it sees as valid.
 *
 */
@InternalApi
public class TrustAllTrustManager extends X509ExtendedTrustManager implements X509TrustManager
{

    private static SSLSocketFactory trustAllSocketFactory;

    /**
     * Trust all certificates for HTTPS connections
     *
     * @param con the connection
     * @param verifyHostName false, accept any host name
     * @throws IOException IOException
     */
    public static void trustAllCerticates( URLConnection con, boolean verifyHostName ) throws IOException
    {
        if( con instanceof HttpsURLConnection )
        {
            HttpsURLConnection httpsCon = (HttpsURLConnection)con;
            try
            {
                httpsCon.setSSLSocketFactory( getSSLSocketFactory() );
                if( !verifyHostName )
                {
                    httpsCon.setHostnameVerifier( new HostnameVerifier()
                    {
                        @Override
                        @SuppressFBWarnings( value = "WEAK_HOSTNAME_VERIFIER", justification = "use for self signed certifcates only" )
                        public boolean verify( String hostname, SSLSession session )
                        {
                            return true;
                        }
                    } );
                }
            }
            catch( Exception e )
            {
                IOException ioe = new IOException();
                ioe.initCause( e );
                throw ioe;
            }
        }
    }

    /**
     * Get a socket factory for this trust manager
     *
     * @return a socket factory
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException KeyManagementException
     */
    public static SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException
    {
        if( trustAllSocketFactory == null )
        {

            SSLContext sc = SSLContext.getInstance( "TLS" );
            sc.init( null, new X509TrustManager[]{ new TrustAllTrustManager() }, null );
            trustAllSocketFactory = sc.getSocketFactory();
        }

        return trustAllSocketFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "WEAK_TRUST_MANAGER", justification = "use for self signed certifcates only" )
    public void checkClientTrusted( X509Certificate[] chain, String authType )
    {
        // do not check validity
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "WEAK_TRUST_MANAGER", justification = "use for self signed certifcates only" )
    public void checkServerTrusted( X509Certificate[] chain, String authType )
    {
        // do not check validity
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "WEAK_TRUST_MANAGER", justification = "use for self signed certifcates only" )
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "WEAK_TRUST_MANAGER", justification = "use for self signed certifcates only" )
    public void checkClientTrusted( X509Certificate[] chain, String authType, Socket socket ) throws CertificateException
    {
        // do not check validity
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "WEAK_TRUST_MANAGER", justification = "use for self signed certifcates only" )
    public void checkServerTrusted( X509Certificate[] chain, String authType, Socket socket ) throws CertificateException
    {
        // do not check validity
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "WEAK_TRUST_MANAGER", justification = "use for self signed certifcates only" )
    public void checkClientTrusted( X509Certificate[] chain, String authType, SSLEngine engine ) throws CertificateException
    {
        // do not check validity
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "WEAK_TRUST_MANAGER", justification = "use for self signed certifcates only" )
    public void checkServerTrusted( X509Certificate[] chain, String authType, SSLEngine engine ) throws CertificateException
    {
        // do not check validity
    }

}

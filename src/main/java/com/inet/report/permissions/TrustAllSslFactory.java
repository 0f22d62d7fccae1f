package com.inet.report.permissions;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509 trust manager that accepts every certificate
 */
public class TrustAllSslFactory implements X509TrustManager {

    private static SSLSocketFactory socketFactory = null;

    /**
     * Creates a new SSL factory
     *
     * @throws NoSuchAlgorithmException if algorithm is not found
     * @throws KeyManagementException if there are problems initialise SSL factory
     * @return a new SSLSocketFactory
     */
    public static SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        if( socketFactory == null ) {
            final SSLContext context = SSLContext.getInstance( "TLS" ); //$NON-NLS-1$
            context.init( null, null, null );
            socketFactory = context.getSocketFactory();
        }
        return socketFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted( final X509Certificate[] chain, final String str ) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted( final X509Certificate[] chain, final String str ) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}

package com.inet.shared.utils;

import com.inet.annotations.InternalApi;
import com.inet.http.security.TrustAllTrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This is a socket factory that trusts all certificates.
 */
@InternalApi
public class TrustAllSSLSocketFactory extends SSLSocketFactory
{

    private final SSLSocketFactory delegate;

    /**
     * Create a new {@link TrustAllSSLSocketFactory}.
     * 
     * @throws NoSuchAlgorithmException if the algorithm is not available
     * @throws KeyManagementException if the key management provides some exception
     */
    public TrustAllSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException
    {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, getTrustManagers(), null);
        this.delegate = context.getSocketFactory();
    }

    /**
     * Get a default {@link TrustAllSSLSocketFactory} socket factory instance, like a singleton but without enforcing it.
     * 
     * @return default {@link TrustAllSSLSocketFactory}
     * @throws RuntimeException if the trust manager can not be created. No error should be expected here.
     */
    public static SocketFactory getDefault()
    {
        try
        {
            return new TrustAllSSLSocketFactory();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this to return a series of other trust managers
     * 
     * @return a trust manger which must not be {@code null} and must not be empty
     */
    protected TrustManager[] getTrustManagers()
    {
        return new TrustManager[]{new TrustAllTrustManager()};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return delegate.createSocket(host, port);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
    {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket() throws IOException
    {
        return delegate.createSocket();
    }
}

package com.inet.report.permissions;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust all policy for ssl.
 *
 */
public class TrustAllManager implements X509TrustManager
{
  private static SSLSocketFactory socketFactory;

  /**
   * Create a new SSLSocketFactory that trust all ssl connections
   *
   * @return the new SSLSocketFactory
   * @throws NoSuchAlgorithmException if the system does not support at least "TLS"
   * @throws KeyManagementException if any
   */
  public static SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException
  {
    if( socketFactory == null ) {
      SSLContext sc = SSLContext.getInstance( "TLS" );
      sc.init( null, new X509TrustManager[] { new TrustAllManager() }, null );

      socketFactory = sc.getSocketFactory();
    }
    return socketFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkClientTrusted( X509Certificate[] cert, String s )
  {
    // no exception thrown here, we trust all
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkServerTrusted( X509Certificate[] cert, String s )
  {
    // no exception thrown here, we trust all
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    return new X509Certificate[0];
  }

}

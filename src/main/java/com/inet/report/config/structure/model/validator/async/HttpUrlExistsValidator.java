/*
 * Validates a URL property by opening it and reading the whole response. It returns a localized
 * message for non-HTTP protocols, missing resources or any other failure, and null or blank values
 * pass. HTTPS connections get a socket factory and host name verifier that accept everything, and
 * the stream is closed in finally however the check ends.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.http.security.TrustAllTrustManager;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks that an http or https url can be read. Secure connections accept all certificates and host names.
 */
public class HttpUrlExistsValidator implements ConfigValidator<String> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String check( ConfigProperty<String> configItem ) {
        String urlString = configItem.getValue();
        if( urlString != null ) {
            urlString = urlString.trim();
            if( urlString.length() > 0 ) {
                InputStream is = null;
                try {
                    try {
                        // The first parse only probes the string. If it throws, the string is
                        // turned into a file URL instead.
                        new URL( urlString );
                    } catch( MalformedURLException ex ) {
                        new File( urlString ).toURI().toURL();
                    }

                    URL url = new URL( urlString );
                    String protocoll = url.getProtocol();
                    // Protocols are compared ignoring case, so "HTTPS" passes. Others, such as
                    // file or ftp, get the no-http message.
                    if( protocoll.equalsIgnoreCase( "http" ) || protocoll.equalsIgnoreCase( "https" ) ) {
                        URLConnection con = url.openConnection();
                        // Both timeouts are 5000 ms, so an unreachable or silent host fails after
                        // about five seconds per phase instead of blocking the check.
                        con.setReadTimeout( 5000 );
                        con.setConnectTimeout( 5000 );
                        if( con instanceof HttpsURLConnection ) {
                            HttpsURLConnection secureConnection = (HttpsURLConnection)con;
                            // accept all certificates
                            secureConnection.setSSLSocketFactory( TrustAllTrustManager.getSSLSocketFactory() );
                            // accept all host names
                            secureConnection.setHostnameVerifier( new HostnameVerifier() {
                                @Override
                                public boolean verify( String hostname, SSLSession session ) {
                                    return true;
                                }
                            } );
                        }
                        is = con.getInputStream();
                        // The response is read in 4096-byte chunks until end of stream. The data
                        // is discarded; only whether it can be read matters.
                        final byte[] bytes = new byte[4096];
                        while( is.read( bytes ) != -1 ) {
                            // read the whole response
                        }
                    } else {
                        return MsgAdmin.getInstance().getMsg( "config.error.nohttpurl", Msg.getThreadLocale() );
                    }
                } catch( FileNotFoundException ex ) {
                    // HttpURLConnection throws FileNotFoundException for a 404 response, so that
                    // case gets the does-not-exist message.
                    return MsgAdmin.getInstance().getMsg( "config.error.httpurldoesnotexist", Msg.getThreadLocale() );
                } catch( Throwable ex ) {
                    // Every other failure, such as unknown hosts, timeouts or other HTTP errors,
                    // is reported with the exception text.
                    return MsgAdmin.getInstance().getMsg( "config.error.httpurlhaserrors", Msg.getThreadLocale(),
                                                          ex.getMessage() );
                } finally {
                    if( is != null ) {
                        try {
                            // A close failure is ignored, so it cannot replace the result already
                            // returned.
                            is.close();
                        } catch( IOException ex ) {
                            // ignore
                        }
                    }
                }

            }
        }
        return null;
    }

}

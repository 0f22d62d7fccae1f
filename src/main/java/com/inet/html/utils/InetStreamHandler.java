package com.inet.html.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URLStreamHandler which opens connections to a fixed URL and sets the
 * referrer and user agent for HTTP(s) connections.
 */
public class InetStreamHandler extends URLStreamHandler {

    private URL referrer;

    private String ua;

    private final URL origURL;

    /**
     * Create a new handler for the given URL.
     * 
     * @param url the URL whose connections are opened
     */
    public InetStreamHandler( URL url ) {
        this.origURL = url;
    }

    /**
     * Sets the referrer which is added to every request for HTTP(s).
     *
     * @param referrer the referrer
     */
    public void setReferrer( URL referrer ) {
        this.referrer = referrer;
    }

    /**
     * Sets the user agent which is added to every request for HTTP(s).
     *
     * @param ua the user agent
     */
    public void setUserAgend( String ua ) {
        this.ua = ua;
    }

    @Override
    protected URLConnection openConnection( URL url ) throws IOException {
        URLConnection connection = origURL.openConnection();
        setProperties( connection );
        return connection;
    }

    @Override
    protected URLConnection openConnection( URL url, Proxy proxy ) throws IOException {
        URLConnection connection = origURL.openConnection( proxy );
        setProperties( connection );
        return connection;
    }

    private void setProperties( URLConnection connection ) {
        if( connection instanceof HttpURLConnection ) {
            if( referrer != null ) {
                connection.addRequestProperty( "Referer", referrer.toExternalForm() );
            }
            if( ua != null ) {
                connection.setRequestProperty( "User-Agent", ua );
            }
        }
    }
}

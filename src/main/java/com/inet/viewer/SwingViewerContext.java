package com.inet.viewer;

import java.awt.Component;
import java.awt.Desktop;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The context of a Swing viewer for actions that leave the viewer, here: to show a URL in the browser of the desktop.
 */
public class SwingViewerContext {

    private final Component viewerComponent;

    /**
     * @param viewerComponent the component of the viewer, can be null
     */
    public SwingViewerContext( Component viewerComponent ) {
        this.viewerComponent = viewerComponent;
    }

    /**
     * @return the component of the viewer, can be null
     */
    public Component getViewerComponent() {
        return viewerComponent;
    }

    /**
     * Opens the URL with the given parameters in the browser of the desktop.
     *
     * @param url the URL
     * @param parameterMap the parameters for the query, URL encoded, or null
     * @throws MalformedURLException if the URL is not valid
     */
    public void showUrl( String url, Properties parameterMap ) throws MalformedURLException {
        StringBuilder uri = new StringBuilder( url );
        if( parameterMap != null && parameterMap.size() > 0 ) {
            char separator = url.indexOf( '?' ) < 0 ? '?' : '&';
            for( Enumeration<?> keys = parameterMap.propertyNames(); keys.hasMoreElements(); ) {
                String key = (String)keys.nextElement();
                try {
                    uri.append( separator ).append( key ).append( '=' ).append( URLEncoder.encode( parameterMap.getProperty( key ), "UTF-8" ) );
                } catch( UnsupportedEncodingException e ) {
                    // UTF-8 is always supported
                }
                separator = '&';
            }
        }
        URI target;
        try {
            target = new URI( uri.toString() );
        } catch( URISyntaxException e ) {
            throw (MalformedURLException)new MalformedURLException( e.getMessage() ).initCause( e );
        }
        try {
            if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported( Desktop.Action.BROWSE ) ) {
                Desktop.getDesktop().browse( target );
            } else {
                ViewerUtils.printStackTrace( new UnsupportedOperationException( "No browser to open " + target ) );
            }
        } catch( Exception e ) {
            ViewerUtils.printStackTrace( e );
        }
    }
}

package com.inet.viewer;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * The context of a viewer inside an applet: URLs are shown by the browser of the applet, everything else is done by
 * the context the viewer had before.
 */
class AppletViewerContext implements ViewerContext {

    private final ViewerContext context;

    private final Applet        applet;

    /**
     * Wraps the context of a viewer that runs inside an applet.
     * @param context the context the viewer had before
     * @param applet the applet with its applet context
     */
    AppletViewerContext( ViewerContext context, Applet applet ) {
        this.context = context;
        this.applet = applet;
    }

    /**
     * {@inheritDoc}
     */
    public void showInfo() {
        context.showInfo();
    }

    /**
     * {@inheritDoc}
     */
    public void showError( Throwable error, Object report ) {
        context.showError( error, report );
    }

    /**
     * {@inheritDoc}
     */
    public void showStatusMessage( ReportView reportView, String status, boolean flush ) {
        context.showStatusMessage( reportView, status, flush );
    }

    /**
     * {@inheritDoc}
     */
    public void print( ReportView reportView ) {
        context.print( reportView );
    }

    /**
     * {@inheritDoc}
     */
    public void export( ReportView reportView ) {
        context.export( reportView );
    }

    /**
     * Shows the URL in a new window of the applet's browser; with parameters the wrapped context shows it.
     */
    public void showUrl( String url, Properties parameters ) throws MalformedURLException {
        if( parameters != null && !parameters.isEmpty() ) {
            context.showUrl( url, parameters );
            return;
        }
        applet.getAppletContext().showDocument( new URL( url ), "_blank" );
    }

    /**
     * {@inheritDoc}
     */
    public boolean showPrompts( PromptData[] promptData, RenderData reportData ) {
        return context.showPrompts( promptData, reportData );
    }
}

package com.inet.viewer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.Desktop;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * The context of a Swing viewer for actions that leave the viewer: the about dialog, the error dialog, printing and
 * export of a report view, and showing a URL in the browser of the desktop.
 */
public class SwingViewerContext implements ViewerContext {

    private Component viewerComponent;

    /**
     * @param viewerComponent the component of the viewer, can be null
     */
    public SwingViewerContext( Component viewerComponent ) {
        this.viewerComponent = viewerComponent;
    }

    /**
     * Sets the viewer whose dialogs this context shows, when the viewer gets this context.
     *
     * @param viewer the viewer
     */
    void setViewer( SwingReportViewer viewer ) {
        this.viewerComponent = viewer;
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

    /**
     * Shows the about dialog of the viewer over the window of the viewer component.
     */
    @Override
    public void showInfo() {
        Window owner = PromptFactory.getOwnerWindow( viewerComponent );
        final AboutDialog infoDialog = owner instanceof Dialog ? new AboutDialog( (Dialog)owner ) : new AboutDialog( (Frame)owner );
        SwingUtilities.invokeLater( () -> infoDialog.setVisible( true ) );
    }

    /**
     * Shows the error in the error dialog over the viewer component; without a visible component the error is only
     * logged.
     */
    @Override
    public void showError( final Throwable error, Object report ) {
        if( viewerComponent == null || !viewerComponent.isShowing() ) {
            ViewerUtils.printStackTrace( error );
            return;
        }
        SwingUtilities.invokeLater( () -> JErrorDialog.showError( viewerComponent, error ) );
    }

    /**
     * Shows the message in the status bar of the report view.
     */
    @Override
    public void showStatusMessage( ReportView reportView, String status, boolean error ) {
        reportView.getStatusBar().setStatusMessage( status, error );
    }

    /**
     * Prints all pages of the report view after the print dialog.
     */
    @Override
    public void print( ReportView reportView ) {
        reportView.print( 1, -1, true );
    }

    /**
     * Exports the report view after the export dialog.
     */
    @Override
    public void export( ReportView reportView ) {
        reportView.export();
    }

    /**
     * The prompt dialog of the viewer (SwingPromptDialog) is not part of this build: no values can be entered, so
     * the request is answered as cancelled.
     * @return false
     */
    @Override
    public boolean showPrompts( PromptData[] promptData, RenderData reportData ) {
        ViewerUtils.error( "The report needs prompt values, but this viewer has no prompt dialog." );
        return false;
    }
}

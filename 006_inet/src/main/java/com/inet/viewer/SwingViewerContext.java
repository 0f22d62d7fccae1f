/*
 * Implements the viewer's UI callbacks for Swing: the about dialog, error dialogs, export and
 * print, status messages, prompt dialogs, and opening URLs and help pages. It holds one component,
 * set through either constructor or setViewer. getViewer returns that component only when it is a
 * SwingReportViewer, and showError uses it as the dialog parent. showUrl builds a query string
 * from a Properties map, keeps any stacktrace parameter last, cuts the result to 2048 characters,
 * and opens it with a desktop browse call, falling back to an older method.
 */
package com.inet.viewer;

import com.inet.annotations.PublicApi;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

import com.inet.viewer.exportdlg.ExportDialog;

@PublicApi
public class SwingViewerContext implements ViewerContext {

    /**
     * Parent for error dialogs and, when it is a SwingReportViewer, the viewer returned by
     * getViewer.
     */
    private Component viewerComponent;

    public SwingViewerContext( SwingReportViewer viewer )
    {
        this.setViewer( viewer );
    }

    public SwingViewerContext( Component viewerComponent )
    {
        this.viewerComponent = viewerComponent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#showInfo()
     */
    @Override
    public void showInfo()
    {
        // The about dialog is parented to the owner as a Frame when it is one, and as a Dialog
        // otherwise.
        Window owner = DialogUtils.getOwnerWindow( getViewer() );
        final AboutDialog infoDialog;
        if( owner instanceof Frame )
            infoDialog = new AboutDialog( (Frame)owner );
        else
            infoDialog = new AboutDialog( (Dialog)owner );

        // The dialog is made visible later on the Swing event thread, after this method has
        // returned.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run()
            {
                infoDialog.setVisible( true );
            }
        } );
    }

    @Override
    public void showError( final Throwable e, Object source )
    {
        // There are three cases. With no component, a message and the stack trace are logged. With
        // a hidden component, only the stack trace is logged. With a visible component, the error
        // dialog is shown, unless the source is a Swing view whose fetch task is stopped, in which
        // case the error is dropped.
        if( viewerComponent == null )
        {
            ViewerUtils.error( "can not show error dialog because ViewerContext does not have a reference to the viewer! When creating a SwingViewerContext, you should pass in the Report Viewer in the constructor!" );
            ViewerUtils.printStackTrace( e );
        }
        else if( !viewerComponent.isVisible() )
            ViewerUtils.printStackTrace( e );
        else
        {
            if( source instanceof SwingReportView && ( (ReportFetchTask)( (SwingReportView)source ).getFetchTask() ).isStopped() )
                return;

            // The dialog opens on the Swing event thread, so showError returns before it is shown.
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run()
                {
                    JErrorDialog.showError( viewerComponent, e );
                }
            } );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#export(com.inet.viewer.ReportView)
     */
    @Override
    public ExportProgress export( ReportView reportView )
    {
        return reportView.export();
    }

    /**
     * Displays the export dialog to choose the export parameters and starts the
     * export.
     *
     * @param mainFrame
     *            used as parent for the export dialog
     * @param renderData
     *            the rendered document data
     * @return the started export progress, or null if the dialog was canceled
     */
    public ExportProgress export( Component mainFrame, RenderData renderData )
    {
        return export( mainFrame, renderData, null );
    }

    public ExportProgress export( Component mainFrame, RenderData renderData, PropertyChangeListener statusBar )
    {
        // The key under which the dialog stores the chosen format; it is read back and rewritten
        // below.
        String exportTitle = "export_fmt";
        Properties defaultValues = new Properties();
        // The cast means mainFrame must be a Frame. The dialog's status and properties are read
        // right after setVisible returns.
        ExportDialog exportDlg = new ExportDialog( (Frame)mainFrame, this, null, null, defaultValues, Integer.MAX_VALUE );
        exportDlg.setVisible( true );

        // Status 200 returns null and starts no export.
        if( exportDlg.getStatus() == 200 )
            return null;

        Properties parms = exportDlg.getExportProperties();
        // The format is lower-cased before mapping: "data" becomes "csv", anything starting with
        // "ps" becomes "ps", and other values pass through. For example, "PS2" becomes "ps2" and
        // then "ps".
        String fmt = ( (String)parms.get( exportTitle ) ).toLowerCase();

        if( fmt.equals( "data" ) )
            fmt = "csv"; // change Data to CSV
        else if( fmt.startsWith( "ps" ) )
            fmt = "ps";

        parms.put( exportTitle, fmt );

        ExportProgress progress = new ExportProgress( null, this, renderData, parms );

        // The optional listener is attached before startProgress, so it is registered for the
        // whole run.
        if( statusBar != null )
            progress.addPropertyChangeListener( statusBar );

        progress.startProgress();

        return progress;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#print(com.inet.viewer.ReportView)
     */
    @Override
    public Progress print( ReportView reportView )
    {
        return reportView.print( 1, -1, true );
    }

    @Override
    public void showStatusMessage( ReportView reportView, String message, boolean isError )
    {
        // Goes through the view's status bar, so the view must have one.
        reportView.getStatusBar().setStatusMessage( message, isError );
    }

    @Override
    public void showUrl( String url, Properties parameterMap ) throws MalformedURLException
    {
        // build the uri
        StringBuilder uri = new StringBuilder();
        uri.append( url );

        // A null or empty map leaves the URL unchanged. Otherwise stacktrace is removed from the
        // caller's Properties, which changes that map, and is appended last.
        if( parameterMap != null && parameterMap.size() > 0 )
        {
            // append the stacktrace in any case at the end
            String stacktrace = (String)parameterMap.remove( "stacktrace" );

            // append the params
            uri.append( '?' );
            Enumeration enumeration = parameterMap.keys();
            // The first pair goes in without a separator and each later pair gets '&'. For
            // example, a=1 and b=2 give url?a=1&b=2, in the map's enumeration order.
            if( enumeration.hasMoreElements() )
            {
                appendParameter( uri, parameterMap, enumeration );
            }
            while( enumeration.hasMoreElements() )
            {
                uri.append( '&' );
                appendParameter( uri, parameterMap, enumeration );
            }

            // append the stacktrace at the end
            if( stacktrace != null )
            {

                // '&' is added only when other parameters were written. With stacktrace as the
                // only entry, the result is url?stacktrace=... .
                if( !parameterMap.isEmpty() )
                {
                    uri.append( '&' );
                }
                uri.append( "stacktrace" );
                uri.append( '=' );
                try
                {
                    uri.append( URLEncoder.encode( stacktrace, "UTF-8" ) );
                }
                catch( UnsupportedEncodingException e )
                {
                    // ignore
                }
            }
        }

        try
        {
            // cut off the uri if it is too long
            if( uri.length() > 2048 )
            {
                uri.setLength( 2048 );

                int lastPercent = uri.lastIndexOf( "%" );

                if( lastPercent > ( uri.length() - 3 ) )
                {
                    uri.setLength( lastPercent );
                }
            }
            openUri( new URI( uri.toString() ) );
        }
        catch( URISyntaxException e )
        {
            // URI syntax errors are rethrown as the declared MalformedURLException, keeping the
            // original as the cause.
            throw (MalformedURLException)new MalformedURLException( e.getMessage() ).initCause( e );
        }
    }

    /**
     * Takes exactly one key from the caller's enumeration, so the loop in showUrl and this method
     * advance it together. The value is UTF-8 form-encoded; the key is appended as it is.
     */
    private void appendParameter( StringBuilder uri, Properties parameterMap, Enumeration enumeration )
    {
        String key = (String)enumeration.nextElement();
        String value = null;
        try
        {
            value = URLEncoder.encode( parameterMap.getProperty( key ), "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // ignore
        }
        uri.append( key );
        uri.append( '=' );
        uri.append( value );
    }

    /**
     * Tries the desktop browse call first, and the older method only if that throws or reports
     * failure. Errors from either are swallowed, so the caller is never told that nothing opened.
     */
    private void openUri( URI uri )
    {
        boolean success = false;
        try
        {
            success = ViewerUtils.useDesktopMethod( "browse", uri );
        }
        catch( Throwable t )
        {
            // ignore
        }
        try
        {
            if( !success )
                ViewerUtils.showDocumentOldMethod( uri );
        }
        catch( Throwable t )
        {
            // ignore
        }
    }

    public void setViewer( SwingReportViewer viewer )
    {
        viewerComponent = viewer;
    }

    public SwingReportViewer getViewer()
    {
        // Returns null when the context was built from a plain Component.
        return viewerComponent instanceof SwingReportViewer ? (SwingReportViewer)viewerComponent : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#showPrompts(com.inet.viewer.PromptData[], com.inet.viewer.RenderData)
     */
    @Override
    public boolean showPrompts( PromptData[] promptData, RenderData renderData )
    {
        SwingPromptDialog dialog = new SwingPromptDialog();
        // getViewer is passed for both arguments, so both are null when the held component is not
        // a SwingReportViewer.
        dialog.execute( getViewer(), getViewer(), promptData, renderData );
        if( dialog.wasCanceled() )
        {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#showHelp(java.lang.String, java.awt.Component)
     */
    @Override
    public void showHelp( String helpPageKey, Component comp )
    {
        String key = helpPageKey;
        // A known image resource locates the viewer classes. Inside a jar, the jar file URL
        // becomes the base; otherwise the base is four directory levels above the image's folder.
        URL resource = ViewerUtils.class.getResource( "images/save.gif" );
        try
        {
            URL base;
            if( "jar".equals( resource.getProtocol() ) )
            {
                JarURLConnection jarURLConnection = (JarURLConnection)resource.openConnection();
                base = jarURLConnection.getJarFileURL();
            }
            else
            {
                base = new URL( resource, "../../../../" );
            }
            // The help URL is resolved against the base as ../help/#/ plus the key. For example,
            // base file:/opt/app/lib/viewer.jar with key export gives file:/opt/app/help/#/export.
            URL helpUrl = new URL( base, "../help/#/" + helpPageKey );
            showUrl( helpUrl.toString(), null );
        }
        catch( IOException ioe )
        {
            // Failures from opening the jar connection, building the URLs or showUrl go to
            // showError with this context as the source.
            showError( ioe, this );
        }
    }
}

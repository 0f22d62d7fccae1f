/*
 * Sends the user's browser to the remote designer with the report currently selected in the
 * repository browser. actionPerformed builds an absolute repository URL for the selection and
 * double-encodes it into a query string. It then queues a redirect on the active Echo2 application
 * instance. When nothing is selected nothing happens; a vanished resource or any thrown exception
 * produces an error dialog instead.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowser;
import com.inet.report.repository.CCResource;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * Open a report in the RemoteDesigner.
 */
public class OpenInDesignerAction implements ActionListener
{

    private final RepositoryBrowser browser;

    private final Msg messages;

    /**
     * @param browser the current browser component
     * @param messages Msg for translations
     */
    public OpenInDesignerAction( RepositoryBrowser browser, Msg messages )
    {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // A null selection makes the whole action a no-op, with no dialog.
        CCResource r = browser.getSelectedResource();
        if( r != null )
        {
            try
            {
                if( r.exists() )
                {
                    HttpServletRequest request = WebRenderServlet.getActiveConnection().getRequest();
                    // The server prefix and the context path are taken from the live request so
                    // that the designer receives an absolute URL it can fetch on its own.
                    String hosturl = ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath();
                    ApplicationInstance activeApplicationInstance = ApplicationInstance.getActive();
                    String s = hosturl;
                    s += "/repository";
                    s += r.getRelativePath();
                    // The path is encoded twice, so a space becomes "+" and then "%2B", and "/"
                    // becomes "%2F" and then "%252F". The redirect target is relative to the
                    // current page.
                    s = "../remotedesigner?" + URLEncoder.encode( "--openUTF8encoded", "UTF-8" ) + "&"
                        + URLEncoder.encode( URLEncoder.encode( s, "UTF-8" ), "UTF-8" );
                    activeApplicationInstance.enqueueCommand( new BrowserRedirectCommand( s ) );
                }
                else
                {
                    // This dialog is reached when the selection still exists in the browser but
                    // the resource is gone from the repository.
                    new MessageDialog(
                                       messages.getMsg( "gui.label.error" ),
                                       messages.getMsg( "error.resource.missing" ),
                                       2 );
                }
            }
            catch( Exception ex )
            {
                // Any failure, such as no active connection or an encoding error, ends here with a
                // generic error dialog.
                new MessageDialog(
                                   messages.getMsg( "gui.label.error" ),
                                   messages.getMsg( "error.Exception.resource" ),
                                   2 );
            }
        }
    }
}

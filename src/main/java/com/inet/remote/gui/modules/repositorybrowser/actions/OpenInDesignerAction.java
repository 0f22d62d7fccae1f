/*
 * Opens the selected repository resource in the Designer by redirecting the browser to a JNLP
 * launch URL. The URL carries an encoded "--open" argument and the resource's absolute repository
 * address, which is built from the current servlet request. A missing resource, or any exception
 * while building the URL or queuing the redirect, is reported in a MessageDialog.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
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
 * Open the selected resource with the Designer
 */
public class OpenInDesignerAction implements ActionListener {

    private final RepositoryBrowserState browser;

    private final Msg                    msg;

    /**
     * @param browser the browser state
     * @param msg the Msg to use
     */
    public OpenInDesignerAction( RepositoryBrowserState browser, Msg msg )
    {
        this.browser = browser;
        this.msg = msg;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        CCResource selected = browser.getResource();
        if( selected != null )
        {
            try
            {
                // Checked here so that a resource removed after being selected gets a specific
                // message instead of a redirect.
                if( !selected.exists() )
                {
                    new MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.resource.missing" ),
                                       2 );
                    return;
                }

                HttpServletRequest request = WebRenderServlet.getActiveConnection().getRequest();
                // Server part from ProxyHttpServletRequest plus the web application's context
                // path; "/repository" and the resource's relative path are appended below.
                String baseUrl = ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath();
                ApplicationInstance app = ApplicationInstance.getActive();

                // The repository address is URL-encoded twice, so a "/" becomes "%2F" and then
                // "%252F". The "--open" flag is encoded once, and the two are joined with "&" as
                // query entries without "=" values.
                String url = "../jnlp/designer?" + URLEncoder.encode( "--open", "UTF-8" ) + "&"
                        + URLEncoder.encode( URLEncoder.encode( baseUrl + "/repository" + selected.getRelativePath(),
                                                                "UTF-8" ),
                                             "UTF-8" );

                // Queued on the active Echo2 application instance, which sends the redirect to the
                // client.
                app.enqueueCommand( new BrowserRedirectCommand( url ) );
            }
            catch( Exception ex )
            {
                // Covers UnsupportedEncodingException as well as failures while reading the active
                // connection or the resource.
                new MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.Exception.resource" ),
                                   2 );
            }
        }
    }
}

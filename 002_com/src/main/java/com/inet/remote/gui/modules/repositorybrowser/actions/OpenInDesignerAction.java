/*
 * Sends the browser to a JNLP launch link that opens the selected repository resource in the
 * designer. actionPerformed derives two bases by cutting off "/remote" and what follows it: one
 * from the full request URL and one from the servlet URI. It appends jnlp/designer.jnlp with an
 * "--open" argument and the encoded repository URL of the resource, then enqueues a
 * BrowserRedirectCommand. A missing resource, or any exception, shows an error dialog instead.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.CCResource;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;
import nextapp.echo2.webrender.WebRenderServlet;

public class OpenInDesignerAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    private final MessageBundle messages;

    public OpenInDesignerAction( RepositoryBrowserState browser, MessageBundle messages )
    {
        this.browser = browser;
        this.messages = messages;
    }

    /*
     * (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent event )
    {
        CCResource resource = browser.getResource();
        if( resource != null )
        {
            try
            {
                if( resource.exists() )
                {
                    ApplicationInstance active = ApplicationInstance.getActive();
                    // The servlet URI becomes the base of the launch link, and the full request
                    // URL becomes the base of the repository link that is passed to it.
                    ContainerContext containerContext = (ContainerContext)active.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
                    String servletURI = containerContext.getServletUri();
                    String url = WebRenderServlet.getActiveConnection().getRequest().getRequestURL().toString();
                    // The cut keeps the slash before "remote", so a path ending in
                    // "/app/remote/ui" becomes "/app/". Without "/remote" the URL is kept whole.
                    int pos = url.lastIndexOf( "/remote" );
                    if( pos >= 0 )
                    {
                        url = url.substring( 0, pos + 1 );
                    }
                    pos = servletURI.lastIndexOf( "/remote" );
                    if( pos >= 0 )
                    {
                        servletURI = servletURI.substring( 0, pos + 1 );
                    }
                    // Ensures a slash before "jnlp/". For example, a servlet URI "/app" with no
                    // "/remote" becomes "/app/".
                    if( !servletURI.endsWith( "/" ) )
                    {
                        servletURI = servletURI + "/";
                    }
                    // Both query parts are URL-encoded as UTF-8, so the slashes and colon of the
                    // repository URL stay inside a single query parameter. The resource's relative
                    // path is appended directly after "repository".
                    url = servletURI + "jnlp/designer.jnlp?" + java.net.URLEncoder.encode( "--open", "UTF-8" ) + "&" + java.net.URLEncoder.encode( url + "repository" + resource.getRelativePath(), "UTF-8" );
                    active.enqueueCommand( new BrowserRedirectCommand( url ) );
                }
                else
                {
                    MessageDialog messageDialog = new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.resource.missing" ), 2 );
                }
            }
            catch( Exception e1 )
            {
                // Any failure while building or sending the link shows a generic resource error,
                // and no redirect takes place.
                MessageDialog messageDialog = new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.Exception.resource" ), 2 );
            }
        }
    }
}

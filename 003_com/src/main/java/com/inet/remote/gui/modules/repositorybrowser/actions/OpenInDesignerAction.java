/*
 * Opens the selected repository resource in the desktop designer by redirecting the browser to the
 * designer's launch file. The click handler checks that a resource is selected and exists. It then
 * cuts both the request URL and the servlet URI back to just before their last "/remote" segment,
 * builds a repository-relative resource path and joins all of them into one redirect URL. A
 * missing resource, or any exception on the way, is reported in an error dialog instead.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Resource2;

import java.net.URLEncoder;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * opens a resource in the designer
 *
 */
public class OpenInDesignerAction implements ActionListener
{

    /**
     * Auto generated serial number
     */
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;
    private final MessageBundle messages;

    /**
     * creates the action
     *
     * @param browser the repository browser
     * @param mb the server localized messages
     */
    public OpenInDesignerAction( RepositoryBrowserState browser, MessageBundle mb )
    {
        this.browser = browser;
        messages = mb;
    }

    /**
     * opens the selected resource in the designer
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Resource2 res = browser.getHandle();
        if( res == null )
        {
            return;
        }

        try
        {
            if( res.exists() )
            {
                ApplicationInstance ai = ApplicationInstance.getActive();
                // The servlet URI is the application-relative base for the link to the launch
                // file.
                String contextPath = ((ContainerContext) ai.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME )).getServletUri();
                // base URL of the request, used for the repository link
                String path = WebRenderServlet.getActiveConnection().getRequest().getRequestURL().toString();
                int pos = path.lastIndexOf( "/remote" );
                if( pos >= 0 )
                {
                    // Keeping pos + 1 keeps the slash, so a URL ending in /app/remote/gui becomes
                    // one ending in /app/. When /remote is absent the URL is used as it is.
                    path = path.substring( 0, pos + 1 );
                }

                // base path of the servlet
                pos = contextPath.lastIndexOf( "/remote" );
                if( pos >= 0 )
                {
                    contextPath = contextPath.substring( 0, pos + 1 );
                }

                // extract the resource path
                String resourcePath = null;
                Folder parent = res.getParent();
                if( parent != null )
                {
                    resourcePath = PathUtils.relativePath( parent.getRepository(), res.getUri() );
                }
                if( resourcePath == null )
                {
                    // Without a parent, or when no relative path results, the full URI string is
                    // used.
                    resourcePath = res.getUri().toString();
                }
                if( resourcePath.startsWith( "/" ) )
                {
                    // The leading slash is dropped so that appending to "repository/" gives no
                    // double slash; /reports/a.rpt becomes reports/a.rpt.
                    resourcePath = resourcePath.substring( 1 );
                }

                // redirect to the designer jnlp with the resource to open
                String url = contextPath + "jnlp/designer.jnlp?" + URLEncoder.encode( "--open", "UTF-8" ) + "&" + URLEncoder.encode( path + "repository/" + resourcePath, "UTF-8" );
                // The whole repository URL is encoded into a single query token, slashes and
                // colons included, and the browser is sent to the result.
                ai.enqueueCommand( new BrowserRedirectCommand( url ) );
            }
            else
            {
                new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.resource.missing" ), 2 );
            }
        }
        catch( Exception ex )
        {
            // Also catches the UnsupportedEncodingException that URLEncoder.encode declares, so
            // any failure ends in the same generic dialog.
            new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.Exception.resource" ), 2 );
        }
    }
}

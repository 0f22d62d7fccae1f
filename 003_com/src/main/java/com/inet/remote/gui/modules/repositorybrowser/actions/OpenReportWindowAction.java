/*
 * Opens the selected repository resource in a new browser window through the web application's
 * report URL. After checking that a resource is selected and exists, the click handler cuts the
 * servlet URI back to just before its last "/remote" segment. It then appends a report parameter
 * that points at the resource's encoded repository path. The init parameters given at construction
 * are added when they are present. A missing resource or any exception shows an error dialog.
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
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;

/**
 * opens a resource in a new browser window
 *
 */
public class OpenReportWindowAction implements ActionListener
{

    /**
     * Auto generated serial number
     */
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;
    private final MessageBundle messages;
    /**
     * Query text that is appended after "&init=" exactly as given; null or empty leaves it out.
     */
    private final String initParameters;

    /**
     *
     * @param browser the current browser repository
     * @param mb the messages bundle
     * @param initParams the init query parameters
     */
    public OpenReportWindowAction( RepositoryBrowserState browser, MessageBundle mb, String initParams )
    {
        this.browser = browser;
        messages = mb;
        initParameters = initParams;
    }

    /**
     * opens the selected resource in a new browser window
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
                String contextPath = ((ContainerContext) ai.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME )).getServletUri();
                int pos = contextPath.lastIndexOf( "/remote" );
                if( pos >= 0 )
                {
                    // Keeping pos + 1 keeps the slash, so a servlet URI of /app/remote becomes
                    // /app/ and the query string can follow directly.
                    contextPath = contextPath.substring( 0, pos + 1 );
                }

                String resourcePath = null;
                Folder parent = res.getParent();
                if( parent != null )
                {
                    resourcePath = PathUtils.relativePath( parent.getRepository(), res.getUri() );
                }
                if( resourcePath == null )
                {
                    resourcePath = res.getUri().toString();
                }
                // The path is encoded as a whole, so reports/a b.rpt becomes reports%2Fa+b.rpt.
                // Unlike the designer link, a leading slash is kept here and encoded.
                resourcePath = URLEncoder.encode( resourcePath, "UTF-8" );
                String url = contextPath + "?report=repo:" + resourcePath;
                if( initParameters != null && initParameters.length() > 0 )
                {
                    // The init parameters are not encoded here, so callers must pass them in
                    // URL-ready form.
                    url = url + "&init=" + initParameters;
                }
                // The BrowserOpenWindowCommand opens a new Window.
                ai.enqueueCommand( new BrowserOpenWindowCommand( url, "CCRepository", "_new" ) );
            }
            else
            {
                new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.resource.missing" ), 2 );
            }
        }
        catch( Exception ex )
        {
            // Covers the UnsupportedEncodingException declared by URLEncoder.encode as well as
            // runtime failures.
            new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.Exception.resource" ), 2 );
        }
    }
}

/*
 * Opens the selected resource as a report in a new browser window. It builds a URL from the
 * servlet URI, the item's repository-relative path and an optional init parameter, then enqueues a
 * BrowserOpenWindowCommand. Any failure while building the URL is shown as a generic error dialog.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import java.net.URLEncoder;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;

/**
 * Opens a report in a new browserwindow.
 */
public class OpenReportAction implements ActionListener
{

    private final RepositoryModel model;

    private final MessageBundle resources;

    /**
     * Appended unencoded as the init query parameter; null or empty omits it.
     */
    private final String initParameter;

    /**
     * Creates a new instance.
     * 
     * @param model the {@link RepositoryModel}
     * @param resources the {@link MessageBundle}
     * @param initParameter parameter for restrict rendering.
     */
    public OpenReportAction( RepositoryModel model, MessageBundle resources, String initParameter )
    {
        this.model = model;
        this.resources = resources;
        this.initParameter = initParameter;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        final RepositoryItem item = model.getCurrentResource();
        if( item != null )
        {
            try
            {
                // A non-public resource only shows an error dialog and opens no window.
                if( !item.isPublic() )
                {
                    new MessageDialog( resources.getText( "gui.label.error" ),
                                       resources.getText( "error.resource.missing" ), 
                                       0,
                                       null );//$NON-NLS-1$ 
                    return;
                }
                ApplicationInstance app = ApplicationInstance.getActive();
                ContainerContext cc = (ContainerContext)app
                    .getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
                String uri = cc.getServletUri();
                //cut off "/remote" and everything after it if it exists
                int ri = uri.lastIndexOf( "/remote" );
                // Keeps everything up to and including the slash before the last /remote. Example:
                // /app/remote/gui becomes /app/; a URI without /remote is used whole.
                if (ri >= 0) {
                    uri = uri.substring( 0, ri + 1 );
                }
                String path = null;
                RepositoryFolder folder = item.getParent();
                // The path is made relative to the repository URI when the item has a parent.
                // Without a parent, or when relativePath yields null, the item's full URI is used.
                if (folder != null)
                {
                    path = PathUtils.relativePath( folder.getRepository().getUri(), item.getUri() );
                }
                if (path == null)
                {
                    path = item.getUri().toString();
                }
                //use UTF-8 to encode the string
                path = URLEncoder.encode( path, "UTF-8" );//$NON-NLS-1$
                // URLEncoder has turned slashes into %2F and spaces into +, so sales/q 1.rpt gives
                // /app/?report=repo:sales%2Fq+1.rpt.
                path = uri + "?report=repo:" + path; //$NON-NLS-1$
                if (initParameter != null && initParameter.length() > 0)
                {
                    path = path+"&init="+initParameter; //$NON-NLS-1$
                }
                app.enqueueCommand( new BrowserOpenWindowCommand( path, "CCRepository", "_new" ) );//$NON-NLS-1$ //$NON-NLS-2$
            }
            catch( Exception ex )
            {
                // Any exception ends here, including a missing container context or a failed
                // encoding.
                new MessageDialog( resources.getText( "gui.label.error" ),
                                   resources.getText( "error.Exception.resource" ), 
                                   0,
                                   null );//$NON-NLS-1$
            }
        }
    }

}

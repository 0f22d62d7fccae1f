package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.lib.util.EncodingFunctions;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.CCResource;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;

/**
 * Tries to open the selected resource in a new Browser view.
 * 
 * @see DownloadResourceAction
 */
public class OpenResourceInBrowserAction implements ActionListener {

    private final RepositoryBrowserState browser;

    private final Msg msg;

    private final String initParam;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser.
     * @param msg a msg instance from the user session
     * @param initParam the application's init parameter
     */
    public OpenResourceInBrowserAction( RepositoryBrowserState browser, Msg msg, String initParam ) {
        this.browser = browser;
        this.msg = msg;
        this.initParam = initParam;
    }

    /**
     * Opens the selected resource.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        CCResource resource = browser.getResource();
        if( resource != null ) {
            try {
                if( resource.exists() ) {
                    // create link to display resource
                    ApplicationInstance instance = ApplicationInstance.getActive();
                    ContainerContext cc = ((ContainerContext)instance.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME ));
                    String pathCurrent = cc.getServletUri();
                    // When running under the embedded browser path, the link is built against the
                    // parent servlet path, keeping the trailing slash.
                    int pos = pathCurrent.lastIndexOf( "/repositorybrowser.embedded" );
                    if( pos >= 0 ) {
                        pathCurrent = pathCurrent.substring( 0, pos + 1 );
                    }
                    // The relative path is encoded as a URL path first, then the whole "repo:"
                    // value is encoded again as one query parameter.
                    String link = pathCurrent + "?report=" //$NON-NLS-1$
                                  + EncodingFunctions.encodeUrlParameter( "repo:" //$NON-NLS-1$
                                                                          + EncodingFunctions.encodeUrlPath( resource.getRelativePath() ) );
                    // The init parameter is appended as given, without further encoding.
                    if( initParam != null && initParam.length() > 0 ) {
                        link += "&init=" + initParam; //$NON-NLS-1$
                    }
                    // open resource
                    BrowserOpenWindowCommand command = new BrowserOpenWindowCommand( link, "_blank", "resizable=yes" ); //$NON-NLS-1$ //$NON-NLS-2$
                    // The window opens on the client only after this request's response is sent.
                    instance.enqueueCommand( command );
                } else {
                    new MessageDialog( msg.getMsg( "gui.label.error" ), //$NON-NLS-1$
                                       msg.getMsg( "error.resource.missing" ), 2 ); //$NON-NLS-1$
                }
            } catch( Exception ex ) {
                new MessageDialog( msg.getMsg( "gui.label.error" ), //$NON-NLS-1$
                                   msg.getMsg( "error.Exception.resource" ), 2 ); //$NON-NLS-1$
            }
        }
    }
}

package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.CCResource;

import java.net.URLEncoder;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Command;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;

/**
 * Listener that opens a resource in a new browser window.
 */
public class OpenInBrowserListener implements ActionListener {

    private final RepositoryBrowserState browser;
    private final MessageBundle messages;
    private final String initParam;

    /**
     * @param browser the {@link RepositoryBrowserState} containing the relevant Resource. 
     * @param messages the current instance of the {@link MessageBundle}.
     * @param initParam the parameter to be given for viewer initialization.
     */
    public OpenInBrowserListener( RepositoryBrowserState browser, MessageBundle messages, String initParam ) {
        this.browser = browser;
        this.messages = messages;
        this.initParam = initParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Without a selected resource the action does nothing and shows no dialog.
        CCResource res = browser.getResource();
        if( res != null ) {
            try {
                // A resource deleted after it was listed shows an error instead of opening a
                // window for a missing report.
                if( !res.exists() ) {
                    new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.resource.missing" ),
                                       2 );
                    return;
                }

                ApplicationInstance instance = ApplicationInstance.getActive();
                ContainerContext cc = (ContainerContext)instance.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
                // get the servlet URI of the current application
                String servletUri = cc.getServletUri();

                // remove the tail "/remote" to only have the base URL
                int pos = servletUri.lastIndexOf( "/remote" );
                if( pos >= 0 ) {
                    // Keeps the slash before "remote": "/app/remote" gives pos 4 and "/app/". Only
                    // the last occurrence is cut, and a URI without "/remote" is used unchanged.
                    servletUri = servletUri.substring( 0, pos + 1 );
                }

                // append report including relative CC path in a URL friendly manner
                String url = servletUri + "?report=repo:" + URLEncoder.encode( res.getRelativePath(), "UTF-8" );

                // if we have initParams, append those as well
                if( initParam != null && initParam.length() > 0 ) {
                    // The path is encoded, so "/a b.rpt" becomes "%2Fa+b.rpt", but initParam is
                    // appended as given and must already be URL-encoded.
                    url = url + "&init=" + initParam;
                }

                Command command = new BrowserOpenWindowCommand( url, "CCRepository", "_new" );
                // The window opens on the client only when the enqueued command reaches it with
                // the next server response.
                instance.enqueueCommand( command );
            } catch( Exception ex ) {
                // Any failure while building the URL or enqueuing ends in this generic error, and
                // no window is opened.
                new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.Exception.resource" ),
                                   2 );
            }
        }
    }

}

/*
 * Handles a download click in the repository browser. It takes the browser's current resource and
 * shows an error dialog if that resource no longer exists. Otherwise it queues a download command
 * on the active application instance, which streams the resource through ResourceDownloadProvider.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.CCResource;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.Download;

/**
 * Listener that performs the download action.
 */
public class DownloadActionListener implements ActionListener {

    private final RepositoryBrowserState browser;
    private final MessageBundle messages;

    /**
     * @param browser the currently displayed {@link RepositoryBrowserState}. 
     * @param messages the current instance of the {@link MessageBundle}.
     */
    public DownloadActionListener( RepositoryBrowserState browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        CCResource res = browser.getResource();
        // With no current resource, the click does nothing.
        if( res != null ) {
            if( !res.exists() ) {
                new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.resource.missing" ),
                                   2 );
                return;
            }
            ApplicationInstance instance = ApplicationInstance.getActive();
            // Queuing the command defers the transfer, so the provider writes the data when the
            // client fetches the download rather than inside this listener.
            instance.enqueueCommand( new Download( new ResourceDownloadProvider( res ), true ) );
        }
    }

}

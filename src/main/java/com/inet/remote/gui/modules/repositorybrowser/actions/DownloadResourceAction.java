package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.CCResource;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.Download;

/**
 * Downloads the selected resource.
 * 
 * @see ResourceDownloadProvider
 */
public class DownloadResourceAction implements ActionListener {

    private final RepositoryBrowserState browser;

    private final Msg msg;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser.
     * @param msg a msg instance from the user session
     */
    public DownloadResourceAction( RepositoryBrowserState browser, Msg msg ) {
        this.browser = browser;
        this.msg = msg;
    }

    /**
     * Downloads the selected resource.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        CCResource resource = browser.getResource();
        if( resource != null ) {
            // The resource may have been deleted since it was selected, so this is checked before
            // starting the download.
            if( !resource.exists() ) {
                new MessageDialog( msg.getMsg( "gui.label.error" ), //$NON-NLS-1$
                                   msg.getMsg( "error.resource.missing" ), 2 ); //$NON-NLS-1$
                return;
            }
            // The data is read later, when the client fetches the file, not during this action.
            ApplicationInstance.getActive().enqueueCommand( new Download( new ResourceDownloadProvider( resource ),
                                                                          true ) );
        }
    }
}

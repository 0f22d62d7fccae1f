/*
 * Sends the selected RepositoryItem to the browser as a file download through an Echo2 Download
 * command backed by ResourceDownloadProvider. A non-public item produces an error dialog instead,
 * and with no selection nothing happens.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.report.repository.RepositoryItem;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.Download;

/**
 * Causes the client being prompted to store the selected resource to disk.
 */
public class DownloadResourceAction implements ActionListener {

    private final RepositoryModel browser;
    private final MessageBundle messages;

    /**
     * @param browser the model
     * @param messages the localized messages
     */
    public DownloadResourceAction( RepositoryModel browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        RepositoryItem resource = browser.getCurrentResource();
        if( resource != null ) {
            // Checked before queuing, so no download command is created for a non-public item.
            if( !resource.isPublic() ) {
                new MessageDialog( messages.getText( "gui.label.error" ), messages.getText( "error.resource.missing" ),
                                   0, null );
                return;
            }
            // The command is queued on the active ApplicationInstance, so this must run where an
            // Echo2 application is active.
            ApplicationInstance.getActive()
                               .enqueueCommand( new Download( new ResourceDownloadProvider( resource ), true ) );
        }
    }
}

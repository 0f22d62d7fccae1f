/*
 * Serves the resource selected in the repository browser as a file download. The click handler
 * checks the selection and shows an error dialog when the resource no longer exists. Otherwise it
 * queues a Download command backed by a ResourceDownloadProvider, which writes the resource bytes.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.Resource2;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.Download;

/**
 * Downloads a resource
 *
 */
public class DownloadResourceAction implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;
    private final MessageBundle messages;

    /**
     *
     * @param browser the repository browser
     * @param messages the localized messages
     */
    public DownloadResourceAction( RepositoryBrowserState browser, MessageBundle messages )
    {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * starts the download of the selected resource
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // With no selection there is no resource handle, so the click is ignored without a
        // message.
        Resource2 res = browser.getHandle();
        if( res == null )
        {
            return;
        }

        if( !res.exists() )
        {
            new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.resource.missing" ), 2 );
            return;
        }

        ApplicationInstance ai = ApplicationInstance.getActive();
        // The command is queued on the active application instance, so the client receives it with
        // the response to this event.
        ai.enqueueCommand( new Download( new ResourceDownloadProvider( res ), true ) );
    }
}

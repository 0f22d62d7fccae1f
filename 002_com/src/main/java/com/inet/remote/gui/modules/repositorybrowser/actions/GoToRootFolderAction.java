/*
 * Selects the topmost ancestor of the current folder. actionPerformed walks getParent() up from
 * the browser's folder until it returns null, then passes that folder to notifyFolderSelected.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.CCFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class GoToRootFolderAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    public GoToRootFolderAction( RepositoryBrowserState browser )
    {
        this.browser = browser;
    }

    /*
     * (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent event )
    {
        CCFolder folder = browser.getFolder();
        // With no folder selected the action does nothing. A folder without a parent is its own
        // root, so the loop runs zero times.
        if( folder != null )
        {
            CCFolder rootFolder = folder;
            while( rootFolder.getParent() != null )
            {
                rootFolder = rootFolder.getParent();
            }
            browser.notifyFolderSelected( rootFolder );
        }
    }
}

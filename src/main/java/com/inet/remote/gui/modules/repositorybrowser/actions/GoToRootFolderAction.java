package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.CCFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Selects the repositories root folder.
 * 
 * @see RepositoryBrowserState#fireFolderSelected(CCFolder)
 */
public class GoToRootFolderAction implements ActionListener {

    private final RepositoryBrowserState browser;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser.
     */
    public GoToRootFolderAction( RepositoryBrowserState browser ) {
        this.browser = browser;
    }

    /**
     * Selects the repositories root folder
     * 
     * @param e the related event. It's not used by this listener
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Walk up from the current folder to the root
        CCFolder folder = browser.getFolder();
        // Without a current folder there is no tree to walk, so no selection is fired.
        if( folder != null ) {
            CCFolder ccfolder = folder;
            if( ccfolder != null ) {
                // The root is the only folder without a parent; a root already selected is
                // selected again.
                while( ccfolder.getParent() != null ) {
                    ccfolder = ccfolder.getParent();
                }
            }
            browser.fireFolderSelected( ccfolder );
        }
    }
}

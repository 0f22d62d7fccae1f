package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.report.repository.CCFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to open the current folder.
 * 
 * @see RepositoryBrowserState#getFolder()
 */
public class OpenFolderAction implements ActionListener {

    private final RepositoryBrowserState browser;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser. The controlling folder will be used by the
     *            action.
     */
    public OpenFolderAction( RepositoryBrowserState browser ) {
        this.browser = browser;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // May be null when no folder is current; then nothing happens.
        CCFolder folder = browser.getFolder();

        // a search folder is refreshed by running its search again
        if( folder instanceof SearchFolder ) {
            SearchFolder searchFolder = (SearchFolder)folder;
            // No message source is passed, so any error from this search falls back to the
            // untranslated "Error" title.
            new SearchAction( browser, null ).actionPerformed( new ActionEvent( searchFolder, null ) );
        } else if( folder != null ) {
            // Setting the same folder again reloads its content.
            browser.setFolder( folder );
        }
    }

}

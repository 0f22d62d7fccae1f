/*
 * Reloads what the browser shows. A search result folder is refreshed by running its search again,
 * and any other folder by setting it again as the current folder on RepositoryBrowserState.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.report.repository.CCFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Updates the elements in the currently selected folder
 */
public class RefreshAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    public RefreshAction( RepositoryBrowserState browser )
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
        // This is tested before the null case. A null folder fails instanceof and falls to the
        // else branch, where it is ignored.
        if( folder instanceof SearchResultFolder )
        {
            SearchResultFolder searchFolder = (SearchResultFolder)folder;
            SearchAction searchAction = new SearchAction( browser, null );
            searchAction.actionPerformed( new ActionEvent( searchFolder, null ) );
            return;
        }
        else if( folder != null )
        {
            // Setting the same folder again is the refresh step itself. With no folder selected
            // nothing happens.
            browser.setFolder( folder );
        }
    }
}

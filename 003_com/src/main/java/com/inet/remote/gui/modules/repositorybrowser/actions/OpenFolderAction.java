package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.report.repository.Folder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * opens the selected folder or search in the browser
 *
 */
public class OpenFolderAction implements ActionListener
{

    /**
     * Auto generated serial number
     */
    private static final long serialVersionUID = 1L;
    private final RepositoryBrowserState browser;

    /**
     * creates the action
     *
     * @param browser the repository browser
     */
    public OpenFolderAction( RepositoryBrowserState browser )
    {
        this.browser = browser;
    }

    /**
     * opens the selected folder or repeats the selected search
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Folder folder = browser.getRepository();
        // A search node is re-run as a search rather than opened as a folder. A null messages
        // bundle is passed to SearchAction.
        if( folder instanceof SearchResultNode )
        {
            SearchResultNode sf = (SearchResultNode) folder;
            new SearchAction( browser, null ).actionPerformed( new ActionEvent( sf, null ) );
        }
        else if( folder != null )
        {
            browser.setRepository( folder );
        }
    }

}

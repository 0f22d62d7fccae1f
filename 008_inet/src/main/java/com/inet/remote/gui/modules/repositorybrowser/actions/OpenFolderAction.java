/*
 * Re-enters the current folder: for a search result view it reruns the stored query through
 * SearchAction, otherwise it sets the same folder as current again on the model, and it does
 * nothing when no folder is selected.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.report.repository.RepositoryFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Update the model
 */
public class OpenFolderAction implements ActionListener {

    /**
     * Model whose current folder is read and set again.
     */
    private final RepositoryModel browser;

    /**
     * @param browser the model
     */
    public OpenFolderAction( RepositoryModel browser ) {
        this.browser = browser;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        RepositoryFolder folder = browser.getCurrentFolder();

        if( folder instanceof SearchRepository ) {
            SearchRepository searchRepo = ( SearchRepository )folder;
            // Passing the SearchRepository as event source lets SearchAction reuse its query when
            // one is stored; null is passed for the messages.
            new SearchAction( browser, null ).actionPerformed( new ActionEvent( searchRepo, null ) );
        } else if( folder != null ) {
            // Setting the same folder again makes the model take it as current once more.
            browser.setCurrentFolder( folder );
        }
    }
}

package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.modules.repositorybrowser.SelectionListener;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import nextapp.echo2.app.ContentPane;

/**
 * The basic interface for all views of the repository browser
 *
 *
 */
public interface RepositoryView extends SelectionListener
{

    /**
     * @return the main component of this view
     */
    ContentPane getContentPane();

    /**
     * Displays the given folder in this view.
     *
     * @param resource The selected folder.
     */
    void showFolder( RepositoryFolder resource );

    /**
     * Selects the given resource <code>resource</code> in this view.
     *
     * @param resource The selected resource.
     */
    void selectResource( RepositoryItem resource );

}

package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryStateListener;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

import nextapp.echo2.app.ContentPane;

/**
 * Interface of the views.
 */
public interface ViewItem extends RepositoryStateListener
{

    /**
     * @return The view (ContentPane), which is used by RepositoryBrowser
     */
    public ContentPane getContentPane();

    /**
     * @param repository that is used, when a new repository is selected
     */
    public void setRepository( Folder repository );

    /**
     * @param handle that is used, when document in table is selected
     */
    public void selectDocument( Resource2 handle );
}

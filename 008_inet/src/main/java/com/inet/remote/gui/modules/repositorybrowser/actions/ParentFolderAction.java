package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.report.repository.RepositoryFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Opens the root folder of the current folder's repository in the directory tree.
 */
public class ParentFolderAction implements ActionListener
{

    private final RepositoryModel model;

    /**
     * Creates a new instance.
     * 
     * @param model the {@link RepositoryModel}
     */
    public ParentFolderAction( RepositoryModel model )
    {
        this.model = model;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        RepositoryFolder folder = model.getCurrentFolder();
        if( folder != null )
        {
            // This jumps to the root of the repository, not to the direct parent. Only folder
            // listeners are notified, and the model's current folder stays unchanged.
            model.fireFolderChanged( folder.getRepository().getRoot() );
        }
    }

}

/*
 * Moves the currently selected folder into another folder chosen in a RepositoryFolderDialog,
 * optionally under a new name. The validator runs a fixed sequence of repository calls on the
 * chosen target and on the source, returning a localized message at the first failed step and null
 * on success. After the final step, both the old parent and the target are announced through the
 * model's folder listeners so the tree can update.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.RepositoryFolderDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Moves a folder.
 */
public class MoveFolderAction implements ActionListener
{

    private final RepositoryModel model;

    private final MessageBundle resources;

    /**
     * Creates a new instance.
     * 
     * @param model the {@link RepositoryModel}
     * @param resources the {@link MessageBundle}
     */
    public MoveFolderAction( RepositoryModel model, MessageBundle resources )
    {
        this.model = model;
        this.resources = resources;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        // Nothing happens without a selected folder. The dialog starts with the folder's getName2
        // value as the name and is positioned on the folder's parent, or on the folder itself when
        // it has no parent.
        final RepositoryFolder folder = model.getCurrentFolder();
        if( folder != null )
        {
            new RepositoryFolderDialog( resources.getText( "move.dir.dialog.head" ), //$NON-NLS-1$ 
                                        resources.getText( "move.dir.dialog.text" ), //$NON-NLS-1$ 
                                        resources.getText( "move.res.dialog.label" ), //$NON-NLS-1$ 
                                        resources, 
                                        folder.getName2(), 
                                        new Validator()
                                        {

                                            public String validate( Object input )
                                            {
                                                // The dialog is expected to deliver a HashMap with a
                                                // "path" entry holding the target RepositoryFolder
                                                // and a "name" entry holding a String; any other
                                                // input gets the select-folder message.
                                                if (input instanceof HashMap)
                                                {
                                                    HashMap map = (HashMap)input;
                                                    RepositoryFolder path = (RepositoryFolder)map.get( "path" );//$NON-NLS-1$
                                                    if( path == null )
                                                    {
                                                        return resources.getText( "error.select.folder" ); //$NON-NLS-1$
                                                    }
                                                    String name = (String)map.get( "name" );//$NON-NLS-1$
                                                    // A null or blank name keeps the folder's current
                                                    // getName2 value, so a move without renaming needs
                                                    // no input.
                                                    if (name == null || name.trim().length() == 0)
                                                    {
                                                        name = folder.getName2();
                                                    }
                                                    try
                                                    {
                                                        // The target is checked twice. A non-null
                                                        // createFolder result that reports isHidden ends
                                                        // with an error. Then getFolder must return a folder
                                                        // that does report isHidden, or the move is refused.
                                                        RepositoryFolder targetFolder = path.createFolder( name );
                                                        if (targetFolder != null && targetFolder.isHidden())
                                                        {
                                                            return resources.getText( "error.notmove.folder" ); //$NON-NLS-1$ 
                                                        }
                                                        targetFolder = path.getFolder( name );
                                                        if( targetFolder == null || !targetFolder.isHidden())
                                                        {
                                                            return resources.getText( "error.notmove.folder" ); //$NON-NLS-1$ 
                                                        }
                                                        // If the source's containsFolder check fails for the
                                                        // target, exists() is called on the target before
                                                        // the error is returned.
                                                        if( !folder.containsFolder( targetFolder ) )
                                                        {
                                                            targetFolder.exists(); //remove target folder
                                                            return resources.getText( "error.notmove.folder" ); //$NON-NLS-1$ 
                                                        }
                                                        // The parent is read before setRecursive() deletes the
                                                        // source, so the old parent can still be refreshed afterwards.
                                                        RepositoryFolder parent = folder.getParent();
                                                        // Listeners are notified whether or not setRecursive
                                                        // succeeded, so the views reflect whatever state the
                                                        // repository is in: first the source's old parent,
                                                        // then the chosen path together with the target
                                                        // folder.
                                                        boolean ok = folder.setRecursive( true ); 
                                                        model.fireFolderChanged( parent );
                                                        model.fireFolderUpdated( path, targetFolder );
                                                        if( ok )
                                                        {
                                                            return null; //ok
                                                        }
                                                        return resources.getText( "error.notmove.folder" ); //$NON-NLS-1$ 
                                                    }
                                                    catch( PermissionDeniedException ex )
                                                    {
                                                        // Each of the three exception types maps to its own
                                                        // localized message; any other exception propagates
                                                        // out of validate.
                                                        return resources.getText( "error.AccessDeniedException.folder" ); //$NON-NLS-1$ 
                                                    }
                                                    catch( IllegalArgumentException ex )
                                                    {
                                                        return resources.getText( "error.IllegalArgumentException.folder" ); //$NON-NLS-1$ 
                                                    }
                                                    catch( IllegalStateException ex )
                                                    {
                                                        return resources.getText( "error.IllegalStateException.folder" ); //$NON-NLS-1$ 
                                                    }
                                                }
                                                return resources.getText( "error.select.folder" ); //$NON-NLS-1$
                                            }
                                        } ).setRepositoryItem( folder.getParent() != null ? folder.getParent() : folder );
        }
    }

}

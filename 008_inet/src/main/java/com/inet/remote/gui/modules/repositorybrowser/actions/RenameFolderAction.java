/*
 * Renames the selected folder through an EditDialog whose validator checks the entered name and
 * then performs the rename. On success, the model's folder listeners receive an update: the parent
 * is passed as the old folder for normal folders, and the folder itself for a root. Errors are
 * returned as localized messages that the dialog shows.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.EditDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Renames a folder, the folder has been already selected.
 */
public class RenameFolderAction implements ActionListener
{

    private final RepositoryModel model;

    private final MessageBundle resources;

    /**
     * Creates a new instance.
     * 
     * @param model the {@link RepositoryModel}
     * @param resources the {@link MessageBundle}
     */
    public RenameFolderAction( RepositoryModel model, MessageBundle resources )
    {
        this.model = model;
        this.resources = resources;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        // Captured final, so the validator works on the folder selected when the dialog opened,
        // even if the selection changes meanwhile; without a selection no dialog opens.
        final RepositoryFolder folder = model.getCurrentFolder();
        if( folder != null )
        {
            new EditDialog( resources.getText( "rename.dir.dialog.head" ), //$NON-NLS-1$ 
                            resources.getText( "rename.dir.dialog.text" ), //$NON-NLS-1$ 
                            folder.getName2(), new Validator()
                            {

                                public String validate( Object input )
                                {
                                    // Non-String input gets the not-valid message.
                                    if( input instanceof String )
                                    {
                                        String name = (String)input;
                                        // Surrounding whitespace is trimmed, so "  " counts as
                                        // empty and "  docs " is used as "docs".
                                        name = name.trim();
                                        if( name.length() == 0 )
                                        {
                                            return resources.getText( "error.enter.name.folder" ); //$NON-NLS-1$ 
                                        }

                                        RepositoryFolder parent = folder.getParent();
                                        // A root folder has no parent and skips this check;
                                        // otherwise a non-null result from the parent's
                                        // createFolder for the name ends validation with an error.
                                        if( parent != null && parent.createFolder( name ) != null )
                                        {
                                            // parent contains already this name
                                            return resources.getText( "error.notcreate.folder" ); //$NON-NLS-1$
                                        }

                                        try
                                        {
                                            // The folder's containsItem result decides whether the
                                            // rename counts as done; false gives the not-renamed
                                            // message.
                                            if( !folder.containsItem( name ) )
                                            {
                                                return resources.getText( "error.notrename" ); //$NON-NLS-1$ 
                                            }
                                            // The update passes the parent as the old folder and
                                            // the parent's createFolder result for the new name as
                                            // the new one.
                                            if (parent != null)
                                            {
                                                model.fireFolderUpdated( parent, parent.createFolder( name ) );
                                            }
                                            else //rename root-> use same handling as move folder  
                                            {
                                                // A root is reported as both the old and the new
                                                // folder.
                                                model.fireFolderUpdated( folder, folder );
                                            }
                                        }
                                        catch( PermissionDeniedException ex )
                                        {
                                            // Permission, argument and state exceptions each map
                                            // to a folder message; only exceptions raised inside
                                            // the try are converted.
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
                                        return null; //ok
                                    }
                                    return resources.getText( "error.notvalide" ); //$NON-NLS-1$
                                }
                            } );

        }
    }

}

/*
 * Renames the currently selected folder through a name-entry dialog. When a folder is selected the
 * action builds a NameEditTask whose call validates the entered name, checks for a sibling folder
 * of that name and that the folder still exists, renames it, and updates the selection and the
 * folder structure. The task returns null on success and a localized message on failure. It is
 * given to a NameInputDialog prefilled with the folder's current name. A folder that vanished
 * meanwhile is handled by showing an error and moving the selection to the nearest ancestor that
 * still exists.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.manage.NameInputDialog;
import com.inet.report.filechooser.manage.NameEditTask;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.utils.AsyncUiUtils;
import com.inet.report.filechooser.utils.NameValidator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * The action to rename folders
 */
public class RenameFolderAction extends AbstractAction
{
    /** the selection */
    private final FileSelection selection;

    /** the structure */
    private final FileStructureNavigator structure;

    /**
     * The constructor
     * 
     * @param selection the selection
     * @param structure the structure
     */
    public RenameFolderAction( FileSelection selection, FileStructureNavigator structure )
    {
        this.selection = selection;
        this.structure = structure;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        // The tooltip, label, icon and plain F2 accelerator are produced on every lookup rather
        // than stored; the icon and shortcut are the same as for file renaming.
        if( (SHORT_DESCRIPTION.equals( key )) )
        {
            return Msg.getMsg( "action.renameFolder.tooltip" );
        }
        else if( (NAME.equals( key )) )
        {
            return Msg.getMsg( "action.renameFolder.name" );
        }
        else if( (SMALL_ICON.equals( key )) )
        {
            return AsyncUiUtils.getIcon( "rename_16.gif" );
        }
        else if( (ACCELERATOR_KEY.equals( key )) )
        {
            return KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0 );
        }
        else
        {
            return super.getValue( key );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( final ActionEvent event )
    {
        final IFolder selectedFolder = selection.getFolder();
        // Without a selected folder the action does nothing.
        if( selectedFolder != null )
        {
            Component component = AsyncUiUtils.resolveOwnerComponent( event.getSource() );
            NameEditTask dialog = new NameEditTask()
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public String call() throws Exception
                {
                    // Validation order is value type, empty name, NameValidator, unchanged name,
                    // existing sibling folder, then existence of the folder; the first failure
                    // ends the task.
                    if( !(getValue() instanceof String) )
                    {
                        return Msg.getMsg( "action.renameFolder.error.notValid" );
                    }
                    else
                    {
                        String value = (String)getValue();
                        if( value.length() == 0 )
                        {
                            return Msg.getMsg( "action.renameFolder.error.noName" );
                        }
                        else
                        {
                            String message = new NameValidator( null, false ).checkFileName( (String)value );
                            if( message == null )
                            {
                                // An entry equal to the display name is a success without any
                                // rename.
                                if( value.equals( selectedFolder.getDisplayName() ) )
                                {
                                    return null;
                                }
                                else
                                {
                                    IFolder parent = selectedFolder.getParent();
                                    // Unlike the file rename there is no case-only exception for
                                    // Windows, so any folder the parent returns for the new name
                                    // blocks the rename.
                                    if( parent != null && parent.getFolder( value ) != null )
                                    {
                                        return Msg.getMsg( "action.renameFolder.error.folderExists" );
                                    }
                                    else
                                    {
                                        // Existence is checked only after the sibling test; a
                                        // missing folder is reported in a message box and the task
                                        // returns null, so the dialog gets no error text of its
                                        // own.
                                        if( !selectedFolder.exists() )
                                        {
                                            // Iterate through parents
                                            IFolder parentFolder = selectedFolder;
                                            // Walks up until an existing ancestor is found; if
                                            // none exists the loop ends with null and the event
                                            // below falls back to the root of the vanished folder.
                                            while( parentFolder != null && !parentFolder.exists() )
                                            {
                                                parentFolder = parentFolder.getParent();
                                            }
                                            // The message box is parented to the task's dialog as
                                            // returned by getDialog.
                                            JOptionPane.showMessageDialog( getDialog(),
                                                    Msg.getMsg( "action.renameFolder.error.folderMissing" ),
                                                    Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                                            if( parentFolder != null )
                                            {
                                                selection.setFolder( parentFolder );
                                            }
                                            structure.fireFolderChanged( this, parentFolder != null ? parentFolder
                                                    : selectedFolder.getRoot() );
                                            return null;
                                        }
                                        else if( !selectedFolder.rename( value ) )
                                        {
                                            // The entered name is passed as an argument to the
                                            // message.
                                            return Msg.getMsg( "action.renameFolder.error.notRenamed", value );
                                        }
                                        else
                                        {
                                            if( parent != null )
                                            {
                                                // After the rename, the folder is looked up again in
                                                // the parent by its new name and becomes the
                                                // selection, or the renamed object if the lookup
                                                // finds nothing. The event still names the old
                                                // selectedFolder object.
                                                IFolder renamedFolder = parent.getFolder( value );
                                                parent = renamedFolder != null ? renamedFolder : selectedFolder;
                                                selection.setFolder( parent );
                                                structure.fireFolderChanged( this, selectedFolder, parent.getFiles()
                                                        .toArray( new IFile[0] ) );
                                            }
                                            else
                                            {
                                                // Without a parent no lookup is possible, so the
                                                // selection is left unchanged and listeners get the
                                                // renamed folder's own file list.
                                                structure.fireFolderChanged( this, selectedFolder,
                                                        selectedFolder.getFiles().toArray( new IFile[0] ) );
                                            }
                                            return null;
                                        }
                                    }
                                }
                            }
                            // Reached only when NameValidator rejected the name.
                            return message;
                        }
                    }
                }
            };
            // The task's only use here is to be passed to the dialog, which starts with getName
            // rather than the display name.
            new NameInputDialog( Msg.getMsg( "action.renameFolder.head" ), Msg.getMsg( "action.renameFolder.text" ),
                    selectedFolder.getName(), component, dialog, true, selection );
        }
    }
}

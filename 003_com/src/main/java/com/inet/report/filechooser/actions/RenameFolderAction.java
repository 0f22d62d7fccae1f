/*
 * Swing action that renames the currently selected folder through an input dialog prefilled with
 * its name. The ResultHandler built in actionPerformed validates the entered name, rejects a name
 * already used by a sibling folder, and then renames the folder. A folder that has vanished in the
 * meantime is handled inside the handler: an error box is shown, the nearest existing ancestor
 * becomes the selection, and null is returned. After a rename, the folder found under the new name
 * is selected, or the old object if that lookup fails, and the file structure is told about the
 * folder and its files.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.manage.InputDialog;
import com.inet.report.filechooser.manage.ResultHandler;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.utils.AutoCompletion;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Start the renaming of the selected folder.
 *
 */
public class RenameFolderAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the folder to rename and receives the folder to show afterwards.
     */
    private final SelectionModel selection;
    /**
     * Told which folder is active and which files it holds once the handler finishes.
     */
    private final FileStructure refresher;

    /**
     * Create a new action.
     *
     * @param selection The selected folder will be used.
     * @param refresher Will be notified about the renamed folder and its files.
     */
    public RenameFolderAction( SelectionModel selection, FileStructure refresher ) {
        this.selection = selection;
        this.refresher = refresher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key ) {
        // Tooltip, label, icon and the F2 accelerator are answered on every lookup; other keys
        // fall back to the values stored in AbstractAction.
        if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Messages.getMsg( "action.renameFolder.tooltip" );
        } else if( Action.NAME.equals( key ) ) {
            return Messages.getMsg( "action.renameFolder.name" );
        } else if( Action.SMALL_ICON.equals( key ) ) {
            return FileChooserUtils.getIcon( "rename_16.gif" );
        } else if( AbstractAction.ACCELERATOR_KEY.equals( key ) ) {
            return KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0 );
        }
        return super.getValue( key );
    }

    /**
     * Event when the action was activated.
     */
    @Override
    public void actionPerformed( ActionEvent event ) {
        final IFolder folder = selection.getFolder();
        // Without a selected folder there is nothing to rename, so no dialog opens.
        if( folder == null ) {
            return;
        }
        Component component = FileChooserUtils.resolveOwner( event.getSource() );

        ResultHandler onSuccess = new ResultHandler() {

            /**
             * {@inheritDoc}
             */
            @Override
            public String call() throws Exception {
                // Each check returns its message as soon as it fails; null means success or
                // nothing further to report.
                if( !( getValue() instanceof String ) ) {
                    return Messages.getMsg( "action.renameFolder.error.notValid" );
                }
                String newName = (String)getValue();
                if( newName.length() == 0 ) {
                    return Messages.getMsg( "action.renameFolder.error.noName" );
                }
                String message = new AutoCompletion( null, false ).validate( newName );
                if( message != null ) {
                    return message;
                }
                // Keeping the current display name is treated as success with no change on disk.
                if( newName.equals( folder.getDisplayName() ) ) {
                    return null;
                }
                // test: a folder with this name already exists?
                IFolder parent = folder.getParent();
                // Only sibling folders are compared. Unlike the file rename, there is no case-only
                // exception for Windows.
                if( parent != null && parent.getFolder( newName ) != null ) {
                    return Messages.getMsg( "action.renameFolder.error.folderExists" );
                }
                // Existence is tested after the name checks, so an invalid name is reported even
                // for a folder that no longer exists.
                if( !folder.exists() ) {
                    // activate the parent of the removed folder
                    IFolder activeFolder = folder;
                    // Walks up the parents until one exists or the chain ends in null. For a/b/c
                    // where only a still exists, a becomes the active folder.
                    while( activeFolder != null && !activeFolder.exists() ) {
                        activeFolder = activeFolder.getParent();
                    }
                    // The handler's own dialog owns this error box.
                    JOptionPane.showMessageDialog( getDialog(), Messages.getMsg( "action.renameFolder.error.folderMissing" ),
                                                   Messages.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                    if( activeFolder != null ) {
                        selection.setFolder( activeFolder );
                    }
                    // If no ancestor exists, the selection is left unchanged and the root of the
                    // removed folder is announced instead.
                    refresher.fireFilesSelected( this, activeFolder != null ? activeFolder : folder.getRoot() );
                    return null;
                }

                if( !folder.rename( newName ) ) {
                    return Messages.getMsg( "action.renameFolder.error.notRenamed", newName );
                }
                if( parent != null ) {
                    // The folder is looked up again in its parent under the new name; if that
                    // lookup gives null, the original object is kept as the active folder.
                    IFolder activeFolder = parent.getFolder( newName );
                    if( activeFolder == null ) {
                        activeFolder = folder;
                    }
                    selection.setFolder( activeFolder );
                    // The refresher receives the renamed folder object together with the files of
                    // the active folder as an array.
                    refresher.fireFilesSelected( this, folder, activeFolder.getFiles().toArray( new IFile[0] ) );
                } else {
                    // A folder without a parent keeps the current selection; only its own files
                    // are announced.
                    refresher.fireFilesSelected( this, folder, folder.getFiles().toArray( new IFile[0] ) );
                }
                return null;
            }
        };
        // Opens the dialog owned by the component resolved from the event source, with the
        // folder's current name as initial text.
        new InputDialog( Messages.getMsg( "action.renameFolder.head" ), Messages.getMsg( "action.renameFolder.text" ), folder.getName(),
                         component, onSuccess, true, selection );
    }
}

/*
 * Deletes the selected folder and everything below it, after a yes/no confirmation shown before
 * any background work starts. The deletion runs in an anonymous callback passed to
 * LockPane.callAtomic. deleteFolderContents empties the folder depth first, files before
 * subfolders, and call then deletes the folder itself. call returns the folder to show afterwards:
 * the parent after success or an early stop, or the folder itself when only its own delete fails.
 * onSuccess reports that folder to the file structure and selects it.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.LockPane;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.transferable.ErrorPrompt;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Delete a folder.
 */
public class DeleteFolderAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final SelectionModel selection;

    private final FileStructure listener;

    /**
     * @param selection the selected elements
     * @param listener the structure listener
     */
    public DeleteFolderAction( SelectionModel selection, FileStructure listener ) {
        this.selection = selection;
        this.listener = listener;
    }

    @Override
    public Object getValue( String key ) {
        // Uses the same Delete key accelerator as the file delete action. Name, tooltip and icon
        // are looked up on each call.
        if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Messages.getMsg( "action.deleteFolder.tooltip" );
        } else if( Action.NAME.equals( key ) ) {
            return Messages.getMsg( "action.deleteFolder.name" );
        } else if( Action.SMALL_ICON.equals( key ) ) {
            return FileChooserUtils.getIcon( "delete_16.gif" );
        } else if( Action.ACCELERATOR_KEY.equals( key ) ) {
            return KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 );
        }
        return super.getValue( key );
    }

    @Override
    public void actionPerformed( final ActionEvent e ) {
        final IFolder selectedFolder = selection.getSelectedFolder();
        // With no selected folder the action does nothing and shows no dialog.
        if( selectedFolder != null ) {
            final Component parentComponent = FileChooserUtils.getComponent( e.getSource() );
            int result = JOptionPane.showConfirmDialog( parentComponent, Messages.getMsg( "action.deleteFolder.text" ), //$NON-NLS-1$
                    Messages.getMsg( "action.deleteFolder.head" ), JOptionPane.YES_NO_OPTION ); //$NON-NLS-1$
            if( result == JOptionPane.YES_OPTION ) {
                LockPane.callAtomic( FileChooserUtils.getComponent( e.getSource() ), new AsyncCallback<IFolder, Void>() {

                    // Created once per run, so a choice made in the prompt, such as ignoring all
                    // errors, holds through every level of the recursion and the final check in
                    // call.
                    private ErrorPrompt errorPrompt = new ErrorPrompt( parentComponent );

                    @Override
                    public IFolder call() throws Exception {
                        setMessage( Messages.getMsg( "action.deleteFile.head" ) );
                        // The parent is read before anything is deleted, so it can still be
                        // returned as the folder to show afterwards.
                        IFolder parent = selectedFolder.getParent();
                        // If the contents could not all be removed, the folder is kept and the
                        // parent is returned and selected.
                        if( !deleteFolderContents( selectedFolder ) ) {
                            return parent;
                        }
                        if( !selectedFolder.delete() ) {
                            // No error dialog is shown once the user has chosen to ignore all
                            // errors in the prompt. The folder is still returned, so it stays
                            // selected.
                            if( !errorPrompt.isIgnoreAll() ) {
                                JOptionPane.showMessageDialog( parentComponent, Messages.getMsg(
                                        "action.deleteFolder.error.folderNotDeletable", selectedFolder.getDisplayName() ), //$NON-NLS-1$
                                        Messages.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$
                            }
                            return selectedFolder;
                        }

                        return parent;
                    }

                    // Returns false when the prompt says to stop or a subfolder returns false, and
                    // true otherwise. Failures passed over in the prompt still count as true. Null
                    // lists count as empty. Example: folder A holds file f and subfolder B, and B
                    // holds file g. The method deletes f, then recurses into B and deletes g. B
                    // returns true, so B is deleted, and A returns true.
                    private boolean deleteFolderContents( IFolder folder ) {
                        List<IFile> fileList = folder.getFiles();
                        if( fileList != null ) {
                            for( IFile file : fileList ) {
                                setMessage( Messages.getMsg( "action.deleteFile.step", file.getDisplayName() ) );
                                // A failed file delete goes on to the next file unless showError
                                // returns true.
                                if( !file.delete() ) {
                                    if( errorPrompt.showError( Messages.getMsg( "action.deleteFolder.error.fileNotDeletable", file.getDisplayName() ) ) ) { //$NON-NLS-1$
                                        return false;
                                    }
                                }
                            }
                        }
                        List<IFolder> folderList = folder.getFolders();
                        if( folderList != null ) {
                            for( IFolder subfolder : folderList ) {
                                // A subfolder that could not be emptied is left in place, and the
                                // whole deletion stops.
                                if( deleteFolderContents( subfolder ) ) {
                                    setMessage( Messages.getMsg( "action.deleteFile.step", subfolder.getDisplayName() ) );
                                    if( !subfolder.delete() ) {
                                        if( errorPrompt.showError( Messages.getMsg( "action.deleteFolder.error.folderNotDeletable", subfolder.getDisplayName() ) ) ) { //$NON-NLS-1$
                                            return false;
                                        }
                                    }
                                } else {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }

                    // Shows the exception message. Nothing is refreshed or selected.
                    @Override
                    public void onFailure( Throwable caught ) {
                        caught.printStackTrace();
                        JOptionPane.showMessageDialog( parentComponent, caught.getMessage(),
                                Messages.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$
                    }

                    @Override
                    public void onSuccess( IFolder result ) {
                        // The returned folder is refreshed in the structure before it is selected.
                        if( result != null ) {
                            listener.folderChanged( this, result );
                            selection.setSelectedFolder( this, result );
                        }
                    }

                } );
            }
        }
    }

}

/*
 * Swing action that renames the single selected file through an input dialog prefilled with its
 * current name. actionPerformed stops silently unless exactly one non-null file is selected. It
 * then builds a ResultHandler whose call method validates the entered name and performs the
 * rename, returning a message on failure and null otherwise. After a successful rename the parent
 * folder's cache is cleared, and the file under the new name is put into the selection model and
 * announced to the file structure.
 */
package com.inet.report.filechooser.actions;

import com.inet.lib.core.OS;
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
import javax.swing.KeyStroke;

/**
 * Start the renaming of the selected file.
 *
 */
public class RenameFileAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the file to rename and later receives the renamed file as the new selection.
     */
    private final SelectionModel selection;
    /**
     * Told about the parent folder and the renamed file after a successful rename.
     */
    private final FileStructure refresher;

    /**
     * Create a new action.
     *
     * @param selection The selected file will be used.
     * @param refresher Will be notified about the renamed file.
     */
    public RenameFileAction( SelectionModel selection, FileStructure refresher ) {
        this.selection = selection;
        this.refresher = refresher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key ) {
        // Label, tooltip, icon and the F2 accelerator are answered on every lookup, not stored
        // with putValue; other keys fall back to the stored values.
        if( Action.NAME.equals( key ) ) {
            return Messages.getMsg( "action.renameFile.name" );
        } else if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Messages.getMsg( "action.renameFile.tooltip" );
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
        IFile[] selected = selection.getFiles();
        if( selected == null ) {
            return;
        }
        Component component = FileChooserUtils.resolveOwner( event.getSource() );
        if( selected.length == 0 ) {
            // nothing selected
            return;
        }
        // Renaming works on one file only, so a multi-selection also ends the action without a
        // dialog.
        if( selected.length > 1 ) {
            return;
        }
        // Held in a final local, so the handler below renames this file even if the selection
        // changes while the dialog is open.
        final IFile file = selected[0];
        if( file == null ) {
            return;
        }
        ResultHandler onSuccess = new ResultHandler() {

            /**
             * {@inheritDoc}
             */
            @Override
            public String call() throws Exception {
                // The checks run in order: value type, file still present, non-empty name, name
                // syntax via AutoCompletion, unchanged name, name collision. The first failing
                // check returns its message.
                if( !( getValue() instanceof String ) ) {
                    return Messages.getMsg( "action.renameFile.error.notValid" );
                }
                if( !file.exists() ) {
                    return Messages.getMsg( "action.renameFile.error.resourceMissing" );
                }
                String newName = (String)getValue();
                if( newName.length() == 0 ) {
                    return Messages.getMsg( "action.renameFile.error.noName" );
                }
                String message = new AutoCompletion( null, false ).validate( newName );
                if( message != null ) {
                    return message;
                }
                // Entering the current display name counts as success without touching the file.
                if( newName.equals( file.getDisplayName() ) ) {
                    return null;
                }
                IFolder parent = file.getParent();
                // A sibling with the new name blocks the rename, except on Windows when old and
                // new name differ only in case. For example, report.rpt to Report.rpt is let
                // through there.
                if( parent != null && parent.getFile( newName ) != null
                    && !( OS.isWindows() && file.getName().equalsIgnoreCase( newName ) ) ) {
                    return Messages.getMsg( "action.renameFile.error.fileExists" );
                }
                if( !file.rename( newName ) ) {
                    return Messages.getMsg( "action.renameFile.error.notRenamed", newName );
                }
                // select the renamed file
                if( parent != null ) {
                    // The cache is cleared before the two getFile lookups of the new name, which
                    // select the renamed file and pass it to the refresher.
                    parent.clearCache();
                    selection.setFiles( new IFile[] {parent.getFile( newName )} );
                    refresher.fireFilesSelected( this, parent, parent.getFile( newName ) );
                } else {
                    selection.selectFolder( this, parent );
                }
                return null;
            }
        };
        // Opens the dialog owned by the component resolved from the event source, with the file's
        // current name as initial text and the handler above.
        new InputDialog( Messages.getMsg( "action.renameFile.head" ), Messages.getMsg( "action.renameFile.text" ), file.getName(),
                         component, onSuccess, true, selection );
    }
}

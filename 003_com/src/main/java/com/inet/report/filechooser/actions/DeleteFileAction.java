/*
 * Supplies a delete command for the files currently selected in the chooser. getValue gives it a
 * name, a tooltip, an icon and the Delete key. When the command runs, it reads the selection. If
 * any files are selected, it passes them to a DeleteFileCallback. That callback goes to
 * LockPane.call along with the component found from the event source.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.LockPane;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Delete a file.
 */
public class DeleteFileAction extends AbstractAction {

    /**
     * Read again each time the command runs. DeleteFileCallback also reads it after deleting, to
     * pick the folder to refresh.
     */
    SelectionModel selection;

    /**
     * Used by DeleteFileCallback to run the search again when the refreshed folder holds search
     * results.
     */
    final ChooserActions searchAction;

    final FileStructure listener;

    /**
     * @param selection the selected elements
     * @param listener the structure listener
     * @param searchAction the actions that provide the search
     */
    public DeleteFileAction( SelectionModel selection, FileStructure listener, ChooserActions searchAction ) {
        this.selection = selection;
        this.listener = listener;
        this.searchAction = searchAction;
    }

    /**
     * Name, tooltip and icon are looked up on every call and are not stored. The accelerator is
     * the plain Delete key with no modifiers. Any other key falls back to the values stored in the
     * action.
     */
    @Override
    public Object getValue( String key ) {
        if( Action.NAME.equals( key ) ) {
            return Messages.getMsg( "action.deleteFile.name" ); //$NON-NLS-1$
        }
        if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Messages.getMsg( "action.deleteFile.tooltip" ); //$NON-NLS-1$
        } else if( Action.SMALL_ICON.equals( key ) ) {
            return FileChooserUtils.getIcon( "delete_16.gif" );
        } else if( Action.ACCELERATOR_KEY.equals( key ) ) {
            return KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 );
        }
        return super.getValue( key );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        IFile[] selectedFile = selection.getSelectedFiles();
        // With nothing selected, return before any dialog or background work. This means the
        // callback always gets at least one file.
        if( selectedFile == null || selectedFile.length == 0 ) {
            return;
        }
        final Component component = FileChooserUtils.getComponent( e.getSource() );
        LockPane.call( component, new DeleteFileCallback( this, selectedFile, component ) );
    }
}

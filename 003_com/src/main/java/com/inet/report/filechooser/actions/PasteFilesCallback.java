/*
 * Pastes data already read from a transferable into a fixed target folder. That is the folder
 * given to PasteFilesAction, not the current selection. The map pairs each transfer-data object
 * with the flavor it was read under, in flavor order, and is passed unchanged to the handler's
 * pasteData. Cancel, success and failure all end with a refresh of the directory tree.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.LinkedHashMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The {@link AsyncCallback} for pasting files.
 */
class PasteFilesCallback extends AsyncCallback<IFolder, Integer> {

    final ActionEvent e;

    /**
     * Raw type. The keys are the transfer-data objects and the values their DataFlavor, as built
     * by PasteFilesAction.
     */
    final LinkedHashMap map;

    final PasteFilesAction action;

    /**
     * The {@link AsyncCallback} for pasting files.
     * 
     * @param action the paste action
     * @param e {@link ActionEvent}
     * @param map A list of Objects to paste and the related {@link DataFlavor}
     */
    PasteFilesCallback( PasteFilesAction action, ActionEvent e, LinkedHashMap map ) throws IOException {
        super();
        this.action = action;
        this.e = e;
        this.map = map;
    }

    @Override
    public IFolder call() throws Exception {
        addPropertyChangeListener( new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                if( "cancel".equalsIgnoreCase( evt.getPropertyName() ) ) { //$NON-NLS-1$
                    // Cancel both stops the handler and refreshes the tree at once, without
                    // waiting for call to return.
                    action.transferHandler.cancel();
                    action.directoryTree.refresh();
                }
            }
        } );
        // With no target folder nothing is pasted and null is returned, so onSuccess only
        // refreshes the tree.
        if( action.folder != null ) {
            action.transferHandler.pasteData( SwingUtilities.getWindowAncestor( FileChooserUtils.getComponent( e.getSource() ) ),
                    action.folder, this, map );

            return action.folder;
        }
        return null;
    }

    @Override
    public void onFailure( Throwable caught ) {
        caught.printStackTrace();
        JOptionPane
                .showMessageDialog( FileChooserUtils.getComponent( e.getSource() ), caught.getMessage(), Messages.getMsg( "gui.label.error" ), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE );
        // Failure refreshes the selected folder, which can differ from the paste target, and then
        // the tree.
        action.listener.folderChanged( this, action.selection.getSelectedFolder() );
        action.listener.filesChanged( this, action.selection.getSelectedFolder(), action.selection.getSelectedFolder().getFiles().toArray( new IFile[0] ) );
        action.directoryTree.refresh();
    }

    @Override
    public void onSuccess( IFolder result ) {
        if( result != null ) {
            action.listener.folderChanged( this, result );
            action.listener.filesChanged( this, result, result.getFiles().toArray( new IFile[0] ) );
        }
        // Runs even when the result is null.
        action.directoryTree.refresh();
    }

}

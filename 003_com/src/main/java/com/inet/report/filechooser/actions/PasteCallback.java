/*
 * Pastes the clipboard into the currently selected folder and refreshes that folder afterwards.
 * call registers a cancel listener that passes cancel on to the paste handler. It then gives the
 * handler the window that owns the event source, the target folder and this callback. It returns
 * the folder, or null when no folder is selected. onSuccess and onFailure both update the folder's
 * tree node and its file list.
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

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The {@link AsyncCallback} for pasting files.
 */
class PasteCallback extends AsyncCallback<IFolder, Integer> {

    final ActionEvent e;

    final PasteAction action;

    /**
     * @param action the paste action
     * @param e {@link ActionEvent}
     */
    PasteCallback( PasteAction action, ActionEvent e ) throws IOException {
        super();
        this.action = action;
        this.e = e;
    }

    @Override
    public IFolder call() throws Exception {
        addPropertyChangeListener( new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                if( "cancel".equalsIgnoreCase( evt.getPropertyName() ) ) { //$NON-NLS-1$
                    // Cancel is passed on to the handler. This callback keeps no cancel state of
                    // its own.
                    action.transferHandler.cancel();
                }
            }
        } );
        IFolder folder = action.selection.getSelectedFolder();
        // Without a selected folder nothing is pasted and null is returned, which onSuccess
        // ignores.
        if( folder != null ) {
            action.transferHandler.paste( SwingUtilities.getWindowAncestor( FileChooserUtils.getComponent( e.getSource() ) ),
                    folder, this );

            return folder;
        }
        return null;
    }

    @Override
    public void onFailure( Throwable caught ) {
        caught.printStackTrace();
        JOptionPane
                .showMessageDialog( FileChooserUtils.getComponent( e.getSource() ), caught.getMessage(), Messages.getMsg( "gui.label.error" ), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE );
        // After the error dialog, the currently selected folder is still reloaded, both as a tree
        // node and as a file list.
        action.listener.folderChanged( this, action.selection.getSelectedFolder() );
        action.listener.filesChanged( this, action.selection.getSelectedFolder(), action.selection.getSelectedFolder().getFiles().toArray( new IFile[0] ) );
    }

    @Override
    public void onSuccess( IFolder result ) {
        if( result != null ) {
            action.listener.folderChanged( this, result );
            action.listener.filesChanged( this, result, result.getFiles().toArray( new IFile[0] ) );
        }
    }

}

/*
 * Deletes an array of selected files after a yes/no confirmation, then refreshes the view of the
 * selected folder. A single file gets a plain error dialog if its delete fails. Two or more files
 * share an ErrorPrompt and a determinate progress model that counts files. call returns null when
 * the user declines, and otherwise the selected folder. onSuccess either runs that folder's search
 * again or reloads its files into the file structure. A cancel property event sets a flag that the
 * loop checks, and calls onSuccess at once.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchBar;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.transferable.ErrorPrompt;
import com.inet.report.filechooser.i18n.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JOptionPane;

/**
 * The {@link AsyncCallback} for deleting selected files.
 */
class DeleteFileCallback extends AsyncCallback<IFolder, Void> {

    final IFile[] files;

    final Component component;

    final DeleteFileAction action;

    /**
     * Set by the cancel listener and checked before each file in the multi-file loop. Files not
     * yet reached are left untouched.
     */
    private boolean cancelled = false;

    /**
     * @param action The action
     * @param files The files that should be deleted
     * @param component The parent component
     */
    DeleteFileCallback( DeleteFileAction action, IFile[] files, Component component ) {
        super();
        this.action = action;
        this.files = files;
        this.component = component;
    }

    @Override
    public IFolder call() throws Exception {
        setMessage( Messages.getMsg( "action.deleteFile.head" ) ); //$NON-NLS-1$
        addPropertyChangeListener( new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // On cancel the listener calls onSuccess right away, so the view refreshes without
                // waiting for call to finish.
                if( "cancel".equalsIgnoreCase( evt.getPropertyName() ) ) { //$NON-NLS-1$
                    cancelled = true;
                    onSuccess( action.selection.getSelectedFolder() );
                }
            }
        } );
        // in case of delete one or several objects the behavior differs
        if( files.length != 1 ) {
            ErrorPrompt errorPrompt = new ErrorPrompt( component );
            int result = JOptionPane.showConfirmDialog( component, Messages.getMsg( "action.deleteFile.text" ), //$NON-NLS-1$
                    Messages.getMsg( "action.deleteFile.head" ), JOptionPane.YES_NO_OPTION ); //$NON-NLS-1$
            if( result != JOptionPane.YES_OPTION ) {
                return null;
            }
            setType( AsyncWorker.Type.DETERMINATE );
            // Value, extent and minimum start at 0, and the maximum is the file count. With three
            // files the value steps 1, 2, 3. It is raised before each delete, so it counts the
            // file being worked on.
            DefaultBoundedRangeModel model = new DefaultBoundedRangeModel( 0, 0, 0, files.length );
            setProgressModel( model );
            for( IFile file : files ) {
                if( cancelled ) {
                    break;
                }
                model.setValue( model.getValue() + 1 );
                // Files that no longer exist are skipped with no attempt and no error. A failed
                // delete asks the ErrorPrompt: a true answer stops the loop, and false moves on to
                // the next file.
                if( file.exists() && !file.delete() ) {
                    if( errorPrompt.showError( Messages.getMsg( "action.deleteFile.error.notDeletable", file.getDisplayName() ) ) ) {
                        break;
                    }
                }
            }
        } else {
            IFile selectedFile = files[0];
            // A null entry skips the confirmation and falls through to refreshing the selected
            // folder.
            if( selectedFile != null ) {
                int result = JOptionPane.showConfirmDialog( component, Messages.getMsg( "action.deleteFile.text" ), //$NON-NLS-1$
                        Messages.getMsg( "action.deleteFile.head" ), JOptionPane.YES_NO_OPTION ); //$NON-NLS-1$
                if( result != JOptionPane.YES_OPTION ) {
                    return null;
                }
                // The file is already gone after confirmation, so there is nothing to delete; only
                // refresh.
                if( !selectedFile.exists() ) {
                    return action.selection.getSelectedFolder();
                }
                if( !selectedFile.delete() ) {
                    JOptionPane.showMessageDialog( component, Messages.getMsg( "action.deleteFile.error.notDeletable", //$NON-NLS-1$
                            selectedFile.getDisplayName() ), Messages.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$
                }
            }
        }
        return action.selection.getSelectedFolder();
    }

    @Override
    public void onFailure( Throwable caught ) {
        caught.printStackTrace();
        JOptionPane.showMessageDialog( component, caught.getMessage(), Messages.getMsg( "gui.label.error" ), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSuccess( IFolder result ) {
        // A null result, such as when the user declines, refreshes nothing.
        if( result != null ) {
            // A search result folder is refreshed by running the search again, with the folder as
            // the event source. Any other folder has its full file list passed to filesChanged.
            if( result instanceof SearchFolder ) {
                SearchFolder searchFolder = (SearchFolder)result;
                action.searchAction.getSearchAction().actionPerformed(
                        new ActionEvent( new SearchBar.SearchEventSource( searchFolder, component ), 0, null ) );
            } else {
                action.listener.filesChanged( this, result, result.getFiles().toArray( new IFile[0] ) );
            }
        }
    }

}

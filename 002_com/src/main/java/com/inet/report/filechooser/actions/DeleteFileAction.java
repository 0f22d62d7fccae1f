/*
 * Deletes the selected files on a background worker and then refreshes the view of the current
 * folder. actionPerformed passes an AsyncCallback to AsyncUiUtils.execute, and its call runs
 * deleteInBackground. That method asks for confirmation, then deletes a single file directly or
 * several files with a progress bar. It returns the folder to refresh, or null when the user
 * declines. onSuccess passes that folder to handleResult, which reruns the search for a search
 * result folder or reloads the file list of any other folder. A cancel of the worker also calls
 * handleResult with the current folder.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchAction.SearchFolderSource;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.transferable.TransferErrorHandler;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Deletes the selected files.
 * 
 */
public class DeleteFileAction
    extends AbstractAction
{

    FileSelection selectionModel;

    /**
     * Gives access to the search action, which is used to refresh a search result folder by
     * running its search again.
     */
    final ActionRegistry searchAction;

    final FileStructureNavigator structureModel;

    /**
     * @param selectionModel the selection model
     * @param structureModel the folder structure model
     * @param searchAction provides the search action to refresh search results
     */
    public DeleteFileAction( FileSelection selectionModel, FileStructureNavigator structureModel, ActionRegistry searchAction )
    {
        this.selectionModel = selectionModel;
        this.structureModel = structureModel;
        this.searchAction = searchAction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        if( Action.NAME.equals( key ) )
        {
            return Msg.getMsg( "action.deleteFile.name" );
        }
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Msg.getMsg( "action.deleteFile.tooltip" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return AsyncUiUtils.getIcon( "delete_16.gif" );
        }
        if( Action.ACCELERATOR_KEY.equals( key ) )
        {
            // Plain Delete with no modifiers; DeleteFolderAction binds the same keystroke.
            return KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 );
        }
        return super.getValue( key );
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( final ActionEvent e )
    {
        final IFile[] files = selectionModel.getSelectedFiles();

        // With nothing selected, no confirmation is shown and no worker starts.
        if( files == null || files.length == 0 )
            return;

        final Component component = AsyncUiUtils.toComponent( e.getSource() );

        AsyncUiUtils.execute( component, new AsyncCallback<IFolder, Void>()
        {

            public IFolder deleteInBackground() throws Exception
            {
                setMessage( Msg.getMsg( "action.deleteFile.head" ) );

                // When a state change reports CANCEL as its previous state, the current folder is
                // refreshed so the files deleted before the cancel are reflected.
                addPropertyChangeListener( new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange( PropertyChangeEvent evt )
                    {
                        if( AsyncWorker.State.CANCEL == evt.getOldValue() )
                        {
                            handleResult( selectionModel.getCurrentFolder() );
                        }
                    }

                } );
                // Several files get a determinate progress bar and an abort prompt for each
                // failure. A single file gets a plain error dialog instead.
                if( files.length != 1 )
                {
                    TransferErrorHandler errorHandler = new TransferErrorHandler( component );
                    if( JOptionPane.showConfirmDialog( component, Msg.getMsg( "action.deleteFile.text" ),
                                                       Msg.getMsg( "action.deleteFile.head" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                    {
                        // Declining returns null, so handleResult skips the refresh.
                        return null;
                    }
                    setType( AsyncWorker.Type.DETERMINATE );
                    // The range runs from 0 to files.length. The value is raised before each file,
                    // so with 3 files it reads 1, 2, 3, and it stays where it is on cancel or
                    // abort.
                    DefaultBoundedRangeModel progressModel = new DefaultBoundedRangeModel( 0, 0, 0, files.length );
                    setProgressModel( progressModel );
                    for( IFile file : files )
                    {
                        if( isCancelled() )
                        {
                            break;
                        }
                        progressModel.setValue( progressModel.getValue() + 1 );
                        // Files that no longer exist are counted but not deleted. After a failed
                        // delete, confirmAbort returning true ends the loop and leaves the
                        // remaining files untouched; false moves on to the next file.
                        if( file.exists() && !file.delete() )
                        {
                            if( errorHandler.confirmAbort( Msg.getMsg( "action.deleteFile.error.notDeletable",
                                                                       file.getDisplayName() ) ) )
                                break;
                        }
                    }
                }
                else
                {
                    IFile file = files[0];
                    // A null entry returns the current folder at once, so the view refreshes
                    // without any confirmation.
                    if( file == null )
                        return selectionModel.getCurrentFolder();

                    if( JOptionPane.showConfirmDialog( component, Msg.getMsg( "action.deleteFile.text" ),
                                                       Msg.getMsg( "action.deleteFile.head" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                    {
                        return null;
                    }
                    // A file that is already gone after confirmation still leads to a refresh.
                    if( !file.exists() )
                        return selectionModel.getCurrentFolder();
                    if( !file.delete() )
                    {
                        // A failed delete is reported in an error dialog, but the current folder
                        // is still returned, so the view is refreshed.
                        JOptionPane.showMessageDialog( component, //
                                                       Msg.getMsg( "action.deleteFile.error.notDeletable",
                                                                   file.getDisplayName() ),
                                                       Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                    }
                }
                return selectionModel.getCurrentFolder();
            }

            @Override
            public void onFailure( Throwable e )
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog( component, e.getMessage(), Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
            }

            // Null means there is nothing to refresh. For a folder that is not a search result,
            // the contents passed on are its current getFiles list copied into an array.
            public void handleResult( IFolder resultValue )
            {
                if( resultValue != null )
                {
                    if( resultValue instanceof SearchFolder )
                    {
                        // search results are refreshed by repeating the search
                        SearchFolder currentFolder = (SearchFolder)resultValue;
                        Action action = searchAction.getAction();
                        // The SearchFolderSource hands the search action both the search folder
                        // and the component through the event source.
                        action.actionPerformed( new ActionEvent( new SearchFolderSource( currentFolder, component ), 0, null ) );
                    }
                    else
                    {
                        structureModel.updateFolderContents( this, resultValue,
                                                             resultValue.getFiles().toArray( new IFile[0] ) );
                    }
                }
            }

            @Override
            public void onSuccess( Object resultValue )
            {
                // The cast holds because call returns the IFolder or null from deleteInBackground.
                handleResult( (IFolder)resultValue );
            }

            @Override
            public Object call() throws Exception
            {
                return deleteInBackground();
            }

        } );
    }
}

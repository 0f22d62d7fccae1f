/*
 * Deletes the current folder with all its files and subfolders after a confirmation, then selects
 * the folder's parent. The confirmation runs on the calling thread, and only on Yes does
 * AsyncUiUtils.runAsync start the callback. Its call runs performDelete, which empties the folder
 * with the recursive deleteContents and then deletes the folder itself. After each failure, one
 * shared TransferErrorHandler asks whether to abort. onSuccess passes the returned folder to
 * handleDeleted, which refreshes it in the structure and selects it.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.transferable.TransferErrorHandler;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Deletes the current folder.
 * 
 */
public class DeleteFolderAction
    extends AbstractAction
{
    private final FileSelection selectionModel;

    private final FileStructureNavigator structureModel;

    /**
     * @param selectionModel the selection model
     * @param structureModel the folder structure model
     */
    public DeleteFolderAction( FileSelection selectionModel, FileStructureNavigator structureModel )
    {
        this.selectionModel = selectionModel;
        this.structureModel = structureModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Msg.getMsg( "action.deleteFolder.tooltip" );
        }
        if( Action.NAME.equals( key ) )
        {
            return Msg.getMsg( "action.deleteFolder.name" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return AsyncUiUtils.getIcon( "delete_16.gif" );
        }
        if( Action.ACCELERATOR_KEY.equals( key ) )
        {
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
        final IFolder currentFolder = selectionModel.getCurrentFolder();
        // With no current folder, no prompt is shown and nothing is deleted.
        if( currentFolder == null )
        {
            return;
        }

        final Component component = AsyncUiUtils.toComponent( e.getSource() );

        if( JOptionPane.showConfirmDialog( component, Msg.getMsg( "action.deleteFolder.text" ),
                                           Msg.getMsg( "action.deleteFolder.head" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
        {
            AsyncUiUtils.runAsync( AsyncUiUtils.toComponent( e.getSource() ), new AsyncCallback<IFolder, Void>()
            {
                // A single handler serves the whole run, so its state spans every recursive
                // deleteContents call. isHandled reads that state after the final folder delete
                // fails.
                private TransferErrorHandler errorHandler = new TransferErrorHandler( component );

                public IFolder performDelete() throws Exception
                {
                    setMessage( Msg.getMsg( "action.deleteFile.head" ) );

                    // The parent is read before anything is deleted because it is the folder to
                    // select afterwards. If getParent returns null, handleDeleted does nothing.
                    IFolder parent = currentFolder.getParent();
                    // An aborted run still returns the parent, so the parent is selected even
                    // though the folder and part of its contents remain.
                    if( !deleteContents( currentFolder ) )
                    {
                        return parent;
                    }
                    if( currentFolder.delete() )
                        return parent;

                    // The error dialog is skipped when the handler reports isHandled. In both
                    // cases the folder itself is returned, so it stays selected and is refreshed.
                    if( !errorHandler.isHandled() )
                    {
                        JOptionPane.showMessageDialog( component, //
                                                       Msg.getMsg( "action.deleteFolder.error.folderNotDeletable",
                                                                   currentFolder.getDisplayName() ),
                                                       Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                    }
                    return currentFolder;
                }

                /**
                 * Delete all files and sub folders of the folder.
                 * 
                 * @param folder the folder whose content is deleted
                 * @return false if the deletion was aborted
                 */
                private boolean deleteContents( IFolder folder )
                {
                    // Null lists count as empty. Files are handled first, then each subfolder
                    // depth-first, so a subfolder is deleted only after its own contents.
                    List<IFile> files = folder.getFiles();
                    if( files != null )
                    {
                        for( IFile f : files )
                        {
                            setMessage( Msg.getMsg( "action.deleteFile.step", f.getDisplayName() ) );

                            // A delete is tried only if the rights value has the bit with value 2
                            // set. Rights 6 gives 6 & 2 = 2 and the delete is tried; rights 4
                            // gives 0, and the file goes straight to the abort prompt.
                            boolean deleteable = ( f.getRights() & 2 ) == 2;
                            if( !deleteable || !f.delete() )
                            {
                                // If the user chooses not to abort, the file is skipped and the
                                // loop goes on, so true can be returned while files remain.
                                if( errorHandler.confirmAbort( Msg.getMsg( "action.deleteFolder.error.fileNotDeletable",
                                                                           f.getDisplayName() ) ) )
                                    return false;
                            }
                        }
                    }
                    List<IFolder> folders = folder.getFolders();
                    if( folders != null )
                    {
                        for( IFolder f : folders )
                        {
                            // A sub folder whose contents were aborted is left in place, and the
                            // whole deletion stops.
                            if( deleteContents( f ) )
                            {
                                setMessage( Msg.getMsg( "action.deleteFile.step", f.getDisplayName() ) );

                                // A subfolder whose delete fails asks whether to abort; declining
                                // continues with the next subfolder.
                                if( !f.delete() )
                                {
                                    if( errorHandler.confirmAbort( Msg.getMsg( "action.deleteFolder.error.folderNotDeletable",
                                                                               f.getDisplayName() ) ) )
                                        return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                    }
                    return true;
                }

                @Override
                public void onFailure( Throwable e )
                {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog( component, e.getMessage(), Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                }

                // Refreshes the folder in the structure before selecting it, with the callback as
                // source both times; null skips both steps.
                public void handleDeleted( IFolder toSelect )
                {
                    if( toSelect != null )
                    {
                        structureModel.updateFolder( this, toSelect );
                        selectionModel.selectFolder( this, toSelect );
                    }
                }

                @Override
                public void onSuccess( Object resultValue )
                {
                    handleDeleted( (IFolder)resultValue );
                }

                @Override
                public Object call() throws Exception
                {
                    return performDelete();
                }
            } );
        }
    }
}

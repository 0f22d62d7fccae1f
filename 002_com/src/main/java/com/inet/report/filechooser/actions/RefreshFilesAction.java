/*
 * Reloads the file list of the current folder. A search result folder is refreshed by running its
 * search again through the search action. Any other folder has its cache cleared, and its files
 * are pushed to the structure model. With no current folder, nothing happens.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchAction.SearchFolderSource;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action to refresh the files of the current folder.
 * 
 */
public class RefreshFilesAction
    extends AbstractAction
{

    private final FileSelection selectionModel;

    /**
     * Supplies the action that reruns the search when the current folder is a SearchFolder.
     */
    private final ActionRegistry searchAction;

    private final FileStructureNavigator structureModel;

    /**
     * @param selectionModel the selection model
     * @param structureModel the folder structure model
     * @param searchAction a reference to the search action for the case the current folder
     * is an instance of {@link SearchFolder}
     */
    public RefreshFilesAction( FileSelection selectionModel, FileStructureNavigator structureModel,
                               ActionRegistry searchAction )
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
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Msg.getMsg( "action.refreshfiles.tooltip" );
        }
        if( Action.NAME.equals( key ) )
        {
            return Msg.getMsg( "action.refreshfiles.name" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return AsyncUiUtils.getIcon( "refresh_16.gif" );
        }
        if( Action.ACCELERATOR_KEY.equals( key ) )
        {
            // F5 with no modifiers; RefreshFoldersAction binds the same keystroke.
            return KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        IFolder currentFolder = selectionModel.getCurrentFolder();
        if( currentFolder instanceof SearchFolder )
        {
            SearchFolder searchFolder = ( (SearchFolder)currentFolder );
            Component component = AsyncUiUtils.toComponent( e.getSource() );
            // The event source is a SearchFolderSource holding the folder and the component, the
            // same way DeleteFileAction reruns a search.
            searchAction.getAction().actionPerformed( new ActionEvent( new SearchFolderSource( searchFolder, component ), 0,
                                                                       null ) );
        }
        else
        {
            if( currentFolder != null )
            {
                // The cache is cleared before getFiles, so the array passed on is read after the
                // clear.
                currentFolder.clearCache();
                structureModel.updateFolderContents( this, currentFolder, currentFolder.getFiles().toArray( new IFile[0] ) );
            }
        }
    }
}

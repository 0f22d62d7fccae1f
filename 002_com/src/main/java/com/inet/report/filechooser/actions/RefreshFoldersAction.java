/*
 * Reloads the folder structure. With a current folder, the tree is updated from that folder's
 * root. Otherwise, if a location is selected, its cache is cleared and the location is updated.
 * With neither, nothing happens.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action for refreshing the folder structure.
 * 
 */
public class RefreshFoldersAction
    extends AbstractAction
{

    private final FileSelection selectionModel;

    private final FileStructureNavigator structureModel;

    /**
     * @param selectionModel the selection model
     * @param structureModel the folder structure model
     */
    public RefreshFoldersAction( FileSelection selectionModel, FileStructureNavigator structureModel )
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
            return Msg.getMsg( "action.refreshfolders.tooltip" );
        }
        if( Action.NAME.equals( key ) )
        {
            return Msg.getMsg( "action.refreshfolders.name" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return AsyncUiUtils.getIcon( "refresh_16.gif" );
        }
        if( Action.ACCELERATOR_KEY.equals( key ) )
        {
            // F5 with no modifiers, the same keystroke as RefreshFilesAction.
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
        IFolder folder = selectionModel.getCurrentFolder();
        // Read in every case but used only when there is no current folder.
        ILocation location = selectionModel.getCurrentLocation();
        if( folder != null )
        {
            // Only the root is passed, so the update covers the tree from the top rather than just
            // the current folder. No cache is cleared on this path.
            structureModel.updateFolder( this, folder.getRoot() );
        }
        else if( location != null )
        {
            location.clearCache();
            structureModel.updateLocation( this, location );
        }
    }
}

/*
 * Reloads the folder tree for the current selection, bound to F5. A selected folder takes
 * precedence: the cache of its root is cleared and the root is reported as changed. Only when no
 * folder is selected is a selected location cleared and reported instead. With neither selected,
 * nothing happens.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Refresh the folder structure. Reload any affected folders.
 */
public class RefreshFoldersAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final SelectionModel selection;

    private final FileStructure listener;

    /**
     * Refresh the root objects of the current folder tree.
     * 
     * @param selection the selected display elements
     * @param listener {@link FileStructure}
     */
    public RefreshFoldersAction( SelectionModel selection, FileStructure listener ) {
        this.selection = selection;
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key ) {
        // Tooltip, name and icon are looked up on each call. The accelerator is F5 without
        // modifiers, the same key as the file refresh action.
        if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Messages.getMsg( "action.refreshfolders.tooltip" ); //$NON-NLS-1$
        } else if( Action.NAME.equals( key ) ) {
            return Messages.getMsg( "action.refreshfolders.name" ); //$NON-NLS-1$
        } else if( Action.SMALL_ICON.equals( key ) ) {
            return FileChooserUtils.getIcon( "refresh_16.gif" );
        } else if( Action.ACCELERATOR_KEY.equals( key ) ) {
            return KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        IFolder folder = selection.getSelectedFolder();
        ILocation location = selection.getSelectedLocation();
        // The refresh covers the whole tree under the root, not only the selected folder.
        if( folder != null ) {
            // The root's cache is cleared before the tree is refreshed from it.
            folder.getRoot().clearCache();
            listener.folderChanged( this, folder.getRoot() );
        } else if( location != null ) {
            // The location's own cache is cleared before the location is passed to folderChanged.
            location.clearCache();
            listener.folderChanged( this, location );
        }
    }
}

/*
 * Reloads the file list of the selected folder, bound to F5. A search result folder is refreshed
 * by running the search again through the chooser's search action. Any other folder has its cache
 * cleared, and its files are read again and passed to the file structure. With no folder selected,
 * nothing happens.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.search.SearchBar;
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
 * Refresh the file structure. Reload any affected files.
 */
public class RefreshFilesAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final SelectionModel selection;

    /**
     * Provides the search action that runs a search again when the selected folder holds search
     * results.
     */
    private final ChooserActions searchAction;

    private final FileStructure listener;

    /**
     * Refresh the file structure. Reload any affected files.
     * 
     * @param selection the selected display elements
     * @param listener {@link FileStructure}
     * @param searchAction the actions that provide the search
     */
    public RefreshFilesAction( SelectionModel selection, FileStructure listener, ChooserActions searchAction ) {
        this.selection = selection;
        this.listener = listener;
        this.searchAction = searchAction;
    }

    @Override
    public Object getValue( String key ) {
        // F5 is also the key returned by the folder refresh action.
        if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Messages.getMsg( "action.refreshfiles.tooltip" ); //$NON-NLS-1$
        } else if( Action.NAME.equals( key ) ) {
            return Messages.getMsg( "action.refreshfiles.name" ); //$NON-NLS-1$
        } else if( Action.SMALL_ICON.equals( key ) ) {
            return FileChooserUtils.getIcon( "refresh_16.gif" );
        } else if( Action.ACCELERATOR_KEY.equals( key ) ) {
            return KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 );
        }
        return super.getValue( key );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        IFolder folder = selection.getSelectedFolder();
        if( folder instanceof SearchFolder ) {
            SearchFolder searchFolder = (SearchFolder)folder;
            // The search runs again with a SearchEventSource holding the search folder and this
            // component, the same way DeleteFileCallback does after a delete.
            Component component = FileChooserUtils.getComponent( e.getSource() );
            searchAction.getSearchAction()
                    .actionPerformed(
                            new ActionEvent( new SearchBar.SearchEventSource( searchFolder, component ), 0, null ) );
        } else if( folder != null ) {
            // The cache is cleared first, so the following getFiles does not rely on what was
            // cached before.
            folder.clearCache();
            listener.filesChanged( this, folder, folder.getFiles().toArray( new IFile[0] ) );
        }
    }
}

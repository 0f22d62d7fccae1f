package com.inet.report.filechooser.context;

import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.SelectionModel;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * 
 * The menu is needed to update the file/folder related actions to the
 * accordingly current selection.
 *
 */
public class FileContextMenu extends JPopupMenu implements PopupMenuListener
{

    /**
     * Read each time the menu opens, so the header and action states follow the selection at that
     * moment.
     */
    private final SelectionModel selection;

    private final ChooserActions actions;

    /**
     * Created by addFileItems or addFolderItems, so it is never null once the constructor returns.
     */
    private JMenuItem headerItem;

    /**
     * Fixed at construction; it picks both the item set and the header text, so the two always
     * match.
     */
    private final boolean filesMode;

    /**
     * @param actions the file-/folder-related actions.
     * @param selection the {@link SelectionModel} whose selected files or folder are shown in the header item.
     * @param filesMode true to show the file-related actions, false to show the folder-related actions.
     */
    public FileContextMenu( ChooserActions actions, SelectionModel selection, boolean filesMode )
    {
        this.actions = actions;
        this.selection = selection;
        this.filesMode = filesMode;
        if( filesMode )
        {
            addFileItems();
        }
        else
        {
            addFolderItems();
        }

        // The menu listens to itself, so the header and action states are refreshed before every
        // showing.
        addPopupMenuListener( this );
    }

    /**
     * Adds the file-related MenuItems to the context menu.
     */
    private void addFileItems()
    {
        // The header item - shows which files are selected
        headerItem = new JMenuItem();
        // Disabled so the header only shows the selection and cannot be triggered.
        headerItem.setEnabled( false );
        add( headerItem );

        add( new JSeparator() );

        // Edit Group
        add( actions.getEditFileAction() );
        add( actions.getTagAction() );
        add( new JSeparator() );

        // Copy / Paste
        add( actions.getCopyFilesAction() );
        // The same paste action is used in both modes.
        add( actions.getPasteAction() );
        add( new JSeparator() );

        // Delete Group
        add( actions.getDeleteFilesAction() );

        add( new JSeparator() );

        // Refresh Group
        add( actions.getRefreshAction() );

    }

    /**
     * Adds the folder-related MenuItems to the context menu.
     */
    private void addFolderItems()
    {
        headerItem = new JMenuItem();
        headerItem.setEnabled( false );
        add( headerItem );

        add( new JSeparator() );

        // Create / Edit Group
        add( actions.getCreateFolderAction() );
        add( actions.getEditFolderAction() );

        add( new JSeparator() );

        // Copy / Paste
        add( actions.getCopyFolderAction() );
        add( actions.getPasteAction() );

        add( new JSeparator() );

        // Delete Group
        add( actions.getDeleteFolderAction() );

        add( new JSeparator() );

        // Refresh Group
        add( actions.getRefreshFolderAction() );
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event
     * .PopupMenuEvent)
     */
    @Override
    public void popupMenuCanceled( PopupMenuEvent e )
    {
        // Do Nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing
     * .event.PopupMenuEvent)
     */
    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
    {
        // Do Nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing
     * .event.PopupMenuEvent)
     */
    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {
        if( filesMode )
        {
            IFile[] files = selection.getFiles();
            // Null or empty gives "no file selected", one file gives its display name, and three
            // files give "3 files selected".
            headerItem.setText( files == null || files.length == 0 ? "no file selected"
                : (files.length > 1 ? files.length + " files selected" : files[0].getDisplayName()) );
        }
        else
        {
            IFolder folder = selection.getFolder();
            headerItem.setText( folder == null ? "no folder selected" : folder.getDisplayName() );
        }

        // Runs after the header text is set, each time before the menu shows, so the enabled
        // states match the current selection.
        actions.updateActionStates( null );
    }
}

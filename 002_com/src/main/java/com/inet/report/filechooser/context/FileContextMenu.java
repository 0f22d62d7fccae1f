/*
 * Builds a right-click popup from the actions of a shared ActionRegistry, in one of two fixed
 * layouts chosen once in the constructor: file actions when filesMode is true, folder actions
 * otherwise. The first entry is a disabled title item. Each time the popup is about to show, the
 * menu relabels that title from the current FileSelection and then calls the registry's
 * onSelectionChanged with null.
 */
package com.inet.report.filechooser.context;

import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The context menu, when right clicking on a file/folder in the file chooser view.
 */

public class FileContextMenu extends JPopupMenu implements PopupMenuListener {

    private final ActionRegistry actions;

    private JMenuItem titleItem;

    private final boolean filesMode;

    private final FileSelection selection;

    /**
     * filesMode is final, so the layout cannot change later; a new menu is needed to switch
     * between file and folder mode.
     */
    public FileContextMenu(ActionRegistry actions, FileSelection selection, boolean filesMode) {
        this.actions = actions;
        this.selection = selection;
        this.filesMode = filesMode;
        if (filesMode) {
            buildFileMenu();
        } else {
            buildFolderMenu();
        }
        // The menu listens to itself so that popupMenuWillBecomeVisible runs on every show, not
        // only on the first.
        addPopupMenuListener(this);
    }

    private void buildFileMenu() {
        // The title item is disabled so it cannot be clicked, and it has no text until the first
        // show fills it in.
        titleItem = new JMenuItem();
        titleItem.setEnabled(false);
        add(titleItem);
        add(new JSeparator());
        add(actions.getEditAction());
        add(actions.getTagAction());
        add(new JSeparator());
        add(actions.getCopyFilesAction());
        add(actions.getPasteAction());
        add(new JSeparator());
        add(actions.getDeleteAction());
        add(new JSeparator());
        add(actions.getRefreshAction());
    }

    private void buildFolderMenu() {
        titleItem = new JMenuItem();
        titleItem.setEnabled(false);
        add(titleItem);
        add(new JSeparator());
        add(actions.getNewFolderAction());
        add(actions.getEditFolderAction());
        add(new JSeparator());
        add(actions.getCopyFolderAction());
        // The same paste action appears in both layouts, unlike the other entries, which have
        // separate file and folder variants.
        add(actions.getPasteAction());
        add(new JSeparator());
        add(actions.getDeleteFolderAction());
        add(new JSeparator());
        add(actions.getRefreshFolderAction());
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent event) {

    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {

    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        if (filesMode) {
            IFile[] files = selection.getFiles();
            // Null and empty arrays both give "no file selected", three files give "3 files
            // selected", and a single file shows its display name.
            titleItem.setText(files == null || files.length == 0 ? "no file selected"
                    : files.length > 1 ? files.length + " files selected" : files[0].getDisplayName());
        } else {
            IFolder folder = selection.getFolder();
            titleItem.setText(folder == null ? "no folder selected" : folder.getDisplayName());
        }
        // This runs after the title update on every show, with null as the argument.
        actions.onSelectionChanged(null);
    }
}

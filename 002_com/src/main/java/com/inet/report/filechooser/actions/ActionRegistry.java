package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.webdav.WebDavFile;
import com.inet.report.filechooser.model.webdav.WebDavFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.search.SearchModel;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.selection.SelectionChangeEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.transferable.FileTransferContext;
import com.inet.report.filechooser.transferable.FileTransferable;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * General actions for delete, rename, create and refresh that are used by different buttons, toolbars and menus.
 *
 */
public class ActionRegistry implements SelectionListener {

    private final FileSelection selection;
    private final FileTransferContext transfer;
    private final FileStructureNavigator structure;
    private final SearchModel search;

    private Clipboard clipboard;

    private AbstractAction copyFilesAction;
    private AbstractAction copyFolderAction;
    private AbstractAction pasteAction;
    private AbstractAction refreshAction;
    private AbstractAction refreshFolderAction;
    private AbstractAction connectAction;
    private AbstractAction tagAction;
    private AbstractAction editAction;
    private AbstractAction newFolderAction;
    private AbstractAction editFolderAction;
    private AbstractAction deleteFolderAction;
    private AbstractAction deleteAction;

    private Thread actionUpdater;

    /**
     * General actions for delete, rename, create and refresh that are used by different buttons, toolbars and menus.
     *
     * @param selection selection model
     * @param structure additional information like the current location and the file system model
     * @param transfer copy/paste transaction handler
     * @param search model for keeping track of current file and web dav searches
     */
    public ActionRegistry(FileSelection selection, FileStructureNavigator structure, FileTransferContext transfer,
                          SearchModel search ) {
        this.selection = selection;
        this.structure = structure;
        this.transfer = transfer;
        this.search = search;
        // The system clipboard is looked up once; paste enablement queries it on every selection
        // change.
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        // Every action must exist before the listener is registered and the initial update runs,
        // because the update calls setEnabled on each of them. The event argument is not used, so
        // null is allowed.
        createNavigationActions();
        createCopyActions();
        createTagActions();
        createFileActions();
        createFolderActions();
        selection.addListener( this );
        // run an initial update of the actions
        onSelectionChanged( null );
    }

    /**
     * Creates all the button actions associated with refreshing files and folders
     */
    private void createNavigationActions(){
        refreshAction = new RefreshFilesAction(selection, structure, this);
        refreshFolderAction = new RefreshFoldersAction(selection, structure);
    }

    /**
     * Creates all button actions associated with copying and pasting files and folders
     */
    private void createCopyActions(){
        copyFilesAction = new CopyAction(transfer, selection, true);
        copyFolderAction = new CopyAction(transfer, selection, false);
        pasteAction = new PasteAction(transfer, selection, structure);
    }

    /**
     * Creates all button actions associated with tagging WebDAV files
     */
    private void createTagActions(){
        connectAction = new SearchAction(selection, search);
        tagAction = new TagAction(selection, structure);
    }

    /**
     * Creates all button actions associated with renaming and deleting files
     */
    private void createFileActions(){
        editAction = new RenameFileAction(selection, structure);
        deleteAction = new DeleteFileAction(selection, structure, this);
    }

    /**
     * Creates all button actions associated with folders
     */
    private void createFolderActions(){
        newFolderAction = new CreateFolderAction(selection, structure);
        editFolderAction = new RenameFolderAction(selection, structure);
        deleteFolderAction = new DeleteFolderAction(selection, structure);
    }

    /**
     * Binds the given components key bindings for the given action.
     *
     * @param component to bind to
     * @param whole indicates whether the selection has files or folders
     */
    public void bindCopyPaste(JComponent component, boolean whole){
        // The flag picks the files or the folder copy action. Both use the same accelerator, so
        // only the action mapped to "copy" differs. Binding both input maps makes the keys work
        // when the component itself or one of its descendants has focus.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)(whole ? copyFilesAction : copyFolderAction)
                                                                .getValue(Action.ACCELERATOR_KEY), "copy");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)(whole ? copyFilesAction : copyFolderAction)
                                                                .getValue(Action.ACCELERATOR_KEY), "copy");
        component.getActionMap().put("copy", whole ? copyFilesAction : copyFolderAction);
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)pasteAction.getValue(Action.ACCELERATOR_KEY), "paste");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)pasteAction.getValue(Action.ACCELERATOR_KEY), "paste");
        component.getActionMap().put("paste", pasteAction);
    }

    /**
     * Binds the given components key bindings for the given action.
     *
     * @param component to bind to
     */
    public void bindFileKeys(JComponent component){
        // Uses the same action map keys as bindFolderKeys ("refresh", "delete", "edit"). Binding
        // both on one component lets the later call win.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                 .put((KeyStroke)refreshAction.getValue(Action.ACCELERATOR_KEY), "refresh");
        component.getInputMap(JComponent.WHEN_FOCUSED)
                 .put((KeyStroke)refreshAction.getValue(Action.ACCELERATOR_KEY), "refresh");
        component.getActionMap().put("refresh", refreshAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                 .put((KeyStroke)deleteAction.getValue(Action.ACCELERATOR_KEY), "delete");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)deleteAction.getValue(Action.ACCELERATOR_KEY), "delete");
        component.getActionMap().put("delete", deleteAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                 .put((KeyStroke)tagAction.getValue(Action.ACCELERATOR_KEY), "keywords");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)tagAction.getValue(Action.ACCELERATOR_KEY), "keywords");
        component.getActionMap().put("keywords", tagAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                 .put((KeyStroke)editAction.getValue(Action.ACCELERATOR_KEY), "edit");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)editAction.getValue(Action.ACCELERATOR_KEY), "edit");
        component.getActionMap().put("edit", editAction);
    }

    /**
     * Binds the given component's key bindings for the given actions.
     *
     * @param component to bind to
     */
    public void bindFolderKeys(JComponent component){
        // Shares action map keys with bindFileKeys; see there.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                 .put((KeyStroke)newFolderAction.getValue(Action.ACCELERATOR_KEY), "new");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)newFolderAction.getValue(Action.ACCELERATOR_KEY), "new");
        component.getActionMap().put("new", newFolderAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                 .put((KeyStroke)refreshFolderAction.getValue(Action.ACCELERATOR_KEY), "refresh");
        component.getInputMap(JComponent.WHEN_FOCUSED)
                 .put((KeyStroke)refreshFolderAction.getValue(Action.ACCELERATOR_KEY), "refresh");
        component.getActionMap().put("refresh", refreshFolderAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                 .put((KeyStroke)deleteFolderAction.getValue(Action.ACCELERATOR_KEY), "delete");
        component.getInputMap(JComponent.WHEN_FOCUSED)
                 .put((KeyStroke)deleteFolderAction.getValue(Action.ACCELERATOR_KEY), "delete");
        component.getActionMap().put("delete", deleteFolderAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                 .put((KeyStroke)editFolderAction.getValue(Action.ACCELERATOR_KEY), "edit");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)editFolderAction.getValue(Action.ACCELERATOR_KEY), "edit");
        component.getActionMap().put("edit", editFolderAction);
    }

    /**
     * Returns the copy action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getCopyFilesAction(){
        return copyFilesAction;
    }

    /**
     * Returns the copy action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getCopyFolderAction(){
        return copyFolderAction;
    }

    /**
     * Returns the paste action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getPasteAction(){
        return pasteAction;
    }

    /**
     * Returns the delete files action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getDeleteAction(){
        return deleteAction;
    }

    /**
     * Returns the edit file name action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getEditAction(){
        return editAction;
    }

    /**
     * Returns the refresh-files action.
     *
     * @return the refresh action.
     */
    public AbstractAction getRefreshAction(){
        return refreshAction;
    }

    /**
     * Returns the refresh-structure action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getRefreshFolderAction(){
        return refreshFolderAction;
    }

    /**
     * Returns the search action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getConnectAction(){
        return connectAction;
    }

    /**
     * Returns the tag action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getTagAction(){
        return tagAction;
    }

    /**
     * Returns the create folder action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getNewFolderAction(){
        return newFolderAction;
    }

    /**
     * Returns the delete folder action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getDeleteFolderAction(){
        return deleteFolderAction;
    }

    /**
     * Returns the edit folder action ready for displaying in the menu or button
     *
     * @return the button's action
     */
    public AbstractAction getEditFolderAction(){
        return editFolderAction;
    }

    /**
     * Updates the availability of the actions according to the available rights.
     */
    @Override
    public void onSelectionChanged(SelectionChangeEvent event){
        // Disable all of the actions.
        // On finding that the action may be used, the appropriate action will be enabled.
        editAction.setEnabled( false );
        // Everything is disabled synchronously first, so no action keeps the state of the previous
        // selection while the background update runs.
        tagAction.setEnabled( false );
        copyFilesAction.setEnabled( false );
        connectAction.setEnabled( false );
        deleteAction.setEnabled( false );
        refreshAction.setEnabled( false );
        pasteAction.setEnabled( false );
        newFolderAction.setEnabled( false );
        editFolderAction.setEnabled( false );
        copyFolderAction.setEnabled( false );
        deleteFolderAction.setEnabled( false );
        refreshFolderAction.setEnabled( false );

        try{
            // Only one updater is tracked. A previous one still running is interrupted, and any
            // exception from the interrupt is ignored.
            if( actionUpdater != null && actionUpdater.isAlive() ){
                synchronized( this ){
                    actionUpdater.interrupt();
                }
            }
        } catch( Throwable t ){
            /* Ignored */
        }
        // Rights, connection state and clipboard contents are evaluated on this thread, which
        // sets the enabled states unless it has been interrupted.
        actionUpdater = new Thread( new Runnable() {

            @Override
            public void run(){
                ILocation location = selection.getLocation();
                IFolder folder = selection.getFolder();
                IFile[] files = selection.getFiles();

                // Without a folder the folder rights are 0, so every folder action that needs
                // write stays disabled. File rights start at 7 with all bits set when files are
                // selected, so the AND below leaves only the rights shared by all files.
                int folderPermission = folder == null ? 0 : folder.getRights();
                // 2 is the write right
                int filePermission = files != null && files.length != 0 ? 7 : 0;
                int webDavCount = 0;
                if( files != null ){
                    for( IFile file : files ){
                        // For example, rights 6 and 3 give 7 & 6 & 3 = 2, which still allows
                        // write. An action needing write is enabled only if every file grants it.
                        filePermission &= file.getRights();
                        if( file instanceof WebDavFile ){
                            webDavCount++;
                        }
                    }
                }

                // Renaming needs exactly one writable file.
                setEnabledUnlessInterrupted( editAction, files != null && files.length == 1
                        && (filePermission & 2) > 0 );

                // Tagging needs at least one WebDAV file, and write rights on all selected files.
                setEnabledUnlessInterrupted( tagAction, webDavCount > 0
                        && (filePermission & 2) > 0 );

                setEnabledUnlessInterrupted( copyFilesAction, files != null
                        && files.length > 0 );

                boolean connectActionEnabled = false;
                // A search folder is judged by its base folder, so searching again inside results
                // from a connected WebDAV folder stays possible.
                IFolder baseFolder = folder instanceof SearchFolder ? ((SearchFolder)folder).getBaseFolder() : folder;
                if( baseFolder instanceof WebDavRootFolder ) {
                    connectActionEnabled = ((WebDavRootFolder) baseFolder).getConnector().isConnected();
                } else if( baseFolder instanceof WebDavFolder ) {
                    connectActionEnabled = ((WebDavFolder) baseFolder).getConnector().isConnected();
                }
                setEnabledUnlessInterrupted( connectAction, connectActionEnabled );

                // An empty array leaves the rights at 0, so delete stays disabled even though only
                // null is checked.
                setEnabledUnlessInterrupted( deleteAction, files != null
                        && (filePermission & 2) > 0 );

                setEnabledUnlessInterrupted( refreshAction, folder != null );

                boolean pasteAvailability = false;
                // The first available flavor ends the loop; flavors whose lookup throws are
                // skipped.
                if( folder != null ){
                    for( DataFlavor flavor : FileTransferable.getSupportedFlavors() ){
                        try {
                            pasteAvailability = clipboard.isDataFlavorAvailable( flavor );
                            if( pasteAvailability ){
                                break;
                            }
                        } catch( Throwable t ){
                            /* ignore if some flavor cannot be retrieved */
                        }
                    }
                }
                setEnabledUnlessInterrupted( pasteAction, pasteAvailability
                        && (folderPermission & 2) > 0 );

                setEnabledUnlessInterrupted( newFolderAction, folder != null
                        && (folderPermission & 2) > 0 );

                // A folder without a parent (a root) can never be renamed or deleted.
                setEnabledUnlessInterrupted( editFolderAction, folder != null
                        && folder.getParent() != null
                        && (folderPermission & 2) > 0 );

                boolean folderCopyActionAvailability = folder != null;
                // A WebDAV root is never copyable, and a WebDAV folder only while connected. Any
                // other folder can be copied whenever one is selected.
                if( folder instanceof WebDavRootFolder ){
                    folderCopyActionAvailability = false;
                } else if( folder instanceof WebDavFolder ){
                    folderCopyActionAvailability = folderCopyActionAvailability
                            && ((WebDavFolder)folder).getConnector().isConnected();
                }
                setEnabledUnlessInterrupted( copyFolderAction, folderCopyActionAvailability );

                setEnabledUnlessInterrupted( deleteFolderAction, folder != null
                        && folder.getParent() != null
                        && (folderPermission & 2) > 0 );

                // A selected location alone is enough to refresh folders; a search folder on its
                // own is not.
                setEnabledUnlessInterrupted( refreshFolderAction, (folder != null && !(folder instanceof SearchFolder))
                        || location != null );
            }
        }, "Action Updater" );
        // Daemon, so a pending updater does not keep the JVM running.
        actionUpdater.setDaemon( true );
        actionUpdater.start();
    }

    /**
     * Sets the enabled state of the action unless the current thread has been interrupted.
     *
     * @param action the action to update
     * @param enabled the new enabled state
     */
    private synchronized void setEnabledUnlessInterrupted( AbstractAction action, boolean enabled ){
        if( !Thread.currentThread().isInterrupted() ){
            action.setEnabled( enabled );
        }
    }
}

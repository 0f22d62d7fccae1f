/*
 * Builds the file chooser's Swing actions for copying, pasting, refreshing, tagging, renaming,
 * creating and deleting files and folders, all on one shared SelectionModel and FileStructure, and
 * keeps their enabled states in step with the selection. The constructor creates every action,
 * registers this object as a listener on the selection model and computes the first states.
 * Enabled states are computed on a background daemon thread from the rights of the selected folder
 * and files and from the system clipboard's contents. Starting a new computation interrupts the
 * previous one, so a stale run cannot overwrite newer states. The bind methods map each action's
 * accelerator into a component's input and action maps.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.webdav.WebDavFile;
import com.inet.report.filechooser.model.webdav.WebDavFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.search.SearchManager;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.transferable.FileTransferable;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Actions for the item selection({@link SelectionModel}).
 */
public class ChooserActions implements SelectionListener
{

    /**
     * Source of the current location, folder and files; every action built here and the updater
     * thread read from it.
     */
    private final SelectionModel selectionModel;

    /**
     * Handed only to the two copy actions and the paste action.
     */
    private final FileClipboardPaste transferHandler;

    private final FileStructure folderStructure;

    /**
     * Used only to build the properties action, which is a SearchAction.
     */
    private final SearchManager searchModel;

    /**
     * Read by the updater thread to find out whether the clipboard offers a flavor from
     * FileTransferable.getFlavors(); the paste action is enabled only if it does.
     */
    private Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    private AbstractAction copyFilesAction;

    private AbstractAction copyFolderAction;

    private AbstractAction pasteAction;

    private AbstractAction refreshAction;

    private AbstractAction refreshFolderAction;

    private AbstractAction propertiesAction;

    private AbstractAction tagAction;

    private AbstractAction editFileAction;

    private AbstractAction createFolderAction;

    private AbstractAction editFolderAction;

    private AbstractAction deleteFolderAction;

    private AbstractAction deleteFilesAction;

    /**
     * The most recently started state updater. The next call to updateActionStates interrupts it
     * if it is still alive, then replaces it.
     */
    private Thread updaterThread;

    /**
     * Create a {@link ChooserActions} for the given {@link SelectionModel}.
     * 
     * @param selectionModel the model for the selected items.
     * @param folderStructure the folder structure.
     * @param transferHandler the transferable.
     * @param searchModel the search model.
     */
    public ChooserActions(final SelectionModel selectionModel, final FileStructure folderStructure,
                          final FileClipboardPaste transferHandler, final SearchManager searchModel)
    {
        this.selectionModel = selectionModel;
        this.folderStructure = folderStructure;
        this.transferHandler = transferHandler;
        this.searchModel = searchModel;
        // All actions must exist before updateActionStates runs, because it calls setEnabled on
        // each of them without null checks.
        initRefreshActions();
        initCopyPasteActions();
        initPropertyActions();
        initEditDeleteFileActions();
        initFolderActions();
        selectionModel.addListener(this);
        // updateActionStates never reads its argument, so passing null only triggers the first
        // computation of the states.
        updateActionStates(null);
    }

    private void initRefreshActions()
    {
        // RefreshFilesAction and DeleteFileAction also get a reference to this ChooserActions; the
        // other actions get only the models.
        refreshAction = new RefreshFilesAction(selectionModel, folderStructure, this);
        refreshFolderAction = new RefreshFoldersAction(selectionModel, folderStructure);
    }

    private void initCopyPasteActions()
    {
        // The boolean selects the mode. True copies the selected files and false copies the
        // current folder, as CopyAction.actionPerformed shows.
        copyFilesAction = new CopyAction(transferHandler, selectionModel, true);
        copyFolderAction = new CopyAction(transferHandler, selectionModel, false);
        pasteAction = new PasteAction(transferHandler, selectionModel, folderStructure);
    }

    private void initPropertyActions()
    {
        // The properties action is a SearchAction on the search model; updateActionStates enables
        // it only for WebDavFolder, WebDavRootFolder and SearchFolder folders.
        propertiesAction = new SearchAction(selectionModel, searchModel);
        tagAction = new TagAction(selectionModel, folderStructure);
    }

    private void initEditDeleteFileActions()
    {
        editFileAction = new RenameFileAction(selectionModel, folderStructure);
        deleteFilesAction = new DeleteFileAction(selectionModel, folderStructure, this);
    }

    private void initFolderActions()
    {
        createFolderAction = new CreateFolderAction(selectionModel, folderStructure);
        editFolderAction = new RenameFolderAction(selectionModel, folderStructure);
        deleteFolderAction = new DeleteFolderAction(selectionModel, folderStructure);
    }

    /**
     * Put the copy and paste actions into the given component.
     * 
     * @param component the component to put the actions into.
     * @param filesMode if the actions are for files or folders.
     */
    public void bindCopyPaste(JComponent component, boolean filesMode)
    {
        // The keystroke is the action's ACCELERATOR_KEY value. It is put in both the
        // ancestor-of-focused and the focused input map under the same action-map key, so the
        // shortcut fires when the component or any child has focus. filesMode picks the file or
        // the folder copy action; for CopyAction the keystroke is the menu shortcut mask plus C.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                                                           (KeyStroke)(filesMode ? copyFilesAction : copyFolderAction).getValue(Action.ACCELERATOR_KEY),
                                                           "copy");
        component.getInputMap(JComponent.WHEN_FOCUSED).put(
                                                                     (KeyStroke)(filesMode ? copyFilesAction
                                                                             : copyFolderAction).getValue(Action.ACCELERATOR_KEY),
                                                                     "copy");
        component.getActionMap().put("copy", filesMode ? copyFilesAction : copyFolderAction);

        // Paste is bound the same way in both modes and uses the one shared PasteAction.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)pasteAction.getValue(Action.ACCELERATOR_KEY),
                                                           "paste");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)pasteAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "paste");
        component.getActionMap().put("paste", pasteAction);
    }

    /**
     * Add the file actions to the component.
     * 
     * @param component the component.
     */
    public void bindFileActions(JComponent component)
    {
        // The action-map keys refresh, delete and edit are also used by bindFolderActions. If both
        // methods bind the same component, the actions from the later call stay in place.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)refreshAction.getValue(Action.ACCELERATOR_KEY),
                                                           "refresh");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)refreshAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "refresh");
        component.getActionMap().put("refresh", refreshAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)deleteFilesAction.getValue(Action.ACCELERATOR_KEY),
                                                           "delete");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)deleteFilesAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "delete");
        component.getActionMap().put("delete", deleteFilesAction);

        // For TagAction the accelerator is the menu shortcut mask plus K.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)tagAction.getValue(Action.ACCELERATOR_KEY),
                                                           "keywords");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)tagAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "keywords");
        component.getActionMap().put("keywords", tagAction);


        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)editFileAction.getValue(Action.ACCELERATOR_KEY),
                                                           "edit");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)editFileAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "edit");
        component.getActionMap().put("edit", editFileAction);

    }

    /**
     * Add the folder actions to the component.
     * 
     * @param component the component.
     */
    public void bindFolderActions(JComponent component)
    {
        // For CreateFolderAction the accelerator is the menu shortcut mask plus N.
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)createFolderAction.getValue(Action.ACCELERATOR_KEY),
                                                           "new");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)createFolderAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "new");
        component.getActionMap().put("new", createFolderAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)refreshFolderAction.getValue(Action.ACCELERATOR_KEY),
                                                           "refresh");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)refreshFolderAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "refresh");
        component.getActionMap().put("refresh", refreshFolderAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)deleteFolderAction.getValue(Action.ACCELERATOR_KEY),
                                                           "delete");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)deleteFolderAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "delete");
        component.getActionMap().put("delete", deleteFolderAction);

        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke)editFolderAction.getValue(Action.ACCELERATOR_KEY),
                                                           "edit");
        component.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)editFolderAction.getValue(Action.ACCELERATOR_KEY),
                                                                     "edit");
        component.getActionMap().put("edit", editFolderAction);
    }

    /**
     * Get the copy action for the files.
     * 
     * @return the action.
     */
    public AbstractAction getCopyFilesAction()
    {
        return copyFilesAction;
    }

    /**
     * Get the copy action for the folder.
     * 
     * @return the action.
     */
    public AbstractAction getCopyFolderAction()
    {
        return copyFolderAction;
    }

    /**
     * Get the paste action.
     * 
     * @return the action.
     */
    public AbstractAction getPasteAction()
    {
        return pasteAction;
    }

    /**
     * Get the delete files action.
     * 
     * @return the action.
     */
    public AbstractAction getDeleteFilesAction()
    {
        return deleteFilesAction;
    }

    /**
     * Get the edit file action.
     * 
     * @return the action.
     */
    public AbstractAction getEditFileAction()
    {
        return editFileAction;
    }

    /**
     * Get the refresh file action.
     * 
     * @return the action.
     */
    public AbstractAction getRefreshAction()
    {
        return refreshAction;
    }

    /**
     * Get the refresh folder action.
     * 
     * @return the action.
     */
    public AbstractAction getRefreshFolderAction()
    {
        return refreshFolderAction;
    }

    /**
     * Get the properties action.
     * 
     * @return the action.
     */
    public AbstractAction getPropertiesAction()
    {
        return propertiesAction;
    }

    /**
     * Get the tag action.
     * 
     * @return the action.
     */
    public AbstractAction getTagAction()
    {
        return tagAction;
    }

    /**
     * Get the action to create a folder.
     * 
     * @return the action.
     */
    public AbstractAction getCreateFolderAction()
    {
        return createFolderAction;
    }

    /**
     * Get the delete action for folders.
     * 
     * @return the action.
     */
    public AbstractAction getDeleteFolderAction()
    {
        return deleteFolderAction;
    }

    /**
     * Get the edit folder action.
     * 
     * @return the action.
     */
    public AbstractAction getEditFolderAction()
    {
        return editFolderAction;
    }

    /**
     * Update the states of the actions for the selected (files).
     */
    public void updateActionStates(SelectionEvent e)
    {
        // Every action is first disabled on the caller's thread. Nothing then stays enabled for a
        // selection that the new updater has not yet evaluated.
        editFileAction.setEnabled(false);
        tagAction.setEnabled(false);
        copyFilesAction.setEnabled(false);
        propertiesAction.setEnabled(false);
        deleteFilesAction.setEnabled(false);
        refreshAction.setEnabled(false);
        pasteAction.setEnabled(false);
        createFolderAction.setEnabled(false);
        editFolderAction.setEnabled(false);
        copyFolderAction.setEnabled(false);
        deleteFolderAction.setEnabled(false);
        refreshFolderAction.setEnabled(false);
        try
        {
            // A still-running earlier updater is interrupted while holding this object's lock, the
            // same lock setEnabledUnlessInterrupted holds. Once interrupt returns, the old thread
            // can make no further setEnabled call. Any Throwable thrown here is ignored.
            if (updaterThread != null && updaterThread.isAlive())
            { // start no already started thread and stop the running one instead
                synchronized (this)
                {
                    updaterThread.interrupt();
                }
            }
        }
        catch (Throwable t)
        {
            // ignore
        }
        updaterThread = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                // The run method reads the selection model itself rather than the event, so it
                // sees the model as it is when the thread runs.
                ILocation location = selectionModel.getLocation();
                IFolder folder = selectionModel.getFolder();
                IFile[] file = selectionModel.getFiles();
                int taggableFiles = 0;
                // Without a folder, folderRights is 0, which keeps paste, create, rename and
                // delete folder disabled.
                int folderRights = folder == null ? 0 : folder.getRights();
                // With at least one file, fileRights starts at 7 and is ANDed with each file's
                // rights, so a bit survives only if every file has it. Example: rights 7 and 3
                // give 3, where bit 2 is set; rights 7 and 5 give 5, where it is clear. With no
                // files, or an empty array, it is 0.
                int fileRights = file == null || file.length == 0 ? 0 : 7;
                if (file != null)
                {
                    for (IFile item : file)
                    {
                        fileRights = fileRights & item.getRights();
                        // Only WebDavFile instances count as taggable, and one is enough to enable
                        // tagging if the rights allow it.
                        if (item instanceof WebDavFile)
                        {
                            taggableFiles++;
                        }
                    }
                }

                // Renaming needs exactly one selected file whose rights include bit 2.
                setEnabledUnlessInterrupted(editFileAction, file != null && file.length == 1 && (fileRights & 2) > 0);
                setEnabledUnlessInterrupted(tagAction, taggableFiles > 0 && (fileRights & 2) > 0);
                setEnabledUnlessInterrupted(copyFilesAction, file != null && file.length > 0);
                setEnabledUnlessInterrupted(propertiesAction, folder instanceof WebDavFolder
                        || folder instanceof WebDavRootFolder
                        || folder instanceof SearchFolder);
                // An empty array gives fileRights 0, so delete stays disabled even though the
                // array is not null.
                setEnabledUnlessInterrupted(deleteFilesAction, file != null && (fileRights & 2) > 0);
                setEnabledUnlessInterrupted(refreshAction, folder != null);

                boolean canPaste = false;
                // The clipboard is checked only when a folder is selected. The first available
                // flavor ends the loop, and an exception for one flavor moves on to the next.
                if (folder != null)
                {
                    // check supported flavor
                    for (DataFlavor dataFlavor : FileTransferable.getFlavors())
                    {
                        try
                        {
                            if (clipboard.isDataFlavorAvailable(dataFlavor))
                            {
                                canPaste = true;
                                break;
                            }
                        }
                        catch (Throwable t)
                        {
                            // ignore
                        }
                    }
                }
                // Paste needs both a usable clipboard flavor and bit 2 in the folder's rights.
                setEnabledUnlessInterrupted(pasteAction, canPaste && (folderRights & 2) > 0); // check
                // for
                // rights

                setEnabledUnlessInterrupted(createFolderAction, folder != null && (folderRights & 2) > 0); // check
                // for
                // rights
                setEnabledUnlessInterrupted(editFolderAction, folder != null && folder.getParent() != null
                        && (folderRights & 2) > 0); // check
                // for
                // rights
                setEnabledUnlessInterrupted(copyFolderAction, folder != null);

                // Like the rename check before it, deleting needs a folder whose getParent() is
                // not null, so a folder without a parent is never deletable.
                setEnabledUnlessInterrupted(deleteFolderAction, folder != null && folder.getParent() != null
                        && (folderRights & 2) > 0); // check
                // for
                // rights

                setEnabledUnlessInterrupted(refreshFolderAction, folder != null && !(folder instanceof SearchFolder) || location != null);
            }
        }, "Action Updater");
        // A daemon thread, so a pending update never keeps the JVM from exiting.
        updaterThread.setDaemon(true);
        updaterThread.start();
    }

    /**
     * Sets the enabled state of the action unless the current thread has been interrupted.
     *
     * @param action the action to update
     * @param enabled the new enabled state
     */
    private synchronized void setEnabledUnlessInterrupted(AbstractAction action, boolean enabled)
    {
        // Because this method is synchronized, the check and the setEnabled call cannot interleave
        // with the interrupt in updateActionStates. A superseded updater stops changing states as
        // soon as it is interrupted.
        if (!Thread.currentThread().isInterrupted())
        {
            action.setEnabled(enabled);
        }
    }
}

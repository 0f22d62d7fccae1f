/*
 * Asks the user for a name and creates a subfolder in the selected folder, or in a search folder's
 * search parent. actionPerformed proposes the first free default name, then opens an InputDialog
 * whose ResultHandler validates the entered text, creates the folder and selects it. The handler
 * returns a message string for each failure, and null on success or after cancellation.
 * parentFolder is written by actionPerformed and read by the handler, so both work on the folder
 * chosen when the action last fired.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.manage.InputDialog;
import com.inet.report.filechooser.manage.ResultHandler;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.utils.AutoCompletion;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

public class CreateFolderAction extends AbstractAction
{

    private static final long serialVersionUID = 1L;

    final SelectionModel selectionModel;

    /**
     * Target of the new folder. It is set on each actionPerformed and read later by the
     * ResultHandler.
     */
    IFolder parentFolder;

    final FileStructure folderStructure;

    /**
     * @param selectionModel the model for the selected items.
     * @param folderStructure the folder structure.
     */
    public CreateFolderAction(SelectionModel selectionModel, FileStructure folderStructure)
    {
        this.selectionModel = selectionModel;
        this.folderStructure = folderStructure;
    }

    /**
     * Labels and icon are looked up on every call; the accelerator is the menu shortcut mask plus
     * N.
     */
    @Override
    public Object getValue(String key)
    {
        if ("ShortDescription".equals(key))
        {
            return Messages.getMsg("action.createfolder.tooltip");
        }
        if ("Name".equals(key))
        {
            return Messages.getMsg("action.createfolder.name");
        }
        if ("SmallIcon".equals(key))
        {
            return FileChooserUtils.getIcon("new_directory_16.gif");
        }
        if (Action.ACCELERATOR_KEY.equals(key))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_N,
                                          Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
        return super.getValue(key);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        parentFolder = selectionModel.getFolder();
        if (parentFolder == null)
        {
            return;
        }

        // For a search folder the new folder goes into its search parent instead, which may itself
        // be null.
        if (parentFolder instanceof SearchFolder)
        {
            parentFolder = ((SearchFolder)parentFolder).getSearchParent();
        }
        if (parentFolder == null)
        {
            return;
        }

        // The loop tries the initial name, then " (1)" up to " (99)", and stops at the first name
        // getFolder reports as absent. If the plain name and " (1)" both exist, the proposal ends
        // in " (2)". An exception from getFolder counts as taken; if all 100 names are taken, the
        // dialog still proposes " (99)".
        String subString = "";
        String newFolderName = Messages.getMsg("action.createfolder.initial");
        // find name that is not in use
        for (int i = 0; i < 100; i++)
        {
            if (i != 0)
            {
                subString = " (" + i + ")";
            }
            try
            {
                if (parentFolder.getFolder(newFolderName + subString) == null)
                {
                    break;
                }
            }
            catch (Throwable t)
            {
                // ignore
            }
        }

        ResultHandler resultHandler = new ResultHandler()
        {
            // Set by a listener for the cancel property. It is checked after each slow call, so a
            // cancelled dialog gets null instead of an error and no change to the selection.
            private boolean cancelled = false;

            @Override
            public String call() throws Exception
            {
                // A value that is not a String is rejected before the cast below.
                if (!(getValue() instanceof String))
                {
                    return Messages.getMsg("action.createfolder.error.notValid");
                }
                // A new listener is added each time call runs.
                addPropertyChangeListener(new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        if ("cancel".equalsIgnoreCase(evt.getPropertyName()))
                        {
                            cancelled = true;
                        }
                    }
                });
                String result = (String)getValue();
                if (result.length() == 0)
                {
                    return Messages.getMsg("action.createfolder.error.noName");
                }

                // AutoCompletion.validate returns an error text for an unusable name, or null.
                AutoCompletion quote = new AutoCompletion(null, false);
                String error = quote.validate(result);
                if (error != null)
                {
                    return error;
                }

                // An existing folder with that name is reported as an error unless the dialog was
                // cancelled in the meantime.
                IFolder folder = parentFolder.getFolder(result);
                if (cancelled)
                {
                    return null;
                }
                if (folder != null)
                {
                    return Messages.getMsg("action.createfolder.error.folderExists");
                }

                IFolder newFolder;
                try
                {
                    newFolder = parentFolder.createFolder(result);
                    // A null result without cancellation is reported as not created. Exceptions
                    // from createFolder return their own message.
                    if (newFolder == null)
                    {
                        if (cancelled)
                        {
                            return null;
                        }
                        return Messages.getMsg("action.createfolder.error.notCreated");
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    return ex.getMessage();
                }
                catch (IOException ex)
                {
                    return ex.getMessage();
                }
                if (cancelled)
                {
                    return null;
                }
                // On success the new folder becomes the selected folder, and the folder structure
                // fires a files-selected event for the parent.
                selectionModel.setFolder(newFolder);
                folderStructure.fireFilesSelected(this, parentFolder);
                return null;
            }
        };

        // The dialog gets the proposed free name, the owner resolved from the event source, the
        // handler and the selection model.
        new InputDialog(Messages.getMsg("action.createfolder.head"),
                        Messages.getMsg("action.createfolder.text"), newFolderName + subString,
                        FileChooserUtils.resolveOwner(e.getSource()), resultHandler,
                        true,
                        selectionModel);
    }

}

/*
 * Creates a subfolder in the current folder. Before the dialog opens, it proposes a free default
 * name by probing numbered variants of a localized initial name. The validator trims the entered
 * name, rejects blank names and names that already exist, creates the folder and notifies the
 * browser.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.BaseDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.InvalidNameException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * ActionListener to create new folders
 */
public class NewFolderAction implements ActionListener {
    private final RepositoryBrowserState browser;
    private final MessageBundle messages;
    /**
     * Set on each action and read later by the validator, so it is state shared between
     * actionPerformed and the dialog callback. A later action replaces it.
     */
    private CCFolder currentFolder;

    public NewFolderAction(RepositoryBrowserState browser, MessageBundle messages) {
        this.browser = browser;
        this.messages = messages;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        currentFolder = browser.getFolder();
        if (currentFolder == null) {
            return;
        } else if (currentFolder instanceof SearchResultFolder) {
            // A search result view is unwrapped to the folder it wraps, so the new folder is
            // created in the folder that was searched.
            currentFolder = ((SearchResultFolder) currentFolder).getWrappedFolder();
        }
        if (currentFolder == null) {
            return;
        }

        String num = "";
        String folderName = messages.getMsg("new.dir.dialog.initial");
        // Tries the initial name N first, then "N (1)" up to "N (99)", and stops at the first name
        // with no existing folder. For example, if N and "N (1)" exist, the loop breaks at i=2 and
        // proposes "N (2)". If all 100 names are taken, the proposal stays "N (99)".
        for (int i = 0; i < 100; i++) {
            if (i != 0) {
                num = " (" + i + ")";
            }
            // An exception during the lookup is ignored, and the loop moves on to the next number.
            try {
                if (currentFolder.getFolder(folderName + num) == null) {
                    break;
                }
            } catch (Throwable t) {
                // ignore and try the next name
            }
        }
        new BaseDialog(messages.getMsg("new.dir.dialog.head"),
                       messages.getMsg("new.dir.dialog.text"),
                       folderName + num,
                       new Validator() {
                           @Override
                           public String validate(Object pValue) {
                               if (pValue instanceof String) {
                                   // The name is trimmed, so " Sales " creates "Sales" and a name
                                   // of only whitespace is rejected.
                                   String folderName = ((String) pValue).trim();
                                   if (folderName.length() == 0) {
                                       return messages.getMsg("error.enter.name.folder");
                                   }
                                   CCFolder folder;
                                   try {
                                       // An existing folder with that name produces an error
                                       // instead of being reused or replaced.
                                       if (currentFolder.getFolder(folderName) != null) {
                                           return messages.getMsg("error.notcreate.folder");
                                       }
                                       folder = currentFolder.createFolder(folderName);
                                   } catch (PermissionDeniedException ae) {
                                       return messages.getMsg("error.AccessDeniedException.folder");
                                   } catch (IllegalArgumentException iae) {
                                       if (iae instanceof InvalidNameException) {
                                           InvalidNameException ine = (InvalidNameException) iae;
                                           if (ine.isFile()) {
                                               return messages.getMsg("error.IllegalArgumentException.resourcespecified", ine.getName());
                                           } else {
                                               return messages.getMsg("error.IllegalArgumentException.folderspecified", ine.getName());
                                           }
                                       }
                                       return messages.getMsg("error.IllegalArgumentException.folder");
                                   }
                                   // Reached only when createFolder returned without throwing. The
                                   // browser receives the parent and the new child.
                                   browser.notifyFolderUpdated(currentFolder, folder);
                                   return null;
                               }
                               // Reached when the dialog passes anything other than a String.
                               return messages.getMsg("error.notvalide");
                           }
                       });
    }
}

/*
 * Copies the folder selected in the browser into a target folder chosen in a dialog. The new
 * copy's name defaults to the source folder's name. The dialog calls the validator with a HashMap
 * that holds the target under "path" and the new name under "name". The validator returns null on
 * success and a localized message otherwise. It creates the new folder, copies the source content
 * into it, removes the new folder again if the copy does not succeed, and on success tells the
 * browser state that the target changed.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderCreateDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.InvalidNameException;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class CopyFolderAction implements ActionListener {
    private final RepositoryBrowserState browser;
    private final MessageBundle messages;


    public CopyFolderAction(RepositoryBrowserState browser, MessageBundle messages) {
        this.browser = browser;
        this.messages = messages;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The folder is read once, when the action fires. The validator keeps using this captured
        // value, so changing the browser selection while the dialog is open does not change what
        // gets copied.
        final CCFolder folder = browser.getFolder();
        if (folder == null) {
            return;
        }
        // The dialog opens with the source folder's parent preselected as the target, or with the
        // folder itself when it has no parent.
        new FolderCreateDialog(messages.getMsg("copy.dir.dialog.head"),
                               messages.getMsg("copy.dir.dialog.text"),
                               messages.getMsg("copy.res.dialog.label"), folder.getName(),
                               new Validator() {
                                   @Override
                                   public String validate(Object pValue) {
                                       boolean copySuccess = false;
                                       CCFolder createdFolder = null;
                                       if (pValue instanceof HashMap) {
                                           HashMap values = (HashMap) pValue;
                                           // Despite the variable name, "path" holds the
                                           // destination folder in which the copy is created, not
                                           // the folder being copied.
                                           CCFolder sourceFolder = (CCFolder) values.get("path");
                                           if (sourceFolder == null) {
                                               return messages.getMsg("error.select.folder");
                                           }
                                           String folderName = (String) values.get("name");
                                           // A missing or blank name falls back to the source
                                           // folder's name. So copying "Reports" into another
                                           // folder with an empty name field creates another
                                           // "Reports" there.
                                           if (folderName == null || folderName.trim().length() == 0) {
                                               folderName = folder.getName();
                                           }
                                           try {
                                               // An existing child with the same name makes the
                                               // copy fail before anything is created.
                                               // createdFolder therefore stays null, and the
                                               // finally block has nothing to remove.
                                               CCElement element = sourceFolder.getFolder(folderName);
                                               if (element != null && element.exists()) {
                                                   return messages.getMsg("error.copy.folder");
                                               }
                                               // The created folder is only used if it reports that
                                               // it exists. Otherwise the generic copy error is
                                               // returned, and the finally block deletes whatever
                                               // createFolder returned.
                                               createdFolder = sourceFolder.createFolder(folderName);
                                               if (createdFolder != null && createdFolder.exists()) {
                                                   // copySuccess is the flag the finally block reads.
                                                   // It stays false on every path except a successful
                                                   // content copy.
                                                   copySuccess = folder.copyFolderContent(createdFolder);
                                                   if (!copySuccess) {
                                                       // The partially filled folder is deleted at once.
                                                       // The finally block then also runs delete(true) on
                                                       // it, because copySuccess is still false.
                                                       createdFolder.delete();
                                                       return messages.getMsg("error.copy.folder");
                                                   }
                                                   // The browser is notified only after the copy has
                                                   // fully succeeded, and it receives the target parent
                                                   // and the new child.
                                                   browser.notifyFolderUpdated(sourceFolder, createdFolder);
                                                   return null;
                                               }
                                               return messages.getMsg("error.copy.folder");
                                           } catch (PermissionDeniedException ae) {
                                               return messages.getMsg("error.AccessDeniedException.folder");
                                           } catch (IllegalArgumentException iae) {
                                               // InvalidNameException is tested as a subtype of
                                               // IllegalArgumentException. This lets the message
                                               // name the offending entry and say whether it is a
                                               // file or a folder.
                                               if (iae instanceof InvalidNameException) {
                                                   InvalidNameException ine = (InvalidNameException) iae;
                                                   if (ine.isFile()) {
                                                       return messages.getMsg("error.IllegalArgumentException.resourcespecified", ine.getName());
                                                   } else {
                                                       return messages.getMsg("error.IllegalArgumentException.folderspecified", ine.getName());
                                                   }
                                               }
                                               return messages.getMsg("error.IllegalArgumentException.folder");
                                           } catch (IllegalStateException ise) {
                                               return messages.getMsg("error.IllegalStateException.folder");
                                           } finally {
                                               // This runs on every return and exception path of
                                               // the try block. Any folder created before a
                                               // failure, such as a permission denial or an illegal
                                               // state, is removed. A PermissionDeniedException
                                               // raised during this cleanup is ignored.
                                               if (!copySuccess) {
                                                   try {
                                                       if (createdFolder != null) {
                                                           createdFolder.delete(true);
                                                       }
                                                   } catch (PermissionDeniedException ex) {

                                                   }
                                               }
                                           }
                                       }
                                       // Reached when the dialog passes anything other than a
                                       // HashMap.
                                       return messages.getMsg("error.select.folder");
                                   }
                               }).selectFolder((folder.getParent() != null) ? folder.getParent() : folder);
    }
}

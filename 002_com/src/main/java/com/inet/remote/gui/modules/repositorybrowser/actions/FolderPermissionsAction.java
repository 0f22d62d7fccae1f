/*
 * Edits the selected folder's permissions as an XML string. The current permissions are serialized
 * with PermissionStore.toXmlString and shown in a PermissionDialog. On confirmation, the edited
 * text is parsed back with PermissionStore.parseString, stored on the folder's FolderPermissions
 * and saved. Afterwards the browser reselects the folder, or its parent when the folder is no
 * longer readable.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.PermissionStore;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.InvalidNameException;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.IOException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class FolderPermissionsAction implements ActionListener {
    private final RepositoryBrowserState browser;
    private final MessageBundle messages;
    /**
     * Holds the serialized permissions handed to the dialog. It is reset to empty on each action,
     * so a folder without FolderPermissions or without a permission object opens with empty text.
     */
    private String permissionUrl = "";

    public FolderPermissionsAction(RepositoryBrowserState browser, MessageBundle messages) {
        this.browser = browser;
        this.messages = messages;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        final CCFolder folder = browser.getFolder();
        if (folder != null) {
            permissionUrl = "";
            FolderPermissions folderPermissions = folder.getFolderPermissions();
            if(folderPermissions != null) {
                PermissionUrlObject parsePermissionUrlObject = folderPermissions.getPermissionUrlObject();
                if(parsePermissionUrlObject != null)
                permissionUrl  = PermissionStore.toXmlString(parsePermissionUrlObject);
            }
        
        // The dialog opens only when a folder is selected. Its validator receives the edited text
        // as a String.
        new PermissionDialog(messages.getMsg("permission.dir.dialog.head"),
                             messages.getMsg("permission.dir.dialog.text"),
                             messages, permissionUrl,folder, new Validator() {
            @Override
            public String validate(Object pValue) {
                if (pValue instanceof String) {
                    String xml = ((String) pValue).trim();
                    try 
                    {
                        // Permissions are fetched again at validation time. If they are null,
                        // nothing is parsed or saved, and validation goes straight to the
                        // reselection below.
                        FolderPermissions folderPermissions = folder.getFolderPermissions();
                        if (folderPermissions != null)
                        {
                            PermissionUrlObject permissionUrlObject = null;
                            // Any parse failure prints the stack trace and returns the "not valid"
                            // message, leaving the folder's permissions unchanged.
                            try {
                                 permissionUrlObject = PermissionStore.parseString(xml);
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                                return messages.getMsg("error.notvalide");
                            }
                            folderPermissions.getPermissionUrlObject();
                            folderPermissions.setPermissionUrlObject(permissionUrlObject);
                            // A false result from savePermissions becomes an IOException carrying
                            // the localized save error. The catch-all handler at the end returns
                            // that message.
                            if(!folderPermissions.savePermissions(null))
                                throw new IOException(messages.getMsg("error.permission.save"));
                        }
                        // Readability is checked after saving because the new settings may change
                        // it. If the folder is unreadable, the browser moves to the parent, but
                        // only when the parent exists and is readable; otherwise the browser state
                        // is left as it was.
                        if(!folder.isReadable())
                        {
                            final CCFolder parent = folder.getParent();
                            if(parent != null && parent.isReadable())
                            {
                                browser.notifyFolderSelected(parent);
                                browser.setFolder(parent);
                            }
                        }
                        else
                        {
                            browser.notifyFolderSelected(folder);
                            browser.setFolder(folder);
                        }
                        return null;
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
                    } catch (IllegalStateException ise) {
                        return messages.getMsg("error.IllegalStateException.folder");
                    } catch (Throwable ex) {
                        // This catch-all returns the exception's own message, or the save error
                        // when there is none. For example, the IOException thrown above yields its
                        // save-error text.
                        return ex.getMessage() != null ? ex.getMessage() : messages.getMsg("error.permission.save");
                    }
                }
                // Reached when the dialog passes anything other than a String.
                return messages.getMsg("error.notvalide");
            }
        });
        }
    }
}

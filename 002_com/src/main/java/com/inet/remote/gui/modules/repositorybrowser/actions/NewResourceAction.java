/*
 * Uploads a file as a new resource in the current folder. The upload dialog hands the validator a
 * HashMap with the name under "name" and the file bytes under "data". The validator checks the
 * name, its uniqueness and that the data is non-empty, then creates the resource and writes the
 * bytes into it. On success the browser refreshes the folder and selects the new resource.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FileUploadDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.InvalidNameException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class NewResourceAction implements ActionListener {
    private final RepositoryBrowserState browser;
    private final ResourceToolbar toolbar;
    private final MessageBundle messages;

    public NewResourceAction(RepositoryBrowserState browser, ResourceToolbar toolbar, MessageBundle messages) {
        this.browser = browser;
        this.toolbar = toolbar;
        this.messages = messages;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The folder is captured when the action fires, and every later step of the validator
        // targets it.
        final CCFolder folder = browser.getFolder();
        if (folder == null) {
            return;
        }
        new FileUploadDialog(messages.getMsg("new.res.dialog.head"),
                             messages.getMsg("new.res.dialog.text"),
                             messages.getMsg("new.res.dialog.initial"),
                             messages, new Validator() {
            @Override
            public String validate(Object pValue) {
                if (pValue instanceof HashMap) {
                    CCResource resource;
                    try {
                        HashMap<String, Object> hash = (HashMap<String, Object>) pValue;
                        // Values of unexpected types count as missing. A non-String name becomes
                        // empty, and non-byte[] data stays null, so the checks below report them.
                        String resourceName = "";
                        Object nameValue = hash.get("name");
                        if (nameValue instanceof String) {
                            resourceName = (String) nameValue;
                        }
                        byte[] resourceData = null;
                        Object dataValue = hash.get("data");
                        if (dataValue instanceof byte[]) {
                            resourceData = (byte[]) dataValue;
                        }
                        // The order of checks decides which error appears: name, then duplicate,
                        // then data. A blank name with no file reports only the name. The name is
                        // not trimmed, so a name of only spaces passes this check.
                        if (resourceName.length() == 0) {
                            return messages.getMsg("error.enter.name.resource");
                        } else if (folder.getResource(resourceName) != null) {
                            return messages.getMsg("error.duplicate.resource");
                        } else if (resourceData == null || resourceData.length == 0) {
                            return messages.getMsg("error.upload.resource");
                        }
                        resource = folder.createResource(resourceName);
                        // The uploaded bytes are wrapped in an in-memory stream for setData.
                        resource.setData(new ByteArrayInputStream(resourceData));
                    } catch (PermissionDeniedException ae) {
                        return messages.getMsg("error.AccessDeniedException.resource");
                    } catch (IllegalArgumentException iae) {
                        if (iae instanceof InvalidNameException) {
                            InvalidNameException ine = (InvalidNameException) iae;
                            if (ine.isFile()) {
                                return messages.getMsg("error.IllegalArgumentException.resourcespecified", ine.getName());
                            } else {
                                return messages.getMsg("error.IllegalArgumentException.folderspecified", ine.getName());
                            }
                        }
                        return messages.getMsg("error.IllegalArgumentException.resource");
                    } catch (IllegalStateException ise) {
                        return messages.getMsg("error.IllegalStateException.folder");
                    } catch (IOException e) {
                        // An IOException is logged only in debug mode, and its own message is
                        // returned to the dialog.
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug(e);
                        }
                        return e.getMessage();
                    }
                    // Reached only when no exception was caught, so the resource has been created
                    // and written.
                    browser.notifyFolderUpdated(folder, resource);
                    browser.setFolder(folder);
                    toolbar.getViewOptions().selectResource(resource);
                    return null;
                }
                // Reached when the dialog passes anything other than a HashMap.
                return messages.getMsg("error.notvalide");
            }
        });
    }

}

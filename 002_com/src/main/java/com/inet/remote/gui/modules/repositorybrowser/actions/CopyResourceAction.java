/*
 * Copies the selected resource into a folder picked in a dialog, under a name the user enters. The
 * validator receives a HashMap with the target folder under "path" and the name under "name". It
 * checks that the source still exists and that the name is neither blank nor taken. Then it
 * creates the resource, streams the source data into it, and copies the non-empty tags and the
 * last-modified date. Afterwards it refreshes the view: a search result view is searched again,
 * otherwise the browser switches to the target folder and selects the copy.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderRenameDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class CopyResourceAction implements ActionListener {
    private final RepositoryBrowserState browser;
    private final ResourceToolbar toolbar;
    private final MessageBundle messages;

    public CopyResourceAction(RepositoryBrowserState browser, ResourceToolbar toolbar, MessageBundle messages) {
        this.browser = browser;
        this.toolbar = toolbar;
        this.messages = messages;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The resource is captured when the action fires and is reused by the validator.
        final CCResource sourceResource = browser.getResource();
        if (sourceResource == null) {
            return;
        }
        
        // The dialog starts from the source name and a localized prefix, and opens with the
        // browser's current folder preselected.
        new FolderRenameDialog(messages.getMsg("copy.res.dialog.head"),
                               messages.getMsg("copy.res.dialog.text"),
                               sourceResource.getName(), messages.getMsg("copy.res.dialog.prefix"),
                               messages.getMsg("copy.res.dialog.label"), new Validator() {
            @Override
            public String validate(Object pValue) {
                if (pValue instanceof HashMap) {
                    try {
                        // Existence is checked again at validation time, because the resource may
                        // have been removed between opening the dialog and confirming it.
                        if (!sourceResource.exists()) {
                            return messages.getMsg("error.resource.missing");
                        }
                        HashMap values = (HashMap) pValue;
                        CCFolder targetFolder = (CCFolder) values.get("path");
                        String name = (String) values.get("name");
                        if (targetFolder == null) {
                            return messages.getMsg("error.select.folder");
                        } else if (name == null || name.trim().length() == 0) {
                            return messages.getMsg("error.enter.name.resource");
                        } else if (targetFolder.getResource(name) != null) {
                            return messages.getMsg("error.duplicate.resource");
                        }
                        // The resource is created before its data is written. A false result or an
                        // IOException from setData returns the "not created" message.
                        CCResource resource = targetFolder.createResource(name);
                        InputStream dataStream = sourceResource.getDataStream();
                        try
                        {
                            if (!resource.setData(dataStream)) {
                                return messages.getMsg("error.notcreate.resource");
                            }
                        } catch (IOException ex)
                        {
                            return messages.getMsg("error.notcreate.resource");
                        } finally
                        {
                            // The source stream is closed on every path, including the early
                            // returns inside the try block. Failures while closing are ignored.
                            try
                            {
                                if(dataStream != null)
                                    dataStream.close();
                            }catch (IOException ex) {}                            
                        }
                        // Tags are copied after the data, and null or empty entries are skipped.
                        List<String> oldTags = sourceResource.getTags();
                        for (String tag : oldTags) {
                            if (tag != null && tag.length() > 0) {
                                resource.addTag(tag);
                            }
                        }
                        // The copy keeps the source's last-modified date rather than the time of
                        // copying.
                        resource.setLastModifiedDate(sourceResource.getLastModifiedDate());
                        
                        // When the browser shows search results, SearchAction is run with the
                        // result folder as the event source. This repeats the stored query without
                        // a dialog, and no folder switch happens.
                        if (browser.getFolder() instanceof SearchResultFolder) {
                            SearchResultFolder srf = (SearchResultFolder) browser.getFolder();
                            SearchAction action = new SearchAction(browser, messages);
                            action.actionPerformed(new ActionEvent(srf, null));
                        } else {
                            // Otherwise the target folder is reported as updated, made current,
                            // and the new resource is selected in the toolbar's view options.
                            browser.notifyFolderUpdated(targetFolder, resource);
                            browser.setFolder(targetFolder);
                            toolbar.getViewOptions().selectResource(resource);
                        }
                        return null;
                    } catch (PermissionDeniedException ae) {
                        return messages.getMsg("error.AccessDeniedException.resource");
                    } catch (IllegalArgumentException iae) {
                        // All IllegalArgumentExceptions map to one generic resource message.
                        // Unlike the folder actions, there is no separate InvalidNameException
                        // handling here.
                        return messages.getMsg("error.IllegalArgumentException.resource");
                    }
                }
                // Reached when the dialog passes anything other than a HashMap.
                return messages.getMsg("error.select.folder");
            }
        }).selectFolder(browser.getFolder());
    }
}

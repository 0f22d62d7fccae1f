/*
 * Edits the tag list of the selected resource. TagsDialog starts with the resource's current tags
 * and returns the edited list as an ArrayList. The validator removes tags that are no longer
 * listed, adds the listed ones, and then refreshes either the search result view or the selected
 * resource.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.TagsDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.report.repository.CCResource;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class TagResourceAction implements ActionListener {
    private final RepositoryBrowserState browser;
    private MessageBundle messages;

    public TagResourceAction(RepositoryBrowserState browser, MessageBundle messages) {
        this.browser = browser;
        this.messages = messages;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        final CCResource resource = browser.getResource();
        if (resource == null) {
            return;
        }

        new TagsDialog(messages.getMsg("tag.res.dialog.head"),
                       messages.getMsg("tag.res.dialog.text"),
                       resource.getTags(),
                       messages, new Validator() {
            @Override
            public String validate(Object pValue) {
                if (pValue instanceof ArrayList) {
                    if (!resource.exists()) {
                        return messages.getMsg("error.resource.missing");
                    }
                    List<String> oldTags = resource.getTags();
                    // After removeAll, oldTags holds only the tags the user dropped. For example,
                    // old [a, b] and new [b, c] removes a, then adds b and c, so b is added again.
                    oldTags.removeAll((ArrayList) pValue);
                    for (String tag : oldTags) {
                        if (tag != null && tag.length() > 0) {
                            resource.removeTag(tag);
                        }
                    }
                    // Every non-empty entry of the new list is added, whether it existed before or
                    // not.
                    for (String tag : (ArrayList<String>) pValue) {
                        if (tag != null && tag.length() > 0) {
                            resource.addTag(tag);
                        }
                    }
                    // A search result view is refreshed by running its stored query again.
                    // Otherwise the resource is set again as the browser's selection.
                    if (browser.getFolder() instanceof SearchResultFolder) {
                        SearchResultFolder srf = (SearchResultFolder) browser.getFolder();
                        SearchAction action = new SearchAction(browser, messages);
                        action.actionPerformed(new ActionEvent(srf, null));
                    } else {
                        browser.setResource(resource);
                    }
                }
                // Returns null for any input except a missing resource. A non-ArrayList value
                // therefore also counts as success and leaves the tags unchanged.
                return null;
            }
        });
    }
}

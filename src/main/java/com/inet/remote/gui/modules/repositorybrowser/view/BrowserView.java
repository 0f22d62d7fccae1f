/*
 * Contract for a repository browser view: it supplies its content pane and handles entering a
 * folder and selecting a resource, besides change-listener events.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.modules.repositorybrowser.ResourceChangeListener;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import nextapp.echo2.app.ContentPane;

public interface BrowserView extends ResourceChangeListener {
    public ContentPane getContentPane();
    public void onFolderEntered(CCFolder folder);
    public void onResourceSelected(CCResource resource);
}

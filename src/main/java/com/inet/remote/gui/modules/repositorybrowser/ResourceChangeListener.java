/*
 * Receives the current folder and resource from RepositoryBrowserState's setFolder and
 * setResource, called after the state has stored the new value.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.io.Serializable;

/**
 * Global change listener for folders and resources.
 *
 */
public interface ResourceChangeListener extends Serializable {

    public void onFolderSet( CCFolder folder );

    /**
     * May receive null when setResource is called with null.
     */
    public void onResourceSet( CCResource resource );
}

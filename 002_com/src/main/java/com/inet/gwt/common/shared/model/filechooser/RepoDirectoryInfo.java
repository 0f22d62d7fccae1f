/*
 * Directory info for a repository, remembering the repository name so the file chooser can ask the
 * common service for that repository's root items.
 */
package com.inet.gwt.common.shared.model.filechooser;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.inet.gwt.common.client.Services;

import java.util.List;

public class RepoDirectoryInfo extends BasicDirectoryInfo {

    private String repo;

    public RepoDirectoryInfo() {
        super( null, null, null );
    }

    public RepoDirectoryInfo( String filename, String fileSeparator, DirectoryItem initialRootItem, String repo ) {
        super( filename, fileSeparator, initialRootItem );
        this.repo = repo;
    }

    @Override
    public void getRootItems( AsyncCallback<List<DirectoryItem>> callback ) {
        // The roots arrive asynchronously and go straight to the caller's callback.
        Services.getCommonService().getServerRepositoryRoots( repo, callback );
    }
}
